/*
 * Implements the economy interface on Google Play in-app billing through IabHelper, and turns
 * billing outcomes into named messages sent with sendUnityMessage. The constructor reads the
 * public key from manifest meta-data and builds the helper. startup(), or a purchase made before
 * setup is done, goes through performStartup, which binds once, limits how often failed attempts
 * are retried and reports the outcome through StartupFinishedTask. Purchases run purchase →
 * performPurchase → helper flow, and OnIabPurchaseFinishedHelper turns the result into
 * OnPurchaseSuccess, OnPurchaseError or OnPurchaseCancelled. Inventory queries feed three
 * listeners: one re-reports owned in-app items, one restores subscriptions and one fetches prices.
 * Most operations refuse to start while setup is not done or another async operation is in
 * progress.
 */
package com.meldelix.economy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Handler;

import com.meldelix.economy.google.IabException;
import com.meldelix.economy.google.IabHelper;
import com.meldelix.economy.google.IabResult;
import com.meldelix.economy.google.Inventory;
import com.meldelix.economy.google.Purchase;
import com.meldelix.economy.google.SkuDetails;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MeldelixEconomyGoogleImpl extends MeldelixEconomy {
    /**
     * Request code passed with every purchase flow launch, so the activity result carrying it can
     * be routed back through handleResult.
     */
    private final static int DEFAULT_PURCHASE_ACTIVITY_CODE = 10001;
    /**
     * Together with STARTUP_ATTEMPT_INTERVAL this caps setup at five failed attempts per window:
     * after the fifth failure, performStartup refuses further tries until 300000 ms have passed
     * since the last failure.
     */
    private final static int MAX_STARTUP_ATTEMPTS = 5;
    private final static long STARTUP_ATTEMPT_INTERVAL = 300000; // 5 minutes in milliseconds

    private IabHelper mHelper;
    /**
     * Set only by a successful setup callback and cleared by destroy; once true, performStartup
     * skips binding and reports success at once.
     */
    private boolean mHasStarted =  false;
    private int mFailedStartupAttempts = 0;
    /**
     * Starts at the epoch so the first performStartup sees a huge elapsed time and resets the
     * failure counter.
     */
    private Date mLastFailedStartupAttempt = new Date(0);

    /**
     * Callback that performStartup runs with the setup outcome, either immediately or later from
     * the setup listener.
     */
    private interface StartupFinishedTask {
        public void runTask(boolean is_started_success);
    }

    /**
     * Re-reports owned in-app purchases after startup or an "already owned" error. Each one is
     * sent as OnPurchaseSuccess with its token, so the receiver can pass it to closePurchase for
     * consumption. Subscriptions and entries with a null item type are skipped here; restore
     * handles subscriptions.
     */
    private IabHelper.QueryInventoryFinishedListener mReattemptPurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                logError("mReattemptPurchasesAdapter failed: " + result.getMessage());
            } else {
                for (Purchase purchase : inventory.getAllPurchases()) {
                    if ((purchase.getItemType() != null) && (purchase.getItemType().equals("inapp"))) {
                        processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(),
                                       new Date(purchase.getPurchaseTime()), purchase.getSku(),
                                       purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
                    }
                }
            }
        }
    };

    /**
     * Per-purchase listener that keeps the SKU and request id, so every outcome, success or
     * failure, is reported against the request that launched it.
     */
    private class OnIabPurchaseFinishedHelper implements IabHelper.OnIabPurchaseFinishedListener {
        private String mItemSku;
        private String mRequestId;

        private OnIabPurchaseFinishedHelper(String requestId, String itemSku) {
            mItemSku = itemSku;
            mRequestId = requestId;
        }

        @Override
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
            logDebug("onIabPurchaseFinished called");
            if (result.isSuccess()) {
                logDebug("onPurchaseStateChange with purchase state: " + purchase.getPurchaseState() + " and signed data: " + purchase.getOriginalJson());
                // The token stays null for subscriptions, which makes closePurchase return early
                // instead of consuming them.
                String token = null;
                // Subscriptions are reported without a notification id
                if (!"subs".equals(purchase.getItemType())) {
                    token = purchase.getToken();
                }
                processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(),
                               new Date(purchase.getPurchaseTime()), purchase.getSku(),
                               purchase.getOriginalJson(), purchase.getSignature(), token);
            } else {
                // Groups the helper's response codes by the category each branch reports. For
                // example, 1 and -1005 both produce OnPurchaseCancelled rather than
                // OnPurchaseError, and any code not listed falls to the last branch with the raw
                // number in its message.
                int error_code = result.getResponse();
                if ((error_code == 1) ||
                    (error_code == -1005)) {
                    sendPurchaseCancelMessage();
                } else if ((error_code == 3) ||
                           (error_code == -1009)) {
                    sendPurchaseErrorMessage("BillingNotSupported", "Failed to purchase item:  Billing/subscriptions not supported");
                } else if (error_code == 4) {
                    sendPurchaseErrorMessage("InvalidSku", "Failed to purchase item:  Item not available");
                } else if ((error_code == 5) ||
                           (error_code == -1007)) {
                    sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Developer configuration error");
                } else if ((error_code == 6) ||
                           (error_code == -1008) ||
                           (error_code == -1006)) {
                    sendPurchaseErrorMessage("UnknownError", "Failed to purchase item:  Unknown error");
                } else if (error_code == 7) {
                    sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Item already owned");

                    // Runs on the main looper after this callback returns; reattemptPurchases then
                    // re-sends the owned item's receipt so it can reach closePurchase.
                    new Handler(getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            // Reattempt purchases to consume this item
                            reattemptPurchases();
                        }
                    });
                } else if (error_code == 8) {
                    sendPurchaseErrorMessage("DeveloperError", "Failed to purchase item:  Item not owned");
                } else if (error_code == -1002) {
                    sendPurchaseErrorMessage("ParseError", "Failed to purchase item:  Bad response");
                } else if (error_code == -1001) {
                    sendPurchaseErrorMessage("ServerCommunicationError",
                                             "Failed to purchase item:  Server communication error");
                } else if (error_code == -1004) {
                    sendPurchaseErrorMessage("ServerCommunicationError",
                                             "Failed to purchase item:  Send intent failed");
                } else {
                    sendPurchaseErrorMessage("UnknownError", "Failed to purchase item: Error Code is " + error_code);
                }
            }
        }

        /**
         * Unlike the outer sendPurchaseErrorMessage, this one also carries requestId, because a
         * request id exists once a flow has been launched.
         */
        private void sendPurchaseErrorMessage(String code, String message) {
            Map<String, String> data = new HashMap<String, String>();
            data.put("itemSku", mItemSku);
            data.put("requestId", mRequestId);
            data.put("errorCode", code);
            data.put("errorMessage", message);
            sendUnityMessage("OnPurchaseError", data);
        }

        private void sendPurchaseCancelMessage() {
            Map<String, String> data = new HashMap<String, String>();
            data.put("itemSku", mItemSku);
            data.put("requestId", mRequestId);
            sendUnityMessage("OnPurchaseCancelled", data);
        }
    }

    /**
     * Collects price info for the requested SKUs and sends it as OnItemInfoFetchCompleted. The
     * itemSkus value is a JSON object that maps each found SKU to a JSON string of its price
     * fields.
     */
    private class FetchPricesHelper implements IabHelper.QueryInventoryFinishedListener {
        private Map<String, String> mData;
        private Map<String, String> mItemSkuDetails;
        private List<String> mItemSkus;

        private FetchPricesHelper(List<String> skus) {
            mData = new HashMap<String, String>();
            mItemSkuDetails = new HashMap<String, String>();
            mItemSkus = skus;

            // Pre-fills itemSkus with an empty object, so the failure branch sends itemSkus as {}.
            populateCallbackData();
        }

        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                sendUnityMessage("OnItemInfoFetchCompleted", mData);
            } else {
                for(String item_sku : mItemSkus) {
                    SkuDetails details = inventory.getSkuDetails(item_sku);
                    // SKUs the store did not return are left out rather than sent empty; e.g.
                    // asking for a,b when only a exists yields only an "a" entry.
                    if (details != null) {
                        Map<String, String> sku_details = new HashMap<String, String>();
                        sku_details.put("localizedPrice", details.getDisplayPrice());
                        sku_details.put("localizedPriceAmount", String.valueOf(details.getPrice()));
                        sku_details.put("localizedPriceCurrencyCode", details.getCurrencyCode());

                        // Each entry is serialised to a string first, so the outer JSON holds
                        // nested JSON as string values, not as objects.
                        String data_as_json = new JSONObject(sku_details).toString();
                        mItemSkuDetails.put(item_sku, data_as_json);
                    }
                }

                // Rebuilt after the loop because the constructor filled it from the still-empty
                // map.
                populateCallbackData();
                sendUnityMessage("OnItemInfoFetchCompleted", mData);
            }
        }

        private void populateCallbackData() {
            String data_as_json = new JSONObject(mItemSkuDetails).toString();
            mData.put("itemSkus", data_as_json);
        }
    }

    /**
     * Restore re-sends only subscription receipts; in-app items are left to the reattempt path.
     */
    private IabHelper.QueryInventoryFinishedListener mRestoreNonConsumablePurchasesAdapter = new IabHelper.QueryInventoryFinishedListener() {
        @Override
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            if (result.isFailure()) {
                sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", result.getMessage());
            } else {
                for (Purchase purchase: inventory.getAllPurchases()) {
                    if ((purchase.getItemType() != null) && (purchase.getItemType().equals("subs"))) {
                        processReceipt(purchase.getDeveloperPayload(), purchase.getOrderId(),
                                       new Date(purchase.getPurchaseTime()), purchase.getSku(),
                                       purchase.getOriginalJson(), purchase.getSignature(), purchase.getToken());
                    }
                }

                // Doing a restore on Google might not send us any receipts
                // so make sure to send the signal that a restore request was received
                sendUnityMessage("OnPurchaseRestoreInitiated");
            }
        }
    };

    /**
     * Construction fails outright when the key is missing. A missing package entry and absent
     * meta-data (a null metaData, which surfaces as a NullPointerException) both leave base_64_key
     * null and lead to the RuntimeException below.
     */
    public MeldelixEconomyGoogleImpl(Context context) {
        super(context);

        String base_64_key = null;
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(
                    getContext().getPackageName(),
                    PackageManager.GET_META_DATA);
            base_64_key = info.metaData.getString("GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        } catch (PackageManager.NameNotFoundException e) {
            logError("Failed to load meta-data, NameNotFound", e);
        } catch (NullPointerException e) {
            logError("Failed to load meta-data, NullPointer", e);
        }
        if (base_64_key == null) {
            throw new RuntimeException("Must provide Google Play Base 64 Encoded Public Key " +
                                       "in manifest under key GOOGLE_PLAY_BASE_64_ENCODED_PUBLIC_KEY");
        }

        mHelper = new IabHelper(getContext(), base_64_key);
    }

    @Override
    public void enableLogging() {
        super.enableLogging();

        try {
            // Wrapped so that a helper failure while enabling debug output only logs a warning
            // instead of propagating.
            mHelper.enableDebugLogging(true);
        } catch (Exception excep) {
            logWarn("Error trying to enable logging.", excep);
        }
    }

    /**
     * Forwards an activity result to the helper. Returns false when setup is not done or the
     * helper throws, as well as when the helper does not handle the result.
     */
    public boolean handleResult(int requestCode, int resultCode, Intent data) {
        boolean result = false;
        if(mHelper.isSetupDone()) {
            try {
                result = mHelper.handleActivityResult(requestCode, resultCode, data);
            } catch (Exception excep) {
                logWarn("Error trying to handle activity result.", excep);
            }
        }
        return result;
    }

    private void performStartup(final StartupFinishedTask task) {
        // Computed before any branch; with the epoch default this equals the current time in ms,
        // far above the interval.
        long elapsed_time = new Date().getTime() - mLastFailedStartupAttempt.getTime();

        if (mHasStarted) {
            task.runTask(true);
        } else {
            // Example: five failures, the last at t=60s. A call at t=120s has elapsed 60s, keeps
            // the count at 5 and is refused below. A call at t=400s has elapsed 340s, which is at
            // least 300s, so the count resets to 0 and setup is tried again.
            if (elapsed_time >= STARTUP_ATTEMPT_INTERVAL) {
                // Allow more times to retry the startup if it's been long enough
                mFailedStartupAttempts = 0;
            }

            if ((mFailedStartupAttempts >= MAX_STARTUP_ATTEMPTS) && (elapsed_time < STARTUP_ATTEMPT_INTERVAL)) {
                logDebug("Startup failed - Max number of startup attempts exceeded or not enough time has " +
                         "passed since last startup attempt");
                task.runTask(false);
            } else {
                IabHelper.OnIabSetupFinishedListener setup_listener = new IabHelper.OnIabSetupFinishedListener() {
                    public void onIabSetupFinished(IabResult result) {
                        if (result.isSuccess()) {
                            logDebug("Service binding successful");
                            mHasStarted = true;
                            task.runTask(true);
                        } else {
                            logDebug("Service binding failed");
                            // Each failure stamps the time and raises the counter, which the next
                            // call checks against both limits.
                            mLastFailedStartupAttempt = new Date();
                            ++mFailedStartupAttempts;
                            task.runTask(false);
                        }
                    }
                };

                // A synchronous throw from startSetup counts as a failed attempt, the same as a
                // failed result.
                try {
                    mHelper.startSetup(setup_listener);
                } catch (Exception excep) {
                    logWarn("Error encountered during setup", excep);
                    mLastFailedStartupAttempt = new Date();
                    ++mFailedStartupAttempts;
                    task.runTask(false);
                }
            }
        }
    }

    @Override
    public void startup() {
        // A successful startup re-reports any owned in-app purchases at once; a failed startup
        // does nothing further here.
        performStartup(new StartupFinishedTask() {
            public void runTask(boolean is_started_success) {
                if (is_started_success) {
                    reattemptPurchases();
                }
            }
        });
    }

    @Override
    public void destroy() {
        super.destroy();
        // Resets the retry state so a later startup is not blocked by failures counted before
        // destroy.
        mHasStarted = false;
        mFailedStartupAttempts = 0;
        mLastFailedStartupAttempt = new Date(0);

        if (mHelper != null) {
            mHelper.dispose();
        }
    }

    @Override
    public void purchase(String item_sku, String variant_code, String additional_properties, Object activity, String tracking_id) {
        // Both public purchase methods differ only in the subscription flag passed on.
        purchase(item_sku, variant_code, additional_properties, activity, false, tracking_id);
    }

    @Override
    public void purchaseSubscription(String item_sku, String variant_code, String additional_properties, Object activity, String tracking_id) {
        purchase(item_sku, variant_code, additional_properties, activity, true, tracking_id);
    }

    @Override
    public void closePurchase(String request_id,
                              String notification_id, String signed_data, String signature) {

        logDebug("closePurchase method called");

        // Without a token there is nothing to consume
        if (notification_id == null) return;
        if (!mHelper.isSetupDone()) {
            logError("consume purchase failed - billing not yet started");
        } else {
            try {
                // The purchase is rebuilt from the signed JSON and signature and always typed
                // "inapp"; request_id is not used. Failures are only logged, and no message is
                // sent back.
                Purchase consumable = new Purchase("inapp", signed_data, signature);
                mHelper.consume(consumable);
            } catch (IabException exception) {
                logError("consume purchase failed", exception);
            } catch (JSONException excep) {
                logError("consume purchase failed", excep);
            } catch (Exception error) {
                logWarn("Consuming a purchase failed", error);
            }
        }
    }

    @Override
    public void restorePurchases() {
        logDebug("restorePurchases method called");

        if (!mHelper.isSetupDone()) {
            logDebug("restorePurchases failed - billing not yet started");
            sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", "Billing is not supported or active on this device");
        } else if (mHelper.isAsyncInProgress()) {
            logDebug("restorePurchases failed - operation already in progress");
            sendUnityErrorMessage("OnPurchaseRestoreError", "FailedToRestore", "Helper is busy.");
        } else {
            // The query starts on the main looper. A throw from it is only logged, so in that case
            // no restore message is sent at all.
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(mRestoreNonConsumablePurchasesAdapter);
                    } catch (Throwable excep) {
                        logWarn(excep.getLocalizedMessage());
                    }
                }
            });
        }
    }

    @Override
    public void fetchItemInfo(String comma_delimited_item_skus) {
        logDebug("fetchItemInfo method called");

        // Whitespace around commas is trimmed, e.g. "a , b,c" gives [a, b, c]; an empty input
        // gives a single empty SKU.
        final List<String> item_skus = Arrays.asList(comma_delimited_item_skus.split("\\s*,\\s*"));

        // Both rejection branches only log, so no OnItemInfoFetchCompleted is sent in those cases.
        if (!mHelper.isSetupDone()) {
            logDebug("fetchItemInfo failed - billing not yet started");
        } else if (mHelper.isAsyncInProgress()) {
            logDebug("fetchItemInfo failed - operation already in progress");
        } else {
            new Handler(getContext().getMainLooper()).post(new Runnable() {
                public void run() {
                    try {
                        mHelper.queryInventoryAsync(true, item_skus, new FetchPricesHelper(item_skus));
                    } catch (Throwable excep) {
                        logWarn(excep.getLocalizedMessage());
                    }
                }
            });
        }
    }

    private void reattemptPurchases() {
        logDebug("calling reattemptPurchases");
        // Gives up with only a log line when setup is not done or another query is running;
        // nothing here schedules another try.
        if (mHelper == null || !mHelper.isSetupDone()) {
            logDebug("reattemptPurchases failed - billing not yet started");
        } else if (mHelper.isAsyncInProgress()) {
            logDebug("reattemptPurchases failed - operation already in progress");
        } else {
            try {
                // Called on the current thread, unlike restorePurchases and fetchItemInfo, which
                // post to the main looper.
                mHelper.queryInventoryAsync(mReattemptPurchasesAdapter);
            } catch (Throwable excep) {
                logWarn(excep.getLocalizedMessage());
            }
        }
    }

    /**
     * Builds the OnPurchaseSuccess payload shared by live purchases, reattempt and restore.
     * notificationId carries the token that closePurchase needs, and it is null for subscriptions
     * from a live purchase.
     */
    private void processReceipt(String request_id, String transaction_id, Date date, String item_sku, String signed_data,
                                String signature, String token) {

        Map<String, String> map = new HashMap<String, String>();
        map.put("requestId", request_id);
        map.put("itemSku", item_sku);
        map.put("transactionId", transaction_id);
        map.put("date", dateToISO8601(date));
        map.put("signedData", signed_data);
        map.put("signature", signature);
        map.put("notificationId", token);
        sendUnityMessage("OnPurchaseSuccess", map);
    }

    private void performPurchase(String item_sku, String variant_code, String additional_properties,
                                 Object activity, boolean is_subscription, String tracking_id) {

        // Only one flow may run at a time. A busy helper yields an error without a requestId,
        // since none has been created yet.
        if (mHelper.isAsyncInProgress()) {
            sendPurchaseErrorMessage(item_sku, "BillingNotSupported", "Purchase flow is already in progress.");
            logDebug("purchase failed - operation already in progress");
        } else {
            // A fresh random id for each attempt goes to both the finisher and the flow call, so
            // OnPurchaseInitiated and any later error from the finisher share it.
            String request_id = UUID.randomUUID().toString();

            OnIabPurchaseFinishedHelper finisher = new OnIabPurchaseFinishedHelper(request_id, item_sku);
            try {
                if (is_subscription) {
                    // The activity argument is cast inside the try, so a non-Activity object
                    // throws ClassCastException, which the catch reports as UnknownError.
                    mHelper.launchSubscriptionPurchaseFlow((Activity)activity, item_sku, DEFAULT_PURCHASE_ACTIVITY_CODE, finisher, request_id);
                } else {
                    mHelper.launchPurchaseFlow((Activity)activity, item_sku, DEFAULT_PURCHASE_ACTIVITY_CODE, finisher, request_id);
                }
            } catch (Exception excep) {
                logWarn("Error when trying to launch purchase flow.", excep);
                sendPurchaseErrorMessage(item_sku, "UnknownError", "Error launching purchase flow.");
                // Returning here skips OnPurchaseInitiated, so a launch failure produces only an
                // error message.
                return;
            }

            Map<String, String> map = new HashMap<String, String>();
            map.put("requestId", request_id);
            map.put("itemSku", item_sku);
            map.put("variantCode", variant_code);
            map.put("additionalProperties", additional_properties);
            map.put("tracking_id", tracking_id);

            // Reached only when the launch did not throw.
            sendUnityMessage("OnPurchaseInitiated", map);
        }
    }

    private void purchase(final String item_sku, final String variant_code, final String additional_properties,
                          final Object activity, final boolean is_subscription, final String tracking_id) {

        logDebug("purchase method called");

        // A null activity is rejected before any startup attempt.
        if (activity == null) {
            sendPurchaseErrorMessage(item_sku, "DeveloperError", "Activity must be specified");
        } else if (!mHelper.isSetupDone()) {
            logDebug("Billing not yet started - retrying startup");
            // When setup is not done, a fresh startup is attempted under the retry limits, and the
            // purchase goes ahead from the callback only on success.
            performStartup(new StartupFinishedTask() {
                public void runTask(boolean is_successful) {
                    if (is_successful) {
                        logDebug("Attempting purchase after successful startup retry");
                        performPurchase(item_sku, variant_code, additional_properties, activity, is_subscription, tracking_id);
                    } else {
                        sendPurchaseErrorMessage(item_sku, "BillingNotSupported", "Billing was not started successfully.");
                        logDebug("purchase failed - billing not yet started");
                    }
                }
            });
        } else {
            performPurchase(item_sku, variant_code, additional_properties, activity, is_subscription, tracking_id);
        }
    }

    /**
     * Outer variant used before a request id exists, so its payload has no requestId.
     */
    private void sendPurchaseErrorMessage(String item_sku, String code, String message) {
        Map<String, String> data = new HashMap<String, String>();
        data.put("itemSku", item_sku);
        data.put("errorCode", code);
        data.put("errorMessage", message);
        sendUnityMessage("OnPurchaseError", data);
    }
}
