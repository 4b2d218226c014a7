/*
 * Callback that hands a received message to a code-entry dialog.
 */
package app.dialog;

public interface CodeFiller {
    boolean fillCode(String message);
}
