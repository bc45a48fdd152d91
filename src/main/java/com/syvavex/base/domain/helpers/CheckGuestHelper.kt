/*
 * Handles the end-of-game check for guest players in a BaseGameActivity. It receives the event
 * only while registered with GotWinnerHelper. When GuestPlayerManager's check or the registration
 * dialog calls back, the activity leaves the table, switches to login and drops its TCP
 * connection.
 */
package com.syvavex.base.domain.helpers

import com.syvavex.base.domain.managers.GuestPlayerManager
import com.syvavex.base.game.BaseGameActivity
import com.syvavex.base.ui.dialogs.DialogHelper

class CheckGuestHelper(private val activity: BaseGameActivity): GuestTheEndGameListener {
   private val guestManager = GuestPlayerManager(activity)

    override fun guestTheEndGame() {
        guestManager.checkGuestPlayer {
            outTheGame()
        }
    }

    fun testShowNeedRegistrGuestDialog(){
        DialogHelper(activity).showNeedRegistrGuestDialog {outTheGame()}
    }

    /**
     * Runs leaveTable and the exit state update before the TCP disconnect, while the client still
     * exists.
     */
    private fun outTheGame(){
        activity.leaveTable(false)
        activity.state.onExitDialogDisapper(true)
        activity.switchToLogin()
        activity.connectManager.tcpClient?.disconnect()
    }

    /*
     * Нажатие на кнопку "открыть чат"
    */
    fun onChatButtonClick(tid: Int, action:String, callback: (() -> Unit)? = null){
        guestManager.launchCheckGuestAndBlockAction(tid, action, callback)
    }

    fun unregisterListener(){
        GotWinnerHelper.instance.unregisterOnGuestTheEndGameListeners(this)
    }
    fun registerListener(){
        GotWinnerHelper.instance.registerOnGuestTheEndGameListeners(this)
    }

}
