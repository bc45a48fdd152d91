package com.syvavex.base.data.model.login

import com.syvavex.base.pager.Challenge
import com.syvavex.base.pager.PagerMessage

/**
 * The login answer. Property names are the wire names; every field may be missing.
 */
data class LoginResponse(
    val code: Int? = null,
    val descr: String? = null,
    val session: String? = null,
    val usr: String? = null,
    val status: Long? = null,
    val advLevel: Int? = null,
    val stop: String? = null,
    val google_play: String? = null,
    val acctValue: String? = null,
    val userId: String? = null,
    val isGuestPlayer: Int? = null,
    val signNeeded: Int? = null,
    val pager: Pager? = null,
    val bonus: String? = null,
    val disturb: String? = null,
    val mailVerified: String? = null,
    val phoneVerified: String? = null,
    val tries: Int? = null,
    val port: String? = null,
    val host: String? = null
) {
    data class Pager(
        val messages: List<PagerMessage>? = null,
        val challenges: List<Challenge>? = null
    )
}
