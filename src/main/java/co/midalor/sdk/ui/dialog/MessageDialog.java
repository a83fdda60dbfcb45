/*
 * Shows an alert with a title, a message and a single OK button; the texts come from a
 * constructor. The texts are written to saved instance state and read back on re-creation, so a
 * restored dialog shows the same content. Clicking OK notifies an optional dismiss listener.
 */
package co.midalor.sdk.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public class MessageDialog extends DialogFragment implements TraceFieldInterface {
    private static final String KEY_ERROR_MESSAGE_DIALOG = "KEY_ERROR_MESSAGE_DIALOG";
    private static final String KEY_ERROR_TITLE_DIALOG = "KEY_ERROR_TITLE_DIALOG";
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }
    private String mMessage;
    private String mTitle;
    private OnMessageDialogDissmissListener mDismissListener;

    /**
     * Used when the framework re-creates the fragment, which leaves mMessage and mTitle null until
     * onCreateDialog restores them.
     */
    public MessageDialog() {

    }

    /**
     * Resolves the resource ids at construction, so only plain strings are stored and saved.
     */
    public MessageDialog(Context context, int title, int message) {
        this(context.getString(title), context.getString(message));
    }

    public MessageDialog(String title, String message) {
        mMessage = message;
        mTitle = title;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Saved state, when present, overrides the constructor values.
        if (savedInstanceState != null) {
            mMessage = savedInstanceState.getString(KEY_ERROR_MESSAGE_DIALOG);
            mTitle = savedInstanceState.getString(KEY_ERROR_TITLE_DIALOG);
        }
        AlertDialog dialog = new AlertDialog.Builder(getActivity()).setMessage(mMessage)
                .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                if (mDismissListener != null) {
                                    mDismissListener.onDissmiss();
                                }
                            }
                        })
                .setTitle(mTitle)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the texts so the no-argument constructor path can recover them.
        super.onSaveInstanceState(outState);
        outState.putString(KEY_ERROR_MESSAGE_DIALOG, mMessage);
        outState.putString(KEY_ERROR_TITLE_DIALOG, mTitle);
    }

    /**
     * The listener is not saved with the texts, so a re-created dialog has none until this is
     * called again.
     */
    public void setDismissListener(OnMessageDialogDissmissListener dismissListener) {
        mDismissListener = dismissListener;
    }

    public interface OnMessageDialogDissmissListener {
        void onDissmiss();
    }
}
