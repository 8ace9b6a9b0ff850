/*
 * Runs MeldelixEconomy against the Amazon purchasing manager under Robolectric and checks the
 * messages that reach the game. Each test lists gold and gems in the catalogue and registers the
 * economy for Amazon. start() then initializes and starts it, and settle() lets queued answers
 * arrive before the assertions read them through GameMessages.
 */
package com.meldelix.economy;

import static com.meldelix.economy.GameMessages.last;
import static com.meldelix.economy.GameMessages.methods;
import static com.meldelix.economy.GameMessages.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.amazon.inapp.purchasing.Item;
import com.amazon.inapp.purchasing.PurchasingManager;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MeldelixEconomyAmazonTest {

	private MeldelixEconomy economy;

	@Before
	public void setUp() {
		PurchasingManager.reset();
		PurchasingManager.CATALOGUE.put("gold", new Item("gold", "$0.99", "Gold", "A bag of gold"));
		PurchasingManager.CATALOGUE.put("gems", new Item("gems", "$1.99", "Gems", "A pouch of gems"));
		MeldelixEconomy.registerForAmazon(RuntimeEnvironment.getApplication());
		economy = MeldelixEconomy.getInstance();
	}

	/**
	 * Both calls come before the economy sends anything; settle lets what startup queued reach the
	 * game.
	 */
	private void start() throws InterruptedException {
		economy.initialize("Economy", "Amazon");
		economy.startup();
		settle();
	}

	@Test
	public void purchaseAnsweredBeforeInitializeReachesTheGameAtStartup() throws Exception {
		// The purchase is answered before initialize, and nothing reaches the game until start().
		// Then the held success arrives, carrying the store front's name and library version.
		PurchasingManager.payFor("gold");
		economy.purchase("gold", "v1", "{}", null, "track-1");
		settle();
		assertEquals(0, methods().size());

		start();
		JSONObject success = last("OnPurchaseSuccess");
		assertEquals("gold", success.getString("itemSku"));
		assertEquals("Amazon", success.getString("storeFrontType"));
		assertEquals("2.21.0", success.getString("storeFrontLibVersion"));
	}

	@Test
	public void fetchItemInfoSendsTheKnownItems() throws Exception {
		start();
		// Skus are separated by comma and space. The unknown one is dropped, so two entries come
		// back, keyed by sku, each value itself a JSON string.
		economy.fetchItemInfo("gold, gems, unknown");
		settle();

		JSONObject skus = new JSONObject(last("OnItemInfoFetchCompleted").getString("itemSkus"));
		assertEquals(2, skus.length());
		JSONObject gold = new JSONObject(skus.getString("gold"));
		assertEquals("$0.99", gold.getString("localizedPrice"));
		assertEquals("Gold", gold.getString("localizedName"));
		assertEquals("A bag of gold", gold.getString("localizedDescription"));
		assertNotNull(skus.getString("gems"));
	}

	@Test
	public void unpaidOrUnknownPurchasesAreErrors() throws Exception {
		start();
		// Without payFor the purchase ends in UnknownError, matched to its OnPurchaseInitiated by
		// requestId. An sku outside the catalogue gives InvalidSku instead.
		economy.purchase("gold", "v1", "{}", null, "track-1");
		String requestId = last("OnPurchaseInitiated").getString("requestId");
		settle();
		JSONObject error = last("OnPurchaseError");
		assertEquals("UnknownError", error.getString("errorCode"));
		assertEquals("gold", error.getString("itemSku"));
		assertEquals(requestId, error.getString("requestId"));

		economy.purchaseSubscription("unknown", "v1", "{}", null, "track-2");
		settle();
		assertEquals("InvalidSku", last("OnPurchaseError").getString("errorCode"));
		assertEquals("unknown", last("OnPurchaseError").getString("itemSku"));
	}

	@Test
	public void paidPurchaseSucceedsAndOnceOwnedStaysEntitled() throws Exception {
		start();
		PurchasingManager.payFor("gems");
		economy.purchaseSubscription("gems", "v1", "{}", null, "track-1");
		String requestId = last("OnPurchaseInitiated").getString("requestId");
		settle();
		JSONObject success = last("OnPurchaseSuccess");
		assertEquals(requestId, success.getString("requestId"));
		assertEquals("gems", success.getString("itemSku"));
		assertNotNull(success.getString("userId"));
		String token = success.getString("purchaseToken");

		// Buying an item already owned succeeds again with the same purchase token, and each
		// attempt still sends its own initiated message.
		economy.purchase("gems", "v1", "{}", null, "track-2");
		settle();
		assertEquals(token, last("OnPurchaseSuccess").getString("purchaseToken"));
		assertEquals(Arrays.asList("OnPurchaseInitiated", "OnPurchaseSuccess", "OnPurchaseInitiated",
				"OnPurchaseSuccess"), methods());
	}

	@Test
	public void restoreCompletesAndRefusesASecondOneMeanwhile() throws Exception {
		PurchasingManager.payFor("gold");
		start();
		economy.purchase("gold", "v1", "{}", null, "track-1");
		settle();

		economy.restorePurchases();
		// The second restore is refused at once, before settle, while the first is still running.
		// After settle, the owned gold is reported again and the restore completes.
		economy.restorePurchases();
		assertEquals("A restore is already in progress", last("OnPurchaseRestoreError").getString("errorMessage"));
		settle();
		assertEquals(Arrays.asList("OnPurchaseInitiated", "OnPurchaseSuccess", "OnPurchaseRestoreInitiated",
				"OnPurchaseRestoreError", "OnPurchaseSuccess", "OnPurchaseRestoreCompleted"), methods());
	}

	@Test
	public void closePurchaseSendsNothing() throws Exception {
		start();
		economy.closePurchase("r1", "t1", "{}", "signature");
		settle();
		assertEquals(0, methods().size());
	}
}
