/*
 * Sends the player's name and e-mail, together with the current user and session, as a full_signup
 * request. On success it marks the registration and e-mail as done in HTTPClient and closes the
 * screen. On failure the screen stays open with the fields as typed, so the player can send again.
 */
package com.syvavex.base.manageaccount

import android.os.Bundle
import com.sebbia.utils.MessageBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.FullSignUpInteractor
import com.syvavex.base.databinding.VipSignupActivityBinding
import com.syvavex.base.httpserver.HTTPClient

/** The full registration that ticket play needs: the player's real name and e-mail address. */
class VipSignupActivity : BaseActivity() {
    private lateinit var binding: VipSignupActivityBinding

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = VipSignupActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.signupButton.setOnClickListener { signUp() }
    }

    private fun signUp() {
        val http = HTTPClient.instance
        // A missing user or session is sent as an empty string rather than left out of the
        // request.
        val request = mapOf(
            "do" to "full_signup",
            "usr" to (http.user ?: ""),
            "sid" to (http.session ?: ""),
            "firstname" to binding.firstName.text.toString().trim(),
            "lastname" to binding.lastName.text.toString().trim(),
            "email" to binding.email.text.toString().trim()
        )
        // Any error, missing response or code above zero shows one fixed failure message, and the
        // server's reason is not shown. A missing code counts as 0, which is success.
        FullSignUpInteractor(NetworkClient.instance.api).fullSignUp(request) { response, error ->
            if (error != null || response == null || (response.code ?: 0) > 0) {
                MessageBox.show(this, R.string.error, R.string.vip_signup_failed)
            } else {
                http.setRegistrationComplete(true)
                http.setEmailConfirmed(true)
                finish()
            }
        }
    }
}
