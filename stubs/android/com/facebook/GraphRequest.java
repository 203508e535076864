// Stand-in for the Facebook SDK's GraphRequest: the "me" request, answered on the main looper from the token's own fields.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Arrays;
import java.util.List;

public class GraphRequest {

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    /** Answers with the requested "fields" among id, name and email; a field the token lacks is left out. */
    public void executeAsync() {
        List<String> fields = Arrays.asList(parameters.getString("fields", "id,name").split(","));
        JSONObject me = new JSONObject();
        try {
            if (fields.contains("id")) me.put("id", token.userId);
            if (fields.contains("name")) me.put("name", token.name);
            if (fields.contains("email")) me.put("email", token.email);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse()));
    }
}
