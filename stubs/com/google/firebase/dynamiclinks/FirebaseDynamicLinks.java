// Plain stand-in for Firebase Dynamic Links (a link service not rebuilt here): builds the long link locally.
package com.google.firebase.dynamiclinks;

public final class FirebaseDynamicLinks {
    private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

    private FirebaseDynamicLinks() {}

    public static FirebaseDynamicLinks getInstance() { return INSTANCE; }

    public DynamicLink.Builder createDynamicLink() { return new DynamicLink.Builder(); }
}
