/*
 * Checked exception for a refused operation that keeps the ProviderAccount given to it and reports
 * the fixed message "Access Denied".
 */
package net.mideren.filemanagerlib.exceptions;

import net.mideren.filemanagerlib.Providers.ProviderAccount;

public class AccessDeniedException extends Exception {
    private ProviderAccount account;

    public AccessDeniedException(ProviderAccount account) {
        this.account = account;
    }

    @Override
    public String getMessage() {
        return "Access Denied";
    }
}
