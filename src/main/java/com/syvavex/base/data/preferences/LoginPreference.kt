package com.syvavex.base.data.preferences

class LoginPreference : BasePreference() {
    companion object {
        private const val KEY_LOGIN_WITH_SOCIAL = "loginWithSocial"
        private const val KEY_USER = "savedUser"
        private const val KEY_SESSION = "savedSession"

        val instance: LoginPreference by lazy { LoginPreference() }
    }

    /** The last log-in went through a sign-in service (guest, Google) rather than name and password. */
    fun getIsLoginWithSocial() = getBoolean(KEY_LOGIN_WITH_SOCIAL, false)

    fun setIsLoginWithSocial(social: Boolean) = saveBoolean(KEY_LOGIN_WITH_SOCIAL, social)

    /** The user and session of the last log-in, for logging back in without the password. */
    var savedUser: String?
        get() = getString(KEY_USER)
        set(value) = saveString(KEY_USER, value)

    var savedSession: String?
        get() = getString(KEY_SESSION)
        set(value) = saveString(KEY_SESSION, value)
}
