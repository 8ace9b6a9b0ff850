package com.meldelix.economy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.shadows.ShadowLog;

/** Reads what reached the game through the Unity stand-in's log, and lets the stores answer. */
public final class GameMessages {

	private GameMessages() {
	}

	/** Each message as {object, method, JSON}, oldest first. */
	public static List<String[]> all() {
		List<String[]> messages = new ArrayList<String[]>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer")) {
			messages.add(item.msg.split(" ", 3));
		}
		return messages;
	}

	public static List<String> methods() {
		List<String> methods = new ArrayList<String>();
		for (String[] message : all()) {
			methods.add(message[1]);
		}
		return methods;
	}

	/** The JSON of the last message sent to method, or null when none was. */
	public static JSONObject last(String method) throws JSONException {
		JSONObject found = null;
		for (String[] message : all()) {
			if (message[1].equals(method)) {
				found = new JSONObject(message[2]);
			}
		}
		return found;
	}

	/** Runs the main looper, waits for the billing helper's background work, and runs it again. */
	public static void settle() throws InterruptedException {
		shadowOf(Looper.getMainLooper()).idle();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("IabHelper")) {
				thread.join(10000);
			}
		}
		shadowOf(Looper.getMainLooper()).idle();
	}
}
