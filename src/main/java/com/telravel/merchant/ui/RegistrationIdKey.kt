/*
 * Maps each registration to its id, in the function shape lazy list item keys take.
 */
package com.telravel.merchant.ui

import com.telravel.merchant.data.Registration

private object RegistrationIdKey : (Registration) -> Any {
    override fun invoke(registration: Registration): Any {
        return registration.id
    }
}
