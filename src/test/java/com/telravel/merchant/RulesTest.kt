/*
 * Unit tests of two rules the data classes compute by themselves, run with no activity or server.
 */
package com.telravel.merchant

import com.telravel.merchant.data.MerchantContext
import com.telravel.merchant.data.MerchantOrder
import org.junit.Assert.assertEquals
import org.junit.Test

class RulesTest {

    private fun canWrite(role: String, vararg perms: String) = MerchantContext(true, 1, role, perms.toList()).canWrite

    @Test
    fun canWriteComesFromPermissionsThenRole() {
        // When permissions are given, they decide whatever the role: viewer gets write from
        // wallet:write, order:read and dashboard:read, but not from activity:read.
        assertEquals(true, canWrite("viewer", "wallet:write"))
        assertEquals(true, canWrite("viewer", "order:read"))
        assertEquals(true, canWrite("viewer", "dashboard:read"))
        assertEquals(false, canWrite("viewer", "activity:read"))
        // With no permissions the role decides, and it is compared case by case, so Owner does not
        // count.
        assertEquals(true, canWrite("owner"))
        assertEquals(true, canWrite("operator"))
        assertEquals(false, canWrite("Owner"))
    }

    /**
     * Builds an order where only the status and the ship status vary.
     */
    private fun canShip(status: String, ship: String) = MerchantOrder(1, "", "", 0.0, status, "", "", ship, "", "").canShip

    @Test
    fun onlyAPaidUnshippedOrderCanShip() {
        assertEquals(true, canShip("paid", ""))
        // pending still counts as unshipped, the same as the stub's ship check.
        assertEquals(true, canShip("paid", "pending"))
        assertEquals(false, canShip("paid", "shipped"))
        assertEquals(false, canShip("unpaid", ""))
    }
}
