/*
 * Lets a signed-in player change their real name, password or login, each with its own button and
 * request. Every answer goes through answered, which shows the outcome. The password and login
 * changes also update the stored credentials, but only when the server accepted them. The login
 * field starts filled with the current user name, and the same field is read back as the new
 * login.
 */
package com.syvavex.base.manageaccount

import android.os.Bundle
import com.sebbia.utils.MessageBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.changeLogin.ChangeLoginRequest
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.model.changeName.ChangeNameRequest
import com.syvavex.base.data.model.changePassword.ChangePasswordRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.data.network.interactors.ChangeLoginInteractor
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.databinding.ManageAccountActivityBinding
import com.syvavex.base.httpserver.HTTPClient

/** The account: the player's real name, password and login name. */
class ManageAccountActivity : BaseActivity() {
    private lateinit var binding: ManageAccountActivityBinding
    /**
     * Created together with the activity object, so NetworkClient.instance must already exist when
     * the activity is constructed.
     */
    private val interactor = AccountInteractor(NetworkClient.instance.api)

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ManageAccountActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.login.setText(HTTPClient.instance.user)
        binding.changeNameButton.setOnClickListener {
            val request = ChangeNameRequest(binding.firstName.text.toString().trim(), binding.lastName.text.toString().trim(), "change_name")
            interactor.change(request) { response, error -> answered(response, error) }
        }
        binding.changePasswordButton.setOnClickListener {
            // Read before the request is sent, so the stored password is the one that was sent,
            // whatever the field holds when the answer arrives. Unlike the names and the login, it
            // is not trimmed.
            val newPassword = binding.newPassword.text.toString()
            val request = ChangePasswordRequest("change_password", binding.oldPassword.text.toString(), newPassword)
            interactor.change(request) { response, error ->
                if (answered(response, error)) HTTPClient.instance.setPassword(newPassword)
            }
        }
        binding.changeLoginButton.setOnClickListener {
            val newLogin = binding.login.text.toString().trim()
            ChangeLoginInteractor(NetworkClient.instance.api).changeLogin(ChangeLoginRequest(newLogin = newLogin, `do` = "change_login")) { response, error ->
                if (answered(response, error)) {
                    // Both the live HTTP client and the saved login preference take the new name,
                    // so the next sign-in uses it too.
                    HTTPClient.instance.setUser(newLogin)
                    LoginPreference.instance.savedUser = newLogin
                }
            }
        }
    }

    /** Tells the player how the change went; true when it was made. */
    private fun answered(response: ChangeLoginResponse?, error: Throwable?): Boolean {
        // A missing code counts as 0, so a code of 0 or below, or no code at all, means success.
        // The failure message uses the server's descr when there is one and the generic retry text
        // otherwise.
        val done = error == null && response != null && (response.code ?: 0) <= 0
        if (done) MessageBox.show(this, R.string.ok, R.string.account_changed)
        else MessageBox.show(this, R.string.error, response?.descr ?: getString(R.string.try_again))
        return done
    }
}
