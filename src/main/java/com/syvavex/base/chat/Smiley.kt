package com.syvavex.base.chat

/** Smileys as shown in the chat, and the text code each travels as. */
enum class Smiley(private val displayed: String, private val coded: String) : ChatObject {
    SMILE("\u263a", ":)"),
    WINK("\ud83d\ude09", ";)"),
    LAUGH("\ud83d\ude00", ":D"),
    SAD("\u2639", ":("),
    SURPRISE("\ud83d\ude2e", ":O"),
    TONGUE("\ud83d\ude1b", ":P"),
    COOL("\ud83d\ude0e", "B)"),
    HEART("\u2764", "<3"),
    THUMBS_UP("\ud83d\udc4d", "(y)");

    override fun getDisplayedString(): String = displayed

    fun getCodedString(): String = coded
}
