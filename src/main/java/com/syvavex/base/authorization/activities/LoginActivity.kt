package com.syvavex.base.authorization.activities

import android.app.AlertDialog
import android.content.Intent
import android.os.Bundle
import android.view.View
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.sebbia.utils.UDID
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.authorization.LoginTask
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.databinding.LoginActivityBinding
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.ui.component.GoogleSingInComponent

/**
 * The log-in screen, where the app starts and where every lost session comes back to: name and password, the
 * saved session, a guest's play, Google sign-in and the way to sign up.
 */
class LoginActivity : BaseActivity(), LoginTask.OnLoginListener {
    private lateinit var binding: LoginActivityBinding
    private val googleSignIn = GoogleSingInComponent(this)

    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = LoginActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        googleSignIn.buildGoogleSignInClient()
        binding.userName.setText(LoginPreference.instance.savedUser)
        binding.loginButton.setOnClickListener { login() }
        binding.guestButton.setOnClickListener {
            LoginPreference.instance.setIsLoginWithSocial(true)
            LoginTask(this, LoginTask.GUEST_ID, UDID.id(), null, UDID.id(), this).launch()
        }
        binding.googleButton.setOnClickListener { googleSignIn.signIn() }
        binding.signupButton.setOnClickListener { navigator.startFullSignupActivity() }
        if (intent.getBooleanExtra(IS_NEEDED_TO_SHOW_DISCONNECT_INFO, false)) {
            showDisconnectInfo()
        } else if (savedInstanceState == null) {
            logInWithSavedSession()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        if (intent.getBooleanExtra(IS_NEEDED_TO_SHOW_DISCONNECT_INFO, false)) showDisconnectInfo()
    }

    /** This is the log-in screen already: a lost session only tells the player. */
    override fun switchToLogin() {
        showDisconnectInfo()
    }

    private fun showDisconnectInfo() {
        AlertDialog.Builder(this).setTitle(R.string.disconnected_title).setMessage(R.string.disconnected_message)
            .setPositiveButton(R.string.ok, null).show()
    }

    private fun logInWithSavedSession() {
        val preference = LoginPreference.instance
        val user = preference.savedUser
        val session = preference.savedSession
        if (user.isNullOrEmpty() || session.isNullOrEmpty() || preference.getIsLoginWithSocial()) return
        LoginTask(this, user, null, session, this).launch()
    }

    private fun login() {
        val name = binding.userName.text.toString().trim()
        val password = binding.password.text.toString()
        if (name.isEmpty() || password.isEmpty()) {
            binding.password.error = getString(R.string.login_enter_name_and_password)
            return
        }
        LoginPreference.instance.setIsLoginWithSocial(false)
        LoginTask(this, name, password, null, this).launch { binding.password.setText("") }
    }

    @Deprecated("The sign-in result comes back here")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode != GOOGLE_SIGN_IN) return
        googleSignIn.handleSignInResult(GoogleSignIn.getSignedInAccountFromIntent(data)) { idToken ->
            LoginPreference.instance.setIsLoginWithSocial(true)
            LoginTask(this, LoginTask.GOOGLE_ID, idToken, null, null, this).launch()
        }
    }

    override fun onLoginStarted() {
        binding.progress.visibility = View.VISIBLE
    }

    override fun onLoginComplete(needStartMainHall: Boolean?) {
        val http = HTTPClient.instance
        val preference = LoginPreference.instance
        preference.savedUser = http.user
        preference.savedSession = http.session
        val starred = http.user?.startsWith("*") == true
        // A social log-in has opened the main hall already, and a starred name goes to the change-login screen
        if (needStartMainHall == true && !starred && !preference.getIsLoginWithSocial()) {
            navigator.startMainHallActivity(true)
        }
    }

    override fun onLoginFailed() {
        binding.progress.visibility = View.GONE
        LoginPreference.instance.savedSession = null
    }

    override fun onLoginCancelled() {
        binding.progress.visibility = View.GONE
    }

    companion object {
        const val GOOGLE_SIGN_IN = 9001
        private var socAvatarUrl: String? = null

        @JvmStatic
        fun getSocAvatarUrl(): String? = socAvatarUrl

        /** The avatar of the player signed in through a sign-in service. */
        @JvmStatic
        fun setSocAvatarUrl(url: String?) {
            socAvatarUrl = url
        }
    }
}
