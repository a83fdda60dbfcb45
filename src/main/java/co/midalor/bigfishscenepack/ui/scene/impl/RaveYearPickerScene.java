package co.midalor.bigfishscenepack.ui.scene.impl;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.midalor.bigfishscenepack.BigFishYearSelectionListener;
import co.midalor.bigfishscenepack.ui.scene.ModalWindowScene;

import java.util.Calendar;
import java.util.Locale;

/**
 * Lets the user pick a birth year (no later than this year) with up and down buttons; "done" tells
 * the listener the year and closes the scene.
 */
public class RaveYearPickerScene extends ModalWindowScene {

	private final int mCurrentYear = Calendar.getInstance().get(Calendar.YEAR);

	private int mYear;

	private TextView mYearLabel;

	private BigFishYearSelectionListener mYearSelectionListener;

	public RaveYearPickerScene(Activity activity, int year) {
		super(activity);
		mYear = Math.min(year, mCurrentYear);

		addOnTapListener("yearUp", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mYear < mCurrentYear) {
					mYear++;
					updateYearLabel();
				}
			}
		});

		addOnTapListener("yearDown", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mYear--;
				updateYearLabel();
			}
		});

		addOnTapListener("done", new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				if (mYearSelectionListener != null) {
					mYearSelectionListener.onYearSelected(mYear);
				}
			}
		});
	}

	public void setYearSelectionListener(BigFishYearSelectionListener listener) {
		mYearSelectionListener = listener;
	}

	private void updateYearLabel() {
		if (mYearLabel != null) {
			mYearLabel.setText(String.format(Locale.getDefault(), "%d", mYear));
		}
	}

	@Override
	public void onSceneViewCreated(ViewGroup view) {
		mYearLabel = (TextView) findViewByXMLId("year-label");
		updateYearLabel();
	}

	@Override
	protected String getXmlResourceFileName() {
		return "YearPickerScene.xml";
	}

	@Override
	protected String getCSSResourceFileName() {
		return "YearPickerScene.css";
	}
}
