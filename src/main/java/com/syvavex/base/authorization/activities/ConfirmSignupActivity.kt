package com.syvavex.base.authorization.activities

import android.os.Bundle
import com.sebbia.utils.MessageBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ConfirmSignupInteractor
import com.syvavex.base.databinding.ConfirmSignupActivityBinding
import com.syvavex.base.httpserver.HTTPClient

/**
 * Confirms a new account: a code goes to the account's e-mail address, and the player types it here.
 */
class ConfirmSignupActivity : BaseActivity() {
    private lateinit var binding: ConfirmSignupActivityBinding
    private val interactor = ConfirmSignupInteractor(NetworkClient.instance.api)

    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ConfirmSignupActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.sendCodeButton.setOnClickListener { sendCode() }
        binding.confirmButton.setOnClickListener { confirm() }
    }

    private fun request(action: String, code: String? = null) = RegistrationRequest(
        usr = HTTPClient.instance.user, sid = HTTPClient.instance.session, `do` = action, token = code
    )

    private fun sendCode() {
        interactor.sendCode(request("send_code")) { response, error ->
            if (error != null || response == null || (response.code ?: 0) > 0) {
                MessageBox.show(this, R.string.error, response?.desct ?: getString(R.string.confirm_failed))
            } else {
                binding.info.text = response.desct ?: getString(R.string.confirm_code_sent)
            }
        }
    }

    private fun confirm() {
        val code = binding.code.text.toString().trim()
        interactor.confirm(request("confirm", code)) { response, error ->
            if (error != null || response == null || (response.code ?: 0) > 0) {
                MessageBox.show(this, R.string.error, R.string.confirm_wrong_code)
            } else {
                HTTPClient.instance.setEmailConfirmed(true)
                navigator.startLoginActivity()
                finish()
            }
        }
    }
}
