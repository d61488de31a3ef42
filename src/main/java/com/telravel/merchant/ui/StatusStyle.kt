/*
 * Pairs a status label with its foreground and background colours.
 */
package com.telravel.merchant.ui

import androidx.compose.ui.graphics.Color

data class StatusStyle(val text: String, val fg: Color, val bg: Color)
