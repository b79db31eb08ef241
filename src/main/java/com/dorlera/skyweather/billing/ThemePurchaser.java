package com.dorlera.skyweather.billing;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.dorlera.skyweather.billing.util.IabHelper;
import com.dorlera.skyweather.billing.util.IabResult;
import com.dorlera.skyweather.billing.util.Inventory;
import com.dorlera.skyweather.billing.util.Purchase;
import com.dorlera.skyweather.util.ThemeManager;
import com.dorlera.skyweather.util.Utils;

/**
 * Wraps IabHelper setup, the inventory query and the purchase flow for the paid themes. Results
 * reach the caller's Handler as MSG_* messages, with arg1 set to the theme index.
 */
public class ThemePurchaser {
	private final String TAG = "Weather-IAP";
	/**
	 * MSG_SUCCESS and MSG_FAILURE carry a text in obj and a code in arg2: 1 when the theme was
	 * already owned, 0 otherwise.
	 */
	public final static int MSG_SUCCESS = 0;
	public final static int MSG_FAILURE = 1;
	public final static int MSG_WAIT = 2;
	public final static int MSG_UNWAIT = 3;
	// Has the user bought the paid themes?
	boolean mPurchasedTheme2 = false;
	boolean mPurchasedTheme3 = false;
	// request code for the purchase flow
	static final int RC_REQUEST = 10001;
	// SKUs of the paid themes
	static final String SKU_THEME2 = "theme2";
	static final String SKU_THEME3 = "theme3";
	private IabHelper mHelper;
	private Activity context;
	private boolean bInit;
	private boolean bInitSuccess;
	private boolean bQueryFinish;
	private int currentTheme;
	private Handler currentHandler;

	public ThemePurchaser(Activity c) {
		context = c;
		bInit = false;
		bInitSuccess = false;
		bQueryFinish = false;
	}

	/**
	 * Runs only once, because bInit is set as soon as startSetup is called, whatever the outcome.
	 * Setup is asynchronous, so isInitSuccessful() can still be false when this returns.
	 */
	public void init() throws RuntimeException {
		if (bInit) {
			return;
		}
		
		String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

		// Create the helper, passing it our context and the public key to
		// verify signatures with
		Log.d(TAG, "Creating IAB helper.");
		Utils.log("Creating IAB helper.");
		mHelper = new IabHelper(context, base64EncodedPublicKey);

		// enable debug logging (for a production application, you should set
		// this to false).
		mHelper.enableDebugLogging(true);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		Log.d(TAG, "Starting setup.");
		Utils.log("Starting setup.");
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				Log.d(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null)
					return;

				// IAB is fully set up. Now, let's get an inventory of stuff we
				// own.
				Log.d(TAG, "Setup successful. Querying inventory.");
				Utils.log("Setup successful. Querying inventory.");
				// Set before the inventory query starts, so it is true while the query is still
				// pending.
				bInitSuccess = true;
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
		bInit = true;
	}

	public boolean isInitSuccessful() {
		return bInitSuccess;
	}

	/**
	 * Listeners that fire after this see mHelper as null and return without touching state. bInit
	 * stays true, so init() will not build a new helper.
	 */
	public void uninit() {
		Log.d(TAG, "Destroying helper.");
		Utils.log("Destroying helper.");
		if (mHelper != null) {
			mHelper.dispose();
			mHelper = null;
		}
	}

	/**
	 * themeId indexes ThemeManager.themes from 0; 1 maps to theme2 and 2 to theme3, and the logs
	 * show themeId + 1. Returns true when the flow was launched or the theme was already owned.
	 * Returns false when the index has no SKU.
	 */
	public boolean buyTheme(int themeId, Handler handler) {
		boolean bLaunched = false;
		currentHandler = handler;
		currentTheme = themeId;
		Log.d(TAG, "Buy Theme : " + (currentTheme + 1));
		Utils.log("Buy Theme : " + (currentTheme + 1));
		// wait until the inventory query has finished
		while (!bQueryFinish) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
			}
		}
		// Copies the inventory result into ThemeManager before the isPurchased check, so a theme
		// found in the inventory is reported as already purchased.
		switch (currentTheme) {
		case 1:
			if (mPurchasedTheme2){
				ThemeManager.instance().setThemePurchased(currentTheme);
			}
			break;
		case 2:
			if (mPurchasedTheme3){
				ThemeManager.instance().setThemePurchased(currentTheme);
			}
			break;
		}
		
		if (ThemeManager.themes[currentTheme].isPurchased()) {
			Log.d(TAG, "Theme " + (currentTheme + 1) + " Already Purchased!");
			Utils.log("Theme " + (currentTheme + 1) + " Already Purchased!");
			// Code 1 tells the handler the theme was already owned, not newly bought.
			finishPurchase(true, "Already purchased!",1);
			bLaunched = true;
			return bLaunched;
		}
		String payload = "";
		String theme = null;
		switch (themeId) {
		case 1:
			theme = SKU_THEME2;
			break;
		case 2:
			theme = SKU_THEME3;
			break;
		}
		Log.d(TAG, "Launching purchase flow");
		Utils.log("Launching purchase flow");
		if (theme != null) {
			// false sends MSG_UNWAIT.
			setWaitScreen(false);
			mHelper.launchPurchaseFlow(context, theme, RC_REQUEST,
					mPurchaseFinishedListener, payload);
			bLaunched = true;
		} else {
			Log.d(TAG, "Unexpected SKU Item By Index : " + themeId);
			Utils.log("Unexpected SKU Item By Index : " + themeId);
		}
		return bLaunched;
	}

	/**
	 * On failure, bQueryFinish is still set so buyTheme stops waiting, and both purchase flags
	 * stay false.
	 */
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result,
				Inventory inventory) {
			Log.d(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null)
				return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
				bQueryFinish = true;
				return;
			}

			Log.d(TAG, "Query inventory was successful.");
			Utils.log("Query inventory was successful.");
			/*
			 * Check for items we own. Notice that for each purchase, we check
			 * the developer payload to see if it's correct! See
			 * verifyDeveloperPayload().
			 */
			Purchase gasPurchase = inventory.getPurchase(SKU_THEME2);
			mPurchasedTheme2 = (gasPurchase != null && verifyDeveloperPayload(gasPurchase));
			Log.d(TAG, "User Purchased Theme2: " + mPurchasedTheme2);
			Utils.log("User Purchased Theme2: " + mPurchasedTheme2);

			Purchase themePurchase = inventory.getPurchase(SKU_THEME3);
			mPurchasedTheme3 = (themePurchase != null && verifyDeveloperPayload(themePurchase));
			Log.d(TAG, "User Purchased Theme3: " + mPurchasedTheme3);
			Utils.log("User Purchased Theme3: " + mPurchasedTheme3);

			bQueryFinish = true;
		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		// Every outcome except disposal ends in finishPurchase, with code 0. A purchase whose SKU
		// is neither theme is reported as a failure.
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			Log.d(TAG, "Purchase finished: " + result + ", purchase: "
					+ purchase);

			// if we were disposed of in the meantime, quit.
			if (mHelper == null)
				return;

			if (result.isFailure()) {
				complain("Error purchasing: " + result);
				finishPurchase(false, "Error purchasing: " + result,0);
				return;
			}
			if (!verifyDeveloperPayload(purchase)) {
				complain("Error purchasing. Authenticity verification failed.");
				finishPurchase(false,
						"Error purchasing. Authenticity verification failed.",0);
				return;
			}

			Log.d(TAG, "Purchase successful.");

			if (purchase.getSku().equals(SKU_THEME2)) {
				alert("Thank you for buying theme2!");
				finishPurchase(true, "",0);
			} else if (purchase.getSku().equals(SKU_THEME3)) {
				alert("Thank you for buying theme3!");
				finishPurchase(true, "",0);
			} else {
				finishPurchase(false, "",0);
			}
		}
	};

	/** Verifies the developer payload of a purchase. */
	boolean verifyDeveloperPayload(Purchase p) {
		String payload = p.getDeveloperPayload();

		// The payload is not checked; every purchase is accepted.
		return true;
	}

	/**
	 * true sends MSG_WAIT and false sends MSG_UNWAIT. Does nothing when no handler is set.
	 */
	void setWaitScreen(boolean set) {
		Log.d(TAG, "Set Wait: " + set + " Theme: " + (currentTheme + 1));
		Utils.log("Set Wait " + set + " Theme : " + (currentTheme + 1));
		if (currentHandler != null) {
			Message msg = currentHandler
					.obtainMessage(set ? MSG_WAIT : MSG_UNWAIT);
			msg.arg1 = currentTheme;
			currentHandler.sendMessage(msg);
		}
	}

	/**
	 * The message is built inside the posted Runnable, so it reads currentTheme when it runs. A
	 * buyTheme call made before then changes arg1.
	 */
	void finishPurchase(final boolean success, final String message, final int code) {
		if (currentHandler != null) {
			currentHandler.post(new Runnable() {
				public void run() {
					Message msg = currentHandler.obtainMessage(success ? MSG_SUCCESS
							: MSG_FAILURE);
					msg.arg1 = currentTheme;
					msg.arg2 = code;
					msg.obj = message;
					currentHandler.sendMessage(msg);
				}
			});
		}
	}

	void complain(String message) {
		alert("Error: " + message);
	}

	void alert(String message) {
		Log.d(TAG, "**** Alert: " + message);
		Utils.log("**** Alert: " + message);
	}
	
	/**
	 * Has no effect; purchase state is recorded through ThemeManager.
	 */
	public void setThemePurchased(int currentTheme2) {
	}
}
