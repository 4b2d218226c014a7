/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.ralnovik.lottogram.exceptions;

public class LoginAuthException extends Exception {


    public LoginAuthException(String message) {
        super(message);
    }
}
