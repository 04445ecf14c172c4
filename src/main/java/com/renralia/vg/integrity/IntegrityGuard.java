package com.renralia.vg.integrity;

import android.app.Activity;

public class IntegrityGuard extends GuardBase {
	private Rs result;
	private boolean checking = false;
	
	/**
	 * The checks run at most once until consumeResult resets the checking flag.
	 */
	public void run(Activity activity, String tamperUrl, String signature)
	{
		if (activity == null) {
			return;
		}
		if (activity.isFinishing()) {
			return;
		}
		if (checking) {
			return;
		}
		checking = true;
		
		SignatureVerifier v1 = new SignatureVerifier();
		Rs r1 = v1.verify(activity, signature);
		storeResult(activity, r1);
		
		AssetExtractor v2 = new AssetExtractor();
		Rs r2 = v2.check(activity);
		storeResult(activity, r2);
		// The network check runs only when the asset check found nothing.
		if ((r2 == null) || (!r2.caution)) {
			new GuardBase.CheckTask(activity, tamperUrl).execute(new Void[0]);
		}
	}
	
	public Rs consumeResult()
	{
		checking = false;
		return result;
	}
	
	/**
	 * Deletes any leftover list files before recording the result. A later result replaces the
	 * stored one unless that one has caution set.
	 */
	@Override
	protected void storeResult(Activity activity, Rs r)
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
