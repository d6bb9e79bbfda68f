/*
 * Gives any implementing object a default Gson-based JSON serialization of itself.
 */
package com.torterix.app.interfaces;

import com.google.gson.Gson;

public interface JsonString {
    default String toJson() {
        return new Gson().toJson(this);
    }
}
