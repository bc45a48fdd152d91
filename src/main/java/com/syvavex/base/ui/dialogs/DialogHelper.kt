package com.syvavex.base.ui.dialogs

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.R

/** Dialogs that several screens show. */
class DialogHelper(private val activity: AppCompatActivity) {

    /** Tells a guest that sign-up is needed to go on; the guest then leaves the game. */
    fun showNeedRegistrGuestDialog(onOut: () -> Unit) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle(R.string.guest_title)
            .setMessage(R.string.guest_need_registration)
            .setCancelable(false)
            .setPositiveButton(R.string.ok) { _, _ -> onOut() }
            .show()
    }
}
