package com.syvavex.base.ui.navigators

import android.content.Intent
import androidx.appcompat.app.AppCompatActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.mainhall.MainHallActivity
import com.syvavex.base.mainhall.TermsActivity

/** Opens the app's screens from the given one. */
class ActivityNavigator(private val activity: AppCompatActivity) {

    fun startGameActivity() {
        val game = BaseApplication.instance.gameActivityClass ?: return
        activity.startActivity(Intent(activity, game))
    }

    /** The main hall, over every other screen; finish also closes the one it is opened from. */
    fun startMainHallActivity(finish: Boolean) {
        activity.startActivity(Intent(activity, MainHallActivity::class.java)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP))
        if (finish) activity.finish()
    }

    /** The terms of ticket play, which the player accepts before joining the paid table. */
    fun startTermsActivity(tableId: Int) {
        activity.startActivity(Intent(activity, TermsActivity::class.java).putExtra(TermsActivity.EXTRA_TABLE_ID, tableId))
    }
}
