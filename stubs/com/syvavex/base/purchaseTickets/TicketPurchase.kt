// Plain stand-in for the ticket purchase (a billing service, not rebuilt here). It opens the web shop page and
// keeps no billing connection; nothing is ever paid through it, so the balance changes only as the web API's own
// account data says.
package com.syvavex.base.purchaseTickets

import android.app.Activity
import android.content.Intent

class TicketPurchase private constructor() {

    /** Opens the ticket shop. The product, when given, is the offer the player picked; the shop lists them all. */
    fun startBuyTickets(activity: Activity, product: String? = null) {
        activity.startActivity(Intent().setClassName(activity, SHOP))
    }

    /** Ends the billing connection; the stand-in holds none. */
    fun closeConnection() {}

    /** Whether a purchase went through: never, here. */
    fun isPaid(): Boolean = false

    companion object {
        private const val SHOP = "com.syvavex.base.mainhall.BuyTicketsActivity"

        @get:JvmName("instanceRef")
        val instance = TicketPurchase()

        @JvmStatic
        fun getInstance(): TicketPurchase = instance
    }
}
