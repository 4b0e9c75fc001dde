// Stand-in of the Play Billing API (com.android.billingclient.api) for this project: see README.md "Stand-ins". Only the members the app calls.
// Control of the stand-in's state (not part of Play Billing): only tests call it.
package com.android.billingclient.api;

import com.android.billingclient.api.BillingClient.BillingResponseCode;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public final class BillingStandIn {
    private static final List<ProductDetails> products = new ArrayList<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<String> acknowledgedTokens = new ArrayList<>();
    private static int setupResponseCode = BillingResponseCode.OK;
    private static boolean subscriptionsSupported = true;
    private static FlowOutcome flowOutcome = FlowOutcome.CANCELLED;

    private BillingStandIn() {
    }

    /** Back to the defaults: setup OK, subscriptions supported, no products, no purchases, nothing acknowledged, flows cancelled. */
    public static synchronized void reset() {
        products.clear();
        purchases.clear();
        acknowledgedTokens.clear();
        setupResponseCode = BillingResponseCode.OK;
        subscriptionsSupported = true;
        flowOutcome = FlowOutcome.CANCELLED;
    }

    public static synchronized void addProduct(ProductDetails productDetails) {
        products.add(productDetails);
    }

    /** Adds an owned purchase (replacing an owned one with the same purchase token). */
    public static synchronized void addPurchase(Purchase purchase) {
        own(purchase);
    }

    /** Outcome of the next launched flow only; OK purchases become owned. purchases may be null. */
    public static synchronized void setFlowOutcome(int responseCode, List<Purchase> purchases) {
        flowOutcome = new FlowOutcome(responseCode, purchases == null ? null : List.copyOf(purchases));
    }

    public static synchronized void setSubscriptionsSupported(boolean supported) {
        subscriptionsSupported = supported;
    }

    public static synchronized void setSetupResponseCode(int responseCode) {
        setupResponseCode = responseCode;
    }

    /** Tokens passed to acknowledgePurchase, in call order. */
    public static synchronized List<String> getAcknowledgedTokens() {
        return new ArrayList<>(acknowledgedTokens);
    }

    // Package-private: read by BillingClient.

    record FlowOutcome(int responseCode, List<Purchase> purchases) {
        static final FlowOutcome CANCELLED = new FlowOutcome(BillingResponseCode.USER_CANCELED, null);
    }

    static synchronized int setupResponseCode() {
        return setupResponseCode;
    }

    static synchronized boolean subscriptionsSupported() {
        return subscriptionsSupported;
    }

    static synchronized List<ProductDetails> products(List<QueryProductDetailsParams.Product> wanted) {
        List<ProductDetails> found = new ArrayList<>();
        for (ProductDetails p : products) {
            for (QueryProductDetailsParams.Product w : wanted) {
                if (Objects.equals(p.getProductId(), w.getProductId())
                        && Objects.equals(p.getProductType(), w.getProductType())) {
                    found.add(p);
                    break;
                }
            }
        }
        return found;
    }

    static synchronized List<Purchase> purchases() {
        return new ArrayList<>(purchases);
    }

    /** Records the token; marks the owned purchase with it acknowledged; false when none is owned. */
    static synchronized boolean acknowledge(String token) {
        acknowledgedTokens.add(token);
        for (int i = 0; i < purchases.size(); i++) {
            if (token != null && token.equals(purchases.get(i).getPurchaseToken())) {
                purchases.set(i, purchases.get(i).acknowledgedCopy());
                return true;
            }
        }
        return false;
    }

    /** The outcome for this flow (used once); its OK purchases become owned. */
    static synchronized FlowOutcome takeFlowOutcome() {
        FlowOutcome outcome = flowOutcome;
        flowOutcome = FlowOutcome.CANCELLED;
        if (outcome.responseCode() == BillingResponseCode.OK && outcome.purchases() != null) {
            outcome.purchases().forEach(BillingStandIn::own);
        }
        return outcome;
    }

    private static void own(Purchase purchase) {
        String token = purchase.getPurchaseToken();
        for (int i = 0; i < purchases.size(); i++) {
            if (token != null && token.equals(purchases.get(i).getPurchaseToken())) {
                purchases.set(i, purchase);
                return;
            }
        }
        purchases.add(purchase);
    }
}
