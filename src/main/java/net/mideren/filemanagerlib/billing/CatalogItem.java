package net.mideren.filemanagerlib.billing;

/**
 * One item's details as the store gives them. The title ends with the app's name in parentheses,
 * as store titles do.
 */
public class CatalogItem {

    private final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;

    CatalogItem(String sku, String type, String price, String title, String description) {
        this.sku = sku;
        this.type = type;
        this.price = price;
        this.title = title;
        this.description = description;
    }

    public String getSku() {
        return sku;
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
