/*
 * Asks the account service for the statement once, when the screen is created. When the answer
 * comes, it fills the balance line and a list with one BalanceCell per statement entry. Any
 * failure shows a retry message and leaves the balance and list empty.
 */
package com.syvavex.base.manageaccount

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import com.sebbia.utils.MessageBox
import com.syvavex.base.BaseActivity
import com.syvavex.base.R
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.AccountInteractor
import com.syvavex.base.databinding.BalanceActivityBinding

/** The ticket balance and its statement, one BalanceCell a movement. */
class BalanceActivity : BaseActivity() {
    private lateinit var binding: BalanceActivityBinding

    override fun isAuthorizationRequires(): Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = BalanceActivityBinding.inflate(layoutInflater)
        setContentView(binding.root)
        // The answer counts as failed on an error, no response, or a code above zero. A missing
        // code reads as 0, so codes 0, -1 or none succeed and code 3 fails.
        AccountInteractor(NetworkClient.instance.api).statement { response, error ->
            if (error != null || response == null || (response.code ?: 0) > 0) {
                MessageBox.show(this, R.string.error, R.string.try_again)
                return@statement
            }
            // A missing account value is shown as "0".
            binding.balance.text = getString(R.string.balance_value, response.acctValue ?: "0")
            val items = (response.statement ?: emptyList()).map {
                BalanceCell.BalanceItem(it.id, it.title, it.subtitle, it.amount, it.balance,
                    BalanceCell.BalanceItemType.fromString(it.type))
            }
            binding.statement.adapter = object : ArrayAdapter<BalanceCell.BalanceItem>(this, 0, items) {
                override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
                    // Reuses the recycled row when the list passes one. Otherwise it builds a new
                    // cell and calls initView on it, which setBalance needs first.
                    val cell = convertView as? BalanceCell ?: BalanceCell(context, null).also { it.initView() }
                    cell.setBalance(getItem(position))
                    return cell
                }
            }
        }
    }
}
