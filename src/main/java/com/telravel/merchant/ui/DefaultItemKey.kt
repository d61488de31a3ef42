package com.telravel.merchant.ui

/**
 * 默认 key：始终返回 null。
 */
val DefaultItemKey: (Any?) -> Any? = { null }
