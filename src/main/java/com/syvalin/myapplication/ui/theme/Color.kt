package com.syvalin.myapplication.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * The 80 tones feed the dark scheme, the 40 tones the light one.
 */
val Purple80 = Color(0xFFD0BCFF) // 浅紫
val PurpleGrey80 = Color(0xFFCCC2DC) // 浅灰紫
val Pink80 = Color(0xFFEFB8C8) // 浅粉

val Purple40 = Color(0xFF6650A4) // 深紫
val PurpleGrey40 = Color(0xFF625B71) // 深灰紫
val Pink40 = Color(0xFF7D5260) // 深粉
