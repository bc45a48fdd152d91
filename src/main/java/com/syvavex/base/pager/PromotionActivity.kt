/*
 * Shows the promotion text with the bonus's expiration filled in, which is passed as the
 * EXTRA_EXPIRATION string extra. OK only closes this screen.
 */
package com.syvavex.base.pager

import android.os.Bundle
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.databinding.PromotionActivityBinding

/** Tells the player of a bonus and until when it lasts. */
class PromotionActivity : BaseActivity() {
    private lateinit var binding: PromotionActivityBinding

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PromotionActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // A missing expiration extra shows as an empty string inside the promotion text rather
        // than failing.
        binding.promotionText.text = getString(R.string.promotion_text, intent.getStringExtra(EXTRA_EXPIRATION) ?: "")
        binding.okButton.setOnClickListener { finish() }
    }

    companion object {
        const val EXTRA_EXPIRATION = "expiration"
    }
}
