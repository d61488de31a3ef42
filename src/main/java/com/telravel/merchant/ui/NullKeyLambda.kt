/*
 * A reusable function object that returns null for any item, shared through INSTANCE.
 */
package com.telravel.merchant.ui

class NullKeyLambda : Function1<Any?, Nothing?> {
    override fun invoke(item: Any?): Nothing? {
        return null
    }

    companion object {
        @JvmField
        val INSTANCE = NullKeyLambda()
    }
}
