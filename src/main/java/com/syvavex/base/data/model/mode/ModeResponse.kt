/*
 * Holds a mode reply; all three fields are nullable and default to null.
 */
package com.syvavex.base.data.model.mode

data class ModeResponse(
    val code: String? = null,
    val mode: String? = null,
    val game_id: String? = null,

)
