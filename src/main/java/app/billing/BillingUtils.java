package app.billing;

import accessibility.util.Logger;

import app.core.AppPrefs;
import app.core.CodedException;
import app.core.ServerUrls;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;

import com.amazon.device.iap.PurchasingService;
import com.android.billingclient.api.Purchase;
import com.zenrorel.R;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.main.Prompts;
import com.zenrorel.util.ApiClient;

import analytics.Tracker;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BillingUtils {

    private static final String LOG_TAG = "BILLING_UTILS";

    /**
     * Synchronized so that overlapping refreshes do not interleave their reads and writes of the
     * cached status. The request body is an empty JSON object serialized as a string under the
     * "json" key.
     */
    public static synchronized void refreshSubscriptionStatus(Context context) {
        boolean subscriptionStatusNow;
        // Ask the server for the current subscription status
        JSONObject json = new JSONObject();
        try {
            String subscriptionStatusPureString = json.toString(2);
            JSONObject json2 = new JSONObject();
            json2.put("json", subscriptionStatusPureString);
            ApiClient.ApiResponse webApiResp = ApiClient.getInstance().post(context, ServerUrls.getSubscriptionCheckPath(context), json2);
            JSONObject jsonResult = webApiResp.getJson();
            // A missing JSON result leaves the cached status unchanged.
            if (jsonResult != null) {
                subscriptionStatusNow = jsonResult.getBoolean("status");
                if (subscriptionStatusNow != isSubscriptionGood(context)) {
                    setSubscriptionGood(context, subscriptionStatusNow);
                }
            }
        } catch (JSONException e) {
            Logger.error(LOG_TAG, "Could not process json! " + e);
            // Returning here skips the tracking call below; a NullPointerException still reaches
            // it.
            return;
        } catch (NullPointerException e) {
            Logger.info(LOG_TAG, "BillingUtils: checkExamplecorpServerForSubscriptionStatus: error" + e.toString());
            e.printStackTrace();
        }
        Tracker.track();
    }
    private static void showPurchaseProgress(final ZenroRelActivity activity) {
        View indicator = activity.findViewById(R.id.main_progress_overlay);
        indicator.setVisibility(View.VISIBLE);
    }

    /**
     * The branches are checked in order: an error message wins, then isSkuQuery, then
     * isProductQuery, then the success page.
     */
    private static void onPurchaseComplete(final ZenroRelActivity activity, String errorMessage) {
        View indicator = activity.findViewById(R.id.main_progress_overlay);
        indicator.setVisibility(View.GONE);
        if (errorMessage != null) {
            Logger.error(LOG_TAG, "_purchaseCompleteCallback() ERROR couldn't send purchaseToken to server!");
            Prompts.showBasicAlert(activity, null, errorMessage, null, true, null);
        } else if (activity.isSkuQuery) {
            Logger.verbose(LOG_TAG, "_purchaseCompleteCallback() sending webView to the waiting screen because user is new");
            activity.openWaitingScreen();
        } else if (activity.isProductQuery) {
            Logger.verbose(LOG_TAG, "_purchaseCompleteCallback() sending webView to Ascend");
            activity.openAscendPage();
        } else {
            Logger.verbose(LOG_TAG, "_purchaseCompleteCallback() sending webView to the main screen because now the subscription is active ");
            activity.openSubscribeSuccessPage();
        }
    }

    private static void sendPurchaseToServer(final ZenroRelActivity activity) {
        String errorMessage;
        try {
            sendDevicePurchaseTokenToServerIfNeeded2(activity);
            errorMessage = null;
        } catch (CodedException e ) {
            Logger.error(LOG_TAG, "Could not send purchase to server!:" + e);
            errorMessage = e.getMessage();
        }
        // The result is handed to the main thread only while the activity is still alive, because
        // the progress overlay and the prompts need its views.
        if ((activity != null) && !activity.isFinishing()) {
            final String message = errorMessage;
            activity.mainHandler.post(() -> onPurchaseComplete(activity, message));
        }
    }


    /**
     * Stores the purchase in the preferences and sends it to the server on a background thread,
     * showing a progress indicator on the given activity meanwhile.
     */
    public static void purchaseCompleteCallback2(final ZenroRelActivity activity, final Context context, Purchase purchaseObj) {
        Logger.verbose(LOG_TAG, "purchaseCompleteCallback() called");
        // A stored value is always a JSON string holding the purchase fields.
        String prevPurchaseToken = AppPrefs.getPrefs(context).getString("device_purchase_token", null);
        if (prevPurchaseToken != null) {
            String prevOrderId;
            try {
                JSONObject json = new JSONObject(prevPurchaseToken);
                prevOrderId = json.getString("orderId");
            } catch (JSONException e) {
                // If the stored value cannot be parsed, the whole callback stops here: nothing is
                // stored, shown or sent.
                AppPrefs.reportMessage("JsonError");
                return;
            }

            boolean isPeriodicSentInfo = prevOrderId.equals(purchaseObj.getOrderId());
            if (isPeriodicSentInfo) {
                Logger.info(LOG_TAG, "Purchase already on file");
            } else {
                Logger.error(LOG_TAG, "We got a purchase token back which didn't match the one on file! Try to recover by overwriting the existing one.");
            }
        }

        // Keep track of the token in the preferences until we confirm it is successfully sent to the server
        if (!purchaseObj.isAcknowledged()) {
            JSONObject purchaseToken;
            try {
                purchaseToken = new JSONObject(purchaseObj.getOriginalJson());
                if (GoogleBillingManager.getInstance(activity).pendingPayload != null) {
                    //If 'pendingPayload'json object is not null it will add its keys to 'purchaseToken'.
                    JSONObject dataToSend = GoogleBillingManager.getInstance(activity).pendingPayload;
                    // Keys from pendingPayload overwrite purchase fields that have the same name.
                    for (Iterator iter = dataToSend.keys(); iter.hasNext(); ) {
                        String key = (String) iter.next();
                        Object value = dataToSend.get(key);
                        purchaseToken.put(key, value);
                    }
                }

            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            SharedPreferences prefs = AppPrefs.getPrefs(context);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("device_purchase_token", purchaseToken.toString());    // Will always be JSON
            editor.apply();
        }
        // This also covers a token left over from an earlier failed send, so it gets retried here.
        if (AppPrefs.getPrefs(context).getString("device_purchase_token", null) != null) {
            //Display progress bar.
            if (activity != null) {
                Prompts.dismissDialog();
                activity.mainHandler.post(() -> showPurchaseProgress(activity));
            }

            // The server post runs off the main thread; its result returns through mainHandler.
            new Thread(() -> sendPurchaseToServer(activity)).start();
        }
    }

    public static void requestPurchase(ZenroRelActivity activity) {
        if (ServerUrls.isAmazonBuild()) {
            Logger.info(LOG_TAG, "BillingUtils.requestPurchase()");
            // Pop up the Amazon payment dialog by calling purchase with the sku of the item that will be purchased
            final String sku = "monthly_standard_c";
            // The purchase result arrives later through the Amazon purchasing listener, not from
            // this call.
            PurchasingService.purchase(sku);
        } else {
            GoogleBillingManager.getInstance(activity).queryMembership(activity);
        }
    }

    public static void sendDevicePurchaseTokenToServerIfNeeded2(Context context) throws CodedException {
        // Nothing is sent while signed out, so the token stays stored until a later call.
        if (AppPrefs.isSignedIn(context)) {
            SharedPreferences prefs = AppPrefs.getPrefs(context);
            String purchaseToken = prefs.getString("device_purchase_token", null);
            if (purchaseToken != null) {
                Logger.info(LOG_TAG, "sendDevicePurchaseTokenToServerIfNeeded(): sending stored purchase token");


                JSONObject purchaseTokenPlusPaymentData;
                // When pendingPayload is present, that same object gets the token added, not a
                // copy of it.
                if (GoogleBillingManager.getInstance(context).pendingPayload != null) {
                    //If 'pendingPayload'json object is not null it is used as 'purchaseTokenPlusPaymentData'.
                    purchaseTokenPlusPaymentData = GoogleBillingManager.getInstance(context).pendingPayload;
                } else {
                    purchaseTokenPlusPaymentData = new JSONObject();
                }

                try {
                    purchaseTokenPlusPaymentData.put("device_purchase_token", purchaseToken);
                    // The stored token, which is itself a JSON string, is nested as a string
                    // value. The whole object is then sent as a string under "json".
                    purchaseToken = purchaseTokenPlusPaymentData.toString(4);
                } catch (JSONException e) {
                    throw new Error("Could not convert json to string! Purchase token: " + purchaseToken);
                }

                JSONObject json = new JSONObject();
                ApiClient.ApiResponse webApiResp = null;
                try {
                    json.put("json", purchaseToken);
                    webApiResp = ApiClient.getInstance().post(context, ServerUrls.getPostPurchaseTokenPath(context), json);
                } catch (NullPointerException | JSONException e) {
                    Logger.info(LOG_TAG, "BillingUtils:sendDevicePurchaseTokenToServerIfNeeded(): Error: " + e.toString());
                    e.printStackTrace();
                }

                // Only a response marked failed keeps the token on file for a retry.
                if (webApiResp != null && webApiResp.isFailed()) {
                    Logger.error(LOG_TAG, "Could not send the purchase token to the server. " + webApiResp.toString());
                    // Keep the purchase token on file
                    throw new CodedException(webApiResp.getErrorCode(), "Could not send the purchase to the server: " + webApiResp.getErrorCode());
                } else {
                    // Success, remove purchase token from the preferences
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.remove("device_purchase_token");
                    editor.apply();
                    Logger.info(LOG_TAG, "purchase token successfully sent to server");
                }
            }
        }
    }


    //
    // PREFS HELPERS
    // Cached subscription status of the user
    //


    public static void setSubscriptionGood(Context context, boolean subscriptionIsGood) {
        // Writes happen only when the flag actually changes, so calling this with the current
        // value has no effect.
        boolean subscriptionIsGoodBefore = AppPrefs.getPrefs(context).getBoolean("subscription_is_good", false);
        if (subscriptionIsGoodBefore != subscriptionIsGood) {
            SharedPreferences.Editor editor = AppPrefs.getPrefs(context).edit();
            editor.putBoolean("subscription_is_good", subscriptionIsGood);
            long firstSubscriptionIsGoodTime = AppPrefs.getPrefs(context).getLong("first_subscription_is_good_time", 0);
            // The first-time stamp is written on the first change of the flag and is never
            // overwritten afterwards.
            if (firstSubscriptionIsGoodTime == 0) {
                editor.putLong("first_subscription_is_good_time", System.currentTimeMillis());
            }
            editor.apply();
        }
    }

    public static boolean wasSubscriptionEverGood(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        long firstSubscriptionIsGoodTime = prefs.getLong("first_subscription_is_good_time", 0);
        // A nonzero first-time stamp stays even after the flag turns false, so this reports true
        // for lapsed subscriptions.
        return firstSubscriptionIsGoodTime > 0 || isSubscriptionGood(context);
    }

    public static boolean isSubscriptionGood(Context context) {
        SharedPreferences prefs = AppPrefs.getPrefs(context);
        boolean subscriptionIsGood = prefs.getBoolean("subscription_is_good", false);
        if (subscriptionIsGood) {
            long firstSubscriptionIsGoodTime = prefs.getLong("first_subscription_is_good_time", 0);
            if (firstSubscriptionIsGoodTime == 0) {
                // This is the first time we're encountering a good subscription
                setSubscriptionGood(context, subscriptionIsGood);	// Saves the time
            }
        }
        return subscriptionIsGood;
    }

}
