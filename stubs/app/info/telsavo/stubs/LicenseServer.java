/*
 * Stand-in for the licence server (Google Play's licence check and the vendor's promo-code check),
 * which can't be had here. It always refuses: no licence and no promo code is ever granted.
 */
package info.telsavo.stubs;

public final class LicenseServer {

	private LicenseServer() {
	}

	public static boolean grantsLicense(String packageName) {
		return false;
	}

	public static boolean acceptsPromo(String packageName, String code) {
		return false;
	}
}
