package com.syvavex.base.authorization.activities

import android.graphics.Color
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import com.sebbia.utils.UDID
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.preferences.LoginPreference
import com.syvavex.base.databinding.FullSignupActivityBinding
import com.syvavex.base.domain.helpers.RegistrationTaskHelper

/**
 * Sign-up with a name, a password and an e-mail address or a phone number. The name is checked while it is typed.
 * A new account logs in from the log-in screen, its name filled in.
 */
class FullSignupActivity : BaseActivity() {
    private lateinit var binding: FullSignupActivityBinding
    private val helper by lazy { RegistrationTaskHelper(this) }
    private var checkedHash = 0

    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = FullSignupActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.userName.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = checkName(s.toString().trim())
        })
        binding.byPhone.setOnCheckedChangeListener { _, phone ->
            binding.contact.setHint(if (phone) R.string.signup_phone else R.string.signup_email)
        }
        binding.signupButton.setOnClickListener { signUp() }
    }

    /** Only the answer for the name as it is now is shown; earlier answers are dropped. */
    private fun checkName(name: String) {
        checkedHash = name.hashCode()
        if (name.isEmpty()) {
            binding.nameStatus.text = ""
            return
        }
        helper.launchCheckNameTask(name, checkedHash) { code, descr, hash ->
            if (hash != checkedHash) return@launchCheckNameTask
            binding.nameStatus.text = descr
            binding.nameStatus.setTextColor(if (code > 0) Color.RED else Color.rgb(0, 128, 0))
        }
    }

    private fun signUp() {
        val name = binding.userName.text.toString().trim()
        val password = binding.password.text.toString()
        val contact = binding.contact.text.toString().trim()
        if (name.isEmpty() || password.isEmpty() || contact.isEmpty()) {
            binding.contact.error = getString(R.string.signup_fill_all)
            return
        }
        if (binding.byPhone.isChecked) {
            helper.launchRegPhoneTask(contact, name, password, UDID.id()) { signedUp(name) }
        } else {
            helper.launchRegistrationTask(contact, name, password) { code -> if (code == 0) signedUp(name) }
        }
    }

    private fun signedUp(name: String) {
        LoginPreference.instance.savedUser = name
        LoginPreference.instance.savedSession = null
        navigator.startLoginActivity()
        finish()
    }
}
