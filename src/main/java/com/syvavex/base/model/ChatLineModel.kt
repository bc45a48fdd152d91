package com.syvavex.base.model

/** One chat line: its sender and receiver (-1 for none), the name and text with their colours. */
data class ChatLineModel(
    val senderPid: Int,
    val recieverPid: Int,
    val name: String?,
    val nameColor: Int,
    val text: String?,
    val textColor: Int
)
