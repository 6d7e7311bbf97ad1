/*
 * Runs the whole app in one activity. The quiz view model comes from the activity's view-model
 * store, so it lives past configuration changes. QuizScreen is drawn inside the app theme, and its
 * exit action finishes the activity.
 */
package com.syvalin.myapplication

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.viewModels

import com.syvalin.myapplication.ui.screens.QuizScreen
import com.syvalin.myapplication.ui.theme.MyApplicationTheme
import com.syvalin.myapplication.viewmodel.QuizViewModel

class MainActivity : ComponentActivity() {
    private val viewModel: QuizViewModel by viewModels()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            MyApplicationTheme {
                QuizScreen(viewModel = viewModel, onExit = { finish() })
            }
        }
    }
}
