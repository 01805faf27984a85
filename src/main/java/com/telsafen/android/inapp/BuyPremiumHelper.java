/*
 * Runs the purchase flow for the activity's premium SKU and reports the outcome to the shared
 * PremiumHelper. When the inherited billing base reports the service connected,
 * onBillingServiceConnected asks the service for a buy intent and launches it through the helper's
 * activity. The activity's result must then be passed to onActivityResult, which checks the
 * response code, requires purchase data and a signature, and verifies them. Every failure path
 * ends in onPurchaseFailure; only a verified purchase reaches onPurchaseSuccess.
 */
package com.telsafen.android.inapp;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;

class BuyPremiumHelper extends InAppBilling {
    /**
     * Receives the success and failure callbacks and supplies the activity and premium SKU; its
     * activity is also what the base constructor receives.
     */
    private final PremiumHelper mHelper;

    BuyPremiumHelper(PremiumHelper helper, String key) {
        super(helper.getActivity(), key);
        mHelper = helper;
    }

    @Override
    protected String getTag() {
        return BuyPremiumHelper.class.getSimpleName();
    }

    @Override
    protected void onBillingServiceConnected() {
        String sku = mHelper.getActivity().getPremiumSKU();
        try {
            debugLog("Constructing buy intent for " + sku + ", item type: " + ITEM_TYPE_INAPP);

            // Asks for a buy intent with API version 3 and an empty developer payload; a
            // RemoteException from this call is reported by the catch below.
            Bundle buyIntentBundle = getService().getBuyIntent(3, mActivity.getPackageName(), sku, ITEM_TYPE_INAPP, "");

            int response;
            // The response code may be absent, an Integer or a Long: absent counts as OK, a Long
            // is narrowed to int, and any other type aborts with a failure naming that class.
            Object object = buyIntentBundle.get(RESPONSE_CODE);
            if (object == null) {
                debugLog("Bundle with null response code, assuming OK (known issue)");
                response = RESULT_OK;
            } else if (object instanceof Integer) {
                response = ((Integer) object);
            } else if (object instanceof Long) {
                response = (int) ((Long) object).longValue();
            } else {
                errorLog("Unexpected type for bundle response code.");
                errorLog(object.getClass().getName());
                mHelper.onPurchaseFailure("Unexpected type for bundle response code: " + object.getClass().getName());
                return;
            }
            // Any non-OK code stops here, before the bundle's intent is read.
            if (response != RESULT_OK) {
                mHelper.onPurchaseFailure("Unable to buy item, Error response: " + getResultDescription(response));
                return;
            }

            PendingIntent pendingIntent = buyIntentBundle.getParcelable(BUY_INTENT);
            debugLog("Launching buy intent for " + sku);
            if (pendingIntent == null) {
                errorLog("pendingIntent == null");
                mHelper.onPurchaseFailure("Failed to send intent (pendingIntent == null).");
                return;
            }
            // Launches the purchase screen with request code 1001 and no extra flags; nothing is
            // reported on success here, so the outcome arrives only through onActivityResult.
            mActivity.startIntentSenderForResult(
                    pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);

        } catch (IntentSender.SendIntentException e) {
            errorLog("SendIntentException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            mHelper.onPurchaseFailure("Failed to send intent.");
        } catch (RemoteException e) {
            errorLog("RemoteException while launching purchase flow for sku " + sku);
            e.printStackTrace();
            mHelper.onPurchaseFailure("Remote exception while starting purchase flow");
        }
    }

    @Override
    protected void onBillingServiceUnavailable(String errorMessage) {
        // Reports a fixed message; the errorMessage argument is not passed on.
        mHelper.onPurchaseFailure("Remote exception while starting purchase flow");
    }

    /**
     * requestCode carries the activity result code: it is compared with Activity.RESULT_OK and
     * RESULT_CANCELED, while the billing response is read from the extras. A null Intent fails at
     * once.
     */
    void onActivityResult(int requestCode, Intent data) {
        if (data == null) {
            errorLog("Null data in in-app billing activity result.");
            mHelper.onPurchaseFailure("Null data in in-app billing result");
            return;
        }

        int response;
        // Missing extras and a missing response code both count as OK, leaving the result code and
        // the data checks below to decide.
        if (data.getExtras() == null) {
            errorLog("Intent with no response code, assuming OK (known issue)");
            response = RESULT_OK;
        } else {
            Object object = data.getExtras().get(RESPONSE_CODE);
            if (object == null) {
                errorLog("Intent with no response code, assuming OK (known issue)");
                response = RESULT_OK;
            } else if (object instanceof Integer) {
                response = ((Integer) object);
            } else if (object instanceof Long) {
                response = (int) ((Long) object).longValue();
            } else {
                String message = "Unexpected type (" +
                        object.getClass().getName() + ") for intent response code.";
                errorLog(message);
                mHelper.onPurchaseFailure(message);
                return;
            }
        }
        String purchaseData = data.getStringExtra(INAPP_PURCHASE_DATA);
        String dataSignature = data.getStringExtra(INAPP_SIGNATURE);

        // Only an OK result with an OK response checks the purchase; for example an OK result with
        // a non-OK response takes the next branch, and a cancel reports "User canceled." whatever
        // the response.
        if (requestCode == Activity.RESULT_OK && response == RESULT_OK) {
            debugLog("Successful resultcode from purchase activity.\n" +
                            "Purchase data: " + purchaseData + "\n" +
                            "Data signature: " + dataSignature + "\n" +
                            "Extras: " + data.getExtras() + "\n" +
                            "Expected item type: " + ITEM_TYPE_INAPP);

            // Verification needs both strings, so either one missing is a failure rather than a
            // success.
            if (purchaseData == null || dataSignature == null) {
                errorLog("BUG: either purchaseData or dataSignature is null.");
                debugLog("Extras: " + data.getExtras());
                mHelper.onPurchaseFailure("In-app billing returned null purchaseData or dataSignature");
                return;
            }

            // verify signature
            if (!verifyPurchase(purchaseData, dataSignature)) {
                errorLog("Purchase signature verification FAILED");
                mHelper.onPurchaseFailure("Signature verification failed");
                return;
            }

            // Success is reported only after verifyPurchase accepts the data and signature pair.
            debugLog("Purchase signature successfully verified.");
            mHelper.onPurchaseSuccess();
        } else if (requestCode == Activity.RESULT_OK) {
            // result code was OK, but in-app billing response was not OK.
            debugLog("Result code was OK but in-app billing response was not OK: " +
                    getResultDescription(response));
            mHelper.onPurchaseFailure("Problem purchasing item.");
        } else if (requestCode == Activity.RESULT_CANCELED) {
            debugLog("Purchase canceled - Response: " + getResultDescription(response));
            mHelper.onPurchaseFailure("User canceled.");
        } else {
            // Reached for any result code other than OK or CANCELED.
            errorLog("Purchase failed. Result code: " + Integer.toString(requestCode)
                    + ". Response: " + getResultDescription(response));
            mHelper.onPurchaseFailure("Unknown purchase response.");
        }
    }
}
