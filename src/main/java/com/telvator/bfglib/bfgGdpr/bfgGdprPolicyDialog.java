package com.telvator.bfglib.bfgGdpr;

import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.telvator.bfglib.NSNotification;
import com.telvator.bfglib.NSNotificationCenter;
import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgutils.DateUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.YearPickerDialog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;

import java.util.HashMap;

/**
 * Consent dialog for one policy: the user must tick every opt-in checkbox and, when age
 * verification is on, pick a birth year before accepting. Posts shown, accepted and declined
 * notifications.
 */
public class bfgGdprPolicyDialog extends bfgGdprBaseDialog implements View.OnClickListener, CompoundButton.OnCheckedChangeListener
{
    private static final String TAG = bfgGdprPolicyDialog.class.getSimpleName();

    //IDs used for saving and restoring UIState across reconfiguration events, like screen rotation/activity rebuild
    private static final String SAVESTATE_CHECKED_CHECKBOXES = "SaveState_CheckedCheckboxes";
    private static final String SAVESTATE_BIRTH_YEAR = "SaveState_BirthYear";
    private static final String SAVESTATE_BIRTH_YEAR_SELECTED = "SaveState_BirthYearSelected";
    private static final String SAVESTATE_HIGHLIGHT_INSTRUCTIONS = "SaveState_HighlightInstructions";

    //Notification names posted when the user takes action on a policy. Controllers for the dialog / activity
    //may observe these as needed.
    public static final String POLICY_SHOWN_NOTIFICATION = "gdpr_policy_shown";
    public static final String POLICY_ACCEPTED_NOTIFICATION = "gdpr_policy_accepted";
    public static final String POLICY_DECLINED_NOTIFICATION = "gdpr_policy_declined";

    //Arguments supplied in the policy accepted and declined notifications.
    static final String NOTIFICATION_POLICY_ID_ARG = "policy_id";
    static final String NOTIFICATION_CONTROLS_ARG = "controls";

    //Arguments required to create a Policy Dialog
    static final String DIALOG_NUM_ARG = "dialog_num";
    static final String DIALOG_CONFIG_ARG = "config";

    //Configuration properties supplied through the Policy Dialog's configuration
    private bfgGdprConfig.bfgGdprPolicyConfig mDialogConfig;
    private String mDialogNumber;

    //Colors for the instructional text and alpha values for the buttons
    private static final int sInstructionsNormalBackgroundColor = Color.rgb(245, 245, 245);
    private static final int sInstructionsNormalTextColor = Color.rgb(42, 42, 42);
    private static final int sInstructionsErrorBackgroundColor = Color.rgb(208, 0, 27);
    private static final int sInstructionsErrorTextColor = Color.WHITE;
    private static final float ENABLED_BUTTON_ALPHA = 1.0f;
    private static final float DISABLED_BUTTON_ALPHA = 0.4f;

    //Internal state reflecting current selections in the dialog's checkbixes, year picker and instructional text
    private int mUnselectedCheckboxCount;
    private boolean mInstructionTextIsHighlighted;
    private HashMap<Integer,Boolean> mCheckedCheckboxes = new HashMap<>();
    private boolean mBirthYearHasBeenSelected = false;
    /**
     * Defaults to the current year, which gives an age of 0 and fails any age check until a year
     * is picked.
     */
    private int mBirthYear = new DateUtils().getCurrentYear();

    //A lock used to synchronize access to user clicks.
    private final static Object POLICY_CLICK_INPUT_LOCK = new Object();

    //The id of the policy that the user is interacting with. This is set on the first click and cleared again when
    //the click could not be acted upon or a dialog is newly shown. It is used to prevent multiple events from being acted upon.
    private static String sLastConsentedPolicyControl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        //Get the bundle from our arguments, which must supply us with dialog number and dialog config
        Bundle bundle = getArguments();
        // The number may be absent; decorateView hides its header when it is null. The config must
        // be present, as nearly every method reads it.
        mDialogNumber = bundle.getString(DIALOG_NUM_ARG);
        mDialogConfig = (bfgGdprConfig.bfgGdprPolicyConfig)bundle.getSerializable(DIALOG_CONFIG_ARG);
        if (savedInstanceState == null)
        {
            synchronized (POLICY_CLICK_INPUT_LOCK)
            {
                sLastConsentedPolicyControl = null;
            }
        }

        //Inflate the view and size it
        View root = inflater.inflate(R.layout.gdpr_dialog, null);
        int minHeight = 290;
        int idealHeight = 300;
        int maxHeight = 450;
        int minWidth = 460;
        Point size = getLayoutSize(minWidth, minHeight, idealHeight, maxHeight);
        ViewGroup.LayoutParams dialogLayoutParams = new ViewGroup.LayoutParams(size.x, size.y);
        root.setLayoutParams(dialogLayoutParams);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        getActivity().getWindow().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        int screenHeight = displaymetrics.heightPixels;
        int screenWidth = displaymetrics.widthPixels;

        // Centres the dialog on the display, e.g. a 1920 high screen and 450 high dialog gives y =
        // 735.
        root.setX((screenWidth - size.x) / 2);
        root.setY((screenHeight - size.y) / 2);

        //If we're re-creating from savedInstanceState, pick up where left off
        if (savedInstanceState != null)
        {
            // Must be restored before decorateView, which checks boxes and lowers the unselected
            // count from this map.
            mCheckedCheckboxes = (HashMap<Integer, Boolean>)savedInstanceState.getSerializable(SAVESTATE_CHECKED_CHECKBOXES);
        }

        //Wire up our UI
        decorateView(root,inflater);

        //Broadcast a notification that this dialog was shown
        NSNotification notification = NSNotification.notificationWithName(POLICY_SHOWN_NOTIFICATION, mDialogConfig.id);
        // Posted on every view creation, so a recreated dialog reports being shown again.
        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);

        return root;
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        //Save our selected checkboxes, the currently displayed birth year, whether or not a selection has been made
        //and whether the dialog is highlighting instructions
        outState.putSerializable(SAVESTATE_CHECKED_CHECKBOXES, mCheckedCheckboxes);
        outState.putInt(SAVESTATE_BIRTH_YEAR, mBirthYear);
        outState.putBoolean(SAVESTATE_BIRTH_YEAR_SELECTED, mBirthYearHasBeenSelected);
        outState.putBoolean(SAVESTATE_HIGHLIGHT_INSTRUCTIONS, mInstructionTextIsHighlighted);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

        //If we are recreating from a savedInstanceState, restore the cache of checked checkboxes, age verification and
        //instructional text state
        if (savedInstanceState != null)
        {
            // Setting a box checked here can fire onCheckedChanged, since decorateView already
            // attached the listener.
            mCheckedCheckboxes = (HashMap<Integer, Boolean>)savedInstanceState.getSerializable(SAVESTATE_CHECKED_CHECKBOXES);
            setCheckboxStates();

            mBirthYear = savedInstanceState.getInt(SAVESTATE_BIRTH_YEAR);
            mBirthYearHasBeenSelected = savedInstanceState.getBoolean(SAVESTATE_BIRTH_YEAR_SELECTED);

            View dialogView = getView();

            // Runs before the null check on the view; that call reads the view directly and would
            // fail on null.
            setInstructionalTextHighlighting(dialogView, savedInstanceState.getBoolean(SAVESTATE_HIGHLIGHT_INSTRUCTIONS));

            if (dialogView != null)
            {
                showBirthYear(dialogView);

                setButtonStates(dialogView);
            }
        }
    }

    /**
     * Sets checkbox state in the view by restoring checkbox selection states from the cached map.
     */
    private void setCheckboxStates()
    {
        //Locate the checkbox container in the view
        ViewGroup checkboxContainer = (ViewGroup)getView().findViewById(R.id.gdpr_checkbox_container);

        //If there are no checkboxes to display, hide the container and bail
        if ((mDialogConfig.optInText == null) || (mDialogConfig.optInText.size() == 0))
        {
            checkboxContainer.setVisibility(View.GONE);
            return;
        }

        //If there are checkboxes to display, ensure the container is unhidden
        checkboxContainer.setVisibility(View.VISIBLE);

        // Index i matches the tag given in decorateView because boxes are added in order with tags
        // 0, 1, 2 and so on.
        int numberOfCheckboxes = checkboxContainer.getChildCount();

        //Walk the checkboxes and set them to the appropriate selection state from the internal cache
        for (int i = 0; i < numberOfCheckboxes; i++)
        {
            CheckBox checkbox = (CheckBox) checkboxContainer.getChildAt(i);

            //Pull the appropriate cache map entry from the state map (if there is one)
            Boolean cachedState = mCheckedCheckboxes.get(i);

            //If there's a cached state supplied and it indicates this should be selected, then set it to checked.
            if (cachedState != null && cachedState)
            {
                checkbox.setChecked(true);
            }
        }
    }

    /**
     * Sets the state of the buttons.
     * Shows the accept button as enabled and sets the instruction text color back to normal if the user has checked
     * all the checkboxes and selected a birth year (if required). Otherwise, shows the accept button as disabled.
     * @param root The root {@link View} of the dialog
     */
    private void setButtonStates(View root)
    {
        Button acceptButton = (Button)root.findViewById(R.id.gdpr_accept_button);
        acceptButton.setContentDescription("consentAcceptButton");
        Button declineButton = (Button)root.findViewById(R.id.gdpr_decline_button);
        declineButton.setContentDescription("consentDeclineButton");

        // Enabled and disabled differ only in alpha; the accept button is always clickable and
        // onClick rechecks the rules.
        if (acceptButtonShouldBeEnabled())
        {
            acceptButton.setAlpha(ENABLED_BUTTON_ALPHA);
            setInstructionalTextHighlighting(root, false);
        }
        else
        {
            acceptButton.setAlpha(DISABLED_BUTTON_ALPHA);
        }

        // if declining is optional--always enable the decline button
        if (mDialogConfig.config.optional)
        {
            declineButton.setAlpha(ENABLED_BUTTON_ALPHA);
        }
    }

    private void decorateView(View root, LayoutInflater inflater)
    {
        TextView title = (TextView)root.findViewById(R.id.gdpr_title);
        title.setContentDescription("consentPolicyTitle");
        title.setText(mDialogConfig.title);

        // Make links within pure text selectable
        TextView message = (TextView)root.findViewById(R.id.gdpr_message);
        message.setText(mDialogConfig.spannedPolicyText);
        message.setContentDescription("consentPolicyText");
        // Needed for links in the spanned policy text to react to taps.
        message.setMovementMethod(LinkMovementMethod.getInstance());

        //accept button clicks and setup
        Button acceptButton = (Button)root.findViewById(R.id.gdpr_accept_button);
        acceptButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(this.getContext()));
        // Clearing the transformation shows the configured text exactly as given, not in the
        // theme's upper case.
        acceptButton.setTransformationMethod(null);
        acceptButton.setText(mDialogConfig.acceptButtonText);
        acceptButton.setContentDescription("consentAcceptButton");
        acceptButton.setOnClickListener(this);

        //decline button clicks and setup
        Button declineButton = (Button)root.findViewById(R.id.gdpr_decline_button);
        if (mDialogConfig.config.optional)
        {
            declineButton.setTypeface(bfgViewUtil.getMontserratMediumTypeface(this.getContext()));
            declineButton.setTransformationMethod(null);
            declineButton.setText(mDialogConfig.declineButtonText);
            declineButton.setContentDescription("consentDeclineButton");
            declineButton.setOnClickListener(this);
        }
        else
        {
            declineButton.setVisibility(View.GONE);
        }

        //checkbox and text instructions
        TextView instructions = (TextView)root.findViewById(R.id.gdpr_instructions);
        if(mDialogConfig.instructionText != null)
        {
            instructions.setText(mDialogConfig.instructionText);
            instructions.setContentDescription("consentAgreeWarning");
        }
        else {
            instructions.setVisibility(View.GONE);
        }
        //checkboxes and checkbox listeners
        LinearLayout checkboxContainer = (LinearLayout)root.findViewById(R.id.gdpr_checkbox_container);

        // Assumes optInText is non-null; each checkbox that starts checked lowers this count, and
        // it must reach 0 before accepting.
        mUnselectedCheckboxCount = mDialogConfig.optInText.size();
        int checkboxId = 0;
        for (String checkboxText : mDialogConfig.optInText)
        {
            CheckBox checkbox = (CheckBox) inflater.inflate(R.layout.gdpr_checkbox, null);
            checkbox.setContentDescription("consentCheckbox");

            // The tag is the checkbox's position and is the key used in the cached map and in
            // setCheckboxStates.
            checkbox.setTag(checkboxId);

            // The single-argument setTextAppearance exists only from API 23; older releases need
            // the context overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                checkbox.setTextAppearance(R.style.Gdpr_Light_CompoundButton_CheckBox);
            }
            else
            {
                checkbox.setTextAppearance(this.getContext(), R.style.Gdpr_Light_CompoundButton_CheckBox);
            }


            checkbox.setText(checkboxText);

            //Check to see if the item was checked before.
            if (mCheckedCheckboxes.get(checkboxId) != null)
            {
                checkbox.setChecked(true);
                mUnselectedCheckboxCount--;
            }

            checkboxContainer.addView(checkbox);
            // Attached after the restored check, so restoring does not change the count twice.
            checkbox.setOnCheckedChangeListener(this);
            checkboxId++;
        }

        // age verification container
        LinearLayout ageVerificationContainer = (LinearLayout)root.findViewById(R.id.gdpr_age_verification_container);
        if (mDialogConfig.config.ageVerification)
        {
            ageVerificationContainer.setVisibility(View.VISIBLE);
            //Minimal age text header
            TextView minimalAgeVerificationText = (TextView)ageVerificationContainer.findViewById(R.id.gdpr_minimal_age_verification_text);
            minimalAgeVerificationText.setContentDescription("consentAgeLabel");
            minimalAgeVerificationText.setText(mDialogConfig.minimalAgeVerificationText);

            //Birth year selection button
            TextView yearButton = (TextView) ageVerificationContainer.findViewById(R.id.gdpr_year_button);
            yearButton.setContentDescription("consentAgeVerification");

            //Set the button text to be the current value of the birth year
            showBirthYear(ageVerificationContainer);

            //Launch a year picker for the birth year selection on clicks
            yearButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // Set on tap, before a year is chosen, so cancelling the picker still counts
                    // as a selection.
                    mBirthYearHasBeenSelected = true;

                    //Display a Year picker with the default value set to the currently selected birth year
                    new YearPickerDialog().showYearPicker(getActivity(), mBirthYear, new YearPickerDialog.YearPickerCallback()
                    {
                        //Update the display with the selected birth year
                        @Override
                        public void onYearPicked(int yearPicked)
                        {
                            //Update the internal birth year field
                            mBirthYear = yearPicked;
                            //Update the visible button with new birth year
                            showBirthYear(getView());
                            setInstructionalTextHighlighting(getView(), false);
                            setButtonStates(getView());
                        }
                    });
                }
            });
        }
        else
        {
            //If there's no age verification required, hide that UI and also set a default birth year unlikely to
            //be below any applicable minimum age. Also ensure that the "birth year has been selected" flag is true.
            ageVerificationContainer.setVisibility(View.GONE);
            // With age verification off, ageIsVerified never reads this year; both values just
            // keep the accept button enabled.
            mBirthYear = 1900;
            mBirthYearHasBeenSelected = true;
        }

        //Dialog number header
        TextView dialogNumber = (TextView)root.findViewById(R.id.gdpr_dialog_number);
        if(mDialogNumber != null)
        {
            dialogNumber.setText(mDialogNumber);
        }
        else
        {
            dialogNumber.setVisibility(View.GONE);
        }

        //Since all the views are in place, set initial button styling
        setButtonStates(root);
    }

    //A method called when a checkbox is toggled. It updates the count of unchecked checkboxes, clears the highlight
    //of the instructional text and updates the button states.
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
    {
        // Keeps the unchecked count and the map in step; both must change together or the accept
        // rules drift from the screen.
        if (isChecked)
        {
            mUnselectedCheckboxCount--;

            //Store the tag (id) of each position and the result to cache
            mCheckedCheckboxes.put((Integer)buttonView.getTag(), true);
        }
        else
        {
            mUnselectedCheckboxCount++;
            mCheckedCheckboxes.remove((Integer)buttonView.getTag());
        }

        // Any change clears the red warning, even if boxes remain unchecked.
        setInstructionalTextHighlighting(getView(), false);
        setButtonStates(getView());
    }

    /**
     * Handles clicks on the accept and deny buttons. These can come in in quick succession, so we need to ensure that
     * only the first one is acted on. Only track policy clicks for the last acted upon policy.
     * @param view The view that is being clicked.
     */
    @Override
    public void onClick(View view)
    {
        // The lock and last-policy field are both static, so one click per policy id is acted on
        // across all instances until the field is cleared.
        synchronized (POLICY_CLICK_INPUT_LOCK)
        {
            String policyId = mDialogConfig.id;

            // Prevent lagging input/touch events for the same notification.
            if (!bfgTextUtils.isEmpty(sLastConsentedPolicyControl) &&
                    !bfgTextUtils.isEmpty(policyId) &&
                    sLastConsentedPolicyControl.equalsIgnoreCase(policyId))
            {
                bfgLog.debug(TAG, "An input event has already been received for this policy. Discarding duplicate/lagging event.");
            } else
            {
                sLastConsentedPolicyControl = policyId;

                try
                {
                    if (view.getId() == R.id.gdpr_accept_button)
                    {
                        bfgLog.debug(TAG, "Accept button clicked");

                        // These rules, unlike the button styling, include the age check; a
                        // dimmed-looking button can still be tapped and fails here.
                        if (acceptButtonBusinessRulesHaveBeenMet())
                        {
                            //Clear the cached checkbox states
                            mCheckedCheckboxes.clear();

                            //Report the policy acceptance to central controller
                            Bundle notificationArgs = new Bundle();
                            notificationArgs.putString(NOTIFICATION_POLICY_ID_ARG, policyId);
                            if (mDialogConfig.controls != null)
                            {
                                notificationArgs.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
                            }
                            NSNotification notification = NSNotification.notificationWithName(POLICY_ACCEPTED_NOTIFICATION,notificationArgs);
                            NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
                        } else
                        {
                            //Re-enable click tracking for the last acted upon policy, since we didn't really act
                            sLastConsentedPolicyControl = null;
                            setInstructionalTextHighlighting(getView(), true);
                        }
                    } else
                    {
                        bfgLog.debug(TAG, "Decline button clicked");

                        //Broadcast the decline event
                        Bundle notificationArgs = new Bundle();
                        notificationArgs.putString(NOTIFICATION_POLICY_ID_ARG, policyId);
                        // Put in even when null, unlike the accept path, which omits the key.
                        notificationArgs.putSerializable(NOTIFICATION_CONTROLS_ARG, mDialogConfig.controls);
                        NSNotification notification = NSNotification.notificationWithName(POLICY_DECLINED_NOTIFICATION,notificationArgs);
                        NSNotificationCenter.defaultCenter().postNotification(notification, 0L);
                    }
                }
                catch (ClassCastException e)
                {
                    bfgLog.e(TAG, "Unable to handle GDPR button click - context is not an activity");

                    //Re-enable click tracking for this last acted upon policy, since we didn't really act
                    sLastConsentedPolicyControl = null;
                }
            }
        }
    }

    /**
     * Sets the instruction text background and text colors, if the instruction text is visible.
     * @param root The root {@link View} of the dialog
     * @param highlight Whether or not to highlight. If true, show the text with the error color. If false, show the
     *                 text with the normal background color.
     */
    private void setInstructionalTextHighlighting(View root, boolean highlight)
    {
        TextView instructions = (TextView)root.findViewById(R.id.gdpr_instructions);
        // Returns before updating the flag, so hidden instructions keep the saved highlight state
        // unchanged.
        if (instructions.getVisibility() != View.VISIBLE)
        {
            return;
        }

        mInstructionTextIsHighlighted = highlight;

        if(highlight)
        {
            instructions.setBackgroundColor(sInstructionsErrorBackgroundColor);
            instructions.setTextColor(sInstructionsErrorTextColor);
        }
        else {
            instructions.setBackgroundColor(sInstructionsNormalBackgroundColor);
            instructions.setTextColor(sInstructionsNormalTextColor);
        }
    }

    /**
     * Displays the birth year in the appropriate UI element.
     */
    private void showBirthYear(View root)
    {
        // Takes any view containing the year button; a null view or missing button is skipped
        // quietly.
        if (mDialogConfig.config.ageVerification && root != null)
        {
            TextView yearButton = (TextView)root.findViewById(R.id.gdpr_year_button);
            if (yearButton != null)
            {
                yearButton.setText(String.valueOf(mBirthYear));
            }
        }
    }

    /**
     * Indicates if all the checkboxes are checked or not.
     * @return True if all the checkboxes are checked. False otherwise.
     */
    private boolean allCheckboxesChecked()
    {
        return mUnselectedCheckboxCount == 0;
    }

    /**
     * Indicates if the age is verified. Age is verified only if the current year minus birth year is greater than
     * minimum age.
     * @return True if the age is verified. False otherwise.
     */
    private boolean ageIsVerified()
    {
        // Uses strictly greater than and years only, e.g. with minimal age 16 in 2024, born 2008
        // gives 16 and fails, born 2007 gives 17 and passes.
        return !mDialogConfig.config.ageVerification || (new DateUtils().getCurrentYear() - mBirthYear) > mDialogConfig.config.minimalAge;
    }

    /**
     * Indicates if the accept button should be enabled or not.
     * @return True if the accept button should be enabled. False otherwise.
     */
    private boolean acceptButtonShouldBeEnabled()
    {
        // Does not check the age itself, so styling can show enabled while accept is still
        // refused.
        return allCheckboxesChecked() && mBirthYearHasBeenSelected;
    }

    /**
     * Indicates if the accept button business rules have been met or not.
     * @return True if the accept button business rules have been met. False otherwise.
     */
    private boolean acceptButtonBusinessRulesHaveBeenMet()
    {
        return allCheckboxesChecked() && ageIsVerified();
    }

}
