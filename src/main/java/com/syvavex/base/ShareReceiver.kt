package com.syvavex.base

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Told which app the player shared the referral link with; it goes to the analytics. */
class ShareReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        @Suppress("DEPRECATION")
        val target = intent.getParcelableExtra<ComponentName>(Intent.EXTRA_CHOSEN_COMPONENT) ?: return
        FirebaseAnalytics.getInstance(context).logEvent("share_target", Bundle().apply {
            putString("share_target", target.packageName)
        })
    }
}
