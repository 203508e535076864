// Stand-in for Google Play services' GoogleSignInApi: gives the sign-in activity's intent.
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;

public class GoogleSignInApi {

    public Intent getSignInIntent(GoogleApiClient client) {
        return new Intent(GoogleSignIn.ACTION_SIGN_IN);
    }
}
