package com.syvavex.base.data.model

/**
 * A forum topic. Property names are the JSON keys.
 */
data class TopicListItem(
    val ThreadID: String? = null,
    val Subject: String? = null,
    val Poster: String? = null,
    val PostTime: String? = null,
    val Replies: String? = null
)
