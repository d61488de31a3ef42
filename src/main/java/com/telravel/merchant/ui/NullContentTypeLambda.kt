/*
 * A shared function object that ignores its item and always yields null.
 */
package com.telravel.merchant.ui

class NullContentTypeLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullContentTypeLambda()
    }
}
