// Stand-in for the in-app-billing v3 helper's Purchase: an owned item and its developer payload.
package com.dorlera.skyweather.billing.util;

public class Purchase {
	private final String sku, developerPayload;

	/**
	 * Takes SKU and payload directly; the helper's Purchase parses them from purchase JSON.
	 */
	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() { return sku; }

	public String getDeveloperPayload() { return developerPayload; }

	@Override
	public String toString() { return "Purchase(sku:" + sku + ")"; }
}
