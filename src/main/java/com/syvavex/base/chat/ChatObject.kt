package com.syvavex.base.chat

/** Something the chat's picker inserts into a message: a smiley or a quick phrase. */
interface ChatObject {
    fun getDisplayedString(): String
}
