// Stand-in for the in-app-billing v3 helper's Inventory: the purchases owned, by SKU.
package com.dorlera.skyweather.billing.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Has no hasPurchase or SKU details, unlike the helper's Inventory.
 */
public class Inventory {
	private final Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	void add(Purchase p) { purchases.put(p.getSku(), p); }

	public Purchase getPurchase(String sku) { return purchases.get(sku); }
}
