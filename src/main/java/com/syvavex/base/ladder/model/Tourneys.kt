/*
 * Holds one tourney record as an immutable value with no behaviour of its own; every field is a
 * non-null constructor parameter, so building one needs all of them supplied.
 */
package com.syvavex.base.ladder.model

import java.math.BigDecimal

/**
 * Generated equals compares ExtraBonus, FirstPrizeAmt and SecondPrizeAmt with BigDecimal.equals,
 * which counts scale, so amounts 5.0 and 5.00 make two otherwise identical records unequal.
 */
data class Tourneys(
    val Comment: String,
    val Creator: String,
    val ConsPrize: String,
    val Date: String,
    val DirectorName: String,
    val Description: String,
    val Director: Long,
    val ExtraBonus: BigDecimal,
    val EntryFee: Int,
    val FirstPrizeID: String,
    val FinishTime: String,
    val FirstPrizeAmt: BigDecimal,
    val FourthPrizeID: String,
    val FourthPrizeAmt: String,
    val GameID: Int,
    val Name: String,
    val NumPlayed: String,
    val NumPrizes: Int,
    val PairingType: String,
    val Partner: String,
    val RoomName: String,
    val Rounds: String,
    val SecondPrizeID: String,
    val SecondPrizeAmt: BigDecimal,
    val StartTime: String,
    val Status: String,
    val TimeControl: String,
    val ThirdPrizeAmt: String,
    val ThirdPrizeID: String,
    val Time: String,
    val TourneyID: Long,
    val TrnType: Int,
    val utime: String
)
