package com.syvavex.base.chat

/** Ready-made chat lines. */
enum class QuickPhrase(private val text: String) : ChatObject {
    HELLO("Hello!"),
    GOOD_LUCK("Good luck!"),
    GOOD_GAME("Good game!"),
    THANKS("Thanks!"),
    NICE_MOVE("Nice move!"),
    PLEASE_MOVE("Please move."),
    ONE_MORE("One more game?"),
    BYE("Bye!");

    override fun getDisplayedString(): String = text
}
