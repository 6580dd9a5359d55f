// Stand-in for Google Sign-In's GoogleSignIn: a local account, always signed in, with the scopes asked for.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

public final class GoogleSignIn {
    private static final Set<Scope> sGrantedScopes = new HashSet<>(Arrays.asList(Drive.SCOPE_FILE, Drive.SCOPE_APPFOLDER));

    private GoogleSignIn() {
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        // Never null here, unlike the library, which returns null when no account has signed in.
        return new GoogleSignInAccount(sGrantedScopes);
    }

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        sGrantedScopes.addAll(options.getScopes());
        return new GoogleSignInClient();
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        return Tasks.forResult(new GoogleSignInAccount(sGrantedScopes));
    }
}
