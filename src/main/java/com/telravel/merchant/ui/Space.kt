/*
 * Fixed spacing scale in dp, from xs at 4 up to xl at 24.
 */
package com.telravel.merchant.ui

import androidx.compose.ui.unit.dp

object Space { val xs = 4.dp; val s = 8.dp; val m = 12.dp; val l = 18.dp; val xl = 24.dp }
