/*
 * Contract for objects that expose an integer identity value.
 */
package com.torterix.app.interfaces;

public interface HasId {
    int getIdentity();
}
