/*
 * Drives an EditText supplied by the current Cocos2dxFragment as an inline edit box laid over the
 * GL view. The constructor fetches that view and installs an editor-action listener that sends the
 * current text to Cocos2dxHelper.setEditTextDialogResult. When no view is supplied, isValid
 * returns false, and only setText checks for that, so callers must test isValid first.
 * setupAndShowEditBox sets the rectangle, font, hint, text and IME options, makes the view
 * visible, and 200 ms later focuses it and opens the soft keyboard. closeAndDismiss hides the
 * keyboard and the view and gives focus back to the fragment.
 */
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.TextView;

import junit.framework.Assert;

public class SAEditBox
{
	private static final String TAG = "Cocos " + SAEditBox.class.getSimpleName();

	/**
	 * The last rectangle is kept so that setPos and setSize can change one pair of values while
	 * keeping the other.
	 */
	private int mX;
	private int mY;
	private int mWidth;
	private int mHeight;
	/**
	 * These two parts are OR-ed together to form the EditText input type.
	 */
	private int mInputModeContraints;
	private int mInputFlagConstraints;
	private boolean mIsMultiline;

    /**
     * Numeric codes that callers pass as pInputMode; configureIMEOptions maps each one to Android
     * InputType bits.
     */
    private final int kEditBoxInputModeAny = 0;
    private final int kEditBoxInputModeEmailAddr = 1;
    private final int kEditBoxInputModeNumeric = 2;
    private final int kEditBoxInputModePhoneNumber = 3;
    private final int kEditBoxInputModeUrl = 4;
    private final int kEditBoxInputModeDecimal = 5;
    private final int kEditBoxInputModeSingleLine = 6;

    /**
     * Codes passed as pInputFlag; 0 means password.
     */
    private final int kEditBoxInputFlagPassword = 0;
    private final int kEditBoxInputFlagSensitive = 1;
    private final int kEditBoxInputFlagInitialCapsWord = 2;
    private final int kEditBoxInputFlagInitialCapsSentence = 3;
    private final int kEditBoxInputFlagInitialCapsAllCharacters = 4;

    /**
     * Codes passed as pReturnType, which are mapped to EditorInfo IME actions.
     */
    private final int kKeyboardReturnTypeDefault = 0;
    private final int kKeyboardReturnTypeDone = 1;
    private final int kKeyboardReturnTypeSend = 2;
    private final int kKeyboardReturnTypeSearch = 3;
    private final int kKeyboardReturnTypeGo = 4;

	private EditText mInputEditText = null;
	/**
	 * ARGB colour; setFont(int) reuses it, so a size change keeps the last colour that was set.
	 */
	private int editBoxFontColor = 0xFFFFFFFF; // white by default

    private boolean keyboardIsOpen = false;



    private final Context mContext;

    public SAEditBox(final Context pContext) {
        // The context must be an Activity because setFont casts it to run work on the UI thread.
        Assert.assertTrue(pContext instanceof Activity);

        this.mContext = pContext;

		// The native edit box is provided by the fragment
		mInputEditText = Cocos2dxFragment.instance().getEditText();
		if (mInputEditText == null) {
			Log.e(TAG, "Could not find native edit box. " +
				"Do you have the corresponding changes pulled from trunk? " +
				"See ACASI-10635 for more details.");
			return;
		}

		mInputEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				// Any real IME action, such as Done or Send, counts. IME_NULL comes from the enter
				// key and counts only on key down, so one press sends the text once and not again
				// on key up.
				if (actionId != EditorInfo.IME_NULL
						|| (actionId == EditorInfo.IME_NULL
						&& event != null
						&& event.getAction() == KeyEvent.ACTION_DOWN)) {
					//Pressing the ENTER button will send the lastest text in the editview to cocos2dx
					String textInputted = mInputEditText.getText().toString();
					Cocos2dxHelper.setEditTextDialogResult(textInputted);
					//Add handled = true here so we can tell if this event has already been captured
					handled = true;
				}
				return handled;
			}
		});
	}

	public boolean isValid()
	{
		return (mInputEditText != null);
	}

	public void setupAndShowEditBox(final int x, final int y, final int width, final int height, final int textSize,
			final String pTitle, final String pMessage,
			final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {

		// Transparent background.
		mInputEditText.setBackgroundColor(Color.TRANSPARENT);

        // The rectangle becomes AbsoluteLayout params holding width, height, x and y.
        setRect(x, y, width, height);

        // Now that the rect is set, zero the padding
        mInputEditText.setPadding(0, 0, 0, 0);

		// Apply the text size with the current font color.
		setFont(textSize);

		mInputEditText.setHint(pTitle);
		mInputEditText.setText(pMessage);

		// set the "input" attributes on the native android edit box for proper resulting IME behaviors
		configureIMEOptions(pInputMode, pInputFlag, pReturnType, pMaxLength);

		// Bring the native text field into view.
		mInputEditText.setVisibility(View.VISIBLE);

		requestFocusAndSelectText();
	}

	private void setRect(int x, int y, int width, int height)
	{
        mX = x;
        mY = y;
        mWidth = width;
        mHeight = height;
        AbsoluteLayout.LayoutParams editTextParams = new AbsoluteLayout.LayoutParams( width, height,  mX,  mY);
		mInputEditText.setLayoutParams(editTextParams);
	}

	public void setPos(int x, int y)
	{
		setRect(x, y, mWidth, mHeight);
	}

	public void setSize(int width, int height)
	{
		setRect(mX, mY, width, height);
	}
	
	public void setVisible(boolean visible) {
		if (visible)
	    {
	        mInputEditText.setVisibility(View.VISIBLE);
	    } else
	    {
	        // GONE, unlike INVISIBLE, also frees the view's space in the layout.
	        mInputEditText.setVisibility(View.GONE);
	    }
	}
	
	public void setText(final String text)
	{
		if (mInputEditText != null) {
			// Posting to the view's own queue lets this be called from any thread, for example the
			// GL thread.
			mInputEditText.post(new Runnable() {
				@Override
				public void run() {
					mInputEditText.setText(text);
				}
			});
		}
		
	}
	
	public String getText() {
		return mInputEditText.getText().toString();
	}

	public void setFont(final int fontSize, final int textColor) {
		// The colour is stored at once, before the runnable runs, so a later setFont(int) already
		// sees it. A fontSize of 0 or less keeps the current size, and a positive size is in raw
		// pixels.
		editBoxFontColor = textColor;
		((Activity)mContext).runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				mInputEditText.setTextColor(textColor);
				if( fontSize > 0 )
					mInputEditText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			}
		}); 
	}

	private void setFont(final int fontSize) {
		setFont(fontSize, this.editBoxFontColor);
	}
	
	@SuppressWarnings("deprecation")
	private void configureIMEOptions(final int pInputMode, final int pInputFlag, final int pReturnType, final int pMaxLength) {

		int oldImeOptions = mInputEditText.getImeOptions();
		// never use the fullscreen extract UI
		mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
		// The options are re-read so that every return-type branch below keeps the no-extract
		// flag.
		oldImeOptions = mInputEditText.getImeOptions();
		
        switch (pInputMode)
        {
            // An unknown mode falls to default and keeps the previous mode bits. For example, mode
            // 5 gives a signed decimal number.
            case kEditBoxInputModeAny:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                break;
            case kEditBoxInputModeEmailAddr:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                break;
            case kEditBoxInputModeNumeric:
                mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModePhoneNumber:
                mInputModeContraints = InputType.TYPE_CLASS_PHONE;
                break;
            case kEditBoxInputModeUrl:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                break;
            case kEditBoxInputModeDecimal:
                mInputModeContraints = InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL |
                        InputType.TYPE_NUMBER_FLAG_SIGNED;
                break;
            case kEditBoxInputModeSingleLine:
                mInputModeContraints = InputType.TYPE_CLASS_TEXT;
                break;
            default:
                break;
        }

        // Multiline edit boxes accept line breaks.
        if (mIsMultiline)
        {
            mInputModeContraints |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
        }

        mInputEditText.setInputType(mInputModeContraints |mInputFlagConstraints);

        switch (pInputFlag)
        {
            // An unknown flag keeps the previous flag bits. For example, flag 0 gives password
            // text.
            case kEditBoxInputFlagPassword:
                mInputFlagConstraints = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
                break;
            case kEditBoxInputFlagSensitive:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS;
                break;
            case kEditBoxInputFlagInitialCapsAllCharacters:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS;
                break;
            case kEditBoxInputFlagInitialCapsWord:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_WORDS;
                break;
            case kEditBoxInputFlagInitialCapsSentence:
                mInputFlagConstraints = InputType.TYPE_TEXT_FLAG_CAP_SENTENCES;
                break;
            default:
                break;
        }

        // The final type is the union of both parts. For example, mode 1 with flag 2 gives
        // email-address text that capitalises words.
        mInputEditText.setInputType(mInputFlagConstraints |mInputModeContraints);

        switch (pReturnType)
        {
            // An unknown return type is treated like the default and shows no specific action.
            case kKeyboardReturnTypeDefault:
                mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
                break;
            case kKeyboardReturnTypeDone:
                mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_DONE);
                break;
            case kKeyboardReturnTypeSend:
                mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEND);
                break;
            case kKeyboardReturnTypeSearch:
                mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_SEARCH);
                break;
            case kKeyboardReturnTypeGo:
                mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_GO);
                break;
            default:
                mInputEditText.setImeOptions(oldImeOptions | EditorInfo.IME_ACTION_NONE);
                break;
        }

		// A maxLength of 0 or less leaves the view's existing filters in place.
		if (pMaxLength > 0) {
            mInputEditText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(pMaxLength)});
		}

	}
	
	private void requestFocusAndSelectText()
	{
		// The Handler uses the calling thread's Looper, so this must be called on a thread that
		// has one, such as the UI thread. Focusing, cursor placement and keyboard opening run 200
		// ms after setup.
		Handler initHandler = new Handler();
		initHandler.postDelayed( new Runnable() {
			
			@Override
			public void run() {
				mInputEditText.requestFocus();

				// default to the end, not beginning, of input string.
				mInputEditText.setSelection(mInputEditText.length());

                openKeyboard();
			}
		}, 200);
	}

	public void closeAndDismiss() {
        // The keyboard is hidden using the view's window token before the view is hidden, and
        // focus then returns to the GL view.
        closeKeyboard();
        mInputEditText.setVisibility(View.GONE);
		Cocos2dxFragment.instance().requestFocus();
	}
	
	private int convertDipsToPixels(float pDIPs){
		final float scale = mContext.getResources().getDisplayMetrics().density;
		// Converts using the display density; for example, 10 dp at density 1.5 is 15 pixels.
		return Math.round(pDIPs * scale);
	}

    private void openKeyboard() {
        keyboardIsOpen = true;
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        // Flag 0 requests the soft keyboard with no extra show options.
        imm.showSoftInput(mInputEditText, 0);
    }

    private void closeKeyboard() {
        keyboardIsOpen = false;
        InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Activity.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(mInputEditText.getWindowToken(), 0);
        onKeyboardClosed();
    }

    private void onKeyboardClosed() {
    }
}
