/*
 * A reusable function object that returns null for any item.
 */
package com.telravel.merchant.ui

object NullKeyLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
