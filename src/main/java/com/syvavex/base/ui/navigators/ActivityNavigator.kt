/*
 * Starts the app's screens from one given activity, each method building an intent with the extras
 * its screen reads. Main hall and login use clear-top and single-top, so a copy already in the
 * stack is reused and the screens above it close. The other screens open on top, and only
 * startMainHallActivity can close the calling screen.
 */
package com.syvavex.base.ui.navigators

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.authorization.activities.ChangeLoginActivity
import com.syvavex.base.authorization.activities.ConfirmSignupActivity
import com.syvavex.base.authorization.activities.FullSignupActivity
import com.syvavex.base.authorization.activities.LoginActivity
import com.syvavex.base.manageaccount.VipSignupActivity
import com.syvavex.base.pager.Challenge
import com.syvavex.base.pager.PagerActivity
import com.syvavex.base.pager.PagerMessage
import com.syvavex.base.pager.PromotionActivity
import com.syvavex.base.support.WebViewActivity
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.mainhall.TermsActivity

/** Opens the app's screens from the given one. */
class ActivityNavigator(private val activity: AppCompatActivity) {

    fun startGameActivity() {
        // Does nothing when the application reports no game screen class.
        val game = BaseApplication.instance.gameActivityClass ?: return
        activity.startActivity(Intent(activity, game))
    }

    /** The main hall, over every other screen; finish also closes the one it is opened from. */
    fun startMainHallActivity(finish: Boolean) {
        activity.startActivity(Intent(activity, MainHallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        if (finish) activity.finish()
    }

    fun startLoginActivity() {
        // Reuses a login screen already in the stack instead of stacking a second one.
        activity.startActivity(Intent(activity, LoginActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
    }

    fun startFullSignupActivity() {
        activity.startActivity(Intent(activity, FullSignupActivity::class.java))
    }

    fun startConfirmSignupActivity() {
        activity.startActivity(Intent(activity, ConfirmSignupActivity::class.java))
    }

    /** The screen where a starred name of a sign-in service becomes the player's own. */
    fun startChangeLoginActivity(host: String?, port: Int, socNetworkId: Int, token: String?, tokenSecret: String?) {
        // The host, port, sign-in service id and both tokens are passed as extras under
        // ChangeLoginActivity's keys, with nulls put as they are.
        activity.startActivity(Intent(activity, ChangeLoginActivity::class.java)
            .putExtra(ChangeLoginActivity.EXTRA_HOST, host)
            .putExtra(ChangeLoginActivity.EXTRA_PORT, port)
            .putExtra(ChangeLoginActivity.EXTRA_SOCIAL_ID, socNetworkId)
            .putExtra(ChangeLoginActivity.EXTRA_TOKEN, token)
            .putExtra(ChangeLoginActivity.EXTRA_TOKEN_SECRET, tokenSecret))
    }

    fun startPagerActivity(messages: ArrayList<PagerMessage>, challenges: ArrayList<Challenge>) {
        // Both lists go as serializable extras, which PagerActivity reads back as ArrayLists of
        // the same types.
        activity.startActivity(Intent(activity, PagerActivity::class.java)
            .putExtra(PagerActivity.EXTRA_MESSAGES, messages)
            .putExtra(PagerActivity.EXTRA_CHALLENGES, challenges))
    }

    fun startPromotionActivity(bonusExpiration: String?) {
        // A null expiration is put as it is, and PromotionActivity then shows an empty string.
        activity.startActivity(Intent(activity, PromotionActivity::class.java)
            .putExtra(PromotionActivity.EXTRA_EXPIRATION, bonusExpiration))
    }

    /** A web page of WebViewActivity, chosen by its key (one of WebViewActivity's INTENT_PARAM_USE_ constants). */
    fun startWebViewActivity(key: String) {
        // The key itself is the extra's name and is set to true, so the page is told by which key
        // is present.
        activity.startActivity(Intent(activity, WebViewActivity::class.java).putExtra(key, true))
    }

    fun startVipSignupActivity() {
        activity.startActivity(Intent(activity, VipSignupActivity::class.java))
    }

    /** The terms of ticket play, which the player accepts before joining the paid table. */
    fun startTermsActivity(tableId: Int) {
        // The table id goes under TermsActivity's EXTRA_TABLE_ID key.
        activity.startActivity(Intent(activity, TermsActivity::class.java).putExtra(TermsActivity.EXTRA_TABLE_ID, tableId))
    }
}
