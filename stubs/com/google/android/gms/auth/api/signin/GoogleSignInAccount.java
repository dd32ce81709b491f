/* Stand-in for Google Sign-In (see GoogleSignIn): a signed-in account. */
package com.google.android.gms.auth.api.signin;

public class GoogleSignInAccount {
    private final String displayName;

    GoogleSignInAccount(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }
}
