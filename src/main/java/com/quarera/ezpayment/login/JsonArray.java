/*
 * Holds a JSON array as a plain list: nested objects and arrays become JsonObject and JsonArray
 * through the package-private constructor, recursively, and other values go in unchanged.
 */
package com.quarera.ezpayment.login;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON array of the SDK: its elements stand in items, objects as JsonObject.
 */
public class JsonArray {
    public ArrayList items = new ArrayList();

    public JsonArray() {
    }

    /**
     * Later additions to the source array are not seen, but each JsonObject item wraps the same
     * JSONObject, so changes inside it are shared.
     */
    JsonArray(JSONArray array) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            Object value = array.get(i);
            if (value instanceof JSONObject) {
                value = new JsonObject((JSONObject) value);
            } else if (value instanceof JSONArray) {
                value = new JsonArray((JSONArray) value);
            }
            items.add(value);
        }
    }

    public void add(Object value) {
        items.add(value);
    }

    public Object rawGet(int index) {
        return items.get(index);
    }

    /**
     * Throws ClassCastException when the element is not an object, e.g. a string or number.
     */
    public JsonObject getObject(int index) {
        return (JsonObject) items.get(index);
    }
}
