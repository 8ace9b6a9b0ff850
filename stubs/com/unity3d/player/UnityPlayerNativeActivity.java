// Stand-in for the Unity engine's UnityPlayerNativeActivity, the activity that runs the game.
package com.unity3d.player;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class UnityPlayerNativeActivity extends Activity {

	/** Unity's default handling of a result that no plug-in claimed; here it is only logged. */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("UnityPlayerNativeActivity", "default handling of request " + requestCode);
	}
}
