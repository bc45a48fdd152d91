/*
 * Collects the signature a ticket purchase waits for. A non-empty trimmed name goes to the account
 * interactor. On success it clears HTTPClient's needsSignature flag, starts the ticket purchase
 * again and closes the screen. On failure it shows a message and keeps the screen open for another
 * try.
 */
package com.syvavex.base.mainhall

import android.os.Bundle
import com.sebbia.utils.MessageBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.databinding.SignatureActivityBinding
import com.syvavex.base.httpserver.HTTPClient
import com.syvavex.base.purchaseTickets.TicketPurchase

/** The signature a ticket purchase needs: the player types their full name; the purchase then goes on. */
class SignatureActivity : BaseActivity() {
    private lateinit var binding: SignatureActivityBinding

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = SignatureActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.signButton.setOnClickListener {
            val signature = binding.signature.text.toString().trim()
            // A blank entry only marks the field, and nothing is sent.
            if (signature.isEmpty()) {
                binding.signature.error = getString(R.string.signature_needed)
                return@setOnClickListener
            }
            AccountInteractor(NetworkClient.instance.api).sign(signature) { response, error ->
                if (error != null || response == null || (response.code ?: 0) > 0) {
                    // A positive code counts as failure, while a null code counts as success. The
                    // server's descr is shown when present, a try-again text otherwise.
                    MessageBox.show(this, R.string.error, response?.descr ?: getString(R.string.try_again))
                } else {
                    // Cleared before the purchase starts, so a later ticket purchase from the main
                    // hall no longer sends the player here.
                    HTTPClient.instance.setNeedsSignature(false)
                    TicketPurchase.getInstance().startBuyTickets(this)
                    finish()
                }
            }
        }
    }
}
