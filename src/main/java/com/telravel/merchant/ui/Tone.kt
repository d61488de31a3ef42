package com.telravel.merchant.ui

/** 状态语义（功能色，非装饰）。 */
private enum class Tone { Good, Warn, Bad }
