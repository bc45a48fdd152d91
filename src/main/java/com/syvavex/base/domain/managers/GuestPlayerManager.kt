package com.syvavex.base.domain.managers

import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.dialogs.DialogHelper

/** Keeps guests to what guests may do: a guest is asked to sign up instead. */
class GuestPlayerManager(private val activity: AppCompatActivity) {

    /** For a guest, the sign-up notice, after which onOut runs. */
    fun checkGuestPlayer(onOut: () -> Unit) {
        if (HTTPClient.instance.isGuestPlayer) DialogHelper(activity).showNeedRegistrGuestDialog(onOut)
    }

    /** Runs the action (named by action, at table tid) unless the player is a guest, who gets the notice. */
    fun launchCheckGuestAndBlockAction(tid: Int, action: String, callback: (() -> Unit)?) {
        if (HTTPClient.instance.isGuestPlayer) {
            DialogHelper(activity).showNeedRegistrGuestDialog {}
        } else {
            callback?.invoke()
        }
    }
}
