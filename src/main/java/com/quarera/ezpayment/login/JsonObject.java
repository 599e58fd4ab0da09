/*
 * Keeps one org.json object per instance and forwards reads, writes and key iteration to it;
 * getArray converts a nested array into a new JsonArray on each call, and put returns this so
 * writes can be chained.
 */
package com.quarera.ezpayment.login;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON object of the SDK, kept on the platform's org.json. Parse and lookup failures come out as
 * WrappedRuntimeException.
 */
public class JsonObject {
    /**
     * Never reassigned; the package-private constructor shares the caller's JSONObject and does
     * not copy it, so each sees the other's changes.
     */
    private final JSONObject json;

    public JsonObject() {
        this.json = new JSONObject();
    }

    public JsonObject(String text) {
        try {
            this.json = new JSONObject(text);
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    JsonObject(JSONObject json) {
        this.json = json;
    }

    /**
     * A missing key throws rather than returning null, so callers that allow absence must catch
     * WrappedRuntimeException; the numeric getters below behave the same way.
     */
    public String getString(String key) {
        try {
            return json.getString(key);
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public long getLong(String key) {
        try {
            return json.getLong(key);
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    public double getDouble(String key) {
        try {
            return json.getDouble(key);
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * Each call builds a new JsonArray, so adding to the result doesn't change this object's
     * array.
     */
    public JsonArray getArray(String key) {
        try {
            return new JsonArray(json.getJSONArray(key));
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
    }

    /**
     * A null value removes the key instead of storing JSON null.
     */
    public JsonObject put(String key, Object value) {
        try {
            json.put(key, value);
        } catch (JSONException e) {
            throw new WrappedRuntimeException(e);
        }
        return this;
    }

    public Iterator<String> keys() {
        return json.keys();
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
