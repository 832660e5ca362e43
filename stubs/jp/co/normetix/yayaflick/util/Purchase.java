/*
 * Part of the in-app billing stand-in (see IabHelper): one owned item.
 */
package jp.co.normetix.yayaflick.util;

public class Purchase {

	private final String sku;
	private final String developerPayload;

	Purchase(String sku, String developerPayload) {
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(" + sku + ")";
	}
}
