/*
 * Plain holder for one upgrade offer's strings. Its price is display text that UpgradeAdapter
 * shows as-is.
 */
package net.mideren.filemanagerlib.adapters;

public class UpgradeItem {
	public UpgradeItem(String id, String sku, String price, String name, String description) {
		this.id = id;
		this.sku = sku;
		this.price = price;
		this.name = name;
		this.description = description;
	}
	
	public String id;
	public String sku;
	public String price;
	public String name;
	public String description;
}
