/*
 * Pairs a user's points, held as a string, with a list of match items.
 */
package com.syvavex.base.data.model.points

data class LadderPoints(
    var Usr: String,
    var points: String,
    var statement: List<MatchItem>
)
