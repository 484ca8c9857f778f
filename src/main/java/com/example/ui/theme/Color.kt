package com.example.ui.theme

import androidx.compose.ui.graphics.Color

val NeonAccent = Color(0xFF00E5FF)
val PureWhite = Color(0xFFFFFFFF)
