/*
 * Checks that MeldelixUnityActivity passes an activity result to Unity's default handling, counted
 * by log lines under the UnityPlayerNativeActivity tag. It does so both when no economy instance
 * exists and when the economy is registered for Amazon, even for request code 10001, and no
 * message reaches the game.
 */
package com.meldelix.economy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeldelixUnityActivityTest {

	@Test
	public void resultWithNoEconomyOrAmazonGoesToUnitysDefaultHandling() {
		MeldelixUnityActivity activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
		// This clears the singleton another test may have left, so the first result finds no
		// economy.
		MeldelixEconomy.mInstance = null;
		shadowOf(activity).callOnActivityResult(7, Activity.RESULT_OK, new Intent());
		assertEquals(1, ShadowLog.getLogsForTag("UnityPlayerNativeActivity").size());

		MeldelixEconomy.registerForAmazon(activity);
		MeldelixEconomy.getInstance().initialize("Economy", "Amazon");
		// 10001 is the Google purchase flow's request code, yet with Amazon the result still goes
		// to Unity's default handling.
		shadowOf(activity).callOnActivityResult(10001, Activity.RESULT_OK, new Intent());
		assertEquals(2, ShadowLog.getLogsForTag("UnityPlayerNativeActivity").size());
		assertEquals(0, GameMessages.all().size());
	}
}
