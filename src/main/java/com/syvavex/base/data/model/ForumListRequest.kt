/*
 * Carries optional string parameters for a forum request; Gson writes do_ under the key "do", and
 * its JVM getter is named getDo.
 */
package com.syvavex.base.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

class ForumListRequest(
    val usr: String? = null,
    val sid: String? = null,
    @SerializedName("do")
    @get:JvmName("getDo")
    val do_: String? = null,
    val id: String? = null,
    val skip: String? = null,
    val message: String? = null,
    val topic: String? = null,
    val forum: String? = null,
    val action: String? = null,
    val thread: String? = null,
    val Subject: String? = null
) : Serializable
