package com.syvavex.base.data.network

/** A private chat line sent by the current player, kept until the server echoes it. */
class OutgoingMessage(val senderPid: Int, val recieverPid: Int, val text: String)
