/*
 * Shared callback that does nothing, for any slot that needs a () -> Unit.
 */
package com.telravel.merchant.ui

private object MineScreenNoOp : () -> Unit { override fun invoke() {} }
