/*
 * Activity that shows a list of GDPR policy dialogs one at a time, plus a progress view while the
 * list is awaited and an error dialog when it cannot be shown. The list arrives through a Vector
 * stored in bfgSettings under SHOW_POLICIES_FLAG, or through a SHOW_POLICIES_NOTIFICATION carrying
 * a Bundle. Each accept or decline notification advances mCurrentDialogIndex. After the last
 * policy it posts POLICIES_COMPLETED_NOTIFICATION and finishes. A static registry tracks which
 * hosts are started, so isShowing can answer without a reference to the host. Fragment changes
 * requested while the app is not resumed are parked in a static pending transaction. Only the host
 * that queued that transaction commits it in onResume or drops it in onDestroy.
 */
package com.telvator.bfglib.bfgGdpr;

import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgManager;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgUtils;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

public class bfgGdprDialogHost extends bfgActivity {
    private static final String TAG = bfgGdprDialogHost.class.getSimpleName();

    private static final String DIALOG_FRAGMENT_KEY = "gdpr_dialog_fragment";
    private static final String POLICY_INDEX_KEY = "gdpr_policy_index";
    public static final String DIALOG_CONFIGS_ARG = "gdpr_dialog_configs";
    private static final String SHOWING_PROGRESS_KEY = "gdpr_showing_progress";
    private static final String GDPR_DIALOG_FRAGMENT_TAG = "gdpr_dialog_tag";
    /**
     * The FLAG keys are bfgSettings keys and the NOTIFICATION names are notification names. Some
     * pairs share the same string.
     */
    static final String FINISH_DIALOG_FLAG = "gdpr_finish_dialog";
    static final String FINISH_DIALOG_NOTIFICATION = "gdpr_finish_dialog";
    static final String SHOW_POLICIES_FLAG = "gdpr_show_policies";
    static final String SHOW_POLICIES_NOTIFICATION = "gdpr_show_policies";
    static final String SHOW_ERROR_NOTIFICATION = "gdpr_show_error";
    static final String DIALOG_TITLE_KEY = "title";
    static final String DIALOG_MESSAGE_KEY = "message";
    public static final String POLICIES_COMPLETED_NOTIFICATION = "gdpr_policies_completed";
    /* package */ static final String DIALOG_DESTROYED_NOTIFICATION = "gdpr_dialog_destroyed";

    /**
     * Policies in display order; mCurrentDialogIndex points at the one shown now. Both are saved
     * and restored across recreation.
     */
    private Vector<bfgGdprConfig.bfgGdprPolicyConfig> mDialogConfigs = new Vector<>();
    private int mCurrentDialogIndex;
    private FrameLayout mRootLayout;
    /**
     * Makes showPolicies act once per host instance, whether it is reached from settings at
     * creation or from a later notification.
     */
    private boolean mWasShowPoliciesCalled = false;
    private Fragment mCurrentDialog;
    private boolean mIsShowingProgress = false;

    /**
     * Keys are host hashCodes, values are placeholder objects; a host is present from
     * onCreate/onStart until onStop/onDestroy.
     */
    private static final SparseArray<Object> sHashesOfShowingDialogs = new SparseArray<>();
    /**
     * Static; a transaction queued while the app was paused is committed when the host that
     * queued it resumes.
     */
    private static FragmentTransaction sPendingFragmentTransaction = null;
    /**
     * Records which transaction this host put into sPendingFragmentTransaction, so a different
     * host never commits or clears it.
     */
    private FragmentTransaction mQueuedFragmentTransaction = null;

    public static boolean isShowing() {
        return sHashesOfShowingDialogs.size() > 0;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Must come before super.onCreate and setContentView, since window features cannot be
        // requested once content exists.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        // A null notification center means the process was recreated without the SDK's singletons,
        // so there is nothing to wire the dialog to.
        if (NSNotificationCenter.defaultCenter() == null) {
            bfgLog.e(TAG, "Aborting dialog - SDK singletons were lost due to app being removed from memory");
            finishActivity();
            return;
        }

        bfgGdprDialogHost.this.setShowing(true);

        // A finish request that arrived before this host existed is stored as a settings flag. The
        // host clears it and closes without registering observers or showing anything.
        if (bfgSettings.getBoolean(FINISH_DIALOG_FLAG, false)) {
            bfgUtils.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    bfgSettings.set(FINISH_DIALOG_FLAG, false);
                    finishActivity();
                    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
                }
            });
            return;
        }

        // Observers are registered by method name, so each string here must stay equal to the name
        // of the public handler method below.
        NSNotificationCenter
                .defaultCenter()
                .addObserver(this, "on_finish_dialog", FINISH_DIALOG_NOTIFICATION, null);

        NSNotificationCenter
                .defaultCenter()
                .addObserver(this, "on_show_policies", SHOW_POLICIES_NOTIFICATION, null);

        NSNotificationCenter
                .defaultCenter()
                .addObserver(this, "on_show_error", SHOW_ERROR_NOTIFICATION, null);

        mRootLayout = (FrameLayout) getLayoutInflater().inflate(R.layout.gdpr_host, null);
        DisplayMetrics metrics = new DisplayMetrics();
        getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        setFinishOnTouchOutside(false);
        // The root layout is sized to the full display in pixels, so the dialog area covers the
        // whole screen.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(metrics.widthPixels, metrics.heightPixels);
        setContentView(mRootLayout, params);
        // Read up front so the fresh-start branch can fall back to the stored error when no policy
        // list is waiting.
        final Hashtable<String, String> errorParams = (Hashtable<String, String>) bfgSettings.get(SHOW_ERROR_NOTIFICATION);

        // Recreation path: the restored fragment, index and list take the place of settings.
        // Accept/decline observers are registered again because onDestroy removed them. A new
        // policy fragment is added only when none was restored and policies remain.
        if (savedInstanceState != null) {
            mCurrentDialog = getSupportFragmentManager().getFragment(savedInstanceState, DIALOG_FRAGMENT_KEY);
            mCurrentDialogIndex = savedInstanceState.getInt(POLICY_INDEX_KEY, 0);
            Serializable serializable = savedInstanceState.getSerializable(DIALOG_CONFIGS_ARG);
            if (serializable != null && serializable instanceof Vector) {
                mDialogConfigs = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) serializable;
            } else {
                mDialogConfigs = new Vector<>();
            }
            mIsShowingProgress = savedInstanceState.getBoolean(SHOWING_PROGRESS_KEY, false);
            NSNotificationCenter
                    .defaultCenter()
                    .addObserver(this, "on_policy_accepted", "gdpr_policy_accepted", null);

            NSNotificationCenter
                    .defaultCenter()
                    .addObserver(this, "on_policy_declined", "gdpr_policy_declined", null);

            if (mIsShowingProgress)
                showProgress();
            else if (mCurrentDialog == null && mCurrentDialogIndex < mDialogConfigs.size())
                showNextPolicy();
        } else {
            Serializable serializable = (Serializable) bfgSettings.get(SHOW_POLICIES_FLAG);
            if (serializable != null && serializable instanceof Vector) {
                Vector<bfgGdprConfig.bfgGdprPolicyConfig> dialogConfigs =
                        (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) serializable;
                Bundle args = new Bundle();
                args.putSerializable(DIALOG_CONFIGS_ARG, dialogConfigs);
                showPolicies(args);
            } else if (errorParams != null) {
                // Cleared before showing so the same error is not shown again by a later host.
                bfgSettings.set(SHOW_ERROR_NOTIFICATION, null);
                showError(errorParams.get(DIALOG_TITLE_KEY), errorParams.get(DIALOG_MESSAGE_KEY));
                bfgLog.e(TAG, "Unable to show GDPR policies (client) - no policies provided to dialog");
            } else {
                // Neither policies nor an error are ready, so the spinner stays until a
                // show-policies or show-error notification arrives.
                showProgress();
            }
        }
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public void on_show_policies(NSNotification notification) {
        // The notification object must be a Bundle carrying the Vector under DIALOG_CONFIGS_ARG;
        // otherwise showPolicies shows nothing.
        showPolicies((Bundle) notification.getObject());
    }

    @SuppressWarnings({"unchecked", "UnusedDeclaration"})
    public void on_show_error(NSNotification notification) {
        final Hashtable<String, String> errorParams = (Hashtable<String, String>) notification.getObject();
        showError(errorParams.get(DIALOG_TITLE_KEY), errorParams.get(DIALOG_MESSAGE_KEY));
    }

    @SuppressWarnings("UnusedDeclaration")
    public void on_finish_dialog(NSNotification notification) {
        // Removes every observer of this host before closing, so no later notification reaches a
        // finishing activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
        finishActivity();
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
    }

    @SuppressWarnings("UnusedDeclaration")
    public void on_policy_accepted(NSNotification notification) {
        mCurrentDialogIndex++;
        if (mCurrentDialogIndex < mDialogConfigs.size()) {
            showNextPolicy();
        } else {
            mCurrentDialog = null;
            NSNotificationCenter
                    .defaultCenter()
                    .postNotification(NSNotification.notificationWithName(POLICIES_COMPLETED_NOTIFICATION, null), 0);
            finishActivity();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public void on_policy_declined(NSNotification notification) {
        mCurrentDialogIndex++;
        if (mCurrentDialogIndex < mDialogConfigs.size()) {
            showNextPolicy();
        } else {
            mCurrentDialog = null;
            NSNotificationCenter
                    .defaultCenter()
                    .postNotification(NSNotification.notificationWithName(POLICIES_COMPLETED_NOTIFICATION, null), 0);
            finishActivity();
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    private void finishActivity() {
        // Skips the call when the activity is already finishing, such as when a finish
        // notification and the last policy reply arrive together.
        if (!isFinishing()) {
            bfgAppUtils.finishActivity(this);
        }
    }

    /**
     * Synchronized with a one-shot flag so only the first call per host takes effect. The settings
     * entry is cleared so the list is not replayed by a later host. An empty or missing list shows
     * nothing and registers no accept/decline observers, leaving the progress view as it was.
     */
    private synchronized void showPolicies(Bundle extras) {
        if (mWasShowPoliciesCalled)
            return;
        mWasShowPoliciesCalled = true;
        bfgSettings.set(SHOW_POLICIES_FLAG, null);
        if (extras.getSerializable(DIALOG_CONFIGS_ARG) != null && extras.getSerializable(DIALOG_CONFIGS_ARG) instanceof Vector) {
            mDialogConfigs = (Vector<bfgGdprConfig.bfgGdprPolicyConfig>) extras.getSerializable(DIALOG_CONFIGS_ARG);
        } else {
            mDialogConfigs.clear();
        }
        mCurrentDialogIndex = 0;
        if (mDialogConfigs.size() > 0) {
            NSNotificationCenter
                    .defaultCenter()
                    .addObserver(this, "on_policy_accepted", "gdpr_policy_accepted", null);

            NSNotificationCenter
                    .defaultCenter()
                    .addObserver(this, "on_policy_declined", "gdpr_policy_declined", null);

            showNextPolicy();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(POLICY_INDEX_KEY, mCurrentDialogIndex);
        outState.putSerializable(DIALOG_CONFIGS_ARG, mDialogConfigs);
        outState.putBoolean(SHOWING_PROGRESS_KEY, mIsShowingProgress);
        // The fragment is only saved when it is added, because putFragment requires an attached
        // fragment.
        if (mCurrentDialog != null && mCurrentDialog.isAdded())
            getSupportFragmentManager().putFragment(outState, DIALOG_FRAGMENT_KEY, mCurrentDialog);
    }


    @Override
    public void onBackPressed() {
        bfgLog.debug(TAG, "back-key pressed - ignoring (dialog is modal)");
        // prevent dialog dismiss from back-pressed
    }

    @Override
    protected void onStart() {
        super.onStart();
        setShowing(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        setShowing(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        setShowing(false);
        // Drops the static pending transaction only when this host queued it, leaving another
        // host's queued change intact.
        if (sPendingFragmentTransaction != null && sPendingFragmentTransaction == mQueuedFragmentTransaction)
            sPendingFragmentTransaction = null;
        mQueuedFragmentTransaction = null;

        /*
         * Prevents NPE on onDestroy
         */
        if (NSNotificationCenter.defaultCenter() != null) {
            NSNotificationCenter.defaultCenter().removeObserver(this);
            // Both the manager and observers are told whether this destroy is part of a
            // configuration change.
            bfgGdprManager.onDialogHostDestroyed(isChangingConfigurations());
            NSNotificationCenter
                    .defaultCenter()
                    .postNotification(NSNotification.notificationWithName(DIALOG_DESTROYED_NOTIFICATION, isChangingConfigurations()), 0);
        }
    }

    /**
     * Idempotent: repeated calls with the same value leave the registry unchanged, so onCreate and
     * onStart can both mark the host as showing.
     */
    private void setShowing(boolean isShowing) {
        if (isShowing) {
            if (sHashesOfShowingDialogs.get(hashCode()) == null)
                sHashesOfShowingDialogs.put(hashCode(), new Object());

        } else {
            if (sHashesOfShowingDialogs.get(hashCode()) != null)
                sHashesOfShowingDialogs.remove(hashCode());
        }
    }

    /**
     * Requires mCurrentDialogIndex to be below the list size, or Vector.get throws. With more than
     * one policy, a counter string is built from resource templates by replacing the placeholders.
     * For example, index 1 of a 3-item list puts "2" and "3" into the template.
     */
    private void showNextPolicy() {
        bfgGdprPolicyDialog nextDialog = new bfgGdprPolicyDialog();
        Bundle extras = new Bundle();
        bfgGdprConfig.bfgGdprPolicyConfig policyConfig = mDialogConfigs.get(mCurrentDialogIndex);
        bfgLog.debug(TAG, "showing policy " + policyConfig.id);
        extras.putSerializable("config", policyConfig);
        if (mDialogConfigs.size() > 1) {
            String policyNum = getString(R.string.policy_number_template)
                    .replace(getString(R.string.policy_index_placeholder), Integer.toString(mCurrentDialogIndex + 1))
                    .replace(getString(R.string.policies_placeholder), Integer.toString(mDialogConfigs.size()));

            extras.putSerializable("dialog_num", policyNum);
        }
        nextDialog.setArguments(extras);
        addDialog(nextDialog);
    }

    /**
     * Error title and message may be null when the parameters lack those keys; they are passed to
     * the fragment as they are.
     */
    private void showError(String errorTitle, String errorMessage) {
        bfgGdprErrorDialog nextDialog = new bfgGdprErrorDialog();
        Bundle extras = new Bundle();
        bfgLog.debug(TAG, "showing error ");
        extras.putSerializable("gdpr_error_dialog_title", errorTitle);
        extras.putSerializable("gdpr_error_dialog_message", errorMessage);
        nextDialog.setArguments(extras);
        addDialog(nextDialog);
    }

    /**
     * Any dialog fragment under the shared tag is removed first, so the spinner is not covered.
     * The change is committed allowing state loss, since this can run right after state
     * restoration. Missing views in the layout are logged, not treated as errors.
     */
    private void showProgress() {
        mIsShowingProgress = true;
        FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment existingFragment = fragmentManager.findFragmentByTag(GDPR_DIALOG_FRAGMENT_TAG);
        if (existingFragment != null) {
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
            fragmentTransaction.remove(existingFragment);
            fragmentTransaction.commitAllowingStateLoss();
            mCurrentDialog = null;
        }

        View progressView = findViewById(R.id.gdpr_progress);
        if (progressView != null)
            progressView.setVisibility(View.VISIBLE);
        else
            bfgLog.w(TAG, "Unable to show progress - layout is missing progress view");

        TextView progressMessage = (TextView) findViewById(R.id.gdpr_progress_message);
        if (progressMessage != null) {
            progressMessage.setVisibility(View.VISIBLE);
            progressMessage.setText(R.string.loading_message);
        }
        else
            bfgLog.w(TAG, "Unable to show progress - layout is missing message view");
    }

    private void hideProgress() {
        mIsShowingProgress = false;

        View progressView = findViewById(R.id.gdpr_progress);
        if (progressView != null)
            progressView.setVisibility(View.INVISIBLE);
        else
            bfgLog.w(TAG, "Unable to hide progress spinner - layout is missing spinner view");

        View progressMessage = findViewById(R.id.gdpr_progress_message);
        if (progressMessage != null) {
            progressMessage.setVisibility(View.INVISIBLE);
        }
        else
            bfgLog.w(TAG, "Unable to hide progress message - layout is missing progress message view");
    }

    /**
     * Replaces whatever fragment is in the container under the shared tag, so only one dialog
     * exists at a time. If the app is not resumed, the transaction is parked instead of committed.
     * A newer parked transaction overwrites an older one.
     */
    private void addDialog(Fragment nextDialog) {
        hideProgress();
        mCurrentDialog = nextDialog;
        FragmentManager fragmentManager = getSupportFragmentManager();

        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out);
        fragmentTransaction.replace(R.id.gdpr_fragment_container, nextDialog, GDPR_DIALOG_FRAGMENT_TAG);
        if (bfgManager.activitiesStateResumed()) {
            fragmentTransaction.commitAllowingStateLoss();
        } else {
            sPendingFragmentTransaction = fragmentTransaction;
            mQueuedFragmentTransaction = fragmentTransaction;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Commits the parked transaction only if this host queued it, then clears both references
        // so it is not committed twice.
        if (sPendingFragmentTransaction != null && sPendingFragmentTransaction == mQueuedFragmentTransaction) {
            bfgLog.debug(TAG, "Committing pending fragment transaction on resume");

            sPendingFragmentTransaction.commitAllowingStateLoss();
            sPendingFragmentTransaction = null;
            mQueuedFragmentTransaction = null;
        }
    }
}
