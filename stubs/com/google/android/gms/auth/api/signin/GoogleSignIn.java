// Plain stand-in for Google Sign-In (a sign-in service not rebuilt here).
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {
    static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity);
    }

    /** The account the stand-in sign-in screen returned, or an ApiException when it was cancelled. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(StandInSignInActivity.EXTRA_EMAIL);
        if (email == null || email.isEmpty()) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        return Tasks.forResult(new GoogleSignInAccount(email));
    }
}
