/*
 * Immutable news item carrying its text, numeric type and time string.
 */
package com.syvavex.base.ladder.model

data class News(
	val GameId: Int,
	val News: String,
	val NewsType: Int,
	val NewsID: String,
	val NewsTime: String
)
