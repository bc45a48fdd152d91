package com.syvavex.base.data.network

import android.os.Handler
import android.os.Looper
import com.syvavex.base.BaseApplication
import com.syvavex.base.R
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

/**
 * The web API client. Its address is the app's setting R.string.api_base_url.
 */
class NetworkClient private constructor(baseUrl: String) {

    val api: ApiService = Retrofit.Builder()
        .baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create())
        // Answers come on the main thread, as on Android, since callers show dialogs
        .callbackExecutor { Handler(Looper.getMainLooper()).post(it) }
        .build()
        .create(ApiService::class.java)

    companion object {
        @get:JvmName("instanceRef")
        val instance: NetworkClient by lazy {
            NetworkClient(BaseApplication.instance.getString(R.string.api_base_url))
        }

        @JvmStatic
        fun getInstance(): NetworkClient = instance
    }
}
