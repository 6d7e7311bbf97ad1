/*
 * A key function that returns null whatever item it is given.
 */
package com.syvalin.myapplication.ui.screens

internal val QuizItemNullKey: (Any?) -> Any? = { null }
