package com.syvavex.base.model

/** Kinds of invitation: to everyone, to one player, and a refusal. */
enum class InviteType(val value: Int) {
    ALL(0),
    IND(1),
    DECLINE(2);

    companion object {
        @JvmStatic
        fun fromVal(value: Int): InviteType? = values().firstOrNull { it.value == value }
    }
}
