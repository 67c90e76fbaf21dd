package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/** Stand-in for the Facebook Graph "me" request: it answers with the token's own account. */
public final class GraphRequest {
    private final AccessToken token;
    private final GraphJSONObjectCallback callback;
    private Bundle parameters = new Bundle();

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject jsonObject, GraphResponse response);
    }

    private GraphRequest(AccessToken token, GraphJSONObjectCallback callback) {
        this.token = token;
        this.callback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken token, GraphJSONObjectCallback callback) {
        return new GraphRequest(token, callback);
    }

    public void setParameters(Bundle parameters) {
        this.parameters = parameters;
    }

    public Bundle getParameters() {
        return parameters;
    }

    /**
     * Returns nothing, unlike the Facebook SDK's, which returns a GraphRequestAsyncTask; the
     * fields are filled from the token's own values with no network call.
     */
    public void executeAsync() {
        final JSONObject me = new JSONObject();
        try {
            String fields = parameters.getString("fields", "id,name");
            if (fields.contains("id")) me.put("id", token.userId);
            if (fields.contains("name")) me.put("name", token.name);
            if (fields.contains("email") && token.email != null) me.put("email", token.email);
        } catch (JSONException e) {
            throw new FacebookException(e.getMessage());
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onCompleted(me, new GraphResponse(me)));
    }
}
