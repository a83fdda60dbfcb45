/*
 * Builds a slot machine screen as a `FrameLayout` from a JSON layout description. It adds one
 * top-level `layout` entry per main-thread `Handler` post and reports the percentage done to an
 * optional JavaScript callback. Once every entry is in, `finishInit` raises the lines above the
 * reels, drops the symbol data, subscribes to popup changes and hands the view to `Main`. After
 * that, JavaScript-driven methods forward to the reels and lines, and `SLListener` callbacks are
 * forwarded to `SlotsBandit` in JavaScript. Per-player animations are toggled by
 * `viewStateChanged`, while global ones start at once; `cleanup` stops all of them and releases
 * their bitmaps.
 */
package com.taldevik.acecasino.plugins.slviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.taldevik.acecasino.DbgUtils;
import com.taldevik.acecasino.Main;
import com.taldevik.acecasino.R;
import com.taldevik.acecasino.nativelib.NativeBitmap;
import com.taldevik.acecasino.plugins.JSONTracker;
import com.taldevik.acecasino.plugins.PopupStackListener;
import com.taldevik.acecasino.plugins.SLUtils;
import com.taldevik.acecasino.plugins.UtilsPlugin;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;
import java.util.Vector;

import junit.framework.Assert;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SLSlotsLayout extends FrameLayout
	implements SLListener, PopupStackListener
{
	/**
	 * Animations whose player index is in [0, 7) are per-player; any other index makes them
	 * global.
	 */
	private static final int MAX_PLAYERS = 7;

	/**
	 * Filled by `SLUtils.addLabel` for `label` entries and looked up by name in `setLabel`;
	 * unknown names are ignored.
	 */
	private HashMap<String, TextView> mLabels;
	/**
	 * Both this and `mLines` stay null until a `reels` entry is processed, which is why every
	 * forwarding method checks for null.
	 */
	private SLMultipleReels mReels = null;
	private SLReelLines mLines = null;
	private Vector<SLAnimation> mAnimations;
	private Vector<SLAnimation> mGlobalAnimations;
	/**
	 * Passed to every `SLAnimation.create`; `cleanup` releases each bitmap stored in it.
	 */
	private HashMap<String, NativeBitmap> mBitmapRefHash;
	private int mWidth, mHeight;
	private float mBottomOffset;
    /**
     * These are read from the tracker in `init`, passed to the reels' `init`, and set to null in
     * `finishInit`.
     */
    private JSONArray mSlotSymbols;
    private JSONArray mSlotOptions;
    private JSONArray mInitialSlotSymbols;
	/**
	 * True while a popup is above this view; `finishInit` sets it false.
	 */
	private boolean mDisableInput;
	private SLArm mArm;
    /**
     * One runnable is reused for every build step and is non-null while the build is in progress;
     * `cleanup` removes it so that a pending step does not run after teardown.
     */
    private Runnable mNextIncrProc;
    private Handler mHandler;

	public SLSlotsLayout(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	/**
	 * The inflated `slots_layout` must contain `multiple_reels_view` and `reel_lines` for a
	 * `reels` entry to work. The returned view is only added to `Main` once every entry has been
	 * built.
	 */
	public static SLSlotsLayout create(JSONTracker tracker,
		ViewGroup parent,
		String cbname,
		int width, int height,
		float bottomOffset,
		JSONArray initialSlotSymbols)
	{
		SLSlotsLayout obj = (SLSlotsLayout) LayoutInflater.
			from(tracker.getContext()).
			inflate(R.layout.slots_layout, parent, false);
		return obj.init(tracker, cbname, width, height, bottomOffset, initialSlotSymbols);
	}

	public void setSlots(JSONArray slots)
	{
		if (mReels != null)
			mReels.setSlots(slots);
	}

	public void setRandomSlots()
	{
		if (mReels != null)
			mReels.setRandomSlots();
	}

	public void showWinningSlots(JSONArray slots)
	{
		if (mReels != null)
			mReels.showWinningSlots(slots);
	}

	public void spinAll()
	{
		if (mReels != null)
		{
			mReels.spinAll();
			// `spinEnded` re-enables the arm, so it can't be pulled while the reels turn.
			disableArm();
		}
	}

	public void stopAll(float delay, float staggerTime)
	{
		if (mReels != null)
			mReels.stopAll(delay, staggerTime);
	}

    public void showLinesUpTo(int line)
    {
        if (mLines != null)
            mLines.showLinesUpTo(line);
    }

	public void stopAnimateWinLines()
	{
		if (mLines != null)
			mLines.stopAnimateWinLines();
	}

	public void showLines(JSONArray jsLines)
	{
		if (mLines != null)
		{
			if (jsLines == null)
				mLines.hideLines();
			else
			{
				int[] lines = new int[jsLines.length()];
				for (int line = 0; line < lines.length; ++line)
					lines[line] = jsLines.optJSONObject(line).optInt("line");
				mLines.showLines(lines);
			}
		}
	}

	public void setLabel(String name, String txt)
	{
		TextView tview = mLabels.get(name);
		if (tview != null)
			tview.setText(txt);
	}

	/**
	 * Only per-player animations are affected. An animation runs only if the state string at its
	 * player index is in its `includeIns` set; for example, player 2 with `{"playing"}` and states
	 * `["idle","idle","playing"]` is started.
	 */
	public void viewStateChanged(JSONArray states)
	{
		Iterator<SLAnimation> iter = mAnimations.iterator();

		while (iter.hasNext())
		{
			SLAnimation animation = iter.next();
			int player = animation.getPlayer();
			String state = states.optString(player);
			boolean show = state == null ? false : animation.getIncludeIns().contains(state);
			if (show)
				animation.start();
			else
				animation.stop();
		}
	}

	public void symbolsChanged(JSONArray symbols)
	{
		if (mReels != null)
			mReels.symbolsChanged(symbols);
	}

	/**
	 * Unsubscribes first, then cancels any pending build step before stopping animations,
	 * releasing bitmaps and removing child views.
	 */
	public void cleanup()
	{
		UtilsPlugin.removePopupListener(this);
		if (mNextIncrProc != null)
			mHandler.removeCallbacks(mNextIncrProc);

		for (SLAnimation anim : mAnimations)
			anim.stop();
		mAnimations.clear();

		for (SLAnimation anim : mGlobalAnimations)
			anim.stop();
		mGlobalAnimations.clear();

		{
			Iterator<NativeBitmap> bitmaps = mBitmapRefHash.values().iterator();
			while (bitmaps.hasNext())
			{
				NativeBitmap nb = bitmaps.next();
				nb.release();
			}
		}
		mBitmapRefHash.clear();

		this.removeAllViews();
	}

	@Override
	public void onPopupLevelChanged(int level)
	{
		// Ignore touches while a popup is showing
		mDisableInput = level > 0;
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event)
	{
		// Returning false without dispatching keeps child views, such as buttons and the arm, from
		// seeing any touch.
		return mDisableInput ? false : super.dispatchTouchEvent(event);
	}

	private SLSlotsLayout init(JSONTracker tracker, String cbname, int width, int height, float bottomOffset, JSONArray initialSlotSymbols)
	{
		mLabels = new HashMap<String, TextView>();
		mAnimations = new Vector<SLAnimation>();
		mGlobalAnimations = new Vector<SLAnimation>();
		mBitmapRefHash = new HashMap<String, NativeBitmap>();
		mWidth = width;
		mHeight = height;
		mBottomOffset = bottomOffset;
		mSlotSymbols = tracker.getJSONArray("slotSymbols");
		mSlotOptions = tracker.getJSONArray("slotOptions");
        mInitialSlotSymbols = initialSlotSymbols;
        // The `Handler` binds to the calling thread's looper, so `init` must run on a thread that
        // has one; build steps run there.
        mHandler = new Handler();
        scheduleNextIncrement(new LayoutData(tracker, cbname));
		return this;
	}

    private void scheduleNextIncrement(final LayoutData ld)
    {
        // When the index reaches the count, the build finishes; an empty `layout` array finishes
        // at once, inside `init`. Otherwise one step is posted, and it schedules the next. If a
        // step throws, the error is logged and no further step is posted.
        if (ld.mIndex == ld.mNumLayouts)
        {
            finishInit();
            mNextIncrProc = null;
        }
        else
        {
            // Created once, it captures `ld`, whose `mIndex` advances on each run.
            if (mNextIncrProc == null)
            {
                mNextIncrProc = new Runnable() {
                    @Override
                    public void run() {
                        try {
                            addLayout(SLSlotsLayout.this, ld.mLayouts.optJSONObject(ld.mIndex), ld.mTracker);
                            ld.mIndex++;
                            if (ld.mCBName != null)
                            {
                                // Integer percentage; with 4 entries the callback receives 25, 50,
                                // 75 and 100.
                                int pct = ld.mIndex * 100 / ld.mNumLayouts;
                                Main.callJS("%s(%d)", ld.mCBName, pct);
                            }
                            scheduleNextIncrement(ld);
                        }
                        catch (Exception ex) {
                            DbgUtils.loge(ex);
                        }
                    }
                };
            }
            mHandler.post(mNextIncrProc);
        }
    }

    private void finishInit()
    {
        if (mLines != null)
        {
			// So the lines are always on top of the reels
			bringChildToFront(mLines);
            mLines.showLinesUpTo(1);
		}

		// The symbol arrays are needed only by the reels' `init`, so they are dropped after the
		// last entry.
		mSlotSymbols = null;
		mSlotOptions = null;
		mDisableInput = false;

		UtilsPlugin.addPopupListener(this);

		// The layout is added to `Main` only after every entry is built, anchored to the bottom
		// with the given offset.
		Main.addLayout(this, mWidth, mHeight, mBottomOffset, Gravity.BOTTOM, 1);
        SLUtils.callDownloadsFinishedIf();
    }

	@Override
	public void onActionTaken(SLListener.ActionSource source, String action, String data, boolean shouldClose)
	{
		// `data` is inserted as a raw JavaScript expression, while `action` is placed inside
		// double quotes.
		switch (source)
		{
		case SOURCE_BUTTON:
			Main.callJS("SlotsBandit.getCurrent().genericButtonClicked(null, \"%s\", %s);", action, data);
			break;
		case SOURCE_INFO_BUTTON:
			Main.callJS("SlotsBandit.getCurrent().infoButtonClicked(%s)", data);
			break;
		default:
			DbgUtils.logf("SLSlotsLayout.onActionTaken(action=%s); doing NOTHING", action);
			break;
		}
	}

	@Override
	public void spinEnded()
	{
		enableArm();
	}

	@Override
	public void reelStarted(int reel)
	{
		Main.callJS("SlotsBandit.getCurrent().reelStarted(%d);", reel);
	}

	@Override
	public void reelStopped(int reel)
	{
		Main.callJS("SlotsBandit.getCurrent().reelStopped(%d);", reel);
	}

	@Override
	public void armPressed()
	{
		Main.callJS("SlotsBandit.getCurrent().armPressed();");
	}

	@Override
	public void armReleased()
	{
		Main.callJS("SlotsBandit.getCurrent().armReleased();");
	}

	/**
	 * Each entry gets its own tracker, which inherits the parent's base image URL and zip flag;
	 * `type` chooses the builder. `infoButton` and `html` are ignored, other unknown types are
	 * logged, and a `JSONException` is logged while the entry is skipped.
	 */
	private void addLayout(ViewGroup parent, JSONObject json, JSONTracker parentTracker)
	{
		JSONTracker tracker = new JSONTracker(getContext(), json, parentTracker.mBaseImageURL, parentTracker.zipPackaged());
		String typ = tracker.getString("type", null);
		View child = null;

		Assert.assertNotNull(typ);
		try {
			if (typ.equals("aceLabel"))
				child = SLUtils.addAceLabel(parent, tracker);
			else if (typ.equals("label"))
				child = SLUtils.addLabel(parent, tracker, mLabels);
			else if (typ.equals("image"))
				child = SLImage.create(tracker);
			else if (typ.equals("button"))
				child = SLUtils.addButton(parent, tracker, this);
			else if (typ.equals("subview"))
				child = addSubview(parent, tracker);
			else if (typ.equals("animation"))
			{
				SLAnimation animation = SLAnimation.create(tracker, mBitmapRefHash);
				addToAnimations(animation);
				child = animation;
			}
			else if (typ.equals("arm"))
				mArm = SLUtils.addArm(parent, tracker, this);
			else if (typ.equals("reels"))
			{
				// The reels and lines views already exist in the inflated layout; they are found
				// by ID and resized, not created. The line definitions come from the parent
				// tracker's `lines`.
				mReels = (SLMultipleReels) findViewById(R.id.multiple_reels_view);
				SLUtils.resizeExistingView(mReels, tracker);
				mReels.init(tracker, this, mSlotSymbols, mSlotOptions, mInitialSlotSymbols);
				// Raises the reels above earlier children; `finishInit` later raises the lines
				// above the reels.
				bringChildToFront(mReels);
				mLines = (SLReelLines) findViewById(R.id.reel_lines);
				SLUtils.resizeExistingView(mLines, tracker);
				mLines.init(tracker, parentTracker.getIntArrayArray("lines"));
			}
			else if (typ.equals("infoButton") || typ.equals("html"))
				;	// Not supported
			else
				DbgUtils.logf("Unhandled layout type %s; data: %s", typ, tracker.toString());
		}
		catch (JSONException jse)
		{
			DbgUtils.loge(jse);
		}

		// The arm and reels leave `child` null, so only the other built views are sized and
		// inserted here.
		if (child != null)
		{
			SLUtils.setViewDimensions(child, tracker);
			SLUtils.addBeforeBottom(parent, child, tracker);
		}
	}

	/**
	 * Recurses through `addLayout` for the nested `layout` array; the background defaults to
	 * white, and a missing array gives an empty subview.
	 */
	private View addSubview(ViewGroup parent, JSONTracker tracker)
		throws JSONException
	{
		FrameLayout child = new FrameLayout(tracker.getContext());

		child.setBackgroundColor(tracker.getColor("bgColor", Color.WHITE));

		JSONArray layouts = tracker.getJSONArray("layout");

		for (int ii = 0; layouts != null && ii < layouts.length(); ++ii)
			addLayout(child, layouts.getJSONObject(ii), tracker);

		return child;
	}

	/**
	 * An animation with no `includeIns` or an out-of-range player becomes global and starts now;
	 * for example, player 9 is global.
	 */
	private void addToAnimations(SLAnimation animation)
	{
		Set<String> includeIns = animation.getIncludeIns();
		int player = animation.getPlayer();

		if (includeIns == null || player < 0 || player >= MAX_PLAYERS)
		{
			mGlobalAnimations.add(animation);
			animation.start();
		}
		else
			mAnimations.add(animation);
	}

	private void enableArm()
	{
		// mArm is set only by an "arm" layout entry; without one there is nothing to enable.
		if (mArm != null)
			mArm.enable();
	}

	private void disableArm()
	{
		if (mArm != null)
			mArm.disable();
	}

    /**
     * Progress state for the incremental build; the tracker's `layout` array must exist, because
     * its length is read in the constructor.
     */
    private class LayoutData
    {
        public String mCBName;
        public int mIndex = 0;
        public int mNumLayouts;
        public JSONTracker mTracker;
        public JSONArray mLayouts;

        public LayoutData(JSONTracker tracker, String cbName) {
            mCBName = cbName;
            mLayouts = tracker.getJSONArray("layout");
            mNumLayouts = mLayouts.length();
            mTracker = tracker;

        }
    }
}
