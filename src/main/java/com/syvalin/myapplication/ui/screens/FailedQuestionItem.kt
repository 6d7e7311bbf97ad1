/*
 * Renders one entry of the debug dialog's list of rejected rows from a FailedQuestion, keeping no
 * state of its own.
 */
package com.syvalin.myapplication.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.syvalin.myapplication.data.FailedQuestion

/**
 * One row that failed to import: its row number in the sheet, the reason, and the row's raw cells.
 */
@Composable
fun FailedQuestionItem(question: FailedQuestion) {
    Column(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
        // rowIndex is the 1-based sheet row, with the header as row 1. In the sample bank, the
        // third data row therefore shows as 第4行：正确答案为空.
        Text(
            text = "第${question.rowIndex}行：${question.errorMessage}",
            color = MaterialTheme.colorScheme.error
        )
        // The raw cells are joined as key：value pairs in the map's iteration order, two spaces
        // apart. The keys are header names such as 题目内容, which the debug-info test searches for.
        Text(
            text = question.rawData.entries.joinToString("  ") { "${it.key}：${it.value}" },
            style = MaterialTheme.typography.bodySmall
        )
    }
}
