/*
 * Empty response model: it declares no fields of its own.
 */
package com.torterix.app.model.auth;

public class ChangePasswordResponse {
}
