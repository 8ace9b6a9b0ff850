// Stand-in for the Unity engine's UnityPlayer: the game is not here, so each message that the
// plug-in sends to it is logged under the tag "UnityPlayer" as object, method and JSON.
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

	public static void UnitySendMessage(String gameObject, String methodName, String message) {
		Log.i("UnityPlayer", gameObject + " " + methodName + " " + message);
	}
}
