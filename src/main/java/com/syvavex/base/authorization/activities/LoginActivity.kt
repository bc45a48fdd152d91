package com.syvavex.base.authorization.activities

import com.syvavex.base.BaseActivity

/** The log-in screen, where every lost session comes back to. */
class LoginActivity : BaseActivity() {

    override fun isAuthorizationRequires(): Boolean = false

    companion object {
        /** The avatar of the player signed in through a sign-in service. */
        private var socAvatarUrl: String? = null

        @JvmStatic
        fun getSocAvatarUrl(): String? = socAvatarUrl

        @JvmStatic
        fun setSocAvatarUrl(url: String?) {
            socAvatarUrl = url
        }
    }
}
