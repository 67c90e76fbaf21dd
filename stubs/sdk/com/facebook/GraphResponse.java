package com.facebook;

import org.json.JSONObject;

/** Stand-in for a Facebook Graph answer. */
public final class GraphResponse {
    /**
     * Read only by toString; there is no getJSONObject() as in Facebook's.
     */
    private final JSONObject jsonObject;

    GraphResponse(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }

    @Override
    public String toString() {
        return "GraphResponse{" + jsonObject + "}";
    }
}
