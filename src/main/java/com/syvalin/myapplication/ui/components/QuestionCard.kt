/*
 * Draws a card for one imported question, using only the Question it is given and keeping no state
 * of its own.
 */
package com.syvalin.myapplication.ui.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syvalin.myapplication.data.Question

/**
 * One question: its content, each option on its own line, the answer, then the explanation and
 * the category where the question has them.
 */
@Composable
fun QuestionCard(
    question: Question,
    modifier: Modifier = Modifier
) {
    Card(modifier = modifier) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(text = question.content, style = MaterialTheme.typography.titleMedium)
            // Options are drawn exactly as stored, so any letter prefix such as "A. " comes from
            // the cell itself. Empty option cells never reach this list: the reading test turns
            // "A. 甲", "", "C. 丙" into two options, so no blank lines appear here.
            question.options.forEach { option ->
                Text(text = option)
            }
            // The answer is stored text. A numeric answer cell arrives as "3", so this line reads
            // 答案：3.
            Text(text = "答案：${question.correctAnswer}", color = MaterialTheme.colorScheme.primary)
            // Explanation and category are nullable. When one is null its line is left out
            // entirely, rather than showing an empty label.
            question.explanation?.let {
                Text(text = "解析：$it", style = MaterialTheme.typography.bodySmall)
            }
            question.category?.let {
                Text(
                    text = "分类：$it",
                    color = MaterialTheme.colorScheme.secondary,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }
    }
}
