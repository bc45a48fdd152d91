/*
 * Runs account registration and name-availability checks against the network API for an Activity.
 * It shows progress dialogs and error boxes and reports results through callbacks. Email
 * registration is one request. Phone registration chains a reg request into a setphone request,
 * which reuses the returned session and user and keeps the shared waitDialog open across both
 * steps. A null response counts as failure code 99, and a missing code counts as success 0.
 * Network errors all go through showError.
 */
package com.syvavex.base.domain.helpers

import android.app.Activity
import android.app.ProgressDialog

import com.syvavex.base.R
import com.syvavex.base.data.model.checkName.CheckNameRequest
import com.syvavex.base.data.model.registration.RegistrationRequest
import com.syvavex.base.data.network.NetworkClient
import com.syvavex.base.data.network.interactors.CheckNameInteractor
import com.syvavex.base.data.network.interactors.RegistrationInteractor
import com.sebbia.utils.Log
import com.sebbia.utils.MessageBox
import com.sebbia.utils.SafeProgressDialog

class RegistrationTaskHelper (private val activity: Activity) {
    private val api = NetworkClient.instance.api
    private val registrationInteractor =
        RegistrationInteractor(api)
    private val checkNameInteractor =
        CheckNameInteractor(api)
    /**
     * Shared by launchRegPhoneTask and launchSetPhoneTask, so the second step dismisses the dialog
     * opened by the first. A new phone registration started before one finishes replaces this
     * reference.
     */
    private var waitDialog: ProgressDialog? = null

    fun launchRegistrationTask(
        email: String,
        userName: String,
        passwd: String,
        callback: (errorCode: Int) -> Unit
    ) {

        val dialog: ProgressDialog? = SafeProgressDialog.show(
            activity, activity.getString(R.string.loading),
            activity.getString(R.string.wait)
        )
        // Now, send async task
        val request = RegistrationRequest(
            email = email,
            newusr = userName,
            password = passwd,
            `do` = "reg"
        )
        registrationInteractor.registration(request) { response, error ->
                if (error!= null){
                    dialog?.dismiss()
                    showError(error)
                } else {
                    dialog?.dismiss()
                    // Example: a null response gives 99 and shows the generic failure; a response
                    // whose code is null gives 0 and counts as success.
                    val responseCode = if (response == null) 99 else response.code ?: 0
                    if (responseCode > 0) {
                        // The callback runs only for code 26 and for success. Code 28, other codes
                        // and network errors show a message without calling it.
                        when (responseCode) {
                            26 -> {
                                MessageBox.show(
                                    activity, R.string.error,
                                    String.format(
                                        activity.getString(R.string.signup_failed_user_name),
                                        userName
                                    )
                                )
                                callback(26)
                            }
                            28 -> MessageBox.show(
                                activity, R.string.error,
                                R.string.signup_failed_bad_password
                            )
                            else -> MessageBox.show(
                                activity, R.string.error,
                                R.string.signup_failed
                            )
                        }
                    } else {
                        callback(0)
                    }
                }

        }
    }
    fun launchRegPhoneTask(
        phone: String, userName: String, passwd: String,
        uid: String, callback: () -> Unit
    ) {
        waitDialog = SafeProgressDialog.show(
            activity, activity.getString(R.string.loading),
            activity.getString(R.string.wait)
        )

        val request = RegistrationRequest(
            phone = phone,
            newusr = userName,
            password = passwd,
            `do` = "reg"
        )
        // On success the dialog stays open, and launchSetPhoneTask dismisses it after the second
        // request.
        registrationInteractor.registration(request){response, error ->
            if (error!= null){
                waitDialog?.dismiss()
                showError(error)
            } else {
                // The session and user name come from the registration response and are null if
                // that response was null.
                launchSetPhoneTask(
                    phone,
                    uid,
                    response?.session,
                    response?.usr,
                    callback
                )
            }
        }
    }


    private fun launchSetPhoneTask(
        userPhone: String,
        userUid: String,
        userSid: String?,
        userLogin: String?,
        callback: () -> Unit
    ) {
        val request = RegistrationRequest(
            usr = userLogin,
            sid = userSid,
            phone = userPhone,
            `do` = "setphone",
            token = userUid
        )
        registrationInteractor.setPhoneTask(request){ response, error->
            if (error!= null){
                waitDialog?.dismiss()
                showError(error)
            } else {
                waitDialog?.dismiss()
                // Same rule as email registration: a null response means 99, a missing code means
                // 0, and only a code of 0 or below calls the callback.
                val regSetPhoneResponseCode = if (response == null) 99 else response.code ?: 0
                if (regSetPhoneResponseCode > 0) {
                    MessageBox.show(
                        activity, R.string.error,
                        R.string.signup_failed
                    )
                } else {
                    callback()
                }
            }
        }

    }

    fun launchCheckNameTask(userNameText: String, hash: Int,
                            callback: (errorCode: Int, descr: String, hash:Int) -> Unit) {
        var code = 0
        var descr = ""
        val request = CheckNameRequest(
            `do` = "is_name_available",
            name = userNameText
        )
        checkNameInteractor.checkAvailableName(request) {
            response, error ->
            if(error == null) {
                // A null response or null code is reported as 11, the same code used for network
                // errors.
                code = response?.code ?: 11
                descr = response?.descr ?: ""
            } else {
                showError(error)
                code = 11
                descr = activity.getString(R.string.signup_note1_failed)
            }
            // hash is returned unchanged, so the caller can tie each reply to its request.
            callback(code, descr, hash)
        }
    }



    /**
     * Logs only when Log.LOG_ENABLED is set, but always shows the generic signup failure message.
     */
    private fun showError(error: Throwable) {
        if (Log.LOG_ENABLED) {
            Log.e("Failed to register")
            Log.e("Error = ${error.message}")
        }
        MessageBox.show(activity, R.string.error,
            R.string.signup_failed)
    }
}
