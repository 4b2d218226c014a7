/*
 * Message-less checked exception; login hands it over when a session comes back incomplete.
 */
package com.ralnovik.lottogram.exceptions;

public class RepeatLoginException extends Exception {
}
