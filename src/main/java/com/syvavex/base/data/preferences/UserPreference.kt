package com.syvavex.base.data.preferences

class UserPreference : BasePreference() {
    companion object {
        private const val KEY_GUEST_GAME_COUNT = "guestGameCount"

        val instance: UserPreference by lazy { UserPreference() }
    }

    /** Games a guest has finished on this device. */
    var guestGameCount: Int
        get() = getInt(KEY_GUEST_GAME_COUNT, 0)
        set(value) = saveInt(KEY_GUEST_GAME_COUNT, value)
}
