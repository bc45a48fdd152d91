package com.syvavex.base.game

import android.app.Activity
import android.app.AlertDialog
import com.syvavex.base.R
import com.syvavex.base.purchaseTickets.TicketPurchase

/** Tells a player that what was tried is for ticket players, with the way to buy tickets. */
object BuyTicketsBanner {
    @JvmStatic
    fun show(activity: Activity) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setMessage(R.string.buy_tickets_banner)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.buy_tickets) { _, _ -> TicketPurchase.getInstance().startBuyTickets(activity) }
            .show()
    }
}
