/*
 * Restores premium status by scanning the owned in-app purchases for the activity's premium SKU.
 * When the base reports the service connected, it marks billing available and runs itself on a new
 * thread, where run clears the earlier restore error, pages through getPurchases with continuation
 * tokens, then calls dispose. A verified match sets premium along with its order id and purchase
 * time, an unverified match records an error, and finishing every page without a match clears
 * premium. Problems are recorded on the shared PremiumHelper rather than thrown.
 */
package com.telsafen.android.inapp;

import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

class PurchaseChecker extends InAppBilling implements Runnable {
    /**
     * Supplies the activity and target SKU and stores the premium flag, purchase details and
     * restore error.
     */
    private final PremiumHelper mHelper;

    PurchaseChecker(PremiumHelper helper, String key) {
        super(helper.getActivity(), key);
        mHelper = helper;
    }

    @Override
    protected String getTag() {
        return PurchaseChecker.class.getSimpleName();
    }

    @Override
    protected void onBillingServiceConnected() {
        mHelper.setBillingAvailable();

        // The paging queries run on their own thread, so this callback returns right after
        // starting it.
        Thread t = new Thread(this);
        t.start();
    }

    @Override
    protected void onBillingServiceUnavailable(String message) {
        mHelper.setRestorePurchasesError(message);
    }

    public void run() {
        try {
            // Clears any stale error first; each failure path below sets a new one.
            mHelper.resetRestorePurchasesError();
            queryPurchases();
        } catch (RemoteException e) {
            mHelper.setRestorePurchasesError(e.getMessage());
        } catch (Exception e) {
            mHelper.setRestorePurchasesError(e.getMessage());
            e.printStackTrace();
        }
        // Reached after a normal return and after any caught Exception, so the service connection
        // is released either way.
        dispose();
    }

    private void queryPurchases() throws RemoteException {
        // Get the list of owned items
        String continueToken = null;

        do {
            debugLog("Calling getPurchases with continuation token: " + continueToken);
            // The first call passes a null token to get the first page; later calls pass the token
            // from the previous page.
            Bundle ownedItems = getService().getPurchases(3, mActivity.getPackageName(), ITEM_TYPE_INAPP, continueToken);

            int response;
            // Same response-code handling as the buy flow; an early return on a bad type leaves
            // the premium flag unchanged.
            Object object = ownedItems.get(RESPONSE_CODE);
            if (object == null) {
                debugLog("Bundle with null response code, assuming OK (known issue)");
                response = RESULT_OK;
            } else if (object instanceof Integer) {
                response = (int) object;
                debugLog("Owned items response: " + getResultDescription(response));
            } else if (object instanceof Long) {
                response = (int) ((Long) object).longValue();
                debugLog("Owned items response: " + getResultDescription(response));
            } else {
                String message = "Unexpected type for bundle response code: " + object.getClass().getName();
                debugLog(message);
                mHelper.setRestorePurchasesError(message);
                return;
            }

            // A failed query records an error and returns without touching the premium flag.
            if (response != RESULT_OK) {
                String message = getResultDescription(response);
                debugLog("getPurchases() failed: " + message);
                mHelper.setRestorePurchasesError("Recovery purchase failed: " + message);
                return;
            }

            // All three parallel lists are required; entry i of each describes the same purchase.
            if (!ownedItems.containsKey(INAPP_ITEM_LIST) ||
                    !ownedItems.containsKey(INAPP_PURCHASE_DATA_LIST) ||
                    !ownedItems.containsKey(INAPP_SIGNATURE_LIST)) {
                errorLog("Bundle returned from getPurchases() doesn't contain required fields.");
                mHelper.setRestorePurchasesError("Bundle returned from getPurchases() doesn't contain required fields.");
                return;
            }

            ArrayList<String> ownedSkus = ownedItems.getStringArrayList(INAPP_ITEM_LIST);
            ArrayList<String> purchaseDataList = ownedItems.getStringArrayList(INAPP_PURCHASE_DATA_LIST);
            ArrayList<String> signatureList = ownedItems.getStringArrayList(INAPP_SIGNATURE_LIST);

            String targetSKU = mHelper.getActivity().getPremiumSKU();

            if (ownedSkus != null && purchaseDataList != null && signatureList != null) {
                // Uses the shortest list so no index overruns; for example sizes 3, 2 and 3 give
                // count 2.
                int count = Math.min(purchaseDataList.size(), Math.min(ownedSkus.size(), signatureList.size()));
                for (int i = 0; i < count; ++i) {
                    String sku = ownedSkus.get(i);
                    // The first entry matching the target SKU ends the whole search via the return
                    // below, whether or not it verifies.
                    if (targetSKU.equals(sku)) {
                        String purchaseData = purchaseDataList.get(i);
                        String signature = signatureList.get(i);

                        if (verifyPurchase(purchaseData, signature)) {
                            debugLog("Sku is owned: " + sku);

                            String token = "";
                            String orderId = "";
                            long time = 0;

                            try {
                                JSONObject parsedJson = new JSONObject(purchaseData);
                                // Prefers the "token" field and falls back to "purchaseToken"; the
                                // result is only checked for emptiness and logged.
                                token = parsedJson.optString("token",
                                        parsedJson.optString("purchaseToken"));
                                orderId = parsedJson.optString("orderId");
                                time = parsedJson.optLong("purchaseTime");
                                if (TextUtils.isEmpty(token)) {
                                    debugLog("BUG: empty/null token!\n\tPurchase data: " + purchaseData);
                                }
                            } catch (JSONException e) {
                                // A parse failure still leaves premium set below, with orderId ""
                                // and time 0.
                                e.printStackTrace();
                            }

                            mHelper.setPremium(true);
                            mHelper.setPurchaseDetails(orderId, time);
                        } else {
                            debugLog("Purchase signature verification **FAILED**. Not adding item.\n" +
                                    "\tPurchase data: " + purchaseData + "\n" +
                                    "\tSignature: " + signature);
                            mHelper.setRestorePurchasesError(
                                    "Purchase signature verification **FAILED**<br>"
                                            + "Purchase data: " + purchaseData + "<br>"
                                            + "Signature: " + signature);
                        }
                        // Later entries and pages are not examined once the target SKU has been
                        // seen.
                        return;
                    }
                }
            }

            // A null or empty token means this was the last page and ends the loop.
            continueToken = ownedItems.getString(INAPP_CONTINUATION_TOKEN);
            debugLog("Continuation token: " + continueToken);

        } while (!TextUtils.isEmpty(continueToken));

        // Reached only when no page contained the target SKU.
        mHelper.setPremium(false);
    }
}
