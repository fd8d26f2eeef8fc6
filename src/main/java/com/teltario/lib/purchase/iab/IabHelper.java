/*
 * Setup, queries and purchases share one bound service: startSetup binds it and sets mSetupDone
 * from isBillingSupported, queryInventory refuses to run until that flag is set, and dispose
 * unbinds and clears everything. A purchase starts in launchPurchaseFlow, which remembers the
 * request code and listener, and finishes when the activity forwards its result to
 * handleActivityResult. Owned items and buy results pass through verifyPurchase before they are
 * reported as good. Outcomes are IabResults, thrown inside an IabException from queryInventory,
 * and getResponseDesc turns their codes into text; codes from -1001 down belong to this class.
 */
package com.teltario.lib.purchase.iab;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;
import com.teltario.lib.purchase.utils.LogUtils;

import org.json.JSONException;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Talks to the store's in-app billing service (API 3): binds it, asks what is owned and what the
 * products cost, and runs the buy flow. Every purchase must carry the store's signature, checked
 * against the app's public key; unsigned or wrongly signed purchases are not accepted.
 */
public class IabHelper {
    private static final String TAG = "IabHelper";
    static final String ITEM_TYPE_INAPP = "inapp";
    static final int API_VERSION = 3;

    /**
     * Set only when the bound service reports billing as supported (response 0); dispose clears
     * it.
     */
    public boolean mSetupDone = false;
    Context mContext;
    IInAppBillingService mService;
    ServiceConnection mServiceConn;
    String mSignatureBase64;
    /**
     * Code of the pending buy flow; handleActivityResult ignores results that carry any other
     * code.
     */
    int mRequestCode;
    /**
     * Non-null only while a buy flow is pending, and cleared as soon as its result is handled, so
     * each result is delivered once.
     */
    OnIabPurchaseFinishedListener mPurchaseListener;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public IabHelper(Context ctx, String base64PublicKey) {
        // Holding the application context lets the service binding outlive the activity that
        // created the helper.
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // Stays 3 (billing unavailable) when the binder can't be turned into the service,
                // and becomes -1001 if the support check throws.
                int response = 3;
                if (mService != null) {
                    try {
                        response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    } catch (RemoteException e) {
                        response = -1001;
                    }
                }
                // The listener hears the outcome here, asynchronously, once the platform connects;
                // a failed bind is reported further down instead.
                mSetupDone = response == 0;
                if (listener != null) {
                    listener.onIabSetupFinished(new IabResult(response, mSetupDone ? "Setup successful." : "Billing service unavailable."));
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // setPackage restricts the binding to the store's own package.
        serviceIntent.setPackage("com.android.vending");
        boolean bound = false;
        try {
            bound = mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
        } catch (SecurityException e) {
            LogUtils.e(TAG, "Bind billing service fail: " + e);
        }
        // When binding fails or throws, the connection is dropped so dispose won't try to unbind
        // it, and the listener is told at once with code 3.
        if (!bound) {
            mServiceConn = null;
            if (listener != null) {
                listener.onIabSetupFinished(new IabResult(3, "Billing service unavailable on device."));
            }
        }
    }

    public void dispose() {
        mSetupDone = false;
        if (mServiceConn != null && mContext != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
                                   OnIabPurchaseFinishedListener listener, String extraData) {
        IabResult result;
        try {
            // Needs a connected service; the reply bundle holds a response code and, on success,
            // the PendingIntent of the store's buy screen.
            Bundle buyIntentBundle = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
            int response = getResponseCodeFromBundle(buyIntentBundle);
            if (response != 0) {
                result = new IabResult(response, "Unable to buy item");
            } else {
                PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                // Stored only once the intent is ready, so a failed start leaves the earlier code
                // and listener untouched and reports through the listener below.
                mRequestCode = requestCode;
                mPurchaseListener = listener;
                // The result returns to the activity's onActivityResult, which must pass it to
                // handleActivityResult to finish the flow.
                act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
        } catch (IntentSender.SendIntentException e) {
            result = new IabResult(-1004, "Failed to send intent.");
        } catch (RemoteException e) {
            result = new IabResult(-1001, "Remote exception while starting purchase flow");
        }
        if (listener != null) {
            listener.onIabPurchaseFinished(result, null);
        }
    }

    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // Returns false for results that don't belong to a pending buy flow, so the caller can
        // handle them itself.
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before any callback; if the listener starts another purchase, its new listener
        // is not wiped afterwards.
        mPurchaseListener = null;
        // A missing response code counts as 0 (OK), and a null intent also gives 0, which leaves
        // resultCode to decide.
        int response = data == null ? 0 : getResponseCodeFromBundle(data.getExtras());
        if (resultCode != Activity.RESULT_OK || response != 0) {
            // A cancel on the buy screen becomes -1005; any other failure passes the store's code
            // on, for example 7 when the item is already owned.
            listener.onIabPurchaseFinished(new IabResult(resultCode == Activity.RESULT_CANCELED ? -1005 : response,
                    "Purchase not completed."), null);
            return true;
        }
        String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
        String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
        if (purchaseData == null) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "No purchase data in IAB result"), null);
            return true;
        }
        try {
            Purchase purchase = new Purchase(ITEM_TYPE_INAPP, purchaseData, signature);
            // The Purchase is parsed before the check, so a failed verification still hands the
            // caller the parsed purchase along with -1003; unparsable data gives -1002 with no
            // purchase.
            if (!verifyPurchase(purchaseData, signature)) {
                listener.onIabPurchaseFinished(new IabResult(-1003, "Signature verification failed for sku " + purchase.getSku()), purchase);
                return true;
            }
            listener.onIabPurchaseFinished(new IabResult(0, "Success"), purchase);
        } catch (JSONException e) {
            listener.onIabPurchaseFinished(new IabResult(-1002, "Failed to parse purchase data."), null);
        }
        return true;
    }

    public Inventory queryInventory(boolean querySkuDetails, List<String> moreSkus) throws IabException {
        if (!mSetupDone || mService == null) {
            throw new IabException(-1008, "IAB helper is not set up.");
        }
        Inventory inv = new Inventory();
        try {
            // Owned items arrive in pages; each reply's continuation token requests the next page,
            // and an empty or missing token ends the loop.
            String continueToken = null;
            do {
                Bundle owned = mService.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continueToken);
                int response = getResponseCodeFromBundle(owned);
                if (response != 0) {
                    throw new IabException(response, "Error refreshing inventory (querying owned items).");
                }
                ArrayList<String> dataList = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                for (int i = 0; dataList != null && i < dataList.size(); ++i) {
                    // A signature list shorter than the data list leaves the extra items unsigned,
                    // so they fail verification and are skipped.
                    String signature = signatureList != null && i < signatureList.size() ? signatureList.get(i) : null;
                    if (verifyPurchase(dataList.get(i), signature)) {
                        inv.addPurchase(new Purchase(ITEM_TYPE_INAPP, dataList.get(i), signature));
                    } else {
                        LogUtils.w(TAG, "Purchase signature verification failed, not adding item.");
                    }
                }
                continueToken = owned.getString("INAPP_CONTINUATION_TOKEN");
            } while (!TextUtils.isEmpty(continueToken));

            if (querySkuDetails) {
                // Prices are requested for every owned sku plus the extra ones, each only once; an
                // empty list skips the call.
                ArrayList<String> skuList = new ArrayList<String>(inv.getAllOwnedSkus());
                if (moreSkus != null) {
                    for (String sku : moreSkus) {
                        if (!skuList.contains(sku)) {
                            skuList.add(sku);
                        }
                    }
                }
                if (!skuList.isEmpty()) {
                    Bundle query = new Bundle();
                    query.putStringArrayList("ITEM_ID_LIST", skuList);
                    Bundle details = mService.getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
                    int response = getResponseCodeFromBundle(details);
                    if (response != 0) {
                        throw new IabException(response, "Error refreshing inventory (querying prices of items).");
                    }
                    ArrayList<String> detailsList = details.getStringArrayList("DETAILS_LIST");
                    for (int i = 0; detailsList != null && i < detailsList.size(); ++i) {
                        inv.addSkuDetails(new SkuDetails(ITEM_TYPE_INAPP, detailsList.get(i)));
                    }
                }
            }
        } catch (RemoteException e) {
            // Remote and JSON failures are rethrown as IabException with the helper codes -1001
            // and -1002.
            throw new IabException(-1001, "Remote exception while refreshing inventory.");
        } catch (JSONException e) {
            throw new IabException(-1002, "Error parsing JSON response while refreshing inventory.");
        }
        return inv;
    }

    /**
     * The purchase data must be signed (SHA1withRSA) by the key the app was given.
     */
    boolean verifyPurchase(String signedData, String signature) {
        // Missing data, a missing signature or a missing app key each count as unverified.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(signature) || TextUtils.isEmpty(mSignatureBase64)) {
            return false;
        }
        try {
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT)));
            Signature sig = Signature.getInstance("SHA1withRSA");
            sig.initVerify(key);
            // getBytes uses the platform default charset, which on Android is UTF-8.
            sig.update(signedData.getBytes());
            return sig.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            LogUtils.e(TAG, "Signature verification fail: " + e);
            return false;
        }
    }

    int getResponseCodeFromBundle(Bundle b) {
        // An absent code means OK (0); some replies carry it as a Long, which is narrowed to int.
        Object o = b == null ? null : b.get("RESPONSE_CODE");
        if (o == null) {
            return 0;
        }
        return o instanceof Integer ? (Integer) o : (int) ((Long) o).longValue();
    }

    public static String getResponseDesc(int code) {
        String[] iabMsgs = ("0:OK/1:User Canceled/2:Unknown/3:Billing Unavailable/4:Item unavailable/"
                + "5:Developer Error/6:Error/7:Item Already Owned/8:Item not owned").split("/");
        String[] iabhelperMsgs = ("0:OK/-1001:Remote exception during initialization/-1002:Bad response received/"
                + "-1003:Purchase signature verification failed/-1004:Send intent failed/-1005:User cancelled/"
                + "-1006:Unknown purchase response/-1007:Missing token/-1008:Unknown error").split("/");
        // Helper codes map by their distance below -1000: -1003 gives index 3, "-1003:Purchase
        // signature verification failed". Store codes 0 to 8 index the first table directly, and
        // any other code gets an "Unknown" text.
        if (code <= -1000) {
            int index = -1000 - code;
            return index >= 0 && index < iabhelperMsgs.length ? iabhelperMsgs[index] : code + ":Unknown IAB Helper Error";
        }
        return code >= 0 && code < iabMsgs.length ? iabMsgs[code] : code + ":Unknown";
    }
}
