/*
 * Robolectric tests that drive MeldelixEconomy through Google Play billing against an in-process
 * PlayStoreBillingService, bound where the activity's service binding will find it. setUp builds
 * the activity, fills a three-item catalogue, registers the store, then registers and initializes
 * the economy singleton for Google Play. Most tests call startup first, then call the economy and,
 * after settle, check the messages sent to the game through GameMessages, the service bindings,
 * log tags, or the item types and tokens the store recorded in asked. One test skips startup to
 * check what purchase and restore do before it.
 */
package com.meldelix.economy;

import static com.meldelix.economy.GameMessages.last;
import static com.meldelix.economy.GameMessages.methods;
import static com.meldelix.economy.GameMessages.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;

import com.android.vending.billing.PlayStoreBillingService;
import com.meldelix.MeldelixUnityActivity.MeldelixUnityActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MeldelixEconomyGoogleTest {

	/**
	 * This is both the left-over purchase added to every getPurchases answer and the data of the
	 * signed purchase-screen answer; its payload "r1" and token "t1" are what the close test
	 * passes to closePurchase.
	 */
	private static final String PURCHASE_JSON = "{\"orderId\":\"o1\",\"productId\":\"gold\",\"purchaseTime\":1,"
			+ "\"purchaseState\":0,\"developerPayload\":\"r1\",\"purchaseToken\":\"t1\"}";

	private MeldelixUnityActivity activity;
	/**
	 * Used to read the purchase flow's request code and to feed activity results back into the
	 * activity.
	 */
	private ShadowActivity screen;
	/**
	 * Used to hand the stub store to bindService and to count bound and unbound connections.
	 */
	private ShadowApplication application;
	/** What the store was asked: item types of getPurchases, tokens of consumePurchase. */
	private final List<String> asked = new ArrayList<String>();
	private MeldelixEconomy economy;

	@Before
	public void setUp() throws Exception {
		// setup() drives the activity through create, start and resume, so it is live before the
		// economy registers with it.
		activity = Robolectric.buildActivity(MeldelixUnityActivity.class).setup().get();
		screen = shadowOf(activity);
		application = shadowOf(RuntimeEnvironment.getApplication());
		PlayStoreBillingService store = new PlayStoreBillingService(activity) {
			@Override
			public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
				asked.add(type);
				// The base answer's three lists are empty, so the added entry is the only purchase
				// reported.
				Bundle answer = super.getPurchases(apiVersion, packageName, type, token);
				// A left-over purchase whose signature can't pass the check
				answer.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(PURCHASE_JSON);
				// Signatures pair with purchase data by list position, so this one belongs to the
				// entry added just above.
				answer.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add("c2lnbmF0dXJl");
				return answer;
			}

			@Override
			public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
				// Recorded before delegating, so a test can read the last consumed token even
				// though the base store refuses every consume.
				asked.add(purchaseToken);
				return super.consumePurchase(apiVersion, packageName, purchaseToken);
			}
		};
		// Prices are in micros: 990000 is 0.99 and 1990000 is 1.99, which fetchItemInfo reports as
		// localizedPriceAmount.
		store.addToCatalogue("gold", "inapp", "$0.99", 990000, "USD");
		store.addToCatalogue("gems", "inapp", "$1.99", 1990000, "USD");
		// Of the three items, only "vip" is "subs", and the stub's getSkuDetails returns an item
		// only for a request of its own type.
		store.addToCatalogue("vip", "subs", "$4.99", 4990000, "USD");
		// Any bindService call that resolves to this component receives the stub store as its
		// binder.
		application.setComponentNameAndServiceForBindService(
				new ComponentName("com.android.vending", "InAppBillingService"), store);

		MeldelixEconomy.registerForGooglePlay(activity);
		economy = MeldelixEconomy.getInstance();
		economy.initialize("Economy", "GooglePlay");
	}

	private void startup() throws InterruptedException {
		economy.startup();
		settle();
	}

	/**
	 * Checking request code 10001 first confirms the purchase flow launched its screen; that same
	 * code routes the result back to the economy.
	 */
	private void answerPurchaseScreen(int resultCode, Intent data) throws InterruptedException {
		assertEquals(10001, screen.getLastIntentSenderRequest().requestCode);
		screen.callOnActivityResult(10001, resultCode, data);
		settle();
	}

	@Test
	public void startupBindsTheStoreAndRereportsOnlyVerifiedLeftOverPurchases() throws Exception {
		startup();

		// One connection only, and getPurchases is asked once per item type, in-app before
		// subscriptions; no message means the unverifiable left-over purchase was not reported.
		assertEquals(1, application.getBoundServiceConnections().size());
		assertEquals(Arrays.asList("inapp", "subs"), asked);
		assertEquals(0, methods().size());
	}

	@Test
	public void fetchItemInfoSendsThePricesOfKnownSkus() throws Exception {
		startup();
		// "unknown" is not in the catalogue, so only two SKUs come back.
		economy.fetchItemInfo("gold, gems, unknown");
		settle();

		JSONObject skus = new JSONObject(last("OnItemInfoFetchCompleted").getString("itemSkus"));
		assertEquals(2, skus.length());
		JSONObject gold = new JSONObject(skus.getString("gold"));
		assertEquals("$0.99", gold.getString("localizedPrice"));
		assertEquals("0.99", gold.getString("localizedPriceAmount"));
		assertEquals("USD", gold.getString("localizedPriceCurrencyCode"));
		assertEquals("$1.99", new JSONObject(skus.getString("gems")).getString("localizedPrice"));
	}

	@Test
	public void unpaidPurchaseAndSubscriptionAreCancelled() throws Exception {
		startup();
		economy.purchase("gold", "v1", "{}", activity, "track-1");
		assertEquals("gold", last("OnPurchaseInitiated").getString("itemSku"));
		// The store's screen answers RESULT_CANCELED with response code 1, which the game receives
		// as a cancellation.
		answerPurchaseScreen(PlayStoreBillingService.PURCHASE_SCREEN_RESULT, PlayStoreBillingService.purchaseScreenData());
		assertEquals("gold", last("OnPurchaseCancelled").getString("itemSku"));

		economy.purchaseSubscription("vip", "v1", "{}", activity, "track-2");
		String requestId = last("OnPurchaseInitiated").getString("requestId");
		answerPurchaseScreen(PlayStoreBillingService.PURCHASE_SCREEN_RESULT, PlayStoreBillingService.purchaseScreenData());
		// The cancellation carries the same requestId as the initiation, which is how the game can
		// pair them.
		assertEquals(requestId, last("OnPurchaseCancelled").getString("requestId"));
		assertEquals(Arrays.asList("OnPurchaseInitiated", "OnPurchaseCancelled", "OnPurchaseInitiated",
				"OnPurchaseCancelled"), methods());
	}

	@Test
	public void resultOfAnotherRequestGoesToUnityAndLeavesThePurchaseOpen() throws Exception {
		startup();
		economy.purchase("gold", "v1", "{}", activity, "track-1");
		// Request code 7 is not the purchase flow's, so the result goes to Unity's default
		// handling, logged once, and the purchase stays open.
		screen.callOnActivityResult(7, Activity.RESULT_CANCELED, null);
		assertEquals(1, ShadowLog.getLogsForTag("UnityPlayerNativeActivity").size());

		answerPurchaseScreen(PlayStoreBillingService.PURCHASE_SCREEN_RESULT, PlayStoreBillingService.purchaseScreenData());
		assertEquals(Arrays.asList("OnPurchaseInitiated", "OnPurchaseCancelled"), methods());
		// The purchase answer was not also passed to Unity's default handling.
		assertEquals(1, ShadowLog.getLogsForTag("UnityPlayerNativeActivity").size());
	}

	@Test
	public void purchaseOfAnUnknownSkuOrWithoutActivityIsAnError() throws Exception {
		startup();
		economy.purchase("unknown", "v1", "{}", activity, "track-1");
		// The catalogue has no "unknown", so the purchase fails with InvalidSku.
		assertEquals("InvalidSku", last("OnPurchaseError").getString("errorCode"));

		economy.purchase("gold", "v1", "{}", null, "track-2");
		// A null activity gives DeveloperError even for a known SKU.
		assertEquals("DeveloperError", last("OnPurchaseError").getString("errorCode"));
	}

	@Test
	public void purchaseScreenAnswersReachTheGameAsErrors() throws Exception {
		startup();
		Intent signed = new Intent().putExtra("RESPONSE_CODE", 0).putExtra("INAPP_PURCHASE_DATA", PURCHASE_JSON)
				.putExtra("INAPP_DATA_SIGNATURE", "c2lnbmF0dXJl");
		// Each row holds a result code, result data, and the expected end of the error message:
		// signed data that fails the check, no data, code 0 without purchase data, code 8, and a
		// code the flow does not expect.
		Object[][] answers = {
				{ Activity.RESULT_OK, signed, "Error Code is -1003" },
				{ Activity.RESULT_OK, null, "Bad response" },
				{ Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0), "Unknown error" },
				{ Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 8), "Item not owned" },
				{ Activity.RESULT_FIRST_USER, new Intent(), "Unknown error" } };
		for (Object[] answer : answers) {
			// UnityPlayer logs each game message, so clearing the log keeps an earlier round's
			// messages from counting in this one.
			ShadowLog.reset();
			economy.purchase("gold", "v1", "{}", activity, "track-1");
			answerPurchaseScreen((Integer) answer[0], (Intent) answer[1]);
			assertTrue(last("OnPurchaseError").getString("errorMessage").endsWith((String) answer[2]));
			assertNull(last("OnPurchaseSuccess"));
		}
	}

	@Test
	public void restoreNeedsStartupThenIsInitiated() throws Exception {
		// Before startup, a restore fails at once with FailedToRestore instead of being started.
		economy.restorePurchases();
		assertEquals("FailedToRestore", last("OnPurchaseRestoreError").getString("errorCode"));

		startup();
		economy.restorePurchases();
		settle();
		assertEquals(Arrays.asList("OnPurchaseRestoreError", "OnPurchaseRestoreInitiated"), methods());
	}

	@Test
	public void closePurchaseAsksTheStoreToConsumeAndOnlyLogsItsRefusal() throws Exception {
		economy.enableLogging();
		startup();
		// The stub refuses every consume with code 8, and the economy only logs the refusal, so no
		// message reaches the game.
		economy.closePurchase("r1", "t1", PURCHASE_JSON, "c2lnbmF0dXJl");

		assertEquals("t1", asked.get(asked.size() - 1));
		assertEquals(0, methods().size());
		boolean logged = false;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MeldelixEconomy")) {
			logged |= item.msg.equals("consume purchase failed");
		}
		assertTrue(logged);
	}

	@Test
	public void enableLoggingLogsTheEconomyAndTheBillingHelper() throws Exception {
		startup();
		// Without enableLogging, neither the economy nor the billing helper logs during startup.
		assertTrue(ShadowLog.getLogsForTag("MeldelixEconomy").isEmpty());
		assertTrue(ShadowLog.getLogsForTag("IabHelper").isEmpty());

		economy.enableLogging();
		economy.fetchItemInfo("gold");
		settle();
		assertFalse(ShadowLog.getLogsForTag("MeldelixEconomy").isEmpty());
		assertFalse(ShadowLog.getLogsForTag("IabHelper").isEmpty());
	}

	@Test
	public void destroyUnbindsAndSilencesTheGame() throws Exception {
		startup();
		economy.destroy();

		// The one connection bound at startup is released.
		assertEquals(1, application.getUnboundServiceConnections().size());
		// A null activity would otherwise give DeveloperError, so no message shows that destroy
		// stopped messages to the game.
		economy.purchase("gold", "v1", "{}", null, "track-1");
		assertEquals(0, methods().size());
	}

	@Test
	public void purchaseBeforeStartupRetriesTheSetupOnce() throws Exception {
		// Without startup, the purchase still sets billing up itself and reaches
		// OnPurchaseInitiated.
		economy.purchase("gold", "v1", "{}", activity, "track-1");
		settle();
		assertEquals(Arrays.asList("OnPurchaseInitiated"), methods());

		ShadowLog.reset();
		economy.destroy();
		economy.initialize("Economy", "GooglePlay");
		// With the billing bind action made unbindable, setup after re-initializing fails and the
		// purchase ends in BillingNotSupported.
		application.declareActionUnbindable("com.android.vending.billing.InAppBillingService.BIND");
		economy.purchase("gold", "v1", "{}", activity, "track-2");
		settle();
		assertEquals(Arrays.asList("OnPurchaseError"), methods());
		assertEquals("BillingNotSupported", last("OnPurchaseError").getString("errorCode"));
	}

	@Test
	public void dateToISO8601PadsEachFieldInUtc() {
		// A single-digit month, day, hour, minute and second each come out zero-padded, in UTC
		// with a trailing Z; null gives null.
		assertEquals("2026-03-05T07:04:09Z", economy.dateToISO8601(new Date(1772694249000L)));
		assertNull(economy.dateToISO8601(null));
	}
}
