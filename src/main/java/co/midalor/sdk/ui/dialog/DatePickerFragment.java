/*
 * Opens a date picker preset from a Time that is passed in the arguments as epoch milliseconds.
 * When the user sets a date, the fragment writes it into its own Time and passes that object to
 * the callback.
 */
package co.midalor.sdk.ui.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.text.format.Time;
import android.widget.DatePicker;

import androidx.fragment.app.DialogFragment;

import com.newrelic.agent.android.api.v2.TraceFieldInterface;
import com.newrelic.agent.android.tracing.Trace;

public class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener,
        TraceFieldInterface {
    private static final String YEAR_PARAM = "YEAR_PARAM";
    public Trace _nr_trace;

    @Override
    public void _nr_setTrace(Trace trace) {
        _nr_trace = trace;
    }
    private Time mTime;
    private DatePickerDialogCallback mCallback;

    /**
     * The callback is not kept in the arguments, so after the fragment is re-created it is null
     * until set again.
     */
    public void setCallback(DatePickerDialogCallback callback) {
        mCallback = callback;
    }

    public static DatePickerFragment getInstance(Time time) {
        Bundle args = new Bundle();
        args.putLong(YEAR_PARAM, time.toMillis(false));
        DatePickerFragment fragment = new DatePickerFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        mTime = new Time();
        mTime.set(args.getLong(YEAR_PARAM));
        return new DatePickerDialog(getActivity(), this, mTime.year, mTime.month, mTime.monthDay);
    }

    @Override
    public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
        // Time.set takes day, month, year in that order. The picker's zero-based month matches
        // Time's zero-based month.
        mTime.set(dayOfMonth, monthOfYear, year);
        if (mCallback != null) {
            // The callback receives the fragment's own mTime, which a later date selection changes
            // in place.
            mCallback.setDate(mTime);
        }
    }

    public interface DatePickerDialogCallback {
        void setDate(Time time);
    }
}
