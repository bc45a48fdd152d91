/*
 * Shows the terms for the table id passed in the launching intent. Accepting joins that table to
 * play, with true for the terms argument, and closes the screen. Declining only closes it.
 */
package com.syvavex.base.mainhall

import android.os.Bundle
import com.syvavex.base.BaseActivity
import com.syvavex.base.databinding.TermsActivityBinding
import com.syvavex.base.domain.helpers.SendMessageHelper

/**
 * The terms of ticket play, shown before the player's first join of a paid table. Accepting joins the table.
 */
class TermsActivity : BaseActivity() {
    private lateinit var binding: TermsActivityBinding

    override fun isAuthorizationRequires() = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = TermsActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // Without the extra the id is -1, and accepting still sends a join with it.
        val tableId = intent.getIntExtra(EXTRA_TABLE_ID, -1)
        binding.acceptButton.setOnClickListener {
            connectManager.tcpClient?.dataProvider?.joinTable(this, tableId, SendMessageHelper.JoinMode.PLAY, true, null)
            finish()
        }
        binding.declineButton.setOnClickListener { finish() }
    }

    companion object {
        const val EXTRA_TABLE_ID = "table_id"
    }
}
