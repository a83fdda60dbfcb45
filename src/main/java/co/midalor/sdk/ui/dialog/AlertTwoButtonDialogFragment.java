/*
 * Shows a two-button alert whose title, message and button texts travel in the arguments bundle,
 * so a re-created fragment rebuilds the same dialog. The left text labels the negative button and
 * the right text the positive one. Clicks on either are passed to the host activity, but only when
 * that activity implements Listener. show(FragmentManager) adds the fragment under its class-name
 * tag and skips the call when a fragment with that tag is already present.
 */
package co.midalor.sdk.ui.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public class AlertTwoButtonDialogFragment extends DialogFragment implements TraceFieldInterface {

    private static final String TAG = AlertTwoButtonDialogFragment.class.getSimpleName();
    private static final String ARG_MESSAGE = "message";
    private static final String ARG_TITLE = "title";
    private static final String ARG_LEFT_BTN = "leftBtn";
    private static final String ARG_RIGHT_BTN = "rightBtn";

    /**
     * Filled through _nr_setTrace as required by the tracing interface. It is not read anywhere
     * else in this class.
     */
    public Trace _nr_trace;


    @Override

    public void _nr_setTrace(Trace trace) {

        _nr_trace = trace;

    }
    private Listener listener;
    /**
     * Only the negative and positive buttons are mapped. With no listener attached, a click just
     * closes the dialog.
     */
    private DialogInterface.OnClickListener mOnClickListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialogInterface, int which) {
            if (listener != null) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        listener.onNegativeButtonClick();
                        break;

                    case DialogInterface.BUTTON_POSITIVE:
                        listener.onPositiveButtonClick();
                        break;
                }
            }
        }
    };

    /**
     * leftBtn is the negative button and rightBtn the positive one, so a "Cancel"/"OK" pair is
     * passed in that order.
     */
    public static AlertTwoButtonDialogFragment newAlertDialog(String title, String message, String leftBtn,
                                                              String rightBtn) {
        AlertTwoButtonDialogFragment fragment = new AlertTwoButtonDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TITLE, title);
        args.putString(ARG_MESSAGE, message);
        args.putString(ARG_LEFT_BTN, leftBtn);
        args.putString(ARG_RIGHT_BTN, rightBtn);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // A host that is not a Listener leaves listener null, and button clicks then do nothing
        // beyond closing the dialog.
        if (activity instanceof Listener) {
            listener = (Listener) activity;
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        FragmentActivity activity = getActivity();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, AlertDialog.THEME_HOLO_LIGHT);
        Bundle params = getArguments();
        builder.setTitle(params.getString(ARG_TITLE))
                .setMessage(params.getString(ARG_MESSAGE))
                .setNegativeButton(params.getString(ARG_LEFT_BTN), mOnClickListener)
                .setPositiveButton(params.getString(ARG_RIGHT_BTN), mOnClickListener);

        AlertDialog dialog = builder.create();
        // Blocks only touches outside the dialog. The dialog stays cancelable, so the back key can
        // still close it without calling the listener.
        dialog.setCanceledOnTouchOutside(false);

        return dialog;
    }

    /**
     * The cast holds because onCreateDialog always returns an AlertDialog.
     */
    @Override
    public AlertDialog getDialog() {
        return (AlertDialog) super.getDialog();
    }

    public void show(FragmentManager manager) {

        // Uses the fixed class-name tag, so a second show while one dialog is in the manager is
        // ignored rather than stacking a duplicate.
        if (manager.findFragmentByTag(TAG) == null) {
            super.show(manager, TAG);
        }
    }

    public interface Listener {

        void onPositiveButtonClick();

        void onNegativeButtonClick();
    }
}
