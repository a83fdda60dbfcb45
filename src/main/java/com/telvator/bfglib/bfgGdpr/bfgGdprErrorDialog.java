/*
 * Shows a dialog with an optional title and a message, centred on the screen. onCreateView reads
 * both strings from the saved state when it exists, and from the fragment arguments otherwise.
 * onSaveInstanceState writes them back under the same keys, so a recreated dialog shows the same
 * text.
 */
package com.telvator.bfglib.bfgGdpr;

import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.bfgTextUtils;

public class bfgGdprErrorDialog extends bfgGdprBaseDialog
{
    private static final String TAG = bfgGdprErrorDialog.class.getSimpleName();
    protected static final String DIALOG_ERROR_TITLE_ARG = "gdpr_error_dialog_title";
    protected static final String DIALOG_ERROR_MESSAGE_ARG = "gdpr_error_dialog_message";

    private String mTitle;
    private String mMessage;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View root = inflater.inflate(R.layout.gdpr_error_dialog, null);

        //Size the dialog
        int minHeight = 170;
        int idealHeight = 170;
        int maxHeight = 300;
        int minWidth = 300;
        // The ideal height equals the minimum of 170 here. The returned point carries the width in
        // x and the height in y.
        Point size = getLayoutSize(minWidth, minHeight, idealHeight, maxHeight);
        ViewGroup.LayoutParams dialogLayoutParams = new ViewGroup.LayoutParams(size.x, size.y);
        root.setLayoutParams(dialogLayoutParams);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

        // Centres the view by halving the leftover space with integer division. For example, a
        // screen width of 1080 and a dialog width of 600 give x = 240.
        root.setX((screenWidth - size.x) / 2);
        root.setY((screenHeight - size.y) / 2);

        // Saved state takes priority, so the text stored by onSaveInstanceState survives
        // recreation. The arguments are read only on first creation.
        Bundle bundle = savedInstanceState;
        if (bundle == null)
        {
            bundle = this.getArguments();
        }

        mTitle = bundle.getString(DIALOG_ERROR_TITLE_ARG);
        mMessage = bundle.getString(DIALOG_ERROR_MESSAGE_ARG);

        TextView title = (TextView) root.findViewById(R.id.gdpr_title);
        // When the title is empty, the view is set to GONE so it takes no space in the layout.
        if (!bfgTextUtils.isEmpty(mTitle))
        {
            title.setText(mTitle);
        }
        else
        {
            title.setVisibility(View.GONE);
        }


        TextView message = (TextView) root.findViewById(R.id.gdpr_message);
        message.setText(mMessage);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        // Uses the same keys as the arguments, so onCreateView reads either bundle the same way.
        outState.putString(DIALOG_ERROR_TITLE_ARG, mTitle);
        outState.putString(DIALOG_ERROR_MESSAGE_ARG, mMessage);
    }

}
