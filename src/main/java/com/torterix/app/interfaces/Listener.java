/*
 * Single-method callback that receives a result of type T.
 */
package com.torterix.app.interfaces;

public interface Listener<T> {
    void onDone(T result);
}
