package net.mideren.filemanagerlib.billing;

/**
 * An item the store lists as owned.
 */
public class Purchase {

    private final String sku;

    Purchase(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }
}
