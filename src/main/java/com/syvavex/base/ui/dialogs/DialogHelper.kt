package com.syvavex.base.ui.dialogs

import android.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.R
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.navigators.ActivityNavigator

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

    fun showErrorDialog(message: String?) {
        if (activity.isFinishing) return
        AlertDialog.Builder(activity).setTitle(R.string.error).setMessage(message ?: activity.getString(R.string.try_again))
            .setPositiveButton(R.string.ok, null).show()
    }

    /** Ticket play needs the full registration and a confirmed e-mail; OK leads to what is missing. */
    fun showFullRegistrationRequaredDialog() {
        if (activity.isFinishing) return
        val http = HTTPClient.instance
        AlertDialog.Builder(activity).setMessage(R.string.full_registration_required)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.ok) { _, _ ->
                val navigator = ActivityNavigator(activity)
                if (!http.isRegistrationComplete) navigator.startVipSignupActivity()
                else if (!http.isEmailConfirmed) navigator.startConfirmSignupActivity()
            }.show()
    }
}
