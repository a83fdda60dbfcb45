package com.telvator.bfglib.bfgutils.bfgViewUtils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.NumberPicker;

import com.telvator.bfglib.R;

import java.util.Calendar;

/**
 * A dialog to pick a year of birth.
 */
public class YearPickerDialog
{
    private static final int FIRST_YEAR = 1900;

    public interface YearPickerCallback
    {
        void onYearPicked(int yearPicked);
    }

    public YearPickerDialog()
    {
    }

    /** Shows the picker at {@code initialYear}; the callback gets the year chosen with OK. */
    public void showYearPicker(Activity activity, int initialYear, final YearPickerCallback callback)
    {
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        final NumberPicker picker = new NumberPicker(activity);
        picker.setMinValue(FIRST_YEAR);
        picker.setMaxValue(thisYear);
        picker.setWrapSelectorWheel(false);
        picker.setValue(Math.max(FIRST_YEAR, Math.min(thisYear, initialYear)));
        new AlertDialog.Builder(activity)
                .setTitle(R.string.pick_birth_year_title)
                .setView(picker)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        picker.clearFocus();
                        if (callback != null)
                        {
                            callback.onYearPicked(picker.getValue());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
