package com.syvavex.base.data.network

/** Operations of a table's owner on a player: BAR bans the player from the table. */
enum class TableOpMode(val value: Int) {
    BAR(1)
}
