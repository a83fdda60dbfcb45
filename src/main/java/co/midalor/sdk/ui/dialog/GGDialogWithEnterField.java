/*
 * Asks for one text value in an alert that holds an EditText configured with the given input type
 * and hint. The title, message, hint and input type are kept in the arguments bundle. On OK,
 * non-empty text goes to InputDialogCallback. Cancel, empty input or a missing callback deliver
 * nothing.
 */
package co.midalor.sdk.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public class GGDialogWithEnterField extends DialogFragment implements TraceFieldInterface {
    public static final String TAG = GGDialogWithEnterField.class.getSimpleName();
    private static final String TITLE_PARAM = "TITLE_PARAM";
    private static final String MESSAGE_PARAM = "MESSAGE_PARAM";
    private static final String HINT_PARAM = "HINT_PARAM";
    private static final String INPUT_TYPE_PARAM = "INPUT_TYPE_PARAM";
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }
    private EditText mEditText;
    private InputDialogCallback mCallback;

    /**
     * Resolves the resource ids to strings here, so the bundle holds final text rather than ids.
     */
    public static GGDialogWithEnterField getInstance(Context context, int title, int message, int hint,
                                                     int inputType) {
        return getInstance(context.getString(title), context.getString(message), context.getString(hint), inputType);
    }

    public static GGDialogWithEnterField getInstance(String title, String message, String hint, int inputType) {
        GGDialogWithEnterField dialog = new GGDialogWithEnterField();
        // A freshly constructed fragment has no arguments yet, so this always falls through to a
        // new Bundle.
        Bundle args = dialog.getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putString(TITLE_PARAM, title);
        args.putString(MESSAGE_PARAM, message);
        args.putString(HINT_PARAM, hint);
        args.putInt(INPUT_TYPE_PARAM, inputType);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();

        // A new EditText is built on each dialog creation, and mEditText points at the one in the
        // current dialog.
        mEditText = new EditText(getActivity());
        mEditText.setInputType(args.getInt(INPUT_TYPE_PARAM));
        mEditText.setHint(args.getString(HINT_PARAM));

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // With cancelable false, the back key and outside touches leave the dialog open; only the
        // two buttons close it.
        builder.setCancelable(false);
        builder.setTitle(args.getString(TITLE_PARAM))
                .setMessage(args.getString(MESSAGE_PARAM))
                .setNegativeButton(android.R.string.cancel, mOnClikListener)
                .setPositiveButton(android.R.string.ok, mOnClikListener)
                .setView(mEditText);

        return builder.show();
    }

    public void setCallback(final InputDialogCallback callback) {
        mCallback = callback;
    }

    /**
     * Created in a field initializer, so it exists before onCreateDialog hands it to the builder.
     * It reads mEditText only when a button is clicked.
     */
    private DialogInterface.OnClickListener mOnClikListener = new DialogInterface.OnClickListener() {

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
                if (mCallback != null) {
                    final String newValue = mEditText.getText().toString();
                    // TextUtils.isEmpty checks only length, so "" is dropped but "  " is
                    // delivered.
                    if (!TextUtils.isEmpty(newValue)) {
                        mCallback.setNewValue(newValue);
                    }
                }
            }
        }
    };

    public interface InputDialogCallback {
        public void setNewValue(String value);
    }
}
