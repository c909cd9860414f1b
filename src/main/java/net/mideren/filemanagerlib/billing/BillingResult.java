package net.mideren.filemanagerlib.billing;

/**
 * The outcome of a billing call. Response 0 is success; other non-negative responses are the
 * store's codes, and negative ones are the helper's own (-1005 = cancelled by the user).
 */
public class BillingResult {

    private final int response;
    private final String message;

    BillingResult(int response, String message) {
        this.response = response;
        this.message = message;
    }

    public boolean isSuccess() {
        return response == 0;
    }

    public int getResponse() {
        return response;
    }

    public String getMessage() {
        return message;
    }
}
