package com.telsafen.android.inapp;

import android.content.Intent;
import android.util.Log;

import androidx.annotation.NonNull;

import com.telsafen.android.settings.Flag;
import com.telsafen.android.ui.Dialog;
import com.telsafen.android.ui.GameActivity;

/**
 * The activity's side of the premium purchase. checkPurchases restores premium from the purchases
 * the billing service reports (PurchaseChecker); buyPremium runs one purchase flow
 * (BuyPremiumHelper), whose result comes back through onActivityResult. Premium is stored in
 * Flag.PREMIUM and is set only for a purchase whose signature verifies against the key.
 */
public class PremiumHelper {
    private static final String TAG = "PremiumHelper";

    private final GameActivity mActivity;
    private final String mKey;
    private volatile boolean mBillingAvailable = false;
    private volatile String mRestorePurchasesError;
    private BuyPremiumHelper mBuyHelper;

    /**
     * @param key the Base64 public key of the app's Play listing that signs its purchases
     */
    public PremiumHelper(@NonNull GameActivity activity, String key) {
        mActivity = activity;
        mKey = key;
    }

    GameActivity getActivity() {
        return mActivity;
    }

    /**
     * Binds the billing service and restores premium from its purchases. Billing counts as
     * available once the service has answered.
     */
    public void checkPurchases() {
        new PurchaseChecker(this, mKey).start();
    }

    public boolean isBillingAvailable() {
        return mBillingAvailable;
    }

    public void buyPremium() {
        if (mBuyHelper != null)
            mBuyHelper.dispose();
        mBuyHelper = new BuyPremiumHelper(this, mKey);
        mBuyHelper.start();
    }

    /**
     * The result of the purchase activity (request code 1001).
     */
    public void onActivityResult(int resultCode, Intent data) {
        if (mBuyHelper != null)
            mBuyHelper.onActivityResult(resultCode, data);
        else
            Log.e(TAG, "Purchase result without a purchase");
    }

    void setBillingAvailable() {
        mBillingAvailable = true;
    }

    void setRestorePurchasesError(String message) {
        mRestorePurchasesError = message;
        Log.w(TAG, "Restore purchases: " + message);
    }

    void resetRestorePurchasesError() {
        mRestorePurchasesError = null;
    }

    void setPremium(boolean premium) {
        mActivity.getSettings().set(Flag.PREMIUM, premium);
    }

    void setPurchaseDetails(String orderId, long purchaseTime) {
        Log.i(TAG, "Premium order " + orderId + " purchased at " + purchaseTime);
    }

    void onPurchaseFailure(String message) {
        Log.w(TAG, "Purchase failed: " + message);
        endPurchase();
        mActivity.post(() -> Dialog.showMessage(mActivity, message));
    }

    void onPurchaseSuccess() {
        setPremium(true);
        endPurchase();
    }

    private void endPurchase() {
        if (mBuyHelper != null) {
            mBuyHelper.dispose();
            mBuyHelper = null;
        }
    }
}
