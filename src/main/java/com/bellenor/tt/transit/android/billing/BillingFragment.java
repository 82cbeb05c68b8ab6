/*
 * Wraps the Play Billing client in a retained fragment that connects when created, queries in-app
 * purchases, acknowledges and stores them as licenses, and starts purchase flows. Billing
 * callbacks that arrive while the fragment is not ready to commit fragments are deferred through
 * addPendingTask. Purchase requests made during setup are queued in pendingBillingTasks and run
 * once setup succeeds. The int state goes from setting up to queried when a purchase query
 * answers, and to unavailable or error on failed setup, disconnect or destroy; setup failures,
 * disconnects and processed purchase batches are announced through
 * OnBillingFragmentChangedReceiver. A static in-memory log buffer collects billing messages, is
 * written to a timestamped file on destroy, and is read back with earlier files by loadSavedLogs.
 */
package com.bellenor.tt.transit.android.billing;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.ProductDetailsResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.QueryProductDetailsParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.bellenor.liban.base.BaseBroadcastReceivers;
import com.bellenor.liban.dialog.SimpleDialogs;
import com.bellenor.liban.fragment.BaseRetainFragment;
import com.bellenor.liban.utils.LogUtils;
import com.bellenor.liban.viewmodel.BaseViewModel;
import com.bellenor.tt.transit.android.R;
import com.bellenor.tt.transit.android.common.GlobalContext;
import com.bellenor.tt.transit.android.db.LicenseDb;
import com.bellenor.tt.transit.android.style.CustomHtml;
import com.bellenor.tt.transit.android.utils.EncryptUtils;
import com.google.common.collect.ImmutableList;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Retained fragment so the connected client, state and pending tasks are kept across activity
 * recreation; one instance per activity is found or added by getInstance.
 */
public class BillingFragment extends BaseRetainFragment
{
    private static final String GA_CATEGORY = "Billing";

    public static final String FRAGMENT_TAG = BillingFragment.class.getName();

    /**
     * Values stored in state and exposed through getState; the receiver callbacks let observers
     * react when it changes.
     */
    public static final int STATE_SETTING_UP = 0;
    public static final int STATE_BILLING_UNAVAILABLE = 1;
    public static final int STATE_PURCHASES_QUERIED = 3;
    public static final int STATE_ERROR = 4;

    private GlobalContext gct;
    private Context context;
    private SimpleDialogs simpleDialogs;
    private BillingClient billingClient;

    /**
     * Reset to STATE_SETTING_UP in onCreate; becomes STATE_PURCHASES_QUERIED only inside the
     * queryPurchasesAsync callback, not when setup merely succeeds.
     */
    private int state = STATE_SETTING_UP;
    /**
     * -1 until the first purchase query answers, then holds that query's billing response code.
     */
    private int getPurchasesResponseCode = -1;

    /**
     * Purchase requests made while state is STATE_SETTING_UP; run in order and then cleared when
     * billing setup reports OK.
     */
    private final ArrayList<Runnable> pendingBillingTasks = new ArrayList<Runnable>();
    /**
     * Order id to the time an acknowledgement was last sent; entries are removed when the
     * acknowledgement response is handled, so the map holds only outstanding requests.
     */
    private final HashMap<String, DateTime> mapAcknowledgingPurchases = new HashMap<String, DateTime>();


    /**
     * Subdirectory name used both under external files and under the app's private directory; at
     * most MAX_LOG_FILES older files are kept when a new one is written.
     */
    private static final String LOG_DIR = "billing_log";
    private static final int MAX_LOG_FILES = 10;

    private static final String TAG = BillingFragment.class.getSimpleName();
    /**
     * Shared by all instances and guarded by the synchronized static methods; each entry is one
     * formatted line, flushed to disk and cleared in onDestroy.
     */
    private static final ArrayList<String> logs = new ArrayList<>();
    private static final DateTimeFormatter logsTimeFormatter = DateTimeFormat.forPattern("dd.MM HH:mm:ss:SSS");

    /**
     * Forwards to LogUtils and buffers a line of the form "<day.month time.millis> debug <tag>
     * <msg>" for later saving.
     */
    public static synchronized void logD(String tag, String msg)
    {
        LogUtils.d(tag, msg);

        StringBuilder sb = new StringBuilder(
            logsTimeFormatter.print(System.currentTimeMillis())).append(" debug ").append(tag)
            .append(" ").append(msg);

        logs.add(sb.toString());
    }

    /**
     * Same buffered line as logD but labelled " error ".
     */
    public static synchronized void logE(String tag, String msg)
    {
        LogUtils.d(tag, msg);

        StringBuilder sb = new StringBuilder(
            logsTimeFormatter.print(System.currentTimeMillis())).append(" error ").append(tag)
            .append(" ").append(msg);

        logs.add(sb.toString());
    }

    /**
     * Adds the throwable's message, when present, and its full stack trace on following lines of
     * the same buffered entry.
     */
    public static synchronized void logE(String tag, String msg, Throwable tr)
    {
        LogUtils.d(tag, msg);

        StringBuilder sb = new StringBuilder(
            logsTimeFormatter.print(System.currentTimeMillis())).append(" error ").append(tag)
            .append(" ").append(msg)
            .append("\n")
            .append(tr.getMessage() != null ? tr.getMessage() + "\n" : "")
            .append(Log.getStackTraceString(tr));

        logs.add(sb.toString());
    }

    /**
     * Builds one text dump: each saved .txt file from the external and then the internal log
     * directory, each wrapped by its name, followed by the not yet saved in-memory lines.
     */
    public static synchronized String loadSavedLogs(Context c)
    {
        StringBuilder res = new StringBuilder();

        String externalStorage = Environment.getExternalStorageState();
        boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorage);
        ArrayList<File> allFiles = new ArrayList<>();

        // External files are only listed when the storage is mounted; a failure here is logged and
        // the internal directory is still read.
        if (externalStorageAvailable)
        {
            try
            {
                File dir = c.getExternalFilesDir(LOG_DIR);
                dir.mkdirs();
                File[] files = dir.listFiles(new FilenameFilter()
                {
                    @Override
                    public boolean accept(File dir1, String filename)
                    {
                        return filename.endsWith(".txt");
                    }
                });

                for (File file : files)
                    allFiles.add(file);
            }
            catch (Exception ex)
            {
                BillingFragment.logE(BillingFragment.class.getSimpleName(),
                    "Error while getting external billing logs file list", ex);
            }
        }

        // getDir creates the private directory if needed, so this listing runs even when external
        // storage is absent.
        try
        {
            File dir = c.getDir(LOG_DIR, 0);
            dir.mkdirs();
            File[] files = dir.listFiles(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir1, String filename)
                {
                    return filename.endsWith(".txt");
                }
            });

            for (File file : files)
                allFiles.add(file);
        }
        catch (Exception ex)
        {
            BillingFragment.logE(BillingFragment.class.getSimpleName(),
                "Error while getting internal billing logs file list", ex);
        }

        // Files appear in the order listFiles returned them per directory, with no sorting; a file
        // that fails to read is logged and skipped, keeping any text already appended.
        for (File file : allFiles)
        {
            InputStreamReader in = null;
            BufferedReader reader = null;

            try
            {
                in = new InputStreamReader(new FileInputStream(file));
                reader = new BufferedReader(in);

                res.append(file.getName() + ":\n");

                String line;
                while ((line = reader.readLine()) != null)
                    res.append(line + "\n");

                res.append(file.getName() + "\n\n");

                reader.close();
            }
            catch (Exception ex)
            {
                BillingFragment.logE(TAG, "Error while reading file: " + file.getName(), ex);
            }
        }

        // The buffer is appended as is; buffered entries carry no trailing newline of their own.
        if (logs.size() > 0)
        {
            res.append("unsaved logs:\n");

            for (String log : logs)
                res.append(log);
        }

        return res.toString();
    }

    /**
     * Looks the fragment up by its class-name tag and adds a new one only when none is found, so
     * repeated calls from the same activity return the same instance once the add has been
     * committed.
     */
    public static BillingFragment getInstance(FragmentActivity act)
    {
        FragmentManager fm = act.getSupportFragmentManager();
        BillingFragment billingFragmentTmp = (BillingFragment)fm.findFragmentByTag(FRAGMENT_TAG);
        if (billingFragmentTmp == null)
        {
            billingFragmentTmp = new BillingFragment();
            fm.beginTransaction().add(billingFragmentTmp, FRAGMENT_TAG).commit();
        }

        return billingFragmentTmp;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // The application context is kept rather than the activity, since the fragment outlives
        // activity instances.
        gct = GlobalContext.get(getActivity());
        context = gct.getAndroidContext();
        simpleDialogs = BaseViewModel.loadFor(this).getSimpleDialogs();
        state = STATE_SETTING_UP;
        getPurchasesResponseCode = -1;

        // The purchases listener handles purchases completed through launchBillingFlow; results
        // are stored first and a dialog is shown afterwards only for a non-OK code.
        billingClient = BillingClient.newBuilder(context)
            .setListener(new PurchasesUpdatedListener()
            {
                @Override
                public void onPurchasesUpdated(final BillingResult res, final List<Purchase> purchases)
                {
                    // Re-runs this same callback later with the same arguments instead of touching
                    // dialogs or state while fragments can't be committed.
                    if (!isReadyToCommitFragments())
                    {
                        addPendingTask(() -> onPurchasesUpdated(res, purchases));
                        return;
                    }

                    logD(TAG, "purchases updated");

                    processPurchases(res, purchases);

                    // processPurchases has already logged and broadcast; this adds a user-facing
                    // message such as "res: 1" built from the raw response code.
                    if (res.getResponseCode() != BillingClient.BillingResponseCode.OK)
                    {
                        StringBuilder sb = new StringBuilder();
                        sb.append("res: ").append(res.getResponseCode());

                        showErrDialogUnableToFinishPurchase(sb.toString());
                    }
                }
            }).enablePendingPurchases().build();

        // Connection outcome decides the state: OK leaves STATE_SETTING_UP in place until the
        // purchase query answers, while unavailable or any other code drops the client and
        // broadcasts.
        billingClient.startConnection(new BillingClientStateListener()
        {
            @Override
            public void onBillingSetupFinished(final BillingResult res)
            {
                if (!isReadyToCommitFragments())
                {
                    addPendingTask(() -> onBillingSetupFinished(res));
                }
                else if (res.getResponseCode() == BillingClient.BillingResponseCode.OK)
                {
                    // Purchases are only queried here when resumed; otherwise state stays
                    // STATE_SETTING_UP and queued purchase requests keep waiting for it.
                    if (isResumed())
                        queryPurchasesIfCan();

                    // Queued requests run right after the query is started, before its
                    // asynchronous answer, so a request that still sees STATE_SETTING_UP is queued
                    // again.
                    for (Runnable task : pendingBillingTasks)
                        task.run();

                    pendingBillingTasks.clear();
                }
                else if (res.getResponseCode() == BillingClient.BillingResponseCode.BILLING_UNAVAILABLE)
                {
                    // Nulling the client marks it unusable; launchPurchaseFlowOrShowError then
                    // shows the unavailable message instead of calling it.
                    state = STATE_BILLING_UNAVAILABLE;
                    billingClient = null;
                    OnBillingFragmentChangedReceiver.sendBroadcast(context);
                } else {
                    // Any setup code other than OK or BILLING_UNAVAILABLE is treated as a generic
                    // error.
                    state = STATE_ERROR;
                    billingClient = null;
                    OnBillingFragmentChangedReceiver.sendBroadcast(context);
                }
            }

            @Override
            public void onBillingServiceDisconnected()
            {
                // A disconnect after setup moves to STATE_ERROR for good; nothing in this class
                // reconnects.
                if (!isReadyToCommitFragments())
                {
                    addPendingTask(this::onBillingServiceDisconnected);
                }
                else
                {
                    state = STATE_ERROR;
                    billingClient = null;
                    OnBillingFragmentChangedReceiver.sendBroadcast(context);
                }
            }
        });
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Refreshes purchases on every return to the foreground, but only after a first query has
        // completed.
        if (state == STATE_PURCHASES_QUERIED)
            queryPurchasesIfCan();
    }

    @Override
    public void onDestroy()
    {
        // Marks the fragment unusable before the logs are written so later callbacks see
        // STATE_ERROR.
        state = STATE_ERROR;
        billingClient = null;

        OutputStreamWriter ow = null;
        try
        {
            String fileName;

            String externalStorage = Environment.getExternalStorageState();
            boolean externalStorageAvailable = Environment.MEDIA_MOUNTED.equals(externalStorage);
            // Chooses the log directory on each destroy; getBillingLogPath prunes old files in
            // that directory and names the new one by the current millis.
            if (externalStorageAvailable)
                fileName = getBillingLogPath(context.getExternalFilesDir(LOG_DIR), MAX_LOG_FILES);
            else
                fileName = getBillingLogPath(context.getDir(LOG_DIR, 0), MAX_LOG_FILES);

            ow = new OutputStreamWriter(new FileOutputStream(fileName));

            for (String log : logs)
                ow.write(log + "\n");
        }
        catch (Exception ex)
        {
            logE(TAG, "Error while saving logs to file", ex);
        }
        finally
        {
            // Cleared even when writing failed, so a failed save loses those lines rather than
            // writing them again on the next destroy.
            logs.clear();
            if (ow != null)
            {
                try
                {
                    ow.close();
                }
                catch (IOException ex)
                {
                    logE(TAG, "Error while closing logs file", ex);
                }
            }
        }
        super.onDestroy();
    }

    /**
     * Lets activities expose their BillingFragment to other components.
     */
    public interface IBillingFragmentActivity
    {
        public BillingFragment getBillingFragment();
    }

    /**
     * Local broadcast used as a change signal; subclasses implement onBillingFragmentChanged and
     * then read getState or the license store themselves.
     */
    public abstract static class OnBillingFragmentChangedReceiver extends BaseBroadcastReceivers.BaseLocalReceiverProt
    {
        private static final String ACTION = OnBillingFragmentChangedReceiver.class.getName() + ".ACTION";

        public OnBillingFragmentChangedReceiver()
        {
            super(ACTION);
        }
        /**
         * Fires the callback once right after a successful registration, so a new subscriber
         * handles the current state without waiting for the next broadcast.
         */
        @Override
        public boolean register(Context context)
        {
            boolean res = super.register(context);
            if (res)
                onBillingFragmentChanged();

            return res;
        }

        /**
         * Carries no extras; receivers only learn that something changed.
         */
        public static void sendBroadcast(Context context)
        {
            sendBroadcast(context, new Intent(ACTION));
        }

        @Override
        public void onReceiveRegistered(Context context, Intent intent)
        {
            onBillingFragmentChanged();
        }

        public abstract void onBillingFragmentChanged();
    }

    public int getState()
    {
        return state;
    }

    /**
     * True until setup fails or a purchase query has answered, that is while stored licenses may
     * still be incomplete.
     */
    public boolean isBeforeAddingLicenses()
    {
        return state == STATE_SETTING_UP;
    }

    /**
     * -1 while no purchase query has answered yet.
     */
    public int getGetPurchasesResponseCode()
    {
        return getPurchasesResponseCode;
    }

    /**
     * Dispatches on state: queues during setup, shows a message when billing is unavailable or
     * failed, and otherwise looks up the product and launches the flow; payload ends up in the
     * flow's account id.
     */
    public void launchPurchaseFlowOrShowError(final String productId, final String payload)
    {
        // Deferred through the base class when fragments can't be committed, separately from the
        // setup queue below.
        if (!isReadyToCommitFragments())
        {
            addPendingTask(() -> launchPurchaseFlowOrShowError(productId, payload));
            return;
        }

        switch (state)
        {
            case STATE_SETTING_UP:
                // Re-enters this method once setup succeeds; see the queue handling in
                // onBillingSetupFinished.
                pendingBillingTasks.add(() -> launchPurchaseFlowOrShowError(productId, payload));
                break;
            case STATE_BILLING_UNAVAILABLE:
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLaunchPurchaseStart", "BillingUnavailable", 0);
                simpleDialogs.showMsgNoTitle(CustomHtml.fromHtml(context, getString(R.string.billing_fragment_billing_service_unavailable)));
                break;
            case STATE_ERROR:
                gct.getAnalytics().sendEvent(GA_CATEGORY, "OnLaunchPurchaseStart", "StateError", 0);
                // The message template's "^d^" marker is replaced with a short reason, here
                // "(STATE_ERROR)", and the other branches use the same pattern.
                simpleDialogs.showErrorMsg(CustomHtml.fromHtml(context, getString(R.string.billing_fragment_unable_to_start_buying_item).replace("^d^", "(STATE_ERROR)")));
                break;
            case STATE_PURCHASES_QUERIED:
                // Progress dialog stays up until the product details answer arrives; it is hidden
                // only on an OK query result.
                simpleDialogs.showProgressDialog(getString(R.string.loading), false);

                // A single in-app product is requested by id.
                ImmutableList productList = ImmutableList.of(
                        QueryProductDetailsParams.Product.newBuilder()
                                .setProductId(productId)
                                .setProductType(BillingClient.ProductType.INAPP)
                                .build()
                );
                QueryProductDetailsParams queryProductDetailsParams =
                        QueryProductDetailsParams.newBuilder()
                                .setProductList(productList)
                                .build();
                billingClient.queryProductDetailsAsync(queryProductDetailsParams, new ProductDetailsResponseListener()
                {
                    @Override
                    public void onProductDetailsResponse(BillingResult res, List<ProductDetails> productDetailsList)
                    {
                        if (!isReadyToCommitFragments())
                        {
                            addPendingTask(() -> onProductDetailsResponse(res, productDetailsList));
                            return;
                        }

                        if (res.getResponseCode() == BillingClient.BillingResponseCode.OK)
                        {
                            simpleDialogs.hideProgressDialog();

                            // An OK answer can still list no products, for example for an unknown
                            // id, which is shown as "(products: 0)".
                            if (productDetailsList.size() > 0)
                            {
                                // The account id is "payload|<current millis>", then encrypted; if
                                // encryption throws, the unencrypted string is sent.
                                String obfuscatedAccountId = payload + "|" + System.currentTimeMillis();
                                try
                                {
                                    obfuscatedAccountId = EncryptUtils.encrypt(obfuscatedAccountId, "REPLACE_WITH_KEY");
                                }
                                catch(Exception ex)
                                {
                                    logE(TAG, "Error while obfuscating payload", ex);
                                }

                                // Only the first returned product is purchased.
                                BillingFlowParams billingFlowParams = BillingFlowParams.newBuilder()
                                    .setObfuscatedAccountId(obfuscatedAccountId)
                                    .setProductDetailsParamsList(
                                        ImmutableList.of(
                                            BillingFlowParams.ProductDetailsParams.newBuilder()
                                                .setProductDetails(productDetailsList.get(0))
                                                .build()
                                        )
                                    )
                                    .build();
                                // A launch result only reports whether the flow started; the
                                // purchase result arrives later in onPurchasesUpdated.
                                BillingResult res2 = billingClient.launchBillingFlow(getActivity(), billingFlowParams);

                                int responseCode = res2.getResponseCode();

                                if (responseCode != BillingClient.BillingResponseCode.OK)
                                {
                                    // For example a launch code of 7 shows the message with
                                    // "(launch: 7)".
                                    simpleDialogs.showErrorMsg(CustomHtml.fromHtml(context, getString(R.string.billing_fragment_unable_to_start_buying_item).replace("^d^", "(launch: " + responseCode + ")")));
                                }
                            } else {
                                simpleDialogs.showErrorMsg(CustomHtml.fromHtml(context, getString(R.string.billing_fragment_unable_to_start_buying_item).replace("^d^", "(products: 0)")));
                            }
                        }
                        else
                        {
                            // Non-OK lookups leave the progress dialog visible while the error
                            // message is shown.
                            simpleDialogs.showErrorMsg(CustomHtml.fromHtml(context, getString(R.string.billing_fragment_unable_to_start_buying_item).replace("^d^", "(queryRes: " + res.getResponseCode() + ")")));
                        }
                    }
                });

                break;
            default:
                // Reached only for state values other than the four constants.
                throw new RuntimeException("Not implemented");
        }
    }


    /**
     * Deletes the oldest .txt files so that at most maxLogFiles remain before the new one, then
     * returns a path named by the current millis; names sort as times while their digit count is
     * equal.
     */
    private String getBillingLogPath(File dir, int maxLogFiles)
    {
        dir.mkdirs();

        String fileName = System.currentTimeMillis() + ".txt";

        File[] files = dir.listFiles((dir1, filename) -> filename.endsWith(".txt"));
        Arrays.sort(files, (file1, file2) -> file1.getName().compareTo(file2.getName()));

        // With 12 existing files and a limit of 10 the loop runs for i = 0 and 1, deleting the two
        // earliest names; the new file then makes 11 on disk.
        for (int i = 0; i < files.length - maxLogFiles; i++)
        {
            files[i].delete();
        }

        return dir.getPath() + "/" + fileName;
    }

    /**
     * Runs only from setting up or queried, so a failed or unavailable state never touches the
     * nulled client.
     */
    private void queryPurchasesIfCan()
    {
        if (!isReadyToCommitFragments())
            return;

        if (state == STATE_SETTING_UP || state == STATE_PURCHASES_QUERIED)
        {
            billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(BillingClient.ProductType.INAPP).build(),
                (res, purchases) -> {
                // The first answer, OK or not, moves state to queried, which enables purchases and
                // later onResume refreshes.
                state = STATE_PURCHASES_QUERIED;
                getPurchasesResponseCode = res.getResponseCode();
                processPurchases(res, purchases);
            });
        }
    }

    /**
     * Stores every purchased item as a license, acknowledges unacknowledged ones, reports the
     * count to analytics and always ends with a change broadcast; pending or other states are only
     * logged.
     */
    private void processPurchases(final BillingResult res, final List<Purchase> purchases)
    {
        if (!isReadyToCommitFragments())
        {
            addPendingTask(() -> processPurchases(res, purchases));
            return;
        }

        // On a non-OK code the purchase list is not read, and the license store is left unchanged.
        if (res.getResponseCode() == BillingClient.BillingResponseCode.OK)
        {
            logD(TAG, "processPurchases - OK: purchases count: " + purchases.size());

            final ArrayList<LicenseDb.License> licenses = new ArrayList<>();
            for (final Purchase purchase : purchases)
            {
                if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED)
                {
                    // acknowledge again only if no acknowledgement for this order is pending or the last one is older than 30 s
                    if (!purchase.isAcknowledged() && (!mapAcknowledgingPurchases.containsKey(purchase.getOrderId())
                        || mapAcknowledgingPurchases.get(purchase.getOrderId()).plusSeconds(30).isBeforeNow()))
                    {
                        // Timestamp recorded before sending so a further query inside the window
                        // does not send a duplicate request for the same order.
                        mapAcknowledgingPurchases.put(purchase.getOrderId(), DateTime.now());
                        AcknowledgePurchaseParams acknowledgePurchaseParams =
                                AcknowledgePurchaseParams.newBuilder()
                                        .setPurchaseToken(purchase.getPurchaseToken())
                                        .build();

                        billingClient.acknowledgePurchase(acknowledgePurchaseParams, new AcknowledgePurchaseResponseListener()
                        {
                            @Override
                            public void onAcknowledgePurchaseResponse(final BillingResult res)
                            {
                                // The deferred response re-runs with the same result, so the map
                                // entry is removed only when it is finally handled.
                                if (!isReadyToCommitFragments())
                                {
                                    addPendingTask(() -> onAcknowledgePurchaseResponse(res));
                                    return;
                                }

                                // Removal happens on success and failure alike, so a failed
                                // acknowledgement is sent again on the next processed batch.
                                mapAcknowledgingPurchases.remove(purchase.getOrderId());

                                if (res.getResponseCode() == BillingClient.BillingResponseCode.OK)
                                {
                                    logD(TAG, "onAcknowledgePurchaseResponse - OK");
                                } else {
                                    logE(TAG, "onAcknowledgePurchaseResponse - ERROR: " + res.getResponseCode());
                                    simpleDialogs.showErrorMsg(getString(R.string.billing_fragment_unable_to_acknowledge_purchase) + "\n(" + res.getResponseCode() + ")");
                                }
                            }
                        });
                    }
                    // A purchased item becomes a license whether or not its acknowledgement has
                    // completed, built from the raw purchase JSON and its signature.
                    LicenseDb.License license;
                    licenses.add(license = new LicenseDb.License(purchase.getOriginalJson(), purchase.getSignature()));

                    logD(TAG, "License added:\n" + license.getLicense() + "\n\nSignature:\n" + license.getSignature());
                }
                else
                {
                    logD(TAG, "License NOT added - purchase state: " + purchase.getPurchaseState() + "\n" + purchase.getOriginalJson() + "\n\nSignature:\n" + purchase.getSignature());
                }
            }

            // Called even when the list is empty, for example when all purchases are pending.
            gct.getLicenseDb().addLicenses(licenses);

            // The event value is the number of licenses added in this batch.
            gct.getAnalytics().sendEvent(GA_CATEGORY, "OnGetPurchases", "ResponseCode:" + res.getResponseCode(), licenses.size());
        }
        else
        {
            logD(TAG, "processPurchases - error: " + res.getResponseCode() + ", debugMsg: " + res.getDebugMessage());
        }


        // Sent for OK and error results alike, so observers refresh after every processed batch.
        OnBillingFragmentChangedReceiver.sendBroadcast(context);
    }

    private void showErrDialogUnableToFinishPurchase(String details)
    {
        // The template's "^d^" marker is filled with the support email string and details, when
        // not empty, follow after a blank line.
        StringBuilder msgSb = new StringBuilder(getString(R.string.billing_fragment_unable_to_finish_buying_item).replace("^d^", getString(R.string.email_support)));
        if (!TextUtils.isEmpty(details))
            msgSb.append("\n\n").append(details);

        simpleDialogs.showErrorMsg(msgSb.toString());

    }
}
