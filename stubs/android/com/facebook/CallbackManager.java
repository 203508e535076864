// Stand-in for the Facebook SDK's CallbackManager: turns the sign-in activity's result into the login callback's answer.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public interface CallbackManager {

    /** Request code the LoginButton starts its sign-in activity with. */
    int LOGIN_REQUEST_CODE = 0xface;

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new Impl();
        }
    }

    class Impl implements CallbackManager {

        private FacebookCallback<LoginResult> callback;

        public void registerCallback(FacebookCallback<LoginResult> callback) {
            this.callback = callback;
        }

        /**
         * A RESULT_OK intent carries the account as extras "id", "name", "email" and "token"; that token
         * becomes the current one.
         */
        @Override
        public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
            if (requestCode != LOGIN_REQUEST_CODE) return false;
            if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("token") != null) {
                AccessToken token = new AccessToken(data.getStringExtra("token"), data.getStringExtra("id"),
                        data.getStringExtra("name"), data.getStringExtra("email"));
                AccessToken.setCurrentAccessToken(token);
                if (callback != null) callback.onSuccess(new LoginResult(token));
            } else if (callback != null) {
                if (resultCode == Activity.RESULT_CANCELED) callback.onCancel();
                else callback.onError(new FacebookException("Sign-in returned no token"));
            }
            return true;
        }
    }
}
