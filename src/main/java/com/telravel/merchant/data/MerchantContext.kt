/*
 * Holds a merchant's identity, role and permissions, and derives write access from permissions
 * first, then role.
 */
package com.telravel.merchant.data

/** 商户上下文:身份、角色与权限。 */
data class MerchantContext(
    val isMerchant: Boolean,
    val merchantId: Long,
    val role: String,
    val permissions: List<String>
) {
    /** 是否可写(发货等):任一权限以 ":write" 结尾或含 "order"/"dashboard" 即可写;否则按角色 owner/operator 放行。 */
    val canWrite: Boolean
        get() {
            if (permissions.any {
                    // Substring match, so "order:read" also grants write.
                    it.endsWith(":write") || it.contains("order") || it.contains("dashboard")
                }) return true
            // Exact, case-sensitive match, so "Owner" is refused.
            return role == "owner" || role == "operator"
        }
}
