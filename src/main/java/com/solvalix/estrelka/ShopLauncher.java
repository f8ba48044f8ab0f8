/*
 * Connects a ShopActivity to the Play billing library for one in-app product and carries out its
 * purchase. attach() sets the activity and product id, and connect() builds a client and passes
 * this object to startConnection. When setup finishes, onBillingSetupFinished queries the product
 * details and copies them into the activity; launchPurchaseFlow then uses those cached details.
 * Each purchase update is acknowledged before the activity reloads. restorePurchases builds its
 * own client in the same billingClient field, reads the owned in-app purchases and hands encoded
 * records to a TelemetryCollector.
 */
package com.solvalix.estrelka;

import android.content.Context;
import android.content.Intent;
import android.util.Base64;
import android.widget.Toast;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.solvalix.util.AppLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Binds one ShopActivity to a billing client for a single in-app product. It is passed as the
 * listener in connect(), and onBillingServiceDisconnected() and onBillingSetupFinished() are its
 * callbacks.
 */
public class ShopLauncher implements BillingClientStateListener {

    /**
     * Set by attach(). The callbacks write their results into it, and showBillingError does
     * nothing while it is null.
     */
    ShopActivity activity;
    /**
     * Null until connect() or restorePurchases() builds a client. release() and showBillingError()
     * set it back to null, which is what lets connect() build a fresh client.
     */
    BillingClient billingClient;
    String sku;
    /**
     * Stays null until the product query returns a matching entry, and launchPurchaseFlow refuses
     * to start while it is null.
     */
    SkuDetails skuDetails = null;

    public static void openShop(Context context){
        context.startActivity(new Intent(context, ShopActivity.class));
    }

    @Override
    public void onBillingServiceDisconnected() {
        // Only a toast is shown here. The field still holds the client, so connect() does nothing
        // until release() or showBillingError() clears it.
        ThisApp.showErrorToast(R.string.st_LoadFromInternetError0);
    }

    @Override
    public void onBillingSetupFinished(BillingResult result) {
        // Code 0 is the library's OK code. Any other setup result goes to showBillingError, which
        // may end and drop the client.
        if (result.getResponseCode() != 0) {
            showBillingError(result.getResponseCode(), result.getDebugMessage());
            return;
        }
        try {

            // The query covers exactly one id, the one built in attach(), as an "inapp" product.
            List<String> productList = new ArrayList<String>();
            productList.add(sku);
            SkuDetailsParams.Builder billQueryReq = SkuDetailsParams.newBuilder();
            billQueryReq.setSkusList(productList);
            billQueryReq.setType("inapp");

            billingClient.querySkuDetailsAsync(billQueryReq.build(), new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult result, List<SkuDetails> skuDetailsList) {

                    // After a failed query nothing is reported, and skuDetails stays as it was,
                    // null after attach(). launchPurchaseFlow then shows the no-product-info
                    // toast.
                    if (result.getResponseCode() != 0) {
                        return;
                    }
                    for (SkuDetails skuDetails_ : skuDetailsList) {
                        Map<String, Object> productInfo = new HashMap<>();
                        if (skuDetails_.getSku().equals(sku)) {
                            try {
                                // The details are rebuilt from their original JSON. If the
                                // constructor throws, the error is swallowed and skuDetails keeps
                                // its previous value.
                                skuDetails = new SkuDetails(skuDetails_.getOriginalJson());
                            } catch (Exception e) {
                            }
                            if (skuDetails != null && activity != null) {
                                activity.lastError = skuDetails.getDescription();
                                // The price arrives in micros. For example, 1990000 divided by
                                // 1000000 gives 1.99f.
                                activity.price = skuDetails.getPriceAmountMicros() / 1000000f;
                                activity.basketLabel = skuDetails.getTitle();
                                activity.resetViews();
                            }
                            break;
                        }
                    }
                }
            });

        } catch (Exception e) {
            // Failures while building or sending the query are only logged, and the user sees no
            // error.
            AppLog.logException(e);
        }
    }


    public ShopLauncher() {
        super();
    }

    /**
     * A second call only sets the field to null again, because the connection is ended just while
     * a client exists.
     */
    public void release(){
        if(billingClient != null){
            billingClient.endConnection();
        }
        billingClient = null;
    }

    /**
     * Must run before connect(), since connect() needs the activity and the setup callback queries
     * by sku.
     */
    public void attach(ShopActivity activity_) {
        activity = activity_;
        // Product id is "<package name>.pro"
        sku = activity.getPackageName();
        sku = sku + new String(new byte[] {'.'});
        // Drops details from any earlier attach, so launchPurchaseFlow cannot use them before the
        // new query answers.
        skuDetails = null;
        sku = sku + new String(new byte[] {'p', 'r', 'o'});
    }

    /**
     * Builds a client only when none is held and an activity is attached. Repeated calls while a
     * client exists do nothing.
     */
    void connect(){
        if(billingClient == null && activity != null){

            BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(activity);

            billingClientBuilder.enablePendingPurchases();
            billingClientBuilder.setListener(new PurchasesUpdatedListener() {
                @Override
                public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
                    // For each purchase in a successful update, the activity switches to its
                    // acknowledging state and the purchase token is acknowledged. The
                    // acknowledgement's result decides whether the activity reloads or shows an
                    // error.
                    if (result.getResponseCode() == 0 && purchases != null) {
                        for (Purchase purchase : purchases) {

                            ThisApp.showToastFromResources(R.drawable.infod, R.string.db_LoadStatusShort, R.string.shop_Acknoledging, Toast.LENGTH_LONG);
                            activity.showAcknowledging();

                            AcknowledgePurchaseParams.Builder acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder();
                            acknowledgePurchaseParamsBuilder.setPurchaseToken(purchase.getPurchaseToken());
                            AcknowledgePurchaseParams acknowledgePurchaseParams = acknowledgePurchaseParamsBuilder.build();

                            billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener() {
                                @Override
                                public void onAcknowledgePurchaseResponse(BillingResult result) {
                                    if (result.getResponseCode() == 0) {
                                        // After a successful acknowledgement, loadMode is reset to
                                        // 0 before retry() reloads the shop.
                                        activity.loadMode = 0;
                                        activity.retry();
                                    } else {
                                        showBillingError(result.getResponseCode(), result.getDebugMessage());
                                        activity.resetViews();
                                    }
                                }
                            });

                        }
                    } else if (result.getResponseCode() == 1) {
                        // Cancelled by the user: nothing to report
                    } else {
                        // Code 1, handled just above, is the library's user-cancelled code. Every
                        // other failure is shown.
                        showBillingError(result.getResponseCode(), result.getDebugMessage());
                    }
                }
            });
            billingClient = billingClientBuilder.build();
            // The setup result arrives in onBillingSetupFinished of this object.
            billingClient.startConnection(this);
        }
    }

    /**
     * Builds a separate client and stores it in the same billingClient field, replacing any client
     * made by connect(). Its purchase listener is empty because no purchase flow is started from
     * here.
     */
    void restorePurchases(final Context context, final TelemetryCollector tlc) {
        BillingClient.Builder billingClientBuilder = BillingClient.newBuilder(context);
        billingClientBuilder.enablePendingPurchases();
        billingClientBuilder.setListener(new PurchasesUpdatedListener() {
            @Override
            public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {

            }
        });
        billingClient = billingClientBuilder.build();
        if (billingClient != null) {
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void onBillingServiceDisconnected() {
                    // tlc.finish() is called only on disconnect, not at the end of a successful
                    // setup.
                    if (tlc != null) {
                        tlc.finish();
                    }
                }

                @Override
                public void onBillingSetupFinished(BillingResult result) {
                    // The purchase list is read whatever code the setup result carries.
                    Purchase.PurchasesResult listPurchasesResult = billingClient.queryPurchases("inapp");
                    if (listPurchasesResult != null) {
                        List<Purchase> purchases = listPurchasesResult.getPurchasesList();
                        if (purchases != null) {
                            Iterator<Purchase> iterator = purchases.iterator();
                            while (iterator.hasNext()) {
                                Purchase purchase = iterator.next();
                                StringBuilder sb = new StringBuilder();
                                if (sb.length() > 0) {
                                    sb.append(";");
                                }
                                // Each record is the Base64 of purchase.getOriginalJson(), then ';', then
                                // purchase.getSignature(). Base64.DEFAULT adds line breaks, so the record
                                // contains a newline before the ';'.
                                sb.append(new String(Base64.encode(purchase.getOriginalJson().getBytes(), Base64.DEFAULT)))
                                        .append(";")
                                        .append(purchase.getSignature());
                                if (tlc != null) {
                                    // State 1 is the library's PURCHASED state and marks the
                                    // collector as running. A record is added for every purchase,
                                    // whatever its state.
                                    if (purchase.getPurchaseState() == 1) {
                                        tlc.running = true;
                                    }
                                    tlc.addData(sb);
                                }
                            }
                        }
                    }
                }
            });
        }
    }

    void handleActivityResult(int requestCode, int resultCode, Intent data){
        if (requestCode == 12770 && data != null) {
            int responseCode = data.getIntExtra("returnCode", 1);
        }
    }


    /**
     * Does nothing when no activity is attached. Otherwise the connection is ended only for code 3
     * and the two other listed codes, but the field is cleared for every code, so the next
     * connect() builds a new client.
     */
    public void showBillingError(int errNum, String errLabel) {
        if (activity != null) {
            activity.showError(errNum, errLabel);
            if (billingClient != null && (errNum == 3 ||
                    errNum == 907135000 ||
                    errNum == 6003)) {
                billingClient.endConnection();
            }
            billingClient = null;
        }
    }

    public void launchPurchaseFlow() {
        // Needs the details from a successful product query in onBillingSetupFinished.
        if (skuDetails == null) {
            ThisApp.showErrorToast(R.string.shop_ErrorNoProductInfo);
        } else {

            try {
                BillingFlowParams.Builder billParamsReq = BillingFlowParams.newBuilder();
                billParamsReq.setSkuDetails(skuDetails);
                BillingFlowParams params = billParamsReq.build();
                billingClient.launchBillingFlow(activity, params);
            } catch (Exception e) {
                // Any exception from building or launching the flow is only logged, and no toast
                // is shown.
                AppLog.logException(e);
            }
        }
    }
}
