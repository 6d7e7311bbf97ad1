/*
 * Draws one question card for a lazy-list item: invoke takes the question at the index from the
 * held list and draws QuestionCard at full width; an index outside the list throws before anything
 * is drawn.
 */
package com.syvalin.myapplication.ui.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.syvalin.myapplication.data.Question
import com.syvalin.myapplication.ui.components.QuestionCard

internal class QuizQuestionCardContent(
    private val items: List<Question>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val question = items[index]
        QuestionCard(
            question = question,
            modifier = Modifier.fillMaxWidth()
        )
    }
}
