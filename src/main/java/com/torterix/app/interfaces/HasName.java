/*
 * Contract for objects that expose their name as text.
 */
package com.torterix.app.interfaces;

public interface HasName {
    String getNameText();
}
