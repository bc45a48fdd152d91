package com.syvavex.base.data.model.tournament

import java.math.BigDecimal

/**
 * One tournament of the web API's tournament list. Every field may be missing.
 */
data class TournamentData(
    val startTime: String? = null,
    val finishTime: String? = null,
    val name: String? = null,
    val description: String? = null,
    val timeControl: String? = null,
    val director: Long? = null,
    val directorName: String? = null,
    val tourneyID: Long? = null,
    val entryFee: Int? = null,
    val extraBonus: BigDecimal? = null,
    val firstPrizeAmt: BigDecimal? = null,
    val secondPrizeAmt: BigDecimal? = null,
    val status: String? = null,
    val mobileName: String? = null,
    val pairingType: Int? = null,
    val host: String? = null,
    val port: Int? = null
)
