package com.syvavex.base.data.network.interactors

import retrofit2.Call
import retrofit2.Callback
import retrofit2.HttpException
import retrofit2.Response

/** Runs the call and answers on the main thread with the body, or with the error of a failed call. */
internal fun <T> Call<T>.deliver(callback: (T?, Throwable?) -> Unit) {
    enqueue(object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            if (response.isSuccessful) callback(response.body(), null) else callback(null, HttpException(response))
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            callback(null, t)
        }
    })
}
