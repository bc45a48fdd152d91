/*
 * Slices face icons out of sprite strips stored in assets and loads bot portraits from drawables,
 * all once, when the shared lazy instance is first built. getAvatar serves those cached icons by
 * number and falls back to downloading the current user's image for numbers it does not hold.
 * setAvatar only pushes that result into an ImageView, and getBotAvatar maps bot numbers to the
 * portrait arrays.
 */
package com.syvavex.base.model

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.util.DisplayMetrics
import android.widget.ImageView
import com.syvavex.base.BaseApplication
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.tournament.AvatarsLoader
import java.util.Locale

class Avatar {

    /**
     * Both arrays are indexed by avatar number; slot 0 is filled but getAvatar never returns it.
     */
    private val avatarsSmall = arrayOfNulls<Bitmap>(AVATARS_QTY)
    private val avatarsMedium = arrayOfNulls<Bitmap>(AVATARS_QTY)
    private val avatarsBotMan = arrayOfNulls<Bitmap>(4)
    private val avatarsBotWoman = arrayOfNulls<Bitmap>(4)
    private var initialized: Boolean = false

    init {
        val application = BaseApplication.getInstance()
        if (!this.initialized) {
            try {
                var bmp = application.assets.open("faces_x30.png").use {
                    BitmapFactory.decodeStream(it)
                }
                for (i in 0 until AVATARS_QTY) {
                    // Icons sit side by side in the strip, so icon i starts at x = i*31, e.g. icon
                    // 2 covers x 62 to 92.
                    avatarsMedium[i] = getIcon(bmp!!, i * 31, 31)
                }
                // At or below medium density the 20-pixel strip is sliced; otherwise the 31-pixel
                // icons are reused but marked as high density instead of the default density
                // getIcon sets.
                if (application.resources.displayMetrics.densityDpi <= DisplayMetrics.DENSITY_MEDIUM) {
                    bmp = application.assets.open("faces_x20.png").use {
                        BitmapFactory.decodeStream(it)
                    }
                    for (i in 0 until AVATARS_QTY) {
                        avatarsSmall[i] = getIcon(bmp!!, i * 20, 20)
                    }
                } else {
                    bmp = application.assets.open("faces_x30.png").use {
                        BitmapFactory.decodeStream(it)
                    }
                    for (i in 0 until AVATARS_QTY) {
                        avatarsSmall[i] = getIcon(bmp!!, i * 31, 31)
                        avatarsSmall[i]?.density = DisplayMetrics.DENSITY_HIGH
                    }
                }
                // Portrait i comes from the drawables man(i+1)_small and wom(i+1)_small, looked up
                // by name.
                for (i in 0..3) {
                    var packName = String.format(Locale.ENGLISH, "man%1\$d_small", i + 1)
                    val manResId = application.resources.getIdentifier(
                        packName, "drawable", application.packageName
                    )
                    packName = String.format(Locale.ENGLISH, "wom%1\$d_small", i + 1)
                    val womanResId = application.resources.getIdentifier(
                        packName, "drawable", application.packageName
                    )
                    avatarsBotMan[i] = BitmapFactory.decodeResource(
                        application.resources,
                        manResId
                    )
                    avatarsBotWoman[i] = BitmapFactory.decodeResource(
                        application.resources,
                        womanResId
                    )
                }
            } catch (e: Exception) {
                // Any failure, such as a missing asset or a null decode hitting !!, ends up here,
                // so the first access to instance throws.
                throw RuntimeException("Cannot init avatars")
            }
            this.initialized = true
        }
    }

    // Cuts one icon of the given width out of a horizontal sprite strip
    private fun getIcon(bmp: Bitmap, startOffsetX: Int, width: Int): Bitmap {
        // The stride equals width, so rows pack without gaps; startOffsetX + width must fit inside
        // the strip or getPixels throws.
        val pixels = IntArray(width * bmp.height)
        bmp.getPixels(pixels, 0, width, startOffsetX, 0, width, bmp.height)
        val result = Bitmap.createBitmap(width, bmp.height, Bitmap.Config.ARGB_8888)
        result.density = DisplayMetrics.DENSITY_DEFAULT
        result.setPixels(pixels, 0, width, 0, 0, width, bmp.height)
        return result
    }

    suspend fun getAvatar(size: Player.AvatarSize, num: Int): Bitmap? {
        // Numbers outside 1..31 download the current user's image instead, with a null uid if
        // there is no user info.
        return if (num < 1 || num >= AVATARS_QTY) {
            val uid = HTTPClient.getInstance().currentUserInfo?.uid
            AvatarsLoader.getInstance().downloadImage(uid, "6")
        } else {
            if (!this.initialized) throw NullPointerException("Please invoke Avatar.initAvatars()")
            when {
                (size == Player.AvatarSize.SMALL) -> avatarsSmall[num]

                else -> avatarsMedium[num]
            }
        }
    }

    suspend fun setAvatar(size: Player.AvatarSize, view: ImageView?, num: Int) {
        view?.setImageBitmap(this.getAvatar(size, num))
    }

    /**
     * For example, 202 maps to avatarsBotWoman[2]; numbers outside 100..103 and 200..203 give
     * null.
     */
    fun getBotAvatar(avatar: Int): Bitmap? {
        return when {
            (100 <= avatar) and (avatar < 104) -> avatarsBotMan[avatar % 100]

            (200 <= avatar) and (avatar < 204) -> avatarsBotWoman[avatar % 200]

            else -> null
        }
    }

    companion object {

        /**
         * The first access decodes every bitmap; Kotlin's default lazy mode synchronizes it so
         * this happens once.
         */
        val instance: Avatar by lazy { Avatar() }

        private const val AVATARS_QTY = 32
    }
}
