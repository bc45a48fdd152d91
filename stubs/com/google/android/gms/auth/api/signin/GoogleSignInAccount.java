// Plain stand-in for Google Sign-In (a sign-in service not rebuilt here): the account that the stand-in sign-in
// screen hands back. Its id token is made from the e-mail the user typed there; it is never a real Google account.
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

public final class GoogleSignInAccount {
    private final String email;

    GoogleSignInAccount(String email) { this.email = email; }

    public String getEmail() { return email; }

    public String getIdToken() { return "stand-in:" + email; }

    public Uri getPhotoUrl() { return null; }
}
