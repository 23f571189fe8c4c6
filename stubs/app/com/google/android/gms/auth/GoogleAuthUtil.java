/*
 * Stand-in for Google Play services' sign-in (GoogleAuthUtil), which can't run here. It holds only
 * what google-api-client-android calls: a token for an account that exists on the device, and
 * clearing a token. The Drive replacement in stubs/servers accepts such tokens.
 */
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {

	public static final String GOOGLE_ACCOUNT_TYPE = "com.google";

	private GoogleAuthUtil() {
	}

	public static String getToken(Context context, String accountName, String scope)
			throws IOException, GoogleAuthException {
		for (Account account : AccountManager.get(context).getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
			if (account.name.equals(accountName)) {
				return "token-" + accountName;
			}
		}
		throw new GoogleAuthException("Unknown account " + accountName);
	}

	public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
	}
}
