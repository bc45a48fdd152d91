package com.syvavex.base.tournament

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request

/** Downloads players' avatar images from the web API's avatar script. */
class AvatarsLoader private constructor() {
    private val http = OkHttpClient()

    /** The avatar of the user at the size code, or null when there is none. */
    suspend fun downloadImage(uid: String?, size: String): Bitmap? = withContext(Dispatchers.IO) {
        if (uid == null) return@withContext null
        val url = BaseApplication.instance.getString(R.string.api_base_url) + "cgi-bin/get_avatar.plx?size=$size&uid=$uid"
        try {
            http.newCall(Request.Builder().url(url).build()).execute().use { response ->
                val bytes = response.body()?.bytes()
                if (response.isSuccessful && bytes != null) BitmapFactory.decodeByteArray(bytes, 0, bytes.size) else null
            }
        } catch (e: Exception) {
            null
        }
    }

    companion object {
        private val loader by lazy { AvatarsLoader() }

        @JvmStatic
        fun getInstance(): AvatarsLoader = loader
    }
}
