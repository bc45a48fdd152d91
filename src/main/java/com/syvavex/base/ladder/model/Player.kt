/*
 * Player entry whose only mutable, nullable field is AvatarBitmap, so it can be assigned after
 * construction.
 */
package com.syvavex.base.ladder.model

import android.graphics.Bitmap

data class Player(
	val Avatar: String,
	val gid: String,
	val In20: Int,
	val Rank: Int,
	val UserID: String,
	val Usr: String,
	var AvatarBitmap: Bitmap?
)
