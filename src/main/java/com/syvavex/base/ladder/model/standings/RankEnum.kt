/*
 * Ten depths from 500 to 5000 in steps of 500; valueRank is the number of places and nameRank its
 * text.
 */
package com.syvavex.base.ladder.model.standings

/** How deep a standings list goes. */
enum class RankEnum(val valueRank: Int, val nameRank: String) {
    TOP_500(500, "Top 500"),
    TOP_1000(1000, "Top 1000"),
    TOP_1500(1500, "Top 1500"),
    TOP_2000(2000, "Top 2000"),
    TOP_2500(2500, "Top 2500"),
    TOP_3000(3000, "Top 3000"),
    TOP_3500(3500, "Top 3500"),
    TOP_4000(4000, "Top 4000"),
    TOP_4500(4500, "Top 4500"),
    TOP_5000(5000, "Top 5000")
}
