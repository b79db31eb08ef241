// Stand-in for the in-app-billing v3 helper IabHelper with no billing service: it answers unpaid
// (setup succeeds, no purchase owned, every purchase flow fails), delivering each result to the
// listener at once. Only a test's call to setTestResults changes those answers.
package com.dorlera.skyweather.billing.util;

import android.app.Activity;
import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {
	public interface OnIabSetupFinishedListener { void onIabSetupFinished(IabResult result); }

	public interface QueryInventoryFinishedListener { void onQueryInventoryFinished(IabResult result, Inventory inventory); }

	public interface OnIabPurchaseFinishedListener { void onIabPurchaseFinished(IabResult result, Purchase purchase); }

	private static boolean setupSucceeds = true, purchaseSucceeds = false;
	private static final Set<String> owned = new HashSet<String>();

	/** For tests: whether setup and purchase flows succeed, and the SKUs already owned. */
	public static synchronized void setTestResults(boolean setupOk, boolean purchaseOk, String... ownedSkus) {
		setupSucceeds = setupOk;
		purchaseSucceeds = purchaseOk;
		owned.clear();
		for (String sku : ownedSkus)
			owned.add(sku);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(setupSucceeds ? new IabResult(0, "Setup successful.")
				: new IabResult(3, "Billing service unavailable on device."));
	}

	/**
	 * No setup check here; the real helper throws IllegalStateException if setup has not finished.
	 */
	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		Inventory inventory = new Inventory();
		synchronized (IabHelper.class) {
			for (String sku : owned)
				inventory.add(new Purchase(sku, ""));
		}
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inventory);
	}

	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener,
			String extraData) {
		if (!purchaseSucceeds) {
			listener.onIabPurchaseFinished(new IabResult(6, "Purchase of " + sku + " was not completed."), null);
			return;
		}
		synchronized (IabHelper.class) {
			owned.add(sku);
		}
		listener.onIabPurchaseFinished(new IabResult(0, "Success"), new Purchase(sku, extraData));
	}

	public void dispose() {
	}
}
