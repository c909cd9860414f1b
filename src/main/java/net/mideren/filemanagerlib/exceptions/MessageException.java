/*
 * Checked exception that carries a message supplied by the caller and returns it unchanged.
 */
package net.mideren.filemanagerlib.exceptions;

public class MessageException extends Exception {
    private String message;

    public MessageException(String message) {
        this.message = message;
    }

    @Override
    public String getMessage() {
        return message;
    }
}
