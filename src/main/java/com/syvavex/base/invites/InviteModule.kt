package com.syvavex.base.invites

import android.app.Activity
import android.graphics.Color
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.listeners.TCPClientActionProvider
import com.syvavex.base.misc.DataProvider
import com.syvavex.base.model.BaseTable
import com.syvavex.base.model.InviteType

/**
 * The invitations to tables that the player holds. An invitation shows as the chat line "Please join table <n>";
 * accepting it joins that table. While the player does not want to be disturbed, invitations are declined.
 */
class InviteModule(
    private val dataProvider: DataProvider,
    private val actionProvider: TCPClientActionProvider
) {
    /** Inviting player by table id. */
    private val invites = LinkedHashMap<Int, Int>()

    fun gotInvite(pid: Int, type: InviteType?) {
        val inviter = dataProvider.getPlayer(pid) ?: return
        val table = inviter.table ?: return
        if (type == InviteType.DECLINE) {
            dataProvider.showMessage("> ${inviter.name}: $DECLINED", DataProvider.IN_BOTH, 0)
            return
        }
        if (dataProvider.doNotDisturb) {
            actionProvider.sendInvite(pid, table.tid, InviteType.DECLINE)
            return
        }
        invites[table.tid] = pid
        dataProvider.showMessage(inviter.name, Color.BLACK, ": $PLEASE_JOIN <${table.tableNumber}>",
            DataProvider.IN_ALL, 0)
    }

    /**
     * Joins the table of a held invitation. Returns whether there was one to answer.
     */
    fun acceptInvite(activity: Activity, tableId: Int, eulaAccepted: Boolean): Boolean {
        if (!invites.containsKey(tableId)) return false
        invites.remove(tableId)
        dataProvider.joinTable(activity, tableId, SendMessageHelper.JoinMode.INVITED, eulaAccepted, null)
        return true
    }

    fun removeInvite(table: BaseTable) {
        invites.remove(table.tid)
    }

    fun clearInvites() {
        invites.clear()
    }

    companion object {
        const val PLEASE_JOIN = "Please join table"
        private const val DECLINED = "declined the invitation."
    }
}
