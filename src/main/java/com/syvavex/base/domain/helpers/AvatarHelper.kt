/*
 * Resolves and updates the avatar of one Player, reading and changing its fields directly.
 * getAvatar checks in order: a bot avatar, then a bundled avatar for an id in 1..31, then a
 * downloaded bitmap stored per size in avatarBitmaps. setAvatar stores a downloaded bitmap and
 * resets the id to 0, so later lookups use the bitmaps. setStandartAvatar sets an id instead. Both
 * then notify the player's avatar listeners.
 */
package com.syvavex.base.domain.helpers

import android.graphics.Bitmap

import com.syvavex.base.model.Avatar
import com.syvavex.base.model.Player
import com.syvavex.base.model.Player.AvatarSize
import com.sebbia.utils.Log
import kotlin.math.roundToInt

class AvatarHelper(
    private val player: Player
) {
    suspend fun getAvatar(size: AvatarSize): Bitmap? {
        if (player.isBotPlayer) {
            return Avatar.instance.getBotAvatar(player.avatar)
        }
        // Ids in 1..31 select bundled avatars; any other id, such as the 0 written by setAvatar,
        // falls through to the downloaded bitmaps.
        if (player.avatar in 1..31) {
            return Avatar.instance.getAvatar(size, player.avatar)
        }
        player.avatarBitmaps.let {
            if (it[size.value] != null) {
                return it[size.value]
            } else {
                // Fall back to the first available size, rescaled towards the requested one
                val foundSize = AvatarSize.values().find { that -> it[that.value] != null }
                val bitmap = foundSize?.let { that -> it[that.value] }
                var scaling = 1.0f
                // Example: a 100x100 MEDIUM bitmap requested as SMALL becomes 75x75, and a 40x40
                // SMALL requested as MEDIUM becomes 60x60; every other pairing keeps scaling at 1
                // and the size unchanged.
                if (size == AvatarSize.SMALL && foundSize == AvatarSize.MEDIUM)
                    scaling = 0.75f
                else if (size == AvatarSize.MEDIUM && foundSize == AvatarSize.SMALL)
                    scaling = 1.5f
                bitmap?.let {
                    return Bitmap.createScaledBitmap(
                        it,
                        (it.width * scaling).roundToInt(),
                        (it.height * scaling).roundToInt(),
                        true
                    )
                }
            }
        }
        // Reached only when avatarBitmaps holds no bitmap for any size.
        return null
    }

    fun setAvatar(size: AvatarSize, avatarBitmap: Bitmap) {
        if (Log.LOG_ENABLED) {
            Log.d(
                "Recieved avatar of size " + size + "(" +
                        avatarBitmap.width + "x" + avatarBitmap.height
                        + ") for player " + player.name
            )
        }
        // Clearing the id makes getAvatar skip the 1..31 branch and use this bitmap.
        player.avatar = 0
        player.avatarBitmaps[size.value] = avatarBitmap
        player.avatarListeners?.forEach {
            it.onNewAvatarDownloaded()
        }

    }
    fun setStandartAvatar(avatarID:Int){
        player.avatar = avatarID
        player.avatarListeners?.forEach {
            it.onNewAvatarDownloaded()
        }
    }
}
