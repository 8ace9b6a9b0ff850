package com.meldelix.MeldelixUnityActivity;

import android.content.Intent;
import android.util.Log;

import com.unity3d.player.UnityPlayerNativeActivity;
import com.meldelix.economy.MeldelixEconomy;

/**
 * Store purchase results go to MeldelixEconomy first. Unity's default handling runs only when the
 * registered economy instance does not claim the request.
 */
public class MeldelixUnityActivity extends UnityPlayerNativeActivity {

	private static final String TAG = "MeldelixUnityActivity";

	/**
	 * Forwards activity results to the economy layer before falling back to the default handling
	 */

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult invoked requestCode " + requestCode
				+ " resultCode " + resultCode);
		// let the economy layer handle the result
		if (!MeldelixEconomy.handleActivityResult(requestCode, resultCode, data)) {
			// if no one else handled it, then it goes to us
			super.onActivityResult(requestCode, resultCode, data);
		}
	}
}
