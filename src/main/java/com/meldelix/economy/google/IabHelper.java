/*
 * Drives Play Store purchases in stages. startSetup binds the billing service and records whether
 * in-app items and subscriptions are supported. launchPurchaseFlow opens the store's buy screen
 * and keeps the awaited request code and listener. handleActivityResult matches the screen's
 * answer, checks its signature and hands a Purchase to that listener through endPurchaseFlow.
 * queryInventoryAsync pages through owned purchases on a background thread, keeps those that pass
 * the same signature check, and fills an Inventory. Every call after setup uses the service
 * reference set on connection; dispose clears it along with the pending flow.
 */
package com.meldelix.economy.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Talks to the Play Store's in-app billing service, API version 3. Purchases are reported only
 * when their signature passes the check against the game's Base64 X.509 RSA public key.
 */
public class IabHelper {
    /**
     * Codes the billing service answers with. IabResult.isSuccess tests for 0. Code 3 is also
     * reported locally when the service can't be bound at all.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    // The helper's own codes
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    /**
     * consume raises this when the purchase JSON had no purchaseToken, since Purchase then holds
     * an empty token.
     */
    static final int IABHELPER_MISSING_TOKEN = -1007;
    static final int IABHELPER_UNKNOWN_ERROR = -1008;
    static final int IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE = -1009;

    /**
     * Item-type strings sent to the service; each Purchase records which one it was bought or
     * listed under.
     */
    static final String ITEM_TYPE_INAPP = "inapp";
    static final String ITEM_TYPE_SUBS = "subs";

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    /**
     * Keys for reading both the service's answer Bundles and the purchase screen's result Intent.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";
    private static final String RESPONSE_INAPP_PURCHASE_DATA = "INAPP_PURCHASE_DATA";
    private static final String RESPONSE_INAPP_SIGNATURE = "INAPP_DATA_SIGNATURE";
    private static final String RESPONSE_INAPP_ITEM_LIST = "INAPP_PURCHASE_ITEM_LIST";
    private static final String RESPONSE_INAPP_PURCHASE_DATA_LIST = "INAPP_PURCHASE_DATA_LIST";
    private static final String RESPONSE_INAPP_SIGNATURE_LIST = "INAPP_DATA_SIGNATURE_LIST";
    /**
     * Present in a getPurchases answer while more pages remain; queryItems keeps asking until it
     * is empty or absent.
     */
    private static final String INAPP_CONTINUATION_TOKEN = "INAPP_CONTINUATION_TOKEN";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    private final Context mContext;
    private final String mSignatureBase64;
    private boolean mDebugLog;
    /**
     * Set only once the service is connected and reports in-app billing as supported; dispose
     * clears it.
     */
    private boolean mSetupDone;
    /**
     * Stays false until setup decides it, so a subscription flow started earlier is refused and a
     * query made earlier skips subscriptions.
     */
    private boolean mSubscriptionsSupported;
    /**
     * Raised while a purchase screen or inventory query is outstanding, and lowered just before
     * its listener is called.
     */
    private boolean mAsyncInProgress;
    /**
     * Null until the connection callback runs, and again after disconnection or dispose; every
     * service call goes through it.
     */
    private IInAppBillingService mService;
    /**
     * Kept so dispose can unbind. It is nulled when binding fails, and dispose then skips
     * unbindService.
     */
    private ServiceConnection mServiceConn;

    // The purchase flow awaiting its activity result
    private int mRequestCode;
    /**
     * Recorded so the Purchase built from the screen's answer carries the type the flow was
     * launched with.
     */
    private String mPurchasingItemType;
    /**
     * Non-null only while a flow awaits its result; handleActivityResult uses it to tell whether a
     * result is this helper's.
     */
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey) {
        mContext = context;
        mSignatureBase64 = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable) {
        mDebugLog = enable;
    }

    public boolean isSetupDone() {
        return mSetupDone;
    }

    public boolean isAsyncInProgress() {
        return mAsyncInProgress;
    }

    /**
     * Binds the billing service. The listener hears of the result once the service is connected,
     * or at once when it can't be bound.
     */
    public void startSetup(final OnIabSetupFinishedListener listener) {
        // The rest of setup happens in these callbacks once the system connects.
        // onServiceConnected calls the listener on each of its paths.
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                logDebug("Billing service connected");
                mService = IInAppBillingService.Stub.asInterface(service);
                String packageName = mContext.getPackageName();
                try {
                    // In-app support is required: a non-OK answer ends setup with that code and
                    // leaves mSetupDone false.
                    int response = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_INAPP);
                    if (response != BILLING_RESPONSE_RESULT_OK) {
                        listener.onIabSetupFinished(new IabResult(response, "In-app billing is not supported"));
                        return;
                    }
                    // Subscription support is optional: a non-OK answer only records false here
                    // and does not fail setup.
                    mSubscriptionsSupported = mService.isBillingSupported(API_VERSION, packageName, ITEM_TYPE_SUBS)
                            == BILLING_RESPONSE_RESULT_OK;
                } catch (RemoteException e) {
                    listener.onIabSetupFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                            "RemoteException while setting up in-app billing"));
                    return;
                }
                // Setup is marked done only after both checks, so a listener told of success
                // already sees isSetupDone true.
                mSetupDone = true;
                listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful"));
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                logDebug("Billing service disconnected");
                // The connection object itself is kept, so dispose can still unbind it.
                mService = null;
            }
        };

        // The bind intent is limited to the Play Store package, so only a service in that package
        // can match it.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        // When bindService returns false, no service matched. The listener is then told with code
        // 3 synchronously, before startSetup returns.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn = null;
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device"));
        }
    }

    /**
     * Unbinds the billing service. The helper needs a new setup before it is used again.
     */
    public void dispose() {
        logDebug("Disposing");
        mSetupDone = false;
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        // With the listener cleared, a purchase screen answer that arrives after dispose makes
        // handleActivityResult return false.
        mPurchaseListener = null;
        mAsyncInProgress = false;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_INAPP, requestCode, listener, extraData);
    }

    public void launchSubscriptionPurchaseFlow(Activity act, String sku, int requestCode,
                                               OnIabPurchaseFinishedListener listener, String extraData) {
        launchPurchaseFlow(act, sku, ITEM_TYPE_SUBS, requestCode, listener, extraData);
    }

    /**
     * Opens the store's purchase screen; its answer comes back through handleActivityResult under
     * requestCode. extraData is the developer payload that the purchase carries back.
     */
    private void launchPurchaseFlow(Activity act, String sku, String itemType, int requestCode,
                                    OnIabPurchaseFinishedListener listener, String extraData) {
        // Only subscriptions depend on the support found at setup; in-app items go straight to the
        // service.
        if (itemType.equals(ITEM_TYPE_SUBS) && !mSubscriptionsSupported) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_SUBSCRIPTIONS_NOT_AVAILABLE,
                    "Subscriptions are not available"), null);
            return;
        }
        try {
            logDebug("Constructing buy intent for " + sku + ", item type " + itemType);
            // extraData travels to the store as the developer payload. It comes back in the
            // purchase JSON, which Purchase exposes as getDeveloperPayload.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, itemType, extraData);
            int response = buyIntentBundle.getInt(RESPONSE_CODE);
            if (response != BILLING_RESPONSE_RESULT_OK) {
                listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item"), null);
                return;
            }
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            // The pending flow is stored before the screen starts, so handleActivityResult can
            // find it when the answer arrives. If starting fails below, endPurchaseFlow undoes it.
            mRequestCode = requestCode;
            mPurchasingItemType = itemType;
            mPurchaseListener = listener;
            mAsyncInProgress = true;
            act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
        } catch (IntentSender.SendIntentException e) {
            // This path can rely on the listener stored above, so it goes through endPurchaseFlow.
            // The RemoteException path may come from getBuyIntent before anything is stored, so it
            // calls the listener directly.
            endPurchaseFlow(new IabResult(IABHELPER_SEND_INTENT_FAILED, "Failed to send intent"), null);
        } catch (RemoteException e) {
            listener.onIabPurchaseFinished(new IabResult(IABHELPER_REMOTE_EXCEPTION,
                    "Remote exception while starting purchase flow"), null);
        }
    }

    /**
     * Returns false for a result that is not the awaited purchase flow's. Otherwise ends the flow,
     * tells its listener, and returns true.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // A different request code, or no pending flow, returns false to tell the caller the
        // result wasn't handled here.
        if (mPurchaseListener == null || requestCode != mRequestCode) {
            return false;
        }
        if (data == null) {
            endPurchaseFlow(new IabResult(IABHELPER_BAD_RESPONSE, "Null data in purchase result"), null);
            return true;
        }
        // A missing RESPONSE_CODE extra counts as OK. For example, RESULT_OK with no code extra
        // but with both strings present goes on to verifyPurchase.
        int responseCode = data.getIntExtra(RESPONSE_CODE, BILLING_RESPONSE_RESULT_OK);
        String purchaseData = data.getStringExtra(RESPONSE_INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(RESPONSE_INAPP_SIGNATURE);
        // Success needs both the activity result and the service code to be OK. RESULT_OK with a
        // non-zero code n ends as response n. RESULT_CANCELED ends as -1005 whatever the code, and
        // any other activity result ends as -1006.
        if (resultCode == Activity.RESULT_OK && responseCode == BILLING_RESPONSE_RESULT_OK) {
            if (purchaseData == null || dataSignature == null) {
                endPurchaseFlow(new IabResult(IABHELPER_UNKNOWN_ERROR, "Null purchase data or signature"), null);
            } else if (!verifyPurchase(purchaseData, dataSignature)) {
                endPurchaseFlow(new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed"), null);
            } else {
                // A purchase whose JSON can't be parsed is reported as a bad response, even though
                // its signature passed.
                try {
                    endPurchaseFlow(new IabResult(BILLING_RESPONSE_RESULT_OK, "Success"),
                            new Purchase(mPurchasingItemType, purchaseData, dataSignature));
                } catch (JSONException e) {
                    endPurchaseFlow(new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data"), null);
                }
            }
        } else if (resultCode == Activity.RESULT_OK) {
            endPurchaseFlow(new IabResult(responseCode, "Problem purchasing item"), null);
        } else if (resultCode == Activity.RESULT_CANCELED) {
            endPurchaseFlow(new IabResult(IABHELPER_USER_CANCELLED, "User cancelled"), null);
        } else {
            endPurchaseFlow(new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response"), null);
        }
        return true;
    }

    private void endPurchaseFlow(IabResult result, Purchase purchase) {
        logDebug("Purchase finished: " + result);
        // The listener is read and the pending state is cleared before the call, so the listener
        // can launch a new flow from its callback without that flow being wiped.
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        mAsyncInProgress = false;
        listener.onIabPurchaseFinished(result, purchase);
    }

    /**
     * Consumes an owned in-app purchase, so that it can be bought again.
     */
    public void consume(Purchase purchase) throws IabException {
        // Purchase reads the token with optString, so JSON without purchaseToken gives an empty
        // token, and this throws before any service call.
        String token = purchase.getToken();
        if (TextUtils.isEmpty(token)) {
            throw new IabException(new IabResult(IABHELPER_MISSING_TOKEN,
                    "Purchase is missing its token for sku " + purchase.getSku()));
        }
        int response;
        try {
            // Runs synchronously on the caller's thread, unlike the inventory query.
            response = mService.consumePurchase(API_VERSION, mContext.getPackageName(), token);
        } catch (RemoteException e) {
            throw new IabException(new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming"));
        }
        if (response != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(response, "Error consuming sku " + purchase.getSku()));
        }
        logDebug("Consumed sku " + purchase.getSku());
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, listener);
    }

    /**
     * Reads the owned purchases of both item types and, with querySkuDetails, the details of skus,
     * on a background thread. The listener is called on the caller's looper.
     */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> skus,
                                    final QueryInventoryFinishedListener listener) {
        // The Handler binds to the calling thread's looper, so the caller's thread needs one. The
        // listener later runs on that thread.
        final Handler handler = new Handler(Looper.myLooper());
        mAsyncInProgress = true;
        // The thread is named with TAG so it can be found by name, and the blocking service calls
        // stay off the caller's thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Starts as success and is replaced by the first failure; the inventory gathered
                // up to that point is still handed to the listener.
                IabResult result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful");
                final Inventory inventory = new Inventory();
                try {
                    queryItems(inventory, ITEM_TYPE_INAPP, querySkuDetails, skus);
                    // Subscriptions are queried only when setup found them supported.
                    if (mSubscriptionsSupported) {
                        queryItems(inventory, ITEM_TYPE_SUBS, querySkuDetails, skus);
                    }
                } catch (RemoteException e) {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory");
                } catch (JSONException e) {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Error parsing JSON response while refreshing inventory");
                } catch (IabException e) {
                    result = e.getResult();
                }
                final IabResult finalResult = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Cleared on the caller's looper just before the listener runs, the same
                        // order endPurchaseFlow uses.
                        mAsyncInProgress = false;
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }, TAG).start();
    }

    private void queryItems(Inventory inventory, String itemType, boolean querySkuDetails, List<String> skus)
            throws RemoteException, JSONException, IabException {
        String packageName = mContext.getPackageName();
        // A null token asks for the first page; each answer's token asks for the next one.
        String continueToken = null;
        do {
            Bundle ownedItems = mService.getPurchases(API_VERSION, packageName, itemType, continueToken);
            checkResponse(ownedItems, RESPONSE_INAPP_ITEM_LIST, RESPONSE_INAPP_PURCHASE_DATA_LIST,
                    RESPONSE_INAPP_SIGNATURE_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(RESPONSE_INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(RESPONSE_INAPP_SIGNATURE_LIST);
            // Data and signature lists are paired by index. An entry that fails verification is
            // logged and left out; it does not fail the whole query.
            for (int i = 0; i < purchaseDataList.size(); ++i) {
                if (verifyPurchase(purchaseDataList.get(i), signatureList.get(i))) {
                    inventory.addPurchase(new Purchase(itemType, purchaseDataList.get(i), signatureList.get(i)));
                } else {
                    logDebug("Purchase signature verification failed, not adding item: " + purchaseDataList.get(i));
                }
            }
            // A page without a token ends the loop; for example, two pages are read with one token
            // between them.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
        } while (!TextUtils.isEmpty(continueToken));

        // When details are asked for, the same sku list is sent once per item type, and each
        // returned entry is stored under its productId.
        if (querySkuDetails) {
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus));
            Bundle skuDetails = mService.getSkuDetails(API_VERSION, packageName, itemType, query);
            checkResponse(skuDetails, "DETAILS_LIST");
            for (String json : skuDetails.getStringArrayList("DETAILS_LIST")) {
                inventory.addSkuDetails(new SkuDetails(json));
            }
        }
    }

    /** Throws the service's code when it is not OK, and -1002 when one of the keys is missing. */
    private static void checkResponse(Bundle response, String... keys) throws IabException {
        // Bundle.getInt gives 0 for a missing RESPONSE_CODE, so in that case only the check for
        // the listed keys guards the answer.
        int code = response.getInt(RESPONSE_CODE);
        if (code != BILLING_RESPONSE_RESULT_OK) {
            throw new IabException(new IabResult(code, "Billing service answered " + code));
        }
        for (String key : keys) {
            if (!response.containsKey(key)) {
                throw new IabException(new IabResult(IABHELPER_BAD_RESPONSE, "Bundle returned without " + key));
            }
        }
    }

    /**
     * True only when signature is a valid SHA1withRSA signature of signedData under the game's
     * public key. A key or signature that can't be read fails the check.
     */
    private boolean verifyPurchase(String signedData, String signature) {
        try {
            // The key is decoded and rebuilt on every check. A bad key string makes each check
            // return false rather than failing at construction.
            byte[] keyBytes = Base64.decode(mSignatureBase64, Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            Signature check = Signature.getInstance("SHA1withRSA");
            check.initVerify(key);
            // getBytes uses the platform default charset to turn the JSON into the bytes whose
            // signature is checked.
            check.update(signedData.getBytes());
            return check.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logDebug("Signature check failed: " + e);
            return false;
        }
    }

    /**
     * Writes only after enableDebugLogging(true); the flag starts false.
     */
    private void logDebug(String message) {
        if (mDebugLog) {
            Log.d(TAG, message);
        }
    }
}
