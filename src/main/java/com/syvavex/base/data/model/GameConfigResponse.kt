/*
 * Gson model for game config; JSON key should_send_logs fills shouldSendLogs.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName

data class GameConfigResponse(
    val code: Int? = 0,
    @SerializedName(value = "should_send_logs")
    val shouldSendLogs: String? = null
)
