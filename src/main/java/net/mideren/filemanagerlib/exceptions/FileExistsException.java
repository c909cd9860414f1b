/*
 * Checked exception whose message is the fixed text "File name exists.".
 */
package net.mideren.filemanagerlib.exceptions;

public class FileExistsException extends Exception {

    @Override
    public String getMessage() {
        return "File name exists.";
    }
}
