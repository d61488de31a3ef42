/*
 * A shared function object that ignores its item and always yields null.
 */
package com.telravel.merchant.ui

object NullContentTypeLambda : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
