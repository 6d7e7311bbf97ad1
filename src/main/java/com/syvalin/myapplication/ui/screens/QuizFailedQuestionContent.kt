/*
 * Draws one failed question for a lazy-list item: the index picks the entry from the held list,
 * and FailedQuestionItem draws it.
 */
package com.syvalin.myapplication.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

import com.syvalin.myapplication.data.FailedQuestion

internal class QuizFailedQuestionContent(
    private val items: List<FailedQuestion>
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val q = items[index]
        FailedQuestionItem(question = q)
    }
}
