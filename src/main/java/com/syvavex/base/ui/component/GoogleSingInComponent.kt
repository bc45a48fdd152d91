package com.syvavex.base.ui.component

import androidx.appcompat.app.AppCompatActivity
import com.facebook.login.widget.ProfilePictureView
import com.syvavex.base.authorization.activities.LoginActivity
import com.google.android.gms.auth.api.signin.GoogleSignIn
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.google.android.gms.auth.api.signin.GoogleSignInClient
import com.google.android.gms.auth.api.signin.GoogleSignInOptions
import com.google.android.gms.common.api.ApiException
import com.google.android.gms.tasks.Task
import com.sebbia.utils.Log

/**
 * Wraps Google sign-in for the given activity. buildGoogleSignInClient must run before signIn;
 * until then the client is null and signIn does nothing.
 */
class GoogleSingInComponent(private val act: AppCompatActivity) {
    private val SERVER_CLIENT_ID =
        "YOUR_SERVER_CLIENT_ID.apps.googleusercontent.com"
    private var googleSignInClient: GoogleSignInClient? = null

    fun buildGoogleSignInClient() {
        // Configure sign-in to request the user's ID token and email address.
        // ID and basic profile are included in DEFAULT_SIGN_IN.
        val gso: GoogleSignInOptions = GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
            .requestIdToken(SERVER_CLIENT_ID).requestEmail().build()

        // Build a GoogleSignInClient with the options specified by gso.
        googleSignInClient = GoogleSignIn.getClient(act, gso)
    }
    
    fun signIn() {
        // Sign out first so the account chooser is shown every time
        googleSignInClient?.signOut()
        val signInIntent = googleSignInClient?.signInIntent
        if (signInIntent != null) {
            // The result comes back to LoginActivity's onActivityResult under this request code,
            // which passes the task to handleSignInResult.
            act.startActivityForResult(signInIntent, LoginActivity.GOOGLE_SIGN_IN)
        }
    }
    
    /**
     * The callback runs only when the task succeeds, and the token passed to it may still be null.
     * On ApiException only the status code is logged and the callback is never called.
     */
    fun handleSignInResult(completedTask: Task<GoogleSignInAccount>, callback: (idToken: String?) -> Unit) {
        try {
            val account = completedTask.getResult(ApiException::class.java)
            Log.w(ProfilePictureView.TAG, "signInResult: success")
            val idToken = account?.idToken
            // The avatar URL is stored before the callback runs, so it is already set when the
            // callback reads it.
            LoginActivity.setSocAvatarUrl(account?.photoUrl?.toString())
            callback.invoke(idToken)
        } catch (e: ApiException) {
            Log.w(ProfilePictureView.TAG, "signInResult: failed code=" + e.statusCode)
        }
    }
    
}
