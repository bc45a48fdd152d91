package com.syvavex.base.data.network.interactors

import com.google.gson.Gson
import com.google.gson.JsonObject
import com.syvavex.base.data.model.changeLogin.ChangeLoginResponse
import com.syvavex.base.data.model.login.LoginResponse
import com.syvavex.base.data.network.ApiService
import com.syvavex.base.httpserver.HTTPClient

/**
 * The account commands. Their request models carry no session, so the logged-in user's is added here.
 */
class AccountInteractor(private val api: ApiService) {
    private fun withSession(request: Any): JsonObject = Gson().toJsonTree(request).asJsonObject.apply {
        addProperty("usr", HTTPClient.instance.user)
        addProperty("sid", HTTPClient.instance.session)
    }

    /** Change of the real name or of the password: the answer's code and description. */
    fun change(request: Any, callback: (ChangeLoginResponse?, Throwable?) -> Unit) =
        api.account(withSession(request)).deliver(callback)

    /** The account's balance (acctValue) and statement. */
    fun statement(callback: (StatementResponse?, Throwable?) -> Unit) =
        api.statement(withSession(mapOf("do" to "statement"))).deliver(callback)

    /** The signature that ticket purchases need. */
    fun sign(signature: String, callback: (LoginResponse?, Throwable?) -> Unit) =
        api.sign(withSession(mapOf("do" to "signature", "signature" to signature))).deliver(callback)

    class StatementResponse(
        val code: Int? = null,
        val acctValue: String? = null,
        val statement: List<Row>? = null
    ) {
        class Row(val id: String?, val title: String?, val subtitle: String?, val amount: String?,
                  val balance: String?, val type: String?)
    }
}
