/*
 * One post, all strings; Gson maps JSON keys to these exact capitalized property names.
 */
package com.syvavex.base.data.model

data class ReplyListItem(val PostID: String, val State: String, val Subject: String, val ThreadID: String, val PostTime: String, val Message: String, val Opened: String, val Poster: String, val Priority: String, val MODERATOR: String, val UserID: String)
