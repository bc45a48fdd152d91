/*
 * Builds the dialog for a won free game. OK runs the optional callback, the buy-tickets button
 * starts ticket purchase, and a share button is added only when a sharing object was given.
 */
package com.syvavex.base.ui.message

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.Messenger
import com.syvavex.base.R
import com.syvavex.base.purchaseTickets.TicketPurchase
import com.syvavex.base.utils.Sharing
import java.util.LinkedList

/**
 * The result of a free game won: OK, the way to ticket play, and sharing the result when there is one.
 */
class FreeWinMessage(
    title: String,
    message: String,
    private val sharingObject: Sharing.SharingObject?,
    private val onOk: DialogInterface.OnClickListener? = null
) : Messenger.Message(null, title, message, LinkedList(), null, null, null, true) {

    /**
     * The context must be an AppCompatActivity, because the buy-tickets button casts it when
     * tapped.
     */
    override fun showDialog(ctx: Context): AlertDialog {
        val builder = AlertDialog.Builder(ctx)
            .setTitle(title)
            .setMessage(message)
            .setPositiveButton(R.string.ok, onOk)
            .setNegativeButton(R.string.buy_tickets) { _, _ ->
                TicketPurchase.getInstance().startBuyTickets(ctx as AppCompatActivity)
            }
        // Without a sharing object, the dialog has only the OK and buy-tickets buttons.
        if (sharingObject != null) {
            builder.setNeutralButton(R.string.share_button_title) { _, _ -> Sharing.shareGameResults(sharingObject) }
        }
        // The dialog is shown here before it is returned.
        return builder.create().also { it.show() }
    }
}
