/*
 * Checked exception with no message, fields or constructor of its own.
 */
package com.ralnovik.lottogram.exceptions;

public class NoSuitableChallengeException extends Exception {
}
