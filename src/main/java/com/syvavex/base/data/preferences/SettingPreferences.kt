/*
 * Exposes app settings as Boolean properties, each read and written through BasePreference's
 * getBoolean and saveBoolean under its own string key. Nothing is cached here, so every get reads
 * storage and every set writes it straight away. Each property has its own default, which applies
 * until its key has been saved.
 */
package com.syvavex.base.data.preferences

class SettingPreferences: BasePreference() {
    companion object {
        /**
         * These key strings are what ends up in storage; renaming one orphans the saved value, and
         * the property falls back to its default.
         */
        private const val KEY_USE_FINGERPRINT = "useFingerprintPref"
        private const val KEY_MY_HOME = "myHomePref"
        private const val KEY_SINGLE_CLICK_MOVE = "singleClickMovePref"
        private const val KEY_EMAIL_TICKET_GAMES = "emailTicketGames"
        private const val KEY_AUTO_ROLL = "autoRoll"
        private const val KEY_DONT_MARK_MELD = "dontMarkMeld"
        private const val KEY_DONT_SHOW_ARROW = "dontShowArrow"
        private const val KEY_SELECTS_ALL_MELDS = "selectsAllMelds"
        private const val KEY_SHOW_NOTIFICATION = "showNotification"
        private const val KEY_ALLOW_UNDO = "allowUndo"
        private const val KEY_DISALLOW_CHAT_MESSAGES = "disallowChatMessagesPref"
        private const val KEY_IS_MUSIC_ON = "is_music_on"

        /**
         * Shared instance built on first access; lazy is synchronized by default, so concurrent
         * first calls still get one object.
         */
        val instance: SettingPreferences by lazy { SettingPreferences() }
    }
    /**
     * Defaults to true, as do allowUndo, isMusicOn and singleClickMove; every other property here
     * defaults to false.
     */
    var showNotification: Boolean
        get() = getBoolean(KEY_SHOW_NOTIFICATION, true)
        set(value) = saveBoolean(KEY_SHOW_NOTIFICATION, value)
    var disallowChatMessagesPref: Boolean
        get() = getBoolean(KEY_DISALLOW_CHAT_MESSAGES, false)
        set(value) = saveBoolean(KEY_DISALLOW_CHAT_MESSAGES, value)
    var allowUndo: Boolean
        get() = getBoolean(KEY_ALLOW_UNDO, true)
        set(value) = saveBoolean(KEY_ALLOW_UNDO, value)
    /**
     * JvmName gives Java callers getIsMusicOn and setIsMusicOn instead of the default isMusicOn
     * and setMusicOn accessor names.
     */
    @get:JvmName("getIsMusicOn")
    @set:JvmName("setIsMusicOn")
    var isMusicOn: Boolean
        get() = getBoolean(KEY_IS_MUSIC_ON, true)
        set(value) = saveBoolean(KEY_IS_MUSIC_ON, value)


    var selectsAllMelds: Boolean
        get() = getBoolean(KEY_SELECTS_ALL_MELDS, false)
        set(value) = saveBoolean(KEY_SELECTS_ALL_MELDS, value)
    var dontShowArrow: Boolean
        get() = getBoolean(KEY_DONT_SHOW_ARROW, false)
        set(value) = saveBoolean(KEY_DONT_SHOW_ARROW, value)
    var dontMarkMeld: Boolean
        get() = getBoolean(KEY_DONT_MARK_MELD, false)
        set(value) = saveBoolean(KEY_DONT_MARK_MELD, value)
    var autoRoll: Boolean
        get() = getBoolean(KEY_AUTO_ROLL, false)
        set(value) = saveBoolean(KEY_AUTO_ROLL, value)
    var emailTicketGames: Boolean
        get() = getBoolean(KEY_EMAIL_TICKET_GAMES, false)
        set(value) = saveBoolean(KEY_EMAIL_TICKET_GAMES, value)
    var singleClickMove: Boolean
        get() = getBoolean(KEY_SINGLE_CLICK_MOVE, true)
        set(value) = saveBoolean(KEY_SINGLE_CLICK_MOVE, value)
    /**
     * Same accessor renaming as isMusicOn, so Java callers use getIsMyHome and setIsMyHome.
     */
    @get:JvmName("getIsMyHome")
    @set:JvmName("setIsMyHome")
    var isMyHome: Boolean
        get() = getBoolean(KEY_MY_HOME, false)
        set(value) = saveBoolean(KEY_MY_HOME, value)
    var useFingerprint: Boolean
        get() = getBoolean(KEY_USE_FINGERPRINT, false)
        set(value) = saveBoolean(KEY_USE_FINGERPRINT, value)



}
