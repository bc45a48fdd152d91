/*
 * One statement entry: fee is a string, while both points fields are integers.
 */
package com.syvavex.base.data.model.points

data class MatchItem(
    var TransTime: String,
    var Event: String,
    var Fee: String,
    var PointsStamp: Int,
    var Points: Int,
    var TourneyID: String,
    var Type: String
)
