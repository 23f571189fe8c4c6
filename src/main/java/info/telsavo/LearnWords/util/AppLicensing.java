/*
 * Runs the licence and promo checks on their own threads and posts each integer result through a
 * main-looper Handler to the listener, which is the activity itself. destroy() clears the
 * listener, and sendResult reads it only when the posted runnable runs, so a result that arrives
 * after the screen has gone is dropped.
 */
package info.telsavo.LearnWords.util;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import info.telsavo.stubs.LicenseServer;

/**
 * Licence check of the start screen. Results reach the listener on the main thread: 0 licensed or
 * promo code accepted, 1 licence refused, 2 promo code refused, 3 no network.
 */
public class AppLicensing {

	public interface OnLicenseCheckListener {
		void OnCheckResult(int result);
	}

	private final Activity activity;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private OnLicenseCheckListener listener;

	public AppLicensing(Activity activity) {
		this.activity = activity;
		// The activity must implement OnLicenseCheckListener, or this cast throws
		// ClassCastException.
		this.listener = (OnLicenseCheckListener) activity;
	}

	public void checkAppLicense() {
		if (!Util.checkNetwork(activity)) {
			// Even this immediate result is posted, so the listener never runs inside
			// checkAppLicense.
			sendResult(3);
			return;
		}
		final String packageName = activity.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				sendResult(LicenseServer.grantsLicense(packageName) ? 0 : 1);
			}
		}).start();
	}

	public void checkPromo(final String code) {
		final String packageName = activity.getPackageName();
		new Thread(new Runnable() {
			public void run() {
				sendResult(LicenseServer.acceptsPromo(packageName, code) ? 0 : 2);
			}
		}).start();
	}

	public String getMarketLink() {
		return "market://details?id=" + activity.getPackageName();
	}

	public void destroy() {
		listener = null;
	}

	private void sendResult(final int result) {
		handler.post(new Runnable() {
			public void run() {
				if (listener != null)
					listener.OnCheckResult(result);
			}
		});
	}
}
