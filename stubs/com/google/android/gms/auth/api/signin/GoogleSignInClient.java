// Plain stand-in for Google Sign-In (a sign-in service not rebuilt here): its sign-in intent opens the stand-in
// sign-in screen.
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignInClient {
    private final Context context;

    GoogleSignInClient(Context context) { this.context = context; }

    public Intent getSignInIntent() { return new Intent(context, StandInSignInActivity.class); }

    public Task<Void> signOut() { return Tasks.forResult(null); }
}
