package net.mideren.filemanagerlib.billing;

import java.util.HashMap;

/**
 * The owned purchases and item details from one store query.
 */
public class Catalog {

    private final HashMap<String, Purchase> purchases = new HashMap<String, Purchase>();
    private final HashMap<String, CatalogItem> items = new HashMap<String, CatalogItem>();

    void addPurchase(Purchase purchase) {
        purchases.put(purchase.getSku(), purchase);
    }

    void addItem(CatalogItem item) {
        items.put(item.getSku(), item);
    }

    public boolean hasPurchase(String sku) {
        return purchases.containsKey(sku);
    }

    /**
     * Null when the store gave no details for sku.
     */
    public CatalogItem getItem(String sku) {
        return items.get(sku);
    }
}
