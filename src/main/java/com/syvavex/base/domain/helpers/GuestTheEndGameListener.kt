package com.syvavex.base.domain.helpers

/** Told when a guest has played all the games a guest may play. */
interface GuestTheEndGameListener {
    fun guestTheEndGame()
}
