/*
 * Lists the product kinds with the numeric ids that identify them.
 */
package com.caltenix.solopin.android.models

import android.content.Context

class Product(ctx:Context):Model(ctx) {
    enum class PRODUCT(val id:Int) {
        SOLOPIN_BALANCE(1),
        BILL_PAYMENT(2),
        TOPUP(3),
        LOCAL_TOPUP(4)
    }
}
