/*
 * Lists the messages and then the challenges passed in as serializable extras under EXTRA_MESSAGES
 * and EXTRA_CHALLENGES, one text line each, and returns to the main hall when OK is tapped. The
 * extras must be ArrayLists of PagerMessage and Challenge. A missing or differently typed extra is
 * shown as an empty list.
 */
package com.syvavex.base.pager

import android.os.Bundle
import android.widget.TextView
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.databinding.PagerActivityBinding

/** The messages and challenges left for the player, shown once after log-in. */
class PagerActivity : BaseActivity() {
    private lateinit var binding: PagerActivityBinding

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = PagerActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        @Suppress("UNCHECKED_CAST")
        val messages = intent.getSerializableExtra(EXTRA_MESSAGES) as? ArrayList<PagerMessage> ?: arrayListOf()
        @Suppress("UNCHECKED_CAST")
        val challenges = intent.getSerializableExtra(EXTRA_CHALLENGES) as? ArrayList<Challenge> ?: arrayListOf()
        // A null sender or text becomes an empty string, so a message with neither still adds a
        // line formatted from pager_message.
        for (message in messages) addLine(getString(R.string.pager_message, message.from ?: "", message.text ?: ""))
        for (challenge in challenges) addLine(getString(R.string.pager_challenge, challenge.from ?: "", challenge.text ?: ""))
        // OK brings the main hall to the front over the stack and closes this screen.
        binding.okButton.setOnClickListener { navigator.startMainHallActivity(true) }
    }

    private fun addLine(text: String) {
        binding.lines.addView(TextView(this).also { it.text = text })
    }

    companion object {
        const val EXTRA_MESSAGES = "messages"
        const val EXTRA_CHALLENGES = "challenges"
    }
}
