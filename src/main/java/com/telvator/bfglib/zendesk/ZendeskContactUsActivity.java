/*
 * Runs a contact form that files a Zendesk support request. onCreate prepares the optional
 * attachment handler and then builds the views. The send button runs validation and updates the
 * anonymous identity's email, then submits a CreateRequest whose custom fields come from game
 * reporting, settings and device data. A failed submission is retried once, with only the name
 * field if the status is 422, before an error alert appears. mCurrentFocusedContainerId records
 * the last field touched or tabbed to, and onResume returns focus and the keyboard to that field.
 */
package com.telvator.bfglib.zendesk;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.telvator.bfglib.R;
import com.telvator.bfglib.bfgConnectivity;
import com.telvator.bfglib.bfgManagerInternal;
import com.telvator.bfglib.bfgSettings;
import com.telvator.bfglib.bfgTimeManager;
import com.telvator.bfglib.bfgreporting.bfgGameReporting;
import com.telvator.bfglib.bfgreporting.bfgRave;
import com.telvator.bfglib.bfgreporting.bfgReporting;
import com.telvator.bfglib.bfgutils.DateUtils;
import com.telvator.bfglib.bfgutils.bfgAlertUtils;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgKeyboardUtils;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.telvator.bfglib.bfgutils.bfgTextUtils;
import com.telvator.bfglib.bfgutils.bfgUtils;
import com.telvator.bfglib.bfgutils.bfgViewUtils.YearPickerDialog;
import com.telvator.bfglib.bfgutils.bfgViewUtils.bfgViewUtil;
import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;
import com.zendesk.util.StringUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

import zendesk.belvedere.Belvedere;
import zendesk.belvedere.BelvedereUi;
import zendesk.core.AnonymousIdentity;
import zendesk.core.Identity;
import zendesk.core.Zendesk;
import zendesk.support.CreateRequest;
import zendesk.support.CustomField;
import zendesk.support.ProviderStore;
import zendesk.support.Request;
import zendesk.support.Support;
import zendesk.support.UploadProvider;
import zendesk.support.requestlist.RequestListActivity;

/**
 * Provides the loading-indicator callbacks and receives onAttachmentsAdded from
 * ZendeskImageAttachmentHandler, which refreshes the visible attachment list.
 */
public class ZendeskContactUsActivity extends AppCompatActivity implements LoadingIndicatorOwner, AttachmentListener {
	private static final String TAG = "ZendeskContactUsActivity";

	/**
	 * Each container is one row layout holding a field_label TextView and a field_entry EditText,
	 * so the same child ids are looked up inside each container.
	 */
	private View mNameFieldContainer;
	private View mEmailFieldContainer;
	private View mBirthYearFieldContainer;
	private View mSubjectFieldContainer;
	private View mDescriptionFieldContainer;
	private LinearLayout mAttachmentContainer;
	private ProgressDialog mLoadingIndicator;

	private EditText mNameField;
	private EditText mEmailField;
	private EditText mBirthYearField;
	private EditText mSubjectField;
	private EditText mDescriptionField;

	/**
	 * Allows one automatic resubmission. validateFields and onSuccess set it to true, and onError
	 * clears it before deciding, so a second consecutive error shows an alert instead of looping.
	 */
	private boolean mShouldRetrySubmission = false;
	/**
	 * Holds the id of a row container, not of its EditText. validateFields sets it to -1, which
	 * means no field should get focus when the activity resumes.
	 */
	private int mCurrentFocusedContainerId;
	/**
	 * Kept as a string and parsed with Integer.parseInt both by the age check and when seeding the
	 * year picker.
	 */
	private String mBirthYear;
	/**
	 * Stays null when Support has no provider, and initializeViews then hides the attachments
	 * button.
	 */
	private ZendeskImageAttachmentHandler attachmentHandler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.zendesk_contact_us_layout);
		//anon user implementation
		if (Zendesk.INSTANCE.getIdentity() == null) {
			// Makes sure an identity exists before the form is used, so updateIdentity can later
			// add the email to it.
			ZendeskManager.authenticateAnonymousUser();
		}
        ProviderStore provider = Support.INSTANCE.provider();
        if(provider != null) {
            UploadProvider uploadProvider = provider.uploadProvider();
            // Must be created before initializeViews runs, because that method reads
            // attachmentHandler to decide whether the attachments button is wired or hidden.
            attachmentHandler = new ZendeskImageAttachmentHandler(this, uploadProvider, Belvedere.from(this));
            // Registers the handler for media chosen through the Belvedere picker, and setListener
            // routes its results back to onAttachmentsAdded.
            BelvedereUi.install(this).addListener(attachmentHandler);
            attachmentHandler.setListener(this);
        }

        initializeViews();
	}

	private void initializeViews() {
		mNameFieldContainer = findViewById(R.id.name_field);
		mEmailFieldContainer = findViewById(R.id.email_field);
		mBirthYearFieldContainer = findViewById(R.id.birth_year_field);
		mSubjectFieldContainer = findViewById(R.id.subject_field);
		mDescriptionFieldContainer = findViewById(R.id.description_field);
		mAttachmentContainer = (LinearLayout) findViewById(R.id.attachments_container);

		TextView legalText = (TextView) findViewById(R.id.legal_coppa_message);
		if (legalText != null) {
			legalText.setTypeface(bfgViewUtil.getMontserratMediumTypeface(this));
		}

		ImageButton backButton = (ImageButton)findViewById(R.id.back_button);
		if (backButton != null) {
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					bfgAppUtils.finishActivity(ZendeskContactUsActivity.this);
				}
			});
		}

		ImageButton attachmentsButton = (ImageButton)findViewById(R.id.attachments_button);
		if (attachmentsButton != null) {
			if (attachmentHandler != null) {
				attachmentsButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Opens the picker popup with a document intent that accepts any MIME type
						// and allows selecting more than one file.
						BelvedereUi.imageStream(getApplicationContext())
								.withDocumentIntent("*/*",true)
								.showPopup(ZendeskContactUsActivity.this);
					}
				});
			} else {
				attachmentsButton.setVisibility(View.GONE);
			}
		}

		ImageButton sendButton = (ImageButton)findViewById(R.id.send_button);
		if (sendButton != null) {
			sendButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					onSendButtonClicked();
				}
			});
		}

		initializeContactUsRows();
	}

	/**
	 * The identity update and the submission run only after every check passes. The loading
	 * indicator is shown first and is dismissed by the submission callbacks.
	 */
	private void onSendButtonClicked() {
		if (validateFields()) {
			showLoadingIndicator();
			updateIdentity(mEmailField.getText().toString().trim().toLowerCase());
			sendFeedback(false);
		}
	}

	/**
	 * Checks run in a fixed order and only the first failure shows an alert: connectivity, then
	 * the four required text fields, then the email pattern, then the age. Each failure returns
	 * false. Re-arming the retry flag here gives every new send one retry.
	 */
	private boolean validateFields() {
		mShouldRetrySubmission = true;
		bfgKeyboardUtils.hideSoftKeyboard(this);
		mCurrentFocusedContainerId = -1;
		final int currentYear = new DateUtils().getCurrentYear();

		if(bfgConnectivity.connectivityForInternetConnection() == 0) {
			bfgAlertUtils.showCustomAlert(getResources().getString(R.string.error_header),
					getResources().getString(R.string.no_connection), null, this);
            return false;
		} else if (mNameField == null || bfgTextUtils.isEmpty(mNameField.getText().toString().trim()) || 
				mEmailField == null || bfgTextUtils.isEmpty(mEmailField.getText().toString().trim()) || 
				mSubjectField == null || bfgTextUtils.isEmpty(mSubjectField.getText().toString().trim()) || 
				mDescriptionField == null || bfgTextUtils.isEmpty(mDescriptionField.getText().toString().trim())) {
			bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.empty_field_error_dialogue), null, this);
		} else if (!Patterns.EMAIL_ADDRESS.matcher(mEmailField.getText().toString().trim()).matches()) {
			bfgAlertUtils.showGenericErrorAlert(getString(R.string.invalid_email_warning), null, this);
		} else if (currentYear - Integer.parseInt(mBirthYear) <= 13) {
			bfgAlertUtils.showCustomAlert(getResources().getString(R.string.error_header),
					getResources().getString(R.string.coppa_failure_dialogue),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							onCoppaDialogDismissed();
						}
					}, this);
		} else {
			return true;
		}
		return false;
	}

	/**
	 * Sets each row's label first, then resolves and configures the entry fields, which depend on
	 * the container fields assigned in initializeViews.
	 */
	private void initializeContactUsRows() {
		setContactUsFieldLabel(mNameFieldContainer, getResources().getString(R.string.name_label));
		setContactUsFieldLabel(mEmailFieldContainer, getResources().getString(R.string.email_label));
		setContactUsFieldLabel(mBirthYearFieldContainer, getResources().getString(R.string.pick_birth_year_title));
		setContactUsFieldLabel(mSubjectFieldContainer, getResources().getString(R.string.subject_label));
		setContactUsFieldLabel(mDescriptionFieldContainer, getResources().getString(R.string.description_label));
		initializeContactUsEntryFields();
	}

	private void setContactUsFieldLabel(View fieldContainer, String value) {
		if (fieldContainer != null) {
			TextView fieldLabel = (TextView)fieldContainer.findViewById(R.id.field_label);
			if (fieldLabel != null) {
				// A label such as "Name" is shown as "Name:".
				fieldLabel.setText(value.concat(":"));
			}
		}
	}

	private void initializeContactUsEntryFields() {
		mNameField = (EditText) mNameFieldContainer.findViewById(R.id.field_entry);
		mEmailField = (EditText) mEmailFieldContainer.findViewById(R.id.field_entry);
		mBirthYearField = (EditText) mBirthYearFieldContainer.findViewById(R.id.field_entry);
		mSubjectField = (EditText) mSubjectFieldContainer.findViewById(R.id.field_entry);
		mDescriptionField = (EditText) mDescriptionFieldContainer.findViewById(R.id.field_entry);

		if (mNameField != null) {
            mNameField.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                    EditorInfo.TYPE_TEXT_VARIATION_PERSON_NAME |
                    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mNameField.setOnTouchListener(generateCustomFieldTouchListener(R.id.name_field));
			// The editor action listener takes the next row's container id, so Tab or the IME Next
			// action moves the tracked focus from name to email.
			mNameField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.email_field));
		}

		if (mEmailField != null) {
			// Prefills the email saved by the last successful submission, or an empty string the
			// first time.
			String lastUsedEmail = bfgSettings.getString("help_center_last_used_email", "");
			mEmailField.setText(lastUsedEmail);
            mEmailField.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                    EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS |
                    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mEmailField.setOnTouchListener(generateCustomFieldTouchListener(R.id.email_field));
			mEmailField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.birth_year_field));
		}

		if (mBirthYearField != null) {
			// When no year has been picked, the current year is the default, and it is also the
			// value that seeds the picker.
			if (bfgTextUtils.isEmpty(mBirthYear)) {
				mBirthYear = Integer.toString(new DateUtils().getCurrentYear());
			}
			mBirthYearField.setText(mBirthYear);
			mBirthYearField.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_arrow_drop_down_black_24dp, 0);
			// Made non-focusable and clickable so a tap opens the year picker instead of the
			// keyboard. This is also why requestCurrentFocus skips this row.
			mBirthYearField.setFocusable(false);
			mBirthYearField.setClickable(true);
			mBirthYearField.setCursorVisible(false);
			mBirthYearField.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					YearPickerDialog yearPickerDialog = new YearPickerDialog();

					yearPickerDialog.showYearPicker(ZendeskContactUsActivity.this, Integer.parseInt(mBirthYear), new YearPickerDialog.YearPickerCallback() {
						@Override
						public void onYearPicked(int year) {
							// Updates both the stored string and the shown text, so validation and
							// the next picker opening use the chosen year.
							mBirthYear = String.valueOf(year);
							mBirthYearField.setText(mBirthYear);
						}
					});
				}
			});
		}

		if (mSubjectField != null) {
            mSubjectField.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                    EditorInfo.TYPE_TEXT_VARIATION_EMAIL_SUBJECT |
                    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
			mSubjectField.setOnTouchListener(generateCustomFieldTouchListener(R.id.subject_field));
			mSubjectField.setOnEditorActionListener(generateCustomFieldEditorActionListener(R.id.description_field));
		}

		if (mDescriptionField != null) {
			// A weight of 1.0 lets the description take the parent LinearLayout's leftover space
			// along its orientation.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, 
					ViewGroup.LayoutParams.WRAP_CONTENT, 
					1.0f
			);
			mDescriptionField.setLayoutParams(params);
			mDescriptionField.setOnTouchListener(generateCustomFieldTouchListener(R.id.description_field));
            mDescriptionField.setInputType(EditorInfo.TYPE_CLASS_TEXT |
                    EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE |
                    EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The identity is checked again on every resume in case none was set when onCreate ran.
		bfgManagerInternal.setIsShowingNonBfgActivity(true);
		//anon user implementation, to check if user is not already set
		if (Zendesk.INSTANCE.getIdentity() == null) {
			ZendeskManager.authenticateAnonymousUser();
		}
		// Restores focus to the row recorded by the touch and editor-action listeners, or hides
		// the keyboard after validation reset the id to -1.
		requestCurrentFocus();
	}

	/**
	 * A fresh AnonymousIdentity is built with the email and the existing name, if any, and it
	 * replaces the current one. An identity of any other type is left unchanged and only logged.
	 */
	private void updateIdentity(String email) {
		bfgLog.d(TAG, "Updating existing anonymous identity with an email address");
		Identity identity = Zendesk.INSTANCE.getIdentity();
		if (identity instanceof AnonymousIdentity) {
			AnonymousIdentity anonymousIdentity = (AnonymousIdentity) identity;
			AnonymousIdentity.Builder anonymousIdentityBuilder = new AnonymousIdentity.Builder().withEmailIdentifier(email);
			if (StringUtils.hasLength(anonymousIdentity.getName())) {
				anonymousIdentityBuilder.withNameIdentifier(anonymousIdentity.getName());
			}
			Zendesk.INSTANCE.setIdentity(anonymousIdentityBuilder.build());
		} else {
			bfgLog.d(TAG, "No valid identity found ");
		}
	}

	/**
	 * When sendWithDefaultFields is true, the request carries only the name custom field.
	 * Otherwise it carries the full list from getCustomFieldData. The subject, description, form
	 * id and any attachment upload tokens are the same in both cases.
	 */
	private void sendFeedback(final boolean sendWithDefaultFields) {
		CreateRequest createRequest = new CreateRequest();
		if (sendWithDefaultFields) {
			List<CustomField> customFields = new ArrayList<>();
			customFields.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
			createRequest.setCustomFields(customFields);
		} else {
			createRequest.setCustomFields(getCustomFieldData());
		}

		createRequest.setDescription(mDescriptionField.getText().toString().trim());
		createRequest.setSubject(mSubjectField.getText().toString().trim());
		createRequest.setTicketFormId(114093958114L);
		if(attachmentHandler != null) {
			createRequest.setAttachments(attachmentHandler.getUploadTokens());
		}

        ProviderStore provider = Support.INSTANCE.provider();
        if(provider != null) {
            provider.requestProvider().createRequest(createRequest, new ZendeskCallback<Request>() {
                @Override
                public void onSuccess(Request request) {
                    bfgLog.d(TAG, "Feedback submitted successfully");
                    // Saves the lowercased email under the key that initializeContactUsEntryFields
                    // reads to prefill the email field next time.
                    bfgSettings.set("help_center_last_used_email", mEmailField.getText().toString().trim().toLowerCase());
                    dismissLoadingIndicator();
                    bfgAppUtils.finishActivity(ZendeskContactUsActivity.this);
                    RequestListActivity.builder().show(ZendeskContactUsActivity.this);
                    // Re-arms the retry flag after success.
                    mShouldRetrySubmission = true;
                }

                @Override
                public void onError(ErrorResponse errorResponse) {
                    // Reads the flag and then clears it, so a retry started by this branch reaches
                    // the else branch if it fails too. For example, a first error with status 500
                    // is logged and resent with full fields, and a second error shows the generic
                    // alert.
                    boolean shouldRetry = mShouldRetrySubmission;
                    mShouldRetrySubmission = false;
                    boolean useDefaultFields = false;

                    if (errorResponse != null) {
                        int submissionCode = errorResponse.getStatus();
                        String submissionError = (errorResponse.getReason() == null) ? "" : errorResponse.getReason();
                        String genericSubmissionError = getResources().getString(R.string.zendesk_generic_submission_error);
                        bfgLog.e(TAG, "Error occurred while submitting feedback: \nError Status: " + submissionCode + "\nError Reason: " + submissionError + "\nError Body: " + genericSubmissionError);

                        if (shouldRetry) {
                            // Status 422: the request was well-formed but could not be processed
                            if (submissionCode == 422) {
                                //if invalid custom feedback fields caused the error, retry submission using default fields only
                                bfgLog.w(TAG, "Invalid custom feedback fields - removing and retrying");
                                useDefaultFields = true;
                            } else {
                                logZendeskSubmissionError(submissionCode, submissionError, genericSubmissionError);
                            }
                            // Reuses the same callback flow. useDefaultFields is true only for
                            // status 422, which drops every custom field except the name.
                            sendFeedback(useDefaultFields);
                        } else {
                            dismissLoadingIndicator();
                            bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.generic_error_dialogue), null, ZendeskContactUsActivity.this);
                        }
                    } else {
                        logZendeskSubmissionError(getResources().getString(R.string.zendesk_generic_submission_error));
                        if (shouldRetry) {
                            // With no error response there is no status, so the retry always
                            // resends the full custom field list.
                            sendFeedback(useDefaultFields);
                        } else {
                            dismissLoadingIndicator();
                            bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.generic_error_dialogue), null, ZendeskContactUsActivity.this);
                        }
                    }
                }
            });
        } else {
            // Without a provider nothing is sent, so the indicator is dismissed here and an alert
            // is shown instead.
            dismissLoadingIndicator();
            bfgAlertUtils.showGenericErrorAlert(getResources().getString(R.string.generic_error_dialogue), null, this);
        }
	}

	/**
	 * Reports only a description, for errors that came with no ErrorResponse.
	 */
	private void logZendeskSubmissionError(String descriptiveError) {
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("errorDescription", descriptiveError);
		bfgReporting.sharedInstance().logGenericError("zendeskError", params);
	}

	/**
	 * Reports the HTTP status, the Zendesk reason (an empty string if it was null) and the generic
	 * description under the same "zendeskError" event name.
	 */
	private void logZendeskSubmissionError(int submissionCode, String submissionError, String genericSubmissionError) {
		Hashtable<String, Object> params = new Hashtable<>();
		params.put("errorCode", submissionCode);
		params.put("zendeskErrorResponse", submissionError);
		params.put("errorDescription", genericSubmissionError);
		bfgReporting.sharedInstance().logGenericError("zendeskError", params);
	}

	/**
	 * Returning false leaves the touch unconsumed, so the EditText still receives it and takes
	 * focus normally. The listener only records which row was touched.
	 */
	private View.OnTouchListener generateCustomFieldTouchListener(final int fieldContainerId) {
		return new View.OnTouchListener() {
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				mCurrentFocusedContainerId = fieldContainerId;
				return false;
			}
		};
	}

	/**
	 * Acts on a Tab key event or the IME Next action. A null KeyEvent falls back to checking
	 * actionId alone.
	 */
	private TextView.OnEditorActionListener generateCustomFieldEditorActionListener(final int nextFocusedContainerId) {
		return new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView view, int actionId, KeyEvent keyEvent) {
				if (((keyEvent != null) && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_TAB))
							|| (actionId == EditorInfo.IME_ACTION_NEXT)){
					mCurrentFocusedContainerId = nextFocusedContainerId;

					// The birth year row cannot take focus, so moving to it opens the year picker
					// through performClick and consumes the action. Other targets return false and
					// let the default focus movement happen.
					if (mCurrentFocusedContainerId == R.id.birth_year_field && mBirthYearField != null) {
						mBirthYearField.performClick();
						return true;
					}
				}
				return false;
			}
		};
	}

	private void requestCurrentFocus() {
		// A negative id means no row is tracked, so the soft keyboard is kept hidden.
		if (mCurrentFocusedContainerId < 0) {
			getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
		} else {
			View fieldContainer = findViewById(mCurrentFocusedContainerId);
			
			if (fieldContainer != null) {
				EditText fieldEntry = (EditText)fieldContainer.findViewById(R.id.field_entry);
				// Skipped for the birth year row, which is non-focusable and uses a picker instead
				// of typed input.
				if (fieldEntry != null && mCurrentFocusedContainerId != R.id.birth_year_field) {
					fieldEntry.requestFocus();
					bfgKeyboardUtils.showSoftKeyboard(this);
				}
			}
		}
	}

	/**
	 * Fixed fields are added in a set order. Player spend is added only when it is non-null, and
	 * the last level only when it is non-empty. Entries from getCustomData are then appended, with
	 * each map key used as the custom field id.
	 */
	private List<CustomField> getCustomFieldData() {
		Float playerSpend = bfgGameReporting.sharedInstance().getPlayerSpend();
		String lastLevel = bfgGameReporting.sharedInstance().getLastLevelPlayed();
		// The stored long is divided and turned into a string, so 120000 becomes "2.0". A missing
		// setting gives "0.0".
		String sessionDuration = String.valueOf(bfgSettings.getLong("session_duration", 0) / 60000.0);
		// As above with a divisor of 3600.0, so 7200 becomes "2.0".
		String gamePlaytime = String.valueOf(bfgSettings.getLong("game_playtime", 0) / 3600.0);
		Date date = new Date(bfgTimeManager.sharedInstance().getFirstLaunchDateTime());

		List<CustomField> fieldList = new ArrayList<>();
		fieldList.add(new CustomField(47912927L, mNameField.getText().toString().trim()));
		fieldList.add(new CustomField(42265087L, bfgRave.sharedInstance().currentRaveId()));
		fieldList.add(new CustomField(114097378474L, bfgSettings.getString("session_id","")));
		fieldList.add(new CustomField(114094160994L, "android " + Build.VERSION.RELEASE));
		fieldList.add(new CustomField(114094159133L, Build.MODEL));
		fieldList.add(new CustomField(114094159153L, bfgUtils.getAppVersionName()));
		fieldList.add(new CustomField(48932648L, String.valueOf(bfgUtils.uid())));
		// The first launch time is formatted with the shared ZendeskConst pattern.
		fieldList.add(new CustomField(114094161034L, ZendeskConst.BFG_INSTALL_TIME_FORMAT.format(date)));
		if (playerSpend != null) {
			fieldList.add(new CustomField(114094159393L, Float.toString(playerSpend)));
		}
		fieldList.add(new CustomField(114094159193L, bfgRave.sharedInstance().getCurrentAuthenticatedPlugin()));
		if (!bfgTextUtils.isEmpty(lastLevel)) {
			fieldList.add(new CustomField(114094161074L, lastLevel));
		}
		fieldList.add(new CustomField(114094161094L, sessionDuration));
		fieldList.add(new CustomField(114094159213L, gamePlaytime));

		Map<Long, String> additionalCustomData = bfgGameReporting.sharedInstance().getCustomData();
		if (additionalCustomData != null) {
			for (Map.Entry<Long, String> field : additionalCustomData.entrySet()) {
				fieldList.add(new CustomField(field.getKey(), field.getValue()));
			}
		}

		return fieldList;
	}

	private void onYearPickerDismissed() {
		if (mSubjectField != null) {
			mCurrentFocusedContainerId = R.id.subject_field;
			requestCurrentFocus();
		}
	}

	private void onCoppaDialogDismissed() {
		bfgAppUtils.finishActivity(this);
	}

	@Override
	public void showLoadingIndicator() {
		if (mLoadingIndicator == null) {
			mLoadingIndicator = new ProgressDialog(this);
			mLoadingIndicator.setCancelable(false);
			if (mLoadingIndicator.getWindow() != null) {
				mLoadingIndicator.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			}
		}
		mLoadingIndicator.show();
		// Set after show so it replaces the layout the dialog installs when it is first shown,
		// leaving only the transparent progress bar.
		mLoadingIndicator.setContentView(R.layout.bfg_transparent_progress_bar);
	}

	@Override
	public void dismissLoadingIndicator() {
		// Safe to call when the indicator was never created or is already hidden. The keyboard is
		// hidden in every case.
		if (mLoadingIndicator != null && mLoadingIndicator.isShowing()) {
			mLoadingIndicator.dismiss();
		}
		bfgKeyboardUtils.hideSoftKeyboard(this);
	}

    @Override
    public void onAttachmentsAdded() {
        // The list is rebuilt from the handler's current selection on each callback, so the rows
        // on screen match getSelectedImages.
        mAttachmentContainer.removeAllViews();
        for(final ZendeskImageAttachmentHandler.Attachment attachment : attachmentHandler.getSelectedImages()) {
            final View attachmentEntry = getLayoutInflater().inflate(R.layout.inc_contact_us_attachment, null);
            ((TextView) attachmentEntry.findViewById(R.id.filename)).setText(attachment.getMediaResult().getName());
            ((ImageView) attachmentEntry.findViewById(R.id.remove_button)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    mAttachmentContainer.removeView(attachmentEntry);
                    // Removes the row from the screen and tells the handler to drop the attachment
                    // with that file name, so it is left out of later upload tokens.
                    attachmentHandler.removeAttachment(attachment.getMediaResult().getName());

                }
            });
            mAttachmentContainer.addView(attachmentEntry);
        }
    }
}
