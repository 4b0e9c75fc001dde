/*
 * Connects to Google Play Billing through one shared BillingClient, looks up subscription and
 * one-time product details, starts purchase flows and processes the purchases that come back.
 * restorePurchases and queryMembership go through runWhenConnected, which uses the connected flag
 * to run the work at once or to open the connection first. The single-product queries instead
 * require a client that is already ready. Detail callbacks either build a plan-choice dialog,
 * whose buttons fill pendingPayload and launch the flow, or pass a Pair of price strings and
 * BillingFlowParams to a caller's Consumer. Purchases from onPurchasesUpdated and from restore
 * queries both go through handlePurchases, which notifies BillingUtils and acknowledges purchases
 * not yet acknowledged.
 */
package app.billing;

import accessibility.util.Logger;
import accessibility.util.SdkUtils;
import accessibility.util.UserMessages;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.core.AppPrefs;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.main.Prompts;
import com.zenrorel.main.R;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

import com.google.common.collect.ImmutableList;

import org.json.JSONException;
import org.json.JSONObject;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryPurchasesParams;

/**
 * Handles the interactions with the Play Store via the Billing library and keeps a connection to it
 * through the BillingClient.
 */
public class GoogleBillingManager implements PurchasesUpdatedListener {

    /**
     * Lazily created by getInstance and kept for the life of the process, so every caller shares
     * one BillingClient and one connected flag.
     */
    private static GoogleBillingManager instance = null;

    /**
     * Built once in the constructor with this object as the purchase listener, so every purchase
     * update for the app reaches onPurchasesUpdated.
     */
    private final BillingClient billingClient;

    private final HashMap pendingSkuDetailsRequests = new HashMap<>();
    private final Context context;
    /**
     * Public so code outside this class can read it. onYearlyClicked and onMonthlyClicked replace
     * it with a fresh object each time just before they launch a flow, so it only describes the
     * most recently clicked plan.
     */
    public JSONObject pendingPayload;
    /**
     * Set true only when setup returns OK and set false when the service disconnects.
     * runWhenConnected reads it to decide whether to run work at once or reconnect first.
     */
    private boolean connected;
    /**
     * May be null, either before setActivity is called or after clearActivity. handlePurchases
     * passes whatever value it holds at that moment to BillingUtils.
     */
    private ZenroRelActivity activity;

    /**
     * Private because instances come only from getInstance. The application context is stored
     * rather than the caller's context, so the singleton never holds on to an Activity through
     * this field.
     */
    private GoogleBillingManager(Context context) {
        Logger.info("GoogleBillingManager6", "Creating Billing client.");
        this.context = context.getApplicationContext();
        // enablePendingPurchases lets the client report purchases that are still pending.
        // handlePurchases only logs those, because it acts only on the PURCHASED state.
        billingClient = BillingClient.newBuilder(this.context)
                                     .setListener(this)
                                     .enablePendingPurchases()
                                     .build();
    }

    /**
     * Shows the plan dialog with the inflated view as its body and the message as its text.
     * onMembershipDetailsLoaded posts it with SdkUtils.runOnUiThread because the query callback
     * may not run on the UI thread.
     */
    private static void showMessage(Activity activity, View view, String message) {
        Prompts.showCustomViewDialog(activity,
                view,
                message);
    }

    /**
     * Used for the no-offers path. The text view inside the dialog view is overwritten with the
     * offer string resource, while the message argument becomes the dialog's own text, so the two
     * parts show different strings.
     */
    private static void showMessageWithText(TextView textView, Activity activity, View view, String message) {
        textView.setText(activity.getString(R.string.rewards_with_celebrations_offermsg));
        Prompts.showCustomViewDialog(activity,
                view,
                message);
    }

    /**
     * Callback for queryMembershipDetails. It scans every offer of every returned product, wires
     * the yearly and monthly buttons for the two known offer IDs, and then picks the dialog text
     * from two flags. anyPurchases records that at least one known offer was found, and inTrial
     * records that such an offer begins with a free two-week phase.
     */
    private void onMembershipDetailsLoaded(Activity activity, BillingResult billingResult, List<ProductDetails> SkuDetailsList) {
        Logger.debug("GoogleBillingManager6", "queryProductDetailsAsync billingResult: " + billingCodeToString(billingResult.getResponseCode()));
        Logger.debug("GoogleBillingManager6", "queryProductDetailsAsync skuDetailsList length: " + SkuDetailsList.size());

        // A non-OK response skips the dialog and goes to the final else, which shows the error
        // screen with the code name and debug message.
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An empty list shows the error screen but does not return. The code goes on to build
            // the dialog, and with no products anyPurchases stays false, so the no-offers dialog
            // is also shown.
            if (SkuDetailsList.isEmpty()) {
                ZenroRelActivity.showErrorActivity(context, "Error fetching product detail. No products returned.");
            }

            View view = activity.getLayoutInflater().inflate(R.layout.dialog_confirm_billing_detail, null);
            TextView warningText = view.findViewById(R.id.warning_text_view);

            Button yearlyButton = view.findViewById(R.id.yearly_button);
            Button monthlyButton = view.findViewById(R.id.monthly_button);

            // Both flags add up over all products and offers. inTrial uses "|| inTrial", so once
            // any known offer has a free two-week first phase it stays true, unless the product
            // else branch below resets it.
            boolean inTrial = false;
            boolean anyPurchases = false;
            for (ProductDetails s : SkuDetailsList) {
                List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = s.getSubscriptionOfferDetails();

                if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                    for (ProductDetails.SubscriptionOfferDetails o : subscriptionOfferDetails) {
                        // Offers with a null ID are skipped, so base plans without an offer never
                        // wire a button here. Only the two known offer IDs below make buttons
                        // visible; any other offer is ignored.
                        if (o != null && o.getOfferId() != null) {
                            String formattedPrice = "UNINITIALIZED";
                            String currencyCode = "UNINITIALIZED";
                            // Walks every phase and overwrites on each step. currencyCode ends up
                            // as the last phase's code, and formattedPrice ends up as the price of
                            // the last phase with recurrence mode 1, which is infinite recurring
                            // in the billing library. For phases [free two-week, recurring
                            // yearly], the button shows the yearly price. If no phase recurs
                            // without end, the label shows "UNINITIALIZED".
                            for (ProductDetails.PricingPhase p : o.getPricingPhases()
                                                                  .getPricingPhaseList()) {
                                currencyCode = p.getPriceCurrencyCode();
                                if (p.getRecurrenceMode() == 1) {
                                    formattedPrice = p.getFormattedPrice();
                                    p.getPriceAmountMicros();
                                }
                            }

                            // Params are built before the offer ID check, so every offer with an
                            // ID gets a flow tied to its own offer token, even one that matches
                            // neither branch and is then dropped.
                            ImmutableList billingParams =
                                    ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                           .setProductDetails(s)
                                                                                           .setOfferToken(o.getOfferToken())
                                                                                           .build());
                            BillingFlowParams billingOverPurchaseFlowParams = BillingFlowParams.newBuilder()
                                                                                               .setProductDetailsParamsList(billingParams)
                                                                                               .setIsOfferPersonalized(false)
                                                                                               .build();

                            // Yearly offer: the first pricing phase decides the trial. It counts
                            // only if that phase is formatted exactly "Free" and its ISO 8601
                            // billing period is "P2W", which is two weeks.
                            if (o.getOfferId()
                                 .equals("14-day-free-trial-yearly-developer-determined")) {
                                anyPurchases = true;
                                // Calls get(0) on the phase list, so this branch assumes the offer
                                // has at least one pricing phase.
                                inTrial = (o.getPricingPhases()
                                            .getPricingPhaseList()
                                            .get(0)
                                            .getFormattedPrice()
                                            .equals("Free") && o.getPricingPhases()
                                                                .getPricingPhaseList()
                                                                .get(0)
                                                                .getBillingPeriod()
                                                                .equals("P2W")) || inTrial;
                                yearlyButton.setVisibility(View.VISIBLE);
                                yearlyButton.setText(activity.getString(R.string.billing_bill_me_annually_PRICE_PER_YEAR, formattedPrice));
                                // Copies into effectively-final locals so the click lambda can
                                // capture the values this offer computed.
                                String finalFormattedPrice = formattedPrice;
                                String finalCurrencyCode = currencyCode;
                                yearlyButton.setOnClickListener(v -> onYearlyClicked(finalFormattedPrice, finalCurrencyCode, activity, billingOverPurchaseFlowParams, v));
                            } else if (o.getOfferId()
                                        .equals("14-day-free-trial-monthly-developer-determined")) {
                                anyPurchases = true;
                                inTrial = (o.getPricingPhases()
                                            .getPricingPhaseList()
                                            .get(0)
                                            .getFormattedPrice()
                                            .equals("Free") && o.getPricingPhases()
                                                                .getPricingPhaseList()
                                                                .get(0)
                                                                .getBillingPeriod()
                                                                .equals("P2W")) || inTrial;
                                monthlyButton.setVisibility(View.VISIBLE);
                                monthlyButton.setText(activity.getString(R.string.billing_bill_me_monthly_PRICE_PER_MONTH, formattedPrice));
                                String finalFormattedPrice1 = formattedPrice;
                                String finalCurrencyCode1 = currencyCode;
                                monthlyButton.setOnClickListener(v -> onMonthlyClicked(finalFormattedPrice1, finalCurrencyCode1, activity, billingOverPurchaseFlowParams, v));
                            }
                        }
                    }
                } else {
                    // A product with no subscription offers resets both flags. A later product
                    // without offers therefore clears what earlier products set, and the result
                    // depends on the order of products in the list.
                    anyPurchases = false;
                    inTrial = false;
                }
            }
            // With no known offer found, neither button is made visible and the else branch shows
            // the error text instead of prices.
            if (anyPurchases) {
                String message;
                // The trial branch tells the user when the first charge comes, 14 days from today
                // by the device calendar, which matches the P2W length the trial check requires.
                if (inTrial) {
                    message = activity.getString(R.string.billing_BRICK_15_NOT_SELECTED_IN_TRIAL_MESSAGE);

                    // Format the date 14 days from now
                    DateFormat dateFormat = DateFormat.getDateInstance(DateFormat.LONG);
                    // Calendar.add with DAY_OF_YEAR rolls across month and year ends, and the LONG
                    // date format follows the device locale.
                    Calendar calendar = Calendar.getInstance();
                    calendar.add(Calendar.DAY_OF_YEAR, 14);
                    String dateString = dateFormat.format(calendar.getTime());
                    String text = activity.getString(R.string.billing_YOUR_TRIAL_WONT_BE_CHARGED, dateString);

                    SpannableString spannableString = new SpannableString(text);
                    // Bolds only the date. The string resource must contain the formatted date
                    // through its placeholder, otherwise indexOf gives -1 and setSpan throws. For
                    // a 12-character date at index 30, the span covers 30 to 42.
                    int startIndex = text.indexOf(dateString);
                    int endIndex = startIndex + dateString.length();
                    spannableString.setSpan(new StyleSpan(Typeface.BOLD), startIndex, endIndex, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

                    warningText.setText(spannableString);


                } else {
                    message = activity.getString(R.string.billing_BRICK_15_NOT_SELECTED_MESSAGE);
                    warningText.setText(activity.getString(R.string.billing_YOUR_TRIAL_HAS_ENDED));
                }
                // Copied into a final local so the UI-thread lambda can capture it, since message
                // is assigned in two branches.
                String message2 = message;
                // The dialog is shown once, after all offers are processed, so both buttons are
                // already set up when it appears.
                SdkUtils.runOnUiThread(() -> showMessage(activity, view, message2));
            } else {
                // The string is resolved here but shown as the dialog message. showMessageWithText
                // puts a different, offer-related resource into the warning view.
                String errorMessage = activity.getString(R.string.billing_error_getting_amount);
                SdkUtils.runOnUiThread(() -> showMessageWithText(warningText, activity, view, errorMessage));
            }
        } else {
            // Non-OK query result: the readable code from billingCodeToString and the library's
            // debug message go to the error screen, and no dialog is built.
            ZenroRelActivity.showErrorActivity(context, "Error fetching product details: " + billingCodeToString(billingResult.getResponseCode()) + ", debug message: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Asserts the client is ready because it only runs inside runWhenConnected. The product ID and
     * type are fixed, so this always loads the "membership" subscription and its offers.
     */
    private void queryMembershipDetails(Activity activity) {
        SdkUtils.assertTrue(billingClient != null);
        SdkUtils.assertTrue(billingClient.isReady());

        // A single-product query; the callback gets the details for that ID only, or an empty list
        // if the store does not return it.
        ImmutableList productParams = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                                                                         .setProductId("membership")
                                                                                         .setProductType("subs")
                                                                                         .build());
        QueryProductDetailsParams billingParams = QueryProductDetailsParams.newBuilder()
                                                                           .setProductList(productParams)
                                                                           .build();

        // Query for product details asynchronously
        billingClient.queryProductDetailsAsync(billingParams, (billingResult, list) -> onMembershipDetailsLoaded(activity, billingResult, list));
    }

    /**
     * Callback for queryInAppProduct. It finds the returned product whose ID equals SKU and hands
     * the consumer a Pair whose first element is [formattedPrice, currencyCode, SKU] and whose
     * second is BillingFlowParams for that product. A non-OK response or no matching ID gives the
     * consumer nothing, so callers must not wait on it.
     */
    private void onInAppDetailsLoaded(String SKU, Consumer runnableArgs, BillingResult billingResult, List<ProductDetails> productDetailsList) {
        Logger.debug("GoogleBillingManager6", "queryProductDetailsAsync billingResult: " + billingCodeToString(billingResult.getResponseCode()));
        Logger.debug("GoogleBillingManager6", "queryProductDetailsAsync productDetailsList length: " + productDetailsList.size());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // An empty list shows the error screen and returns, so the consumer is never called.
            if (productDetailsList.isEmpty()) {
                ZenroRelActivity.showErrorActivity(context, "Error fetching product detail. No products returned.");
                return;
            }
            // Only the first product whose ID matches is used. The return inside the loop ends the
            // method after one consumer call.
            for (ProductDetails productDetails : productDetailsList) {

                if (productDetails.getProductId().equals(SKU)) {
                    ImmutableList productParams =
                            ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                   .setProductDetails(productDetails)
                                                                                   .build());

                    BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                                                           .setProductDetailsParamsList(productParams)
                                                                           .build();
                    // One-time products carry their price in getOneTimePurchaseOfferDetails, which
                    // is read three times here; the code assumes it is present for an "inapp"
                    // product.
                    String currencyCode = productDetails.getOneTimePurchaseOfferDetails().getPriceCurrencyCode();
                    long priceMicros = productDetails.getOneTimePurchaseOfferDetails().getPriceAmountMicros();
                    String formattedPrice = productDetails.getOneTimePurchaseOfferDetails().getFormattedPrice();

                    Logger.debug("GoogleBillingManager6", "currencyCode: " + currencyCode);
                    Logger.debug("GoogleBillingManager6", "priceMicros: " + priceMicros);
                    Logger.debug("GoogleBillingManager6", "formattedPrice: " + formattedPrice);

                    // The consumer is raw-typed, so callers must know the order: index 0 formatted
                    // price, 1 currency code, 2 SKU.
                    List<String> runnableArgList = new ArrayList<>();
                    runnableArgList.add(formattedPrice);
                    runnableArgList.add(currencyCode);
                    runnableArgList.add(SKU);
                    runnableArgs.accept(new Pair<>(runnableArgList, billingFlowParams));
                    return;
                }
            }
        }
    }

    /**
     * Callback for querySubscriptionProduct. For the product matching SKU it walks the offers in
     * order and stops at the first priced phase that qualifies, then hands the consumer a Pair of
     * a seven-string list and BillingFlowParams tied to that offer's token. A non-OK response, no
     * match or no qualifying phase leaves the consumer uncalled.
     */
    private void onSubscriptionDetailsLoaded(String SKU, Consumer runnableArgs, BillingResult billingResult, List<ProductDetails> productDetailsList) {
        Logger.debug("GoogleBillingManager6", "queryProductDetailsAsync billingResult: " + billingCodeToString(billingResult.getResponseCode()));
        Logger.debug("GoogleBillingManager6", "queryProductDetailsAsync skuDetailsList length: " + productDetailsList.size());

        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            // Unlike the in-app callback there is no return here. The loop below simply finds
            // nothing in an empty list, so only the error screen appears.
            if (productDetailsList.isEmpty()) {
                ZenroRelActivity.showErrorActivity(context, "Error fetching product detail. No products returned.");
            }
            for (ProductDetails productDetails : productDetailsList) {
                if (productDetails.getProductId().equals(SKU)) {
                    List<ProductDetails.SubscriptionOfferDetails> subscriptionOfferDetails = productDetails.getSubscriptionOfferDetails();
                    Logger.debug("GoogleBillingManager6", "subscriptionOfferDetails: " + subscriptionOfferDetails);

                    // A null or empty offer list means no consumer call, since nothing below runs.
                    if (subscriptionOfferDetails != null && !subscriptionOfferDetails.isEmpty()) {
                        // Offer order matters. inTrial becomes true only when an offer with ID
                        // "freetrial" comes before the offer whose phase is reported, because the
                        // method returns on the first qualifying phase.
                        boolean inTrial = false;
                        for (ProductDetails.SubscriptionOfferDetails o : subscriptionOfferDetails) {
                            ImmutableList productParams =
                                    ImmutableList.of(BillingFlowParams.ProductDetailsParams.newBuilder()
                                                                                           .setProductDetails(productDetails)
                                                                                           .setOfferToken(o.getOfferToken())
                                                                                           .build());
                            BillingFlowParams billingOverPurchaseFlowParams = BillingFlowParams.newBuilder()
                                                                                               .setProductDetailsParamsList(productParams)
                                                                                               .setIsOfferPersonalized(false)
                                                                                               .build();

                            // The trial offer itself is never reported; it only sets the flag. Its
                            // token is built into params above but not used.
                            if (o.getOfferId() != null && o.getOfferId()
                                                           .equals("freetrial")) {
                                inTrial = true;
                            } else {
                                List<ProductDetails.PricingPhase> pricingPhases = o.getPricingPhases()
                                                                                   .getPricingPhaseList();
                                for (ProductDetails.PricingPhase p : pricingPhases) {
                                    String currencyCode = p.getPriceCurrencyCode();
                                    // A phase qualifies if it recurs without end (mode 1). For the
                                    // SKU "yearly_8900_gift_card" it also qualifies if it is
                                    // finite recurring (mode 2) with a one-year period, with "P1Y"
                                    // matched case-insensitively.
                                    if (p.getRecurrenceMode() == 1 || (SKU.equals("yearly_8900_gift_card") && p.getRecurrenceMode() == 2 && p.getBillingPeriod()
                                                                                                                                              .equalsIgnoreCase("p1y"))) {
                                        String formattedPrice = p.getFormattedPrice();
                                        long priceMicros = p.getPriceAmountMicros();
                                        Logger.debug("GoogleBillingManager6", "currencyCode: " + currencyCode);
                                        Logger.debug("GoogleBillingManager6", "priceMicros: " + priceMicros);
                                        Logger.debug("GoogleBillingManager6", "formattedPrice: " + formattedPrice);

                                        // Both values are fixed placeholders that are only logged
                                        // and never added to the list.
                                        String formattedIntroPrice = "UNINITIALIZED";
                                        String introDurationDays = "UNINITIALIZED";
                                        Logger.debug("GoogleBillingManager6", "formattedIntroPrice: " + formattedIntroPrice);
                                        Logger.debug("GoogleBillingManager6", "introDurationDays: " + introDurationDays);

                                        // List order for consumers: 0 formatted price, 1 currency
                                        // code, 2 trial days ("14" or "0"), 3 SKU, 4 currency code
                                        // again, 5 price in micros, 6 formatted price again. A
                                        // price of 89.00 gives priceMicros 89000000, sent as the
                                        // string "89000000".
                                        List<String> runnableArgList = new ArrayList<>();
                                        runnableArgList.add(formattedPrice);
                                        runnableArgList.add(currencyCode);
                                        // "14" only reflects that a "freetrial" offer appeared
                                        // earlier in the list; the trial length is not read from
                                        // that offer's phases.
                                        if (inTrial) {
                                            runnableArgList.add("14");
                                        } else {
                                            runnableArgList.add("0");
                                        }
                                        runnableArgList.add(SKU);
                                        runnableArgList.add(currencyCode);
                                        runnableArgList.add(String.valueOf(priceMicros));
                                        runnableArgList.add(formattedPrice);
                                        // Returns right after the first consumer call, so later
                                        // offers and phases are never looked at and the consumer
                                        // runs at most once per query.
                                        runnableArgs.accept(new Pair<>(runnableArgList, billingOverPurchaseFlowParams));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /* Starts up BillingClient setup process asynchronously. */
    private void startConnection(final Runnable executeOnSuccess) {
        // The listener's callbacks are the only place the connected flag changes. A failed setup
        // leaves it false and drops executeOnSuccess without running it or reporting to the
        // caller.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(@NonNull BillingResult billingResult) {
                Logger.info("GoogleBillingManager6", "Setup finished. Response code: " + billingResult.getDebugMessage());
                // The log above prints the debug message even though its label says response code.
                // Only OK runs the pending work.
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    connected = true;
                    if (executeOnSuccess != null) {
                        executeOnSuccess.run();
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // The next runWhenConnected call will start a new connection instead of using the
                // dropped one. Work queued by an earlier call is not retried.
                connected = false;
            }
        });
    }

    /**
     * Executes the specified {@link Runnable} immediately if connected, or starts a connection and runs it once
     * setup succeeds.
     */
    private void runWhenConnected(Runnable executeOnSuccess) {
        // If two calls arrive before setup finishes, each calls startConnection with its own
        // Runnable.
        if (connected) {
            executeOnSuccess.run();
        } else {
            startConnection(executeOnSuccess);
        }
    }

    /**
     * Maps response codes to their constant names for logs and error screens. For example,
     * NETWORK_ERROR becomes "NETWORK_ERROR", and an unlisted code n becomes "Unknown billingCode:
     * n".
     */
    private String billingCodeToString(int billingCode) {
        switch (billingCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                return "BILLING_UNAVAILABLE";
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                return "DEVELOPER_ERROR";
            case BillingClient.BillingResponseCode.ERROR:
                return "ERROR";
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                return "FEATURE_NOT_SUPPORTED";
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                return "ITEM_ALREADY_OWNED";
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                return "ITEM_NOT_OWNED";
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                return "ITEM_UNAVAILABLE";
            case BillingClient.BillingResponseCode.OK:
                return "OK";
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                return "SERVICE_DISCONNECTED";
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                return "SERVICE_UNAVAILABLE";
            case BillingClient.BillingResponseCode.USER_CANCELED:
                return "USER_CANCELED";
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                return "NETWORK_ERROR";
            default:
                // Unlisted codes are also sent through AppPrefs.reportMessage before the text is
                // returned, so every call with such a code reports it once.
                AppPrefs.reportMessage("Unknown billingCode: " + billingCode);
                return "Unknown billingCode: " + billingCode;
        }
    }

    /**
     * Retrieves a more user-friendly error message based on the billing response code.
     *
     * @param billingResponseCode The response code from Google Play billing.
     * @return A human-readable error message.
     */
    private String getBillingErrorMessage(int billingResponseCode) {
        // ERROR, OK and USER_CANCELED have no case and get the generic unknown-error string.
        // onPurchasesUpdated handles all three before it calls this method.
        switch (billingResponseCode) {
            case BillingClient.BillingResponseCode.BILLING_UNAVAILABLE:
                Logger.debug("GoogleBillingManager6", "Billing is not supported on this device or account. Response Code: " + billingResponseCode);
                return context.getString(R.string.billing_unavailable);
            case BillingClient.BillingResponseCode.DEVELOPER_ERROR:
                Logger.debug("GoogleBillingManager6", "A developer error occurred in the billing process. Response Code: " + billingResponseCode);
                return context.getString(R.string.developer_error);
            case BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED:
                Logger.debug("GoogleBillingManager6", "The requested billing feature is not supported. Response Code: " + billingResponseCode);
                return context.getString(R.string.feature_not_supported);
            case BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
                Logger.debug("GoogleBillingManager6", "The user already owns this item. Response Code: " + billingResponseCode);
                return context.getString(R.string.item_already_owned);
            case BillingClient.BillingResponseCode.ITEM_NOT_OWNED:
                Logger.debug("GoogleBillingManager6", "The user does not own this item. Response Code: " + billingResponseCode);
                return context.getString(R.string.item_not_owned);
            case BillingClient.BillingResponseCode.ITEM_UNAVAILABLE:
                Logger.debug("GoogleBillingManager6", "The requested item is unavailable for purchase. Response Code: " + billingResponseCode);
                return context.getString(R.string.item_unavailable);
            case BillingClient.BillingResponseCode.SERVICE_DISCONNECTED:
                Logger.debug("GoogleBillingManager6", "Billing service connection lost. Response Code: " + billingResponseCode);
                return context.getString(R.string.service_disconnected);
            case BillingClient.BillingResponseCode.SERVICE_UNAVAILABLE:
                Logger.debug("GoogleBillingManager6", "Billing service is unavailable. Response Code: " + billingResponseCode);
                return context.getString(R.string.service_unavailable);
            case BillingClient.BillingResponseCode.NETWORK_ERROR:
                Logger.debug("GoogleBillingManager6", "Network error occurred. Response Code: " + billingResponseCode);
                return context.getString(R.string.network_error);
            default:
                Logger.debug("GoogleBillingManager6", "An unknown billing error occurred. Response Code: " + billingResponseCode);
                return context.getString(R.string.unknown_billing_error);
        }
    }

    /**
     * The context is used only on the first call, when the instance is built. Later calls return
     * the same object and ignore their argument.
     */
    public static GoogleBillingManager getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleBillingManager(context);
        }
        return instance;
    }

    /**
     * Handles the purchases and acknowledges the purchased ones that are not acknowledged yet.
     *
     * @param purchases the list of purchases to handle.
     */
    private void handlePurchases(List<Purchase> purchases) {
        // Shared by live purchase updates and restored purchases, so BillingUtils is notified
        // again for purchases it may have seen before, such as on each restore.
        for (Purchase purchase : purchases) {
            // Pending or unspecified purchases are only logged. The callback and acknowledgment
            // wait until an update reports them as PURCHASED.
            if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                BillingUtils.purchaseCompleteCallback2(activity, context, purchase);
                // Acknowledgment runs only while the store still marks the purchase
                // unacknowledged, so restoring an acknowledged subscription does not acknowledge
                // it again.
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgePurchaseParams = AcknowledgePurchaseParams.newBuilder()
                                                                                   .setPurchaseToken(purchase.getPurchaseToken())
                                                                                   .build();

                    // The result arrives asynchronously and is only logged. A failure does not
                    // retry, and BillingUtils has already been called above whatever the outcome.
                    billingClient.acknowledgePurchase(acknowledgePurchaseParams, GoogleBillingManager::onPurchaseAcknowledged);
                }
            } else {
                Logger.warn("GoogleBillingManager6", "no active purchases!");
            }
        }
    }

    /**
     * Static because it needs only the result; called by the billing library once per
     * acknowledgment request.
     */
    private static void onPurchaseAcknowledged(BillingResult billingResult) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.info("GoogleBillingManager6", "Purchase acknowledged");
        } else {
            Logger.error("GoogleBillingManager6", "Purchase not acknowledged");
        }
    }

    /**
     * Only OK results reach handlePurchases. Any other code is logged with its readable name and
     * the list is ignored.
     */
    private void onActivePurchasesQueried(BillingResult billingResult, List<Purchase> purchasesList) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            handlePurchases(purchasesList);
        } else {
            Logger.warn("GoogleBillingManager6", "queryPurchasesQuick() billingResult: " + billingCodeToString(billingResult.getResponseCode()) + " debug message: " + billingResult.getDebugMessage());
        }
    }

    /**
     * Query Google Play Billing for existing subscription purchases when signed in.
     */
    private void queryActivePurchases() {
        // When the user is not signed in, nothing is queried and no callback runs, so
        // restorePurchases then does nothing. Only "subs" purchases are fetched, not one-time
        // products.
        if (AppPrefs.isSignedIn(context)) {
            billingClient.queryPurchasesAsync(QueryPurchasesParams.newBuilder()
                                                                  .setProductType("subs")
                                                                  .build(), this::onActivePurchasesQueried);
        }
    }

    /**
     * Click handler for the yearly button. It records the plan before launching the flow so
     * pendingPayload already holds it when the purchase result arrives. The View argument is not
     * read.
     */
    private void onYearlyClicked(String formattedPrice, String currencyCode, Activity activity, BillingFlowParams flowParams, View v) {
        pendingPayload = new JSONObject();
        try {
            pendingPayload.put("interval", "yearly");
            // The amount is a fixed number, not taken from the store. formatted_amount and
            // currency_code carry the store's own price text and currency.
            pendingPayload.put("amount", 89.00);
            pendingPayload.put("formatted_amount", formattedPrice);
            pendingPayload.put("currency_code", currencyCode);
        } catch (JSONException e) {
            // put only throws JSONException for non-finite doubles or a null key, which these
            // fixed values never are; it is rethrown unchecked.
            throw new RuntimeException(e);
        }
        launchBillingFlow(activity, flowParams);
    }

    private void onMonthlyClicked(String formattedPrice, String currencyCode, Activity activity, BillingFlowParams flowParams, View v) {
        pendingPayload = new JSONObject();
        try {
            pendingPayload.put("interval", "monthly");
            // 09.99 is a decimal floating literal equal to 9.99; a leading zero makes only integer
            // literals octal.
            pendingPayload.put("amount", 09.99);
            pendingPayload.put("formatted_amount", formattedPrice);
            pendingPayload.put("currency_code", currencyCode);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        launchBillingFlow(activity, flowParams);
    }

    /**
     * Connects if needed and then re-reads subscription purchases, which reach BillingUtils
     * through handlePurchases.
     */
    public void restorePurchases() {
        runWhenConnected(this::queryActivePurchases);
    }

    /**
     * Set before purchases may arrive so handlePurchases can pass a live activity to BillingUtils.
     */
    public void setActivity(ZenroRelActivity activity) {
        this.activity = activity;
    }

    /**
     * Queries the membership subscription details once connected and shows the purchase dialog.
     */
    public void queryMembership(Activity activity) {
        // Goes through runWhenConnected, so this is safe to call before the first connection,
        // unlike queryInAppProduct and querySubscriptionProduct.
        runWhenConnected(() -> {
            queryMembershipDetails(activity);
        });
    }

    /**
     * Queries the details of a one-time product and passes its price info and flow params to the consumer.
     */
    public void queryInAppProduct(Activity activity, String SKU, Consumer runnableArgs) {
        // Needs a ready client. This method does not go through runWhenConnected, so callers must
        // connect first, for example through restorePurchases or queryMembership. The activity
        // argument is not read.
        SdkUtils.assertTrue(billingClient != null);
        SdkUtils.assertTrue(billingClient.isReady());

        ImmutableList productParams = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                                                                         .setProductId(SKU)
                                                                                         .setProductType("inapp")
                                                                                         .build());
        QueryProductDetailsParams params = QueryProductDetailsParams.newBuilder()
                                                                    .setProductList(productParams)
                                                                    .build();

        // Query for product details asynchronously
        billingClient.queryProductDetailsAsync(params, (billingResult, list) -> onInAppDetailsLoaded(SKU, runnableArgs, billingResult, list));
    }

    /**
     * Queries the details of a subscription product and passes its price info and flow params to the consumer.
     */
    public void querySubscriptionProduct(Activity activity, String SKU, Consumer runnableArgs) {
        // Same precondition as queryInAppProduct: the client must already be ready. The activity
        // argument is not read. The consumer receives the seven-element list described in
        // onSubscriptionDetailsLoaded.
        Logger.debug("GoogleBillingManager6", "track ascend --- startBillingFlowWithSKU: " + SKU + " runnableArgs: " + runnableArgs);
        SdkUtils.assertTrue(billingClient != null);
        SdkUtils.assertTrue(billingClient.isReady());

        ImmutableList productParams = ImmutableList.of(QueryProductDetailsParams.Product.newBuilder()
                                                                                         .setProductId(SKU)
                                                                                         .setProductType("subs")
                                                                                         .build());
        QueryProductDetailsParams billingParams = QueryProductDetailsParams.newBuilder()
                                                                           .setProductList(productParams)
                                                                           .build();


        // Query for product details asynchronously
        billingClient.queryProductDetailsAsync(billingParams, (billingResult, list) -> onSubscriptionDetailsLoaded(SKU, runnableArgs, billingResult, list));
    }

    @Override
    public void onPurchasesUpdated(@NonNull BillingResult result, @Nullable List<Purchase> purchases) {
        Logger.debug("GoogleBillingManager6", "onPurchasesUpdated, getDebugMessage: " + result.getDebugMessage());

        // OK with a list processes purchases. OK with a null list is reported, since nothing can
        // be processed.
        if (result.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            if (purchases != null) {
                handlePurchases(purchases);
            } else {
                AppPrefs.reportMessage("onPurchasesUpdated purchases list was null!");
            }
        } else {
            // Cancellation is only logged. Generic ERROR opens the error screen. Every other code
            // shows a toast made from a prefix string plus getBillingErrorMessage.
            if (result.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                Logger.debug("GoogleBillingManager6", "BillingClient.BillingResponseCode.USER_CANCELED");
            } else if (result.getResponseCode() == BillingClient.BillingResponseCode.ERROR) {
                ZenroRelActivity.showErrorActivity(context, context.getString(R.string.purchase_error));
            } else {
                // Concatenates two resources, so the prefix string must end with whatever
                // separator should come before the detail text.
                String error = context.getString(R.string.purchase_error_with_code_message) + getBillingErrorMessage(result.getResponseCode());
                UserMessages.toast(context, error);
            }
        }
    }

    /**
     * Checks if subscriptions are supported for current client.
     */
    public boolean isSubscriptionSupported() {
        // Any code other than FEATURE_NOT_SUPPORTED counts as supported. A disconnected service or
        // other error therefore passes this check and fails later in launchBillingFlow.
        return billingClient.isFeatureSupported("subscriptions")
                            .getResponseCode() != BillingClient.BillingResponseCode.FEATURE_NOT_SUPPORTED;
    }

    /**
     * Called when the held activity goes away, so handlePurchases then passes null to
     * BillingUtils.
     */
    public void clearActivity() {
        activity = null;
    }

    /**
     * Launch the billing flow. This will launch an external Activity for a result, so it requires
     * an Activity reference.
     *
     * @param flowParams      Purchase initiation flow parameters.
     * @param activity        The activity that launches the flow.
     */
    public void launchBillingFlow(Activity activity, BillingFlowParams flowParams) {
        // The subscription check runs for every flow, including flows built for one-time products
        // by queryInAppProduct.
        if (!isSubscriptionSupported()) {
            Logger.info("GoogleBillingManager6", "Subscriptions are not supported!!!");
            ZenroRelActivity.showErrorActivity(activity, activity.getString(R.string.billing_subscriptions_not_supported));
            return;
        }
        // OK only means the purchase screen opened. The purchase outcome arrives later in
        // onPurchasesUpdated.
        BillingResult billingResult = billingClient.launchBillingFlow(activity, flowParams);
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            Logger.debug("GoogleBillingManager6", "Billing response ok");
        } else {
            ZenroRelActivity.showErrorActivity(activity, "Billing response not ok! Look up the code in BillingResponseCode: " + billingCodeToString(billingResult.getResponseCode()) + "\ndebug message: " + billingResult.getDebugMessage());
        }
    }
}
