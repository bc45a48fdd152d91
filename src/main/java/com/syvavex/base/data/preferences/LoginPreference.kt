package com.syvavex.base.data.preferences

class LoginPreference : BasePreference() {
    companion object {
        private const val KEY_LOGIN_WITH_SOCIAL = "loginWithSocial"

        val instance: LoginPreference by lazy { LoginPreference() }
    }

    /** The last log-in went through a sign-in service (guest, Google) rather than name and password. */
    fun getIsLoginWithSocial() = getBoolean(KEY_LOGIN_WITH_SOCIAL, false)

    fun setIsLoginWithSocial(social: Boolean) = saveBoolean(KEY_LOGIN_WITH_SOCIAL, social)
}
