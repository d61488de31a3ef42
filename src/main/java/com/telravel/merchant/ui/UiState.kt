/*
 * A screen's state is loading, a success value, or a blocked or failed message.
 */
package com.telravel.merchant.ui

// —— 界面状态 ——
sealed interface UiState<out T> {
    data object Loading : UiState<Nothing>
    data class Ok<T>(val value: T) : UiState<T>
    data class Blocked(val msg: String) : UiState<Nothing>
    data class Fail(val msg: String) : UiState<Nothing>
}
