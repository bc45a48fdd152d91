/*
 * Groups ladder page data: game identifiers, next month, news, tournaments, server time, player
 * count and two top-player lists.
 */
package com.syvavex.base.ladder.model

data class Ladder(val forum: String, val game :String, val GameName : String, val gameid : String,
                  val menu_Ladder: Int, val NextMonth : String, val news : List<News>,
                  val server_time: String, val total_players : Int, val tourneys: List<Tourneys>,
                  val top1_10 : List<Player>, val top11_20 : List<Player>)
