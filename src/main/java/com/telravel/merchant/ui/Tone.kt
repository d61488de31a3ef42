package com.telravel.merchant.ui

/** 状态语义（功能色，非装饰）。 */
enum class Tone { Good, Warn, Bad }
