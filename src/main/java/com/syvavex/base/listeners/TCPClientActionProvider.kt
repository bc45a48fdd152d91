package com.syvavex.base.listeners

import com.syvavex.base.data.network.LagMode
import com.syvavex.base.domain.helpers.SendMessageHelper
import com.syvavex.base.model.InviteType

/** The packets the lobby model sends back to the game server. */
interface TCPClientActionProvider {
    fun sendInvite(owner: Int, tid: Int, decline: InviteType)
    fun sendAlive(mode: Byte)
    fun sendLagMode(lagRes: LagMode, pid: Int, tid: Int, time: Long)
    fun sendJoinTable(tableId: Int, invited: SendMessageHelper.JoinMode)
}
