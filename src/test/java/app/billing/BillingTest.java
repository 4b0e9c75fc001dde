package app.billing;

import static com.android.billingclient.api.BillingClient.BillingResponseCode.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.Pair;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import app.core.AppPrefs;

import com.android.billingclient.api.*;
import com.android.billingclient.api.ProductDetails.PricingPhase;
import com.android.billingclient.api.ProductDetails.SubscriptionOfferDetails;
import com.zenrorel.android.R;
import com.zenrorel.main.ZenroRelActivity;
import com.zenrorel.service.DeviceWorker;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import support.ServerRule;
import support.Wait;

/**
 * Billing through the billing stand-in and the server stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class BillingTest {
    @Rule
    public ServerRule serverRule = new ServerRule();

    private final Context context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = AppPrefs.getAppPrefs();

    private static PricingPhase phase(String price, long micros, String period, int mode) {
        return new PricingPhase(price, micros, "USD", period, mode);
    }

    private static SubscriptionOfferDetails offer(String id, PricingPhase... phases) {
        return new SubscriptionOfferDetails(id, "tok-" + id, List.of(phases));
    }

    private static ProductDetails subs(String id, SubscriptionOfferDetails... offers) {
        return new ProductDetails(id, "subs", List.of(offers), null);
    }

    /** The "membership" subscription with its two known offers and a base plan; firstPrice is each offer's first phase. */
    private static ProductDetails membership(String firstPrice) {
        String offerId = "14-day-free-trial-%s-developer-determined";
        return subs("membership", offer(null, phase("$89.00", 89000000, "P1Y", 1)),
                offer(String.format(offerId, "yearly"), phase(firstPrice, 0, "P2W", 2), phase("$89.00", 89000000, "P1Y", 1)),
                offer(String.format(offerId, "monthly"), phase(firstPrice, 0, "P2W", 2), phase("$9.99", 9990000, "P1M", 1)));
    }

    private static Purchase purchase(String token, int state, boolean acknowledged, String productId) throws Exception {
        return new Purchase(new JSONObject().put("orderId", "GPA." + token).put("productId", productId)
                .put("purchaseToken", token).put("purchaseState", state).put("acknowledged", acknowledged).toString(), "sig");
    }

    private static String loadedUrl(ZenroRelActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    /** The main screen of a signed-in device that exists on the server stand-in, after its start. */
    private ZenroRelActivity signedInMainScreen() throws Exception {
        DeviceWorker.createDeviceOnServer(context);
        prefs.edit().putBoolean("person_signed_in", true).commit();
        ZenroRelActivity activity = Robolectric.buildActivity(ZenroRelActivity.class).setup().get();
        Wait.until(() -> loadedUrl(activity) != null);
        return activity;
    }

    private static AlertDialog shownDialog() {
        Wait.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(AlertDialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String startedError() {
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return intent == null ? null : intent.getStringExtra("error_message");
    }

    @Test
    public void aPlanChosenInTheDialogIsPostedAndOpensTheSuccessPage() throws Exception {
        ZenroRelActivity activity = signedInMainScreen();
        BillingStandIn.addProduct(membership("Free"));
        BillingUtils.requestPurchase(activity);

        AlertDialog dialog = shownDialog();
        assertEquals("Bill me yearly: $89.00 per year", text(dialog, R.id.yearly_button));
        assertEquals("Bill me monthly: $9.99 per month", text(dialog, R.id.monthly_button));
        assertEquals(context.getString(R.string.billing_BRICK_15_NOT_SELECTED_IN_TRIAL_MESSAGE), shadowOf(dialog).getTitle().toString());
        Calendar in14Days = Calendar.getInstance();
        in14Days.add(Calendar.DAY_OF_YEAR, 14);
        String date = DateFormat.getDateInstance(DateFormat.LONG).format(in14Days.getTime());
        Spanned warning = (Spanned) ((TextView) dialog.findViewById(R.id.warning_text_view)).getText();
        assertEquals(context.getString(R.string.billing_YOUR_TRIAL_WONT_BE_CHARGED, date), warning.toString());
        StyleSpan bold = warning.getSpans(0, warning.length(), StyleSpan.class)[0];
        assertEquals(Typeface.BOLD, bold.getStyle());
        assertEquals(date, warning.subSequence(warning.getSpanStart(bold), warning.getSpanEnd(bold)).toString());

        BillingStandIn.setFlowOutcome(OK, List.of(purchase("t1", 1, false, "membership")));
        dialog.findViewById(R.id.yearly_button).performClick();
        View overlay = activity.findViewById(R.id.main_progress_overlay);
        for (int i = 0; i < 9 && overlay.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        assertEquals(View.VISIBLE, overlay.getVisibility());
        assertFalse(dialog.isShowing());

        Wait.until(() -> loadedUrl(activity).endsWith("/?page=subscribe_success"));
        assertEquals(View.GONE, overlay.getVisibility());
        assertNull(prefs.getString("device_purchase_token", null));
        assertEquals(List.of("t1"), BillingStandIn.getAcknowledgedTokens());

        BillingUtils.refreshSubscriptionStatus(context);
        assertTrue(prefs.getBoolean("subscription_is_good", false));
        assertTrue(prefs.getLong("first_subscription_is_good_time", 0) > 0);
    }

    @Test
    public void withoutTrialTheDialogSaysSoAndARefusedPostKeepsTheTokenAndShowsTheError() throws Exception {
        ZenroRelActivity activity = signedInMainScreen();
        String startPage = loadedUrl(activity);
        BillingStandIn.addProduct(membership("$0.99"));
        GoogleBillingManager.getInstance(context).queryMembership(activity);

        AlertDialog dialog = shownDialog();
        assertEquals(context.getString(R.string.billing_BRICK_15_NOT_SELECTED_MESSAGE), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.billing_YOUR_TRIAL_HAS_ENDED), text(dialog, R.id.warning_text_view));

        // The server refuses a purchase without a product id.
        BillingStandIn.setFlowOutcome(OK, List.of(purchase("t2", 1, false, "")));
        dialog.findViewById(R.id.monthly_button).performClick();
        AlertDialog error = shownDialog();
        assertEquals("Could not send the purchase to the server: invalid_purchase_token", shadowOf(error).getMessage().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.main_progress_overlay).getVisibility());
        assertEquals(startPage, loadedUrl(activity));
        JSONObject kept = new JSONObject(prefs.getString("device_purchase_token", null));
        assertEquals("t2", kept.getString("purchaseToken"));
        assertEquals("monthly", kept.getString("interval"));
        assertEquals(9.99, kept.getDouble("amount"), 0);
        assertEquals("$9.99", kept.getString("formatted_amount"));
        assertEquals("USD", kept.getString("currency_code"));
        BillingUtils.refreshSubscriptionStatus(context);
        assertFalse(prefs.getBoolean("subscription_is_good", false));
    }

    @Test
    public void thePageAfterAPurchaseFollowsTheActivitysFlags() throws Exception {
        ZenroRelActivity activity = signedInMainScreen();
        GoogleBillingManager manager = GoogleBillingManager.getInstance(context);
        BillingFlowParams params = BillingFlowParams.newBuilder().build();

        activity.isProductQuery = true;
        BillingStandIn.setFlowOutcome(OK, List.of(purchase("t3", 1, false, "membership")));
        manager.launchBillingFlow(activity, params);
        Wait.until(() -> loadedUrl(activity).endsWith("/?page=ascend"));

        activity.isSkuQuery = true;
        BillingStandIn.setFlowOutcome(OK, List.of(purchase("t4", 1, false, "membership")));
        manager.launchBillingFlow(activity, params);
        Wait.until(() -> loadedUrl(activity).endsWith("/?page=waiting"));
        assertNull(prefs.getString("device_purchase_token", null));
    }

    @Test
    public void withoutProductsTheErrorScreenAndTheAmountErrorShow() throws Exception {
        ZenroRelActivity activity = signedInMainScreen();
        GoogleBillingManager.getInstance(context).queryMembership(activity);

        AlertDialog dialog = shownDialog();
        assertEquals("Error fetching product detail. No products returned.", startedError());
        assertEquals(context.getString(R.string.billing_error_getting_amount), shadowOf(dialog).getTitle().toString());
        assertEquals(context.getString(R.string.rewards_with_celebrations_offermsg), text(dialog, R.id.warning_text_view));
        assertEquals(View.GONE, dialog.findViewById(R.id.yearly_button).getVisibility());
    }

    @Test
    public void restoreAtStartHandlesPurchasedSubscriptionsOnlyWhenSignedIn() throws Exception {
        DeviceWorker.createDeviceOnServer(context);
        BillingStandIn.addPurchase(purchase("old", 1, true, "membership"));
        BillingStandIn.addPurchase(purchase("pending", 2, false, "membership"));
        BillingStandIn.addPurchase(purchase("new", 1, false, "membership"));
        // The restore that MyApplication started finds no one signed in.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of(), BillingStandIn.getAcknowledgedTokens());
        assertNull(prefs.getString("device_purchase_token", null));

        prefs.edit().putBoolean("person_signed_in", true).commit();
        GoogleBillingManager.getInstance(context).restorePurchases();
        Wait.until(() -> !BillingStandIn.getAcknowledgedTokens().isEmpty());
        assertEquals(List.of("new"), BillingStandIn.getAcknowledgedTokens());
        Wait.until(() -> prefs.getString("device_purchase_token", null) == null);
        BillingUtils.refreshSubscriptionStatus(context);
        assertTrue(prefs.getBoolean("subscription_is_good", false));
    }

    @Test
    public void priceQueriesHandTheConsumerThePricesAndFlowParams() {
        SubscriptionOfferDetails trial = offer("freetrial", phase("Free", 0, "P2W", 2));
        SubscriptionOfferDetails base = offer("base", phase("$89.00", 89000000, "P1Y", 2));
        BillingStandIn.addProduct(subs("yearly_8900_gift_card", trial, base));
        BillingStandIn.addProduct(subs("yearly", base, trial));
        BillingStandIn.addProduct(subs("monthly", offer("m", phase("$9.99", 9990000, "P1M", 1)), trial));
        BillingStandIn.addProduct(new ProductDetails("coins", "inapp", null,
                new ProductDetails.OneTimePurchaseOfferDetails("$4.99", 4990000, "EUR")));
        shadowOf(Looper.getMainLooper()).idle();
        GoogleBillingManager manager = GoogleBillingManager.getInstance(context);
        List<Pair<List<String>, BillingFlowParams>> got = new ArrayList<>();

        manager.querySubscriptionProduct(null, "yearly_8900_gift_card", p -> got.add((Pair) p));
        manager.querySubscriptionProduct(null, "yearly", p -> got.add((Pair) p));
        manager.querySubscriptionProduct(null, "monthly", p -> got.add((Pair) p));
        manager.queryInAppProduct(null, "coins", p -> got.add((Pair) p));
        Wait.until(() -> got.size() >= 3);
        assertEquals(3, got.size());

        assertEquals(List.of("$89.00", "USD", "14", "yearly_8900_gift_card", "USD", "89000000", "$89.00"), got.get(0).first);
        assertEquals("tok-base", got.get(0).second.getProductDetailsParamsList().get(0).getOfferToken());
        // Only the gift card counts a yearly FINITE_RECURRING phase; "freetrial" after the price counts no trial.
        assertEquals(List.of("$9.99", "USD", "0", "monthly", "USD", "9990000", "$9.99"), got.get(1).first);
        assertEquals(List.of("$4.99", "EUR", "coins"), got.get(2).first);
        assertEquals("coins", got.get(2).second.getProductDetailsParamsList().get(0).getProductDetails().getProductId());
    }

    @Test
    public void purchaseResultsAndUnsupportedSubscriptionsGetTheirMessages() {
        GoogleBillingManager manager = GoogleBillingManager.getInstance(context);
        int[] codes = {BILLING_UNAVAILABLE, DEVELOPER_ERROR, FEATURE_NOT_SUPPORTED, ITEM_ALREADY_OWNED, ITEM_NOT_OWNED,
                ITEM_UNAVAILABLE, SERVICE_DISCONNECTED, SERVICE_UNAVAILABLE, NETWORK_ERROR, SERVICE_TIMEOUT};
        int[] messages = {R.string.billing_unavailable, R.string.developer_error, R.string.feature_not_supported,
                R.string.item_already_owned, R.string.item_not_owned, R.string.item_unavailable, R.string.service_disconnected,
                R.string.service_unavailable, R.string.network_error, R.string.unknown_billing_error};
        for (int i = 0; i < codes.length; i++) {
            manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(codes[i]).build(), null);
            assertEquals(context.getString(R.string.purchase_error_with_code_message) + context.getString(messages[i]),
                    ShadowToast.getTextOfLatestToast());
        }
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(USER_CANCELED).build(), null);
        assertEquals(codes.length, ShadowToast.shownToastCount());
        assertNull(startedError());
        manager.onPurchasesUpdated(BillingResult.newBuilder().setResponseCode(ERROR).build(), null);
        assertEquals(context.getString(R.string.purchase_error), startedError());

        shadowOf(Looper.getMainLooper()).idle();
        BillingStandIn.setSubscriptionsSupported(false);
        android.app.Activity activity = Robolectric.buildActivity(android.app.Activity.class).setup().get();
        manager.launchBillingFlow(activity, BillingFlowParams.newBuilder().build());
        assertEquals(context.getString(R.string.billing_subscriptions_not_supported), startedError());
    }
}
