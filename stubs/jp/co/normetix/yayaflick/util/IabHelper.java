/*
 * Stand-in for the in-app billing helper: no store is reached, and it answers unpaid. Setup
 * succeeds, the inventory holds no purchase and every purchase flow ends in a failure result.
 * Only a test's own call to approvePurchase or addOwnedPurchase lets a purchase go through or
 * makes an earlier purchase owned. Results reach the listeners on the main thread after the call
 * returns, as a store's answers do.
 */
package jp.co.normetix.yayaflick.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

public class IabHelper {

	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;

	private static final String TAG = "IabHelper";

	/** Items the user owns, across screens, as a store account would hold them. */
	private static final Set<String> owned = new HashSet<String>();
	/** Items whose next purchase flow a test has let through. */
	private static final Set<String> approved = new HashSet<String>();

	private final Handler handler = new Handler(Looper.getMainLooper());
	private boolean debugLog;

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public interface OnConsumeFinishedListener {
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
		debugLog = enable;
	}

	public void startSetup(final OnIabSetupFinishedListener listener) {
		logDebug("startSetup");
		handler.post(new Runnable() {
			public void run() {
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
			}
		});
	}

	public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
		final Inventory inventory = new Inventory();
		for (String sku : owned) {
			inventory.addPurchase(new Purchase(sku, ""));
		}
		logDebug("queryInventoryAsync: " + owned);
		handler.post(new Runnable() {
			public void run() {
				listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
			}
		});
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, final OnIabPurchaseFinishedListener listener, String extraData) {
		final IabResult result;
		final Purchase purchase;
		if (approved.remove(sku)) {
			owned.add(sku);
			result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success");
			purchase = new Purchase(sku, extraData);
		} else {
			result = new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "No payment is taken here.");
			purchase = null;
		}
		logDebug("launchPurchaseFlow " + sku + ": " + result);
		handler.post(new Runnable() {
			public void run() {
				listener.onIabPurchaseFinished(result, purchase);
			}
		});
	}

	/** No purchase screen is started, so no activity result belongs to this helper. */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}

	/** For tests only: lets the next purchase flow of that item go through. */
	public static void approvePurchase(String sku) {
		approved.add(sku);
	}

	/** For tests only: the item counts as bought earlier. */
	public static void addOwnedPurchase(String sku) {
		owned.add(sku);
	}

	/** For tests only: nothing owned and nothing approved. */
	public static void reset() {
		owned.clear();
		approved.clear();
	}

	private void logDebug(String msg) {
		if (debugLog) {
			Log.d(TAG, msg);
		}
	}
}
