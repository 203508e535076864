// Stand-in for the Facebook SDK's AccessToken: the signed-in user's token with the id, name and email it was issued for.
package com.facebook;

public final class AccessToken {

    private static AccessToken current;

    final String token;
    final String userId;
    final String name;
    final String email;

    AccessToken(String token, String userId, String name, String email) {
        this.token = token;
        this.userId = userId;
        this.name = name;
        this.email = email;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public String getToken() {
        return token;
    }
}
