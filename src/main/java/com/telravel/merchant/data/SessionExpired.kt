package com.telravel.merchant.data

/**
 * 会话过期异常。
 */
class SessionExpired : Exception("登录已过期，请重新登录")
