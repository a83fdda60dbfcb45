/*
 * Shows a non-cancelable, indeterminate progress dialog. Its title and message come from the
 * arguments as either resource ids or plain strings, stored under separate keys. When the dialog
 * is built, each text is checked on its own to see which form is present. A dialog built without
 * arguments shows no title or message and can be closed only from code.
 */
package co.midalor.sdk.ui.dialog;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public class ProgressBarFragmentDialog extends DialogFragment implements TraceFieldInterface {
    private static final String KEY_TITLE_ID = "KEY_TITLE_ID";
    private static final String KEY_MESSAGE_ID = "KEY_MESSAGE_ID";
    private static final String KEY_TITLE_STRING = "KEY_TITLE_STRING";
    private static final String KEY_MESSAGE_STRING = "KEY_MESSAGE_STRING";
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }

    /**
     * Writes only the id keys, which the init methods check first.
     */
    public static ProgressBarFragmentDialog getInstance(int title, int message) {
        Bundle args = new Bundle();
        args.putInt(KEY_TITLE_ID, title);
        args.putInt(KEY_MESSAGE_ID, message);
        ProgressBarFragmentDialog dialog = new ProgressBarFragmentDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Writes only the string keys, so the init methods take their string branches.
     * getInstance("Wait", "Loading") has no KEY_MESSAGE_ID, so the message shown is "Loading".
     */
    public static ProgressBarFragmentDialog getInstance(String title, String message) {
        Bundle args = new Bundle();
        args.putString(KEY_TITLE_STRING, title);
        args.putString(KEY_MESSAGE_STRING, message);
        ProgressBarFragmentDialog dialog = new ProgressBarFragmentDialog();
        dialog.setArguments(args);
        return dialog;
    }

    private void initMessageText(Bundle params, ProgressDialog dialog) {
        if (params.containsKey(KEY_MESSAGE_ID)) {
            // getText keeps any styling defined in the string resource.
            dialog.setMessage(dialog.getContext().getText(params.getInt(KEY_MESSAGE_ID)));
        } else {
            dialog.setMessage(params.getString(KEY_MESSAGE_STRING));
        }
    }

    private void initTitleText(Bundle params, ProgressDialog dialog) {
        if (params.containsKey(KEY_TITLE_ID)) {
            // The int overload of setTitle resolves the resource id itself.
            dialog.setTitle(params.getInt(KEY_TITLE_ID));
        } else {
            dialog.setTitle(params.getString(KEY_TITLE_STRING));
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle params = getArguments();
        FragmentActivity activity = getActivity();
        ProgressDialog dialog = new ProgressDialog(activity, ProgressDialog.THEME_HOLO_DARK);
        if (params != null) {
            initTitleText(params, dialog);
            initMessageText(params, dialog);
        }

        dialog.setIndeterminate(true);
        dialog.setCanceledOnTouchOutside(false);
        // Together with the line before, this blocks the back key and outside touches, so the
        // dialog closes only when code dismisses it.
        dialog.setCancelable(false);
        return dialog;
    }
}
