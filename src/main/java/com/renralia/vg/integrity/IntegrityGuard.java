/*
 * Runs the integrity checks in order: first the signing-certificate check, then the asset-driven
 * tamper checks. Each result goes to storeResult, which keeps the first cautionary one. The remote
 * CheckTask starts only when the tamper check raised no caution. A checking flag blocks new runs
 * until consumeResult hands back the stored result.
 */
package com.renralia.vg.integrity;

import android.app.Activity;

public class IntegrityGuard extends GuardBase {
	private CheckResult result;
	private boolean checking = false;
	
	public void run(Activity activity, String tamperUrl, String signature)
	{
		if (activity == null) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		// While a run is pending, later calls return at once, until consumeResult clears the flag.
		if (checking) {
			return;
		}
		checking = true;
		
		SignatureVerifier verifier = new SignatureVerifier();
		CheckResult signatureResult = verifier.verify(activity, signature);
		// A cautionary signature result is stored first, so a later asset result cannot replace
		// it.
		storeResult(activity, signatureResult);
		
		AssetExtractor extractor = new AssetExtractor();
		CheckResult assetResult = extractor.check(activity);
		storeResult(activity, assetResult);
		// The remote task runs only when no local tamper finding was made. A signature mismatch
		// alone does not stop it.
		if ((assetResult == null) || (!assetResult.caution)) {
			new CheckTask(activity, tamperUrl).execute();
		}
	}
	
	public CheckResult consumeResult()
	{
		// Clearing the flag here is the only thing that lets run start again.
		checking = false;
		return result;
	}
	
	/**
	 * Deletes any leftover list files before recording the result. A later result replaces the
	 * stored one unless that one has caution set.
	 */
	@Override
	protected void storeResult(Activity activity, CheckResult r)
	{
		String root = activity.getFilesDir().getAbsolutePath() + "/";
		
		deleteFile(root, "z");
		deleteFile(root, "y");
		deleteFile(root, "k");
		
		if ((result == null) || (!result.caution)) {
			result = r;
		}
	}
}
