/*
 * Computes the SHA-1 fingerprint of the app's first signing certificate and compares it with an
 * expected fingerprint. The result is a CheckResult with code "6", and caution is set only on a
 * mismatch.
 */
package com.renralia.vg.integrity;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import java.security.MessageDigest;

public class SignatureVerifier {
	public CheckResult verify(Activity activity, String signature)
	{
		CheckResult result = new CheckResult();
		result.code = "6";
		// The expected fingerprint is reported as the detail, whatever the outcome.
		result.detail = signature;
		result.caution = false;
		result.time = String.valueOf(System.currentTimeMillis());
		// A null or empty expected signature skips the comparison, and caution stays false.
		if ((signature != null) && (signature.length() > 0)) {
			PackageManager pm = activity.getPackageManager();
			try
			{
				PackageInfo info = pm.getPackageInfo(activity.getPackageName(), PackageManager.GET_SIGNATURES);
				// Only the first signer is compared.
				Signature sigInfo = info.signatures[0];
				byte[] bSig = sigInfo.toByteArray();
				
				// Compare the SHA-1 fingerprint of the signing certificate with the expected one
				byte[] hash = MessageDigest.getInstance("SHA-1").digest(bSig);
				String hashStr = toFingerprint(hash);
				if (!signature.equals(hashStr)) {
					result.caution = true;
				}
			} catch (Exception ignore) {}
		}
		return result;
	}
	
	private static String toFingerprint(byte[] bytes)
	{
		if (bytes == null)
		{
			return null;
		}
		
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes)
		{
			if (hex.length() > 0)
			{
				hex.append(':');
			}
			// Each byte becomes two uppercase hex digits joined by colons, so {0x0A, 0xFF} gives
			// "0A:FF".
			hex.append(String.format("%02X", b));
		}
		return hex.toString();
	}
}
