package com.syvalin.myapplication.ui.screens

import android.content.Context
import android.net.Uri

import com.syvalin.myapplication.viewmodel.QuizViewModel

import kotlinx.coroutines.CoroutineScope

// Runs the export to the file chosen in the save dialog.
private suspend fun CoroutineScope.saveFileExport(selectedUri: Uri, context: Context, viewModel: QuizViewModel) {
    // Hands the chosen uri, context and view model straight to handleExport.
    handleExport(selectedUri, context, viewModel)
}
