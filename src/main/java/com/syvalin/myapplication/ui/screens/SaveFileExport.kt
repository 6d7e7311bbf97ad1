package com.syvalin.myapplication.ui.screens

import android.content.Context
import android.net.Uri
import android.widget.Toast

import com.syvalin.myapplication.viewmodel.QuizViewModel

import kotlinx.coroutines.CoroutineScope

// Runs the export to the file chosen in the save dialog.
internal suspend fun CoroutineScope.saveFileExport(selectedUri: Uri, context: Context, viewModel: QuizViewModel) {
    // Hands the chosen uri, context and view model straight to handleExport.
    handleExport(selectedUri, context, viewModel)
}

// Opens the chosen file for writing and hands it to the view model's export; a short message tells
// whether the export worked, and a file that can't be opened is told the same way.
private fun handleExport(uri: Uri, context: Context, viewModel: QuizViewModel) {
    val outputStream = try {
        context.contentResolver.openOutputStream(uri)
    } catch (e: Exception) {
        null
    }
    if (outputStream == null) {
        Toast.makeText(context, "导出失败：无法打开文件", Toast.LENGTH_SHORT).show()
        return
    }
    viewModel.exportQuestionIndexWithStream(outputStream) { success ->
        Toast.makeText(context, if (success) "导出成功" else "导出失败", Toast.LENGTH_SHORT).show()
    }
}
