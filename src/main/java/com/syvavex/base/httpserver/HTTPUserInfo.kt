package com.syvavex.base.httpserver

import com.syvavex.base.model.Player

/** The logged-in user as the web API describes it. */
class HTTPUserInfo {
    var accountBalance: Float? = null
    var userName: String? = null
    var isBadGuy = false
    var isBonusTickets = false
    var isVip = false
    var isCanSendLogs = false
    var uid: String? = null
    var flags = 0L
    var advLevel = 0

    /** A player with a ticket account. */
    val isMoneyPlayer: Boolean
        get() = (flags and Player.Flag.MONEY.value) != 0L
}
