/*
 * Builds share text and sends it through the system chooser as a plain-text send intent, started
 * from the activity in front. A win's text uses the current player's name and the app's name,
 * while the invitation uses only the app's name.
 */
package com.syvavex.base.utils

import android.content.Intent
import com.syvavex.base.BaseActivity
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import com.syvavex.base.game.model.BaseGameState
import com.syvavex.base.model.Player

/** Shares a game's result, or an invitation to the game, through the apps that can send text. */
object Sharing {

    class SharingObject(val title: String, val text: String)

    /** Makes the text shared after a win; a game may give its own through BaseApplication.sharingHelperClass. */
    open class SharingHelper {
        open fun createSharingObject(player: Player?, gameState: BaseGameState?): SharingObject? {
            val app = BaseApplication.instance
            // With no player or no name there is nothing to share, so null is returned and the
            // callers then share nothing.
            val name = player?.name ?: return null
            return SharingObject(app.getString(R.string.share_title),
                app.getString(R.string.share_win_text, name, app.getString(R.string.app_name)))
        }
    }

    @JvmStatic
    fun createSharingObject(gameState: BaseGameState?): SharingObject? {
        val player = gameState?.client?.dataProvider?.currentPlayer
        // Builds the text with the base SharingHelper from the current player of the state's
        // client. A null state, client, data provider or player gives null.
        return SharingHelper().createSharingObject(player, gameState)
    }

    @JvmStatic
    fun shareGameResults(sharingObject: SharingObject?) {
        sharingObject ?: return
        share(sharingObject.title, sharingObject.text)
    }

    @JvmStatic
    fun inviteFacebookFriends() {
        val app = BaseApplication.instance
        share(app.getString(R.string.share_title), app.getString(R.string.share_invite_text, app.getString(R.string.app_name)))
    }

    private fun share(title: String, text: String) {
        // With no activity in front, the share is silently dropped.
        val activity = BaseActivity.currentActivity ?: return
        val send = Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, title)
            .putExtra(Intent.EXTRA_TEXT, text)
        // The chooser uses the same title as the shared subject, and the player picks the sending
        // app from it.
        activity.startActivity(Intent.createChooser(send, title))
    }
}
