/*
 * Sends the player's contact form to support. The Send button builds a request from the current
 * user and session plus the trimmed name, e-mail, category and comments, and posts it through
 * ContactUsInteractor. The callback then shows either a failure message box or a sent message box.
 */
package com.syvavex.base.support

import android.os.Bundle
import com.sebbia.utils.MessageBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.model.contactUs.ContactUsRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.ContactUsInteractor
import com.syvavex.base.databinding.ContactUsActivityBinding
import com.syvavex.base.httpserver.HTTPClient

/** A message to the game's support: who writes, about what, and the message. */
class ContactUsActivity : BaseActivity() {
    private lateinit var binding: ContactUsActivityBinding

    override fun isAuthorizationRequires(): Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ContactUsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.sendButton.setOnClickListener { send() }
    }

    private fun send() {
        val request = ContactUsRequest(
            username = HTTPClient.instance.user,
            session = HTTPClient.instance.session,
            name = binding.name.text.toString().trim(),
            email = binding.email.text.toString().trim(),
            category = binding.category.selectedItem?.toString(),
            yourComments = binding.comments.text.toString().trim()
        )
        // Only the comments are required, so a blank name or e-mail still sends. Because the text
        // is trimmed, comments of only spaces count as empty and mark the field with the fill-all
        // error.
        if (request.yourComments.isNullOrEmpty()) {
            binding.comments.error = getString(R.string.signup_fill_all)
            return
        }
        // A transport error, a missing response or a positive response code each count as failure,
        // and a null code is taken as 0, which is success. The comments are cleared only on
        // success, so after a failure the text stays for another try.
        ContactUsInteractor(NetworkClient.instance.api).contactUs(request) { response, error ->
            if (error != null || response == null || (response.code ?: 0) > 0) {
                MessageBox.show(this, R.string.error, R.string.contact_failed)
            } else {
                MessageBox.show(this, R.string.ok, R.string.contact_sent)
                binding.comments.setText("")
            }
        }
    }
}
