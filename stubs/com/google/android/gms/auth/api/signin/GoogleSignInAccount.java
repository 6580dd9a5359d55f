// Stand-in for Google Sign-In's GoogleSignInAccount: the local account and the scopes granted to it.
package com.google.android.gms.auth.api.signin;

import com.google.android.gms.common.api.Scope;

import java.util.HashSet;
import java.util.Set;

public final class GoogleSignInAccount {
    private final Set<Scope> mGrantedScopes;

    GoogleSignInAccount(Set<Scope> grantedScopes) {
        mGrantedScopes = new HashSet<>(grantedScopes);
    }

    public Set<Scope> getGrantedScopes() {
        return mGrantedScopes;
    }
}
