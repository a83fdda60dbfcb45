/*
 * Shows a full-screen interstitial made of image overlays with tappable hotspots, built entirely
 * in code from ConstraintLayouts, and reports each user action to bfgInterstitialManager through
 * the Manager callbacks. On creation the activity shows only a centred spinner and registers
 * itself with the manager, which later hands it a scenario through presentWithScenario. On the UI
 * thread that scenario becomes one hidden OverlayLayout per overlay, each holding portrait and
 * landscape variants, and the overlay named by the start transition is then shown. A hotspot tap
 * looks up its transition in mTransitionMap and switches on its type, either to a manager callback
 * or to showOverlay. Overlay and hotspot positions are fractions of the background image size, so
 * they scale with the screen.
 */
package com.telvator.bfglib.bfgInterstitials;

import android.app.Activity;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;

import com.telvator.bfglib.bfgActivity;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHitboxParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialHotspotParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialOverlayParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialScenarioParam;
import com.telvator.bfglib.bfgInterstitials.params.bfgInterstitialTransitionParam;
import com.telvator.bfglib.bfgreporting.bfgInterstitialTrackingParams;
import com.telvator.bfglib.bfgutils.bfgAppUtils;
import com.telvator.bfglib.bfgutils.bfgAssert;
import com.telvator.bfglib.bfgutils.bfgLog;
import com.newrelic.agent.android.instrumentation.JSONObjectInstrumentation;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class bfgInterstitialActivity extends bfgActivity {

  /**
   * Callbacks the activity raises, always through bfgInterstitialManager.getInstance(). Dismissals
   * not tied to a hotspot (back press, background tap, hard close, resume after pause) pass null
   * tracking params.
   */
  static public interface Manager {
    void didRequestDismissal(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
    void didShowOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
    void didTriggerOverlay(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
    void didRequestRepush(bfgInterstitialActivity activity, bfgInterstitialTrackingParams params);
    void didRequestPayloadDelivery(bfgInterstitialActivity activity, String payload);
    void failedToDeliverPayload(bfgInterstitialActivity activity);
    void didRequestPurchase(bfgInterstitialActivity activity, String sku, bfgInterstitialTrackingParams params);
    void didRequestOpenAppStore(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
    void didRequestOpenExternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
    void didRequestOpenReferralURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
    void didRequestOpenInternalURL(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
    void didRequestOpenSurvey(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
    void didRequestOpenDeepLink(bfgInterstitialActivity activity, String url, bfgInterstitialTrackingParams params);
    void willPerformTransition(bfgInterstitialActivity activity, bfgInterstitialTransitionParam transitionParam);
  }

  protected static final String TAG = "bfgInterstitialActivity";

  /**
   * ARGB colour with alpha 0x55 (85 of 255, about a third opaque) black, which dims whatever lies
   * behind the interstitial.
   */
  private static final int OVERLAY_BACKGROUND_COLOR = 0x55000000;

  private bfgInterstitialScenarioParam mScenarioParam;
  /**
   * Pre-incremented by getUniqueViewId, so the first id handed out is 1. The OverlayLayout inner
   * class draws from the same counter.
   */
  private int mViewId = 0; // Counter to keep all the view ids unique.
  private ConstraintLayout mRootLayout;
  /**
   * Set by onPause and onStop and never cleared, so once the activity has left the foreground, its
   * next onResume closes it instead of showing the interstitial again.
   */
  private boolean mKillOnResume;
  private ProgressBar mSpinner;
  /**
   * Keyed by overlay param id, filled by layoutWithScenario and read by showOverlay and
   * updateLayoutOrientations. It stays empty until a scenario is presented, so an earlier
   * orientation change does nothing.
   */
  private Map<String, OverlayLayout> mOverlayLayoutMap = new HashMap<>();
  /**
   * Null until layoutWithScenario runs. Hotspot taps read it, and hotspots only exist after that
   * layout pass.
   */
  private Map<String, bfgInterstitialTransitionParam> mTransitionMap;
  /**
   * Null until layoutWithScenario. It resolves a transition's toOverlayId into the overlay param
   * passed to showOverlay.
   */
  private Map<String, bfgInterstitialOverlayParam> mOverlayMap;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The root fills the window and carries the dimming colour. The transparent dismiss button and
    // every overlay are added to it later.
    mRootLayout = new ConstraintLayout(this);
    ConstraintLayout.LayoutParams rootLayoutParams =
        new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    mRootLayout.setBackgroundColor(OVERLAY_BACKGROUND_COLOR);

    // Placeholder shown until a scenario arrives; layoutWithScenario hides it.
    mSpinner = new ProgressBar(this);
    mSpinner.setId(getUniqueViewId());
    mSpinner.setIndeterminate(true);

    ConstraintLayout.LayoutParams spinnerLayoutParams =
        new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    // Pinning all four edges to the parent centres the spinner both ways.
    spinnerLayoutParams.topToTop = ConstraintLayout.LayoutParams.PARENT_ID;
    spinnerLayoutParams.bottomToBottom = ConstraintLayout.LayoutParams.PARENT_ID;
    spinnerLayoutParams.leftToLeft = ConstraintLayout.LayoutParams.PARENT_ID;
    spinnerLayoutParams.rightToRight = ConstraintLayout.LayoutParams.PARENT_ID;
    spinnerLayoutParams.validate();
    mSpinner.setLayoutParams(spinnerLayoutParams);

    mRootLayout.addView(mSpinner);

    setContentView(mRootLayout, rootLayoutParams);
    // Registered after setContentView, so when the manager calls presentWithScenario the root
    // layout and spinner already exist.
    bfgInterstitialManager.attachPresentingActivity(this);
  }

  @Override
  public void onResume() {
    super.onResume();

    // False on the first resume. After any pause, for example leaving for a store page through a
    // hotspot, returning finishes the activity and reports a dismissal with no tracking params.
    if (mKillOnResume) {
      bfgAppUtils.finishActivity(this);
      bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    mKillOnResume = true;
  }

  @Override
  public void onStop() {
    super.onStop();
    mKillOnResume = true;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    // Pairs with attachPresentingActivity in onCreate.
    bfgInterstitialManager.detachPresentingActivity(this);
  }

  @Override
  public void onBackPressed() {
    // super is not called, so the activity does not finish here. Closing is left to the manager's
    // dismissal handling.
    bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
    // Only ORIENTATION_PORTRAIT counts as portrait; landscape or undefined selects the landscape
    // layouts. Existing views only have their visibility toggled and are not rebuilt.
    boolean isPortrait = newConfig.orientation == Configuration.ORIENTATION_PORTRAIT;
    updateLayoutOrientations(isPortrait);
  }

  public void presentWithScenario(bfgInterstitialScenarioParam scenario) {
    // The view work runs on the UI thread whichever thread the caller is on. A null scenario
    // closes the activity without any dismissal callback.
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        if (scenario == null) {
          finish();
          return;
        }

        layoutWithScenario(scenario);
      }
    });
  }

  /**
   * Closes on the UI thread without notifying the manager, unlike the dismissal paths.
   */
  public void endPresentation() {
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        finish();
      }
    });
  }

  @SuppressWarnings("ResourceType")
  private void layoutWithScenario(bfgInterstitialScenarioParam scenario) {

    // The spinner is only needed while waiting for the scenario.
    mSpinner.setVisibility(View.GONE);

    mScenarioParam = scenario;
    mTransitionMap = mScenarioParam.transitionMap();
    mOverlayMap = mScenarioParam.overlayMap();

    // A missing clientProperties or gutterPercent means no gutter. The value is a whole percent
    // turned into a fraction: 10 becomes 0.10, placing each gutter guideline 10% in from its edge
    // and leaving the middle 80% of each axis for the overlay.
    float gutterPercent = (mScenarioParam.clientProperties == null
        || mScenarioParam.clientProperties.gutterPercent == null)
            ? 0 : mScenarioParam.clientProperties.gutterPercent.floatValue();
    gutterPercent = gutterPercent / 100f;

    // Transparent full-screen button added before the overlays, so it sits beneath them. Taps on
    // the dimmed area outside the overlay image land here and request dismissal.
    Button background = new Button(this);
    background.setId(getUniqueViewId());
    background.setBackgroundColor(Color.TRANSPARENT);
    background.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // The view's context is this activity, which is what the cast relies on.
        bfgInterstitialManager.getInstance().didRequestDismissal(((bfgInterstitialActivity)view.getContext()), null);
      }
    });
    ConstraintLayout.LayoutParams backgroundLayoutParams =
        new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    backgroundLayoutParams.validate();
    background.setLayoutParams(backgroundLayoutParams);
    mRootLayout.addView(background);

    // Every overlay is built up front for both orientations and added hidden; showOverlay later
    // reveals one. A later overlay with the same id replaces the earlier map entry, and the
    // earlier view stays attached but is no longer toggled.
    for (bfgInterstitialOverlayParam overlayParam : mScenarioParam.overlays) {
      OverlayLayout overlayLayout = new OverlayLayout(this, overlayParam, gutterPercent);

      mRootLayout.addView(overlayLayout);
      overlayLayout.setVisibility(View.GONE);

      mOverlayLayoutMap.put(overlayParam.id, overlayLayout);
    }

    boolean initialOrientationIsPortrait =
        getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
    // Picks portrait or landscape children before any overlay is made visible, so the first frame
    // shows the right variant.
    updateLayoutOrientations(initialOrientationIsPortrait);

    // Check if we have a starting transition
    bfgInterstitialTransitionParam transition = mScenarioParam.startTransition();
    // Only when the start transition passes the null check is an overlay revealed; otherwise just
    // the dimmed background and dismiss button remain.
    if (bfgAssert.isNotNull(transition, "NullPointerException: bfgInterstitialTransitionParam instance cannot be null."))
    {
      // Notify that the starting transition is about to be performed
      handleWillPerformTransition(transition);

      // Show the initial overlay
      bfgInterstitialOverlayParam overlayParam = mOverlayMap.get(transition.toOverlayId);
      // isRoot is true, so showing the start overlay also raises didShowOverlay.
      showOverlay(overlayParam, true);
    }
  }

  /**
   * Update the layouts visibility for the given orientation.
   * @param isPortrait true if the layouts should be in portrait mode, false for landscape
   */
  private void updateLayoutOrientations(boolean isPortrait) {
    // Toggles only the orientation children. Which overlay is visible is left to showOverlay.
    for (Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
      OverlayLayout overlayLayout = entry.getValue();

      ConstraintLayout portraitLayout = overlayLayout.mPortrait;
      ConstraintLayout landscapeLayout = overlayLayout.mLandscape;

      // When an overlay has only one asset set, the constructor points both fields at the same
      // view, which must stay visible in either orientation; toggling it would hide it in one of
      // them.
      if (portraitLayout == landscapeLayout) {
        overlayLayout.mPortrait.setVisibility(View.VISIBLE);
      } else {
        overlayLayout.mPortrait.setVisibility(isPortrait ? View.VISIBLE : View.GONE);
        overlayLayout.mLandscape.setVisibility(isPortrait ? View.GONE : View.VISIBLE);
      }
    }
  }

  /**
   * ConstraintLayout constraints refer to sibling views by id, so every guideline, button and
   * image built here takes a fresh id: 1, 2, 3 and so on.
   */
  private int getUniqueViewId() {
    mViewId++;
    return mViewId;
  }

  /**
   * Handle the payload metadata of an overlay when the given transition triggers a payload.
   *
   * @param overlayParam bfgInterstitialOverlayParam of the overlay holding the metadata
   * @param transitionParam bfgInterstitialTransitionParam of the trigger that is causing the transition
   */
  private void handleMetaDataForTransition(bfgInterstitialOverlayParam overlayParam,
      bfgInterstitialTransitionParam transitionParam) {
    // Absent or empty metadata gives no delivery and no failure callback.
    if (overlayParam.metadata == null || overlayParam.metadata.length() == 0) {
      return;
    }

    // Only deliver the payload if the trigger type is one that carries a payload
    if (!transitionParam.triggersPayload()) {
      return;
    }

    JSONObject realStartupPayload = null;
    try {
      // The metadata must be a JSON object string. Malformed text or a JSON array throws here,
      // raises failedToDeliverPayload and stops.
      realStartupPayload = new JSONObject(overlayParam.metadata);
    } catch (JSONException e) {
      bfgLog.e(TAG, "Failed to parse payload for " + mScenarioParam.id + " due to " + e.getMessage());
      bfgInterstitialManager.getInstance().failedToDeliverPayload(this);
      return;
    }

    // The manager receives the payload re-serialised from the parsed object, as compact JSON text,
    // not the raw metadata string.
    bfgInterstitialManager.getInstance().didRequestPayloadDelivery(
            this,
        realStartupPayload instanceof JSONObject ?
            JSONObjectInstrumentation.toString( realStartupPayload ) : realStartupPayload.toString()
    );
  }

  private void handleWillPerformTransition(bfgInterstitialTransitionParam transition) {
    // Untracked transitions perform without the willPerformTransition notice.
    if (transition.isTracked()) {
      bfgInterstitialManager.getInstance().willPerformTransition(this, transition);
    }
  }

  /**
   * Handle a click on a hotspot according to the type of its transition.
   *
   * @param overlayParam bfgInterstitialOverlayParam of the overlay containing the hotspot
   * @param transitionParam bfgInterstitialTransitionParam of the trigger that is causing the transition
   */
  private void handleHotspotClick(bfgInterstitialOverlayParam overlayParam,
      bfgInterstitialTransitionParam transitionParam) {

    // Callback before the transition is performed
    handleWillPerformTransition(transitionParam);

    // Check metadata of the payload.  If it is a payload for delivery then handle it.
    handleMetaDataForTransition(overlayParam, transitionParam);

    // Create tracking params
    bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams(mScenarioParam.id);
    // Each tap builds fresh tracking params marked clicked, identified by the immutable ids of the
    // overlay and the transition rather than their working ids.
    trackingParams.clicked = 1;
    trackingParams.overlayId = overlayParam.immutableId;
    trackingParams.hotspotTransitionId = transitionParam.immutableId;

    // Determine if we were installed from google
    boolean installedFromPlay = bfgAppUtils.wasInstalledFromGoogle();

    // The type is upper-cased with Locale.US, so "open_survey" matches OPEN_SURVEY in every device
    // locale. An unknown type matches no case and does nothing, though the will-perform notice and
    // payload delivery above have already run.
    switch(transitionParam.type.toUpperCase(Locale.US))
    {

      // Unlike the other cases, the hard close sends no tracking params.
      case "HARD_CLOSE":
        bfgInterstitialManager.getInstance().didRequestDismissal(this, null);
          break;
      case "TRIGGER_OVERLAY":
        // The trigger is reported before the switch. showOverlay then also reports didShowOverlay
        // for the new overlay, so one tap yields a clicked and a shown event.
        bfgInterstitialManager.getInstance().didTriggerOverlay(this, trackingParams);
        bfgInterstitialOverlayParam nextOverlayParam = mOverlayMap.get(transitionParam.toOverlayId);
        showOverlay(nextOverlayParam, true);
        break;
      case "TRIGGER_PURCHASE":
        // The SKU comes from the same Play or amazon choice as the URLs below.
        bfgInterstitialManager.getInstance()
                .didRequestPurchase(
                        this, installedFromPlay ? transitionParam.sku.play : transitionParam.sku.amazon, trackingParams);
        break;
      case "OPEN_APPSTORE":
        bfgInterstitialManager.getInstance()
                .didRequestOpenAppStore(
                        this, installedFromPlay ? transitionParam.triggerURL.play : transitionParam.triggerURL.amazon, trackingParams);
        break;
      case "OPEN_EXTERNAL_URL":
        bfgInterstitialManager.getInstance()
                .didRequestOpenExternalURL(
                        this, installedFromPlay ? transitionParam.triggerURL.play : transitionParam.triggerURL.amazon, trackingParams);
        break;
      case "OPEN_INTERNAL_URL":
        bfgInterstitialManager.getInstance()
                .didRequestOpenInternalURL(
                        this, installedFromPlay ? transitionParam.triggerURL.play : transitionParam.triggerURL.amazon, trackingParams);
        break;
      case "OPEN_REFERRAL_URL":
        bfgInterstitialManager.getInstance()
                .didRequestOpenReferralURL(
                        this, installedFromPlay ? transitionParam.triggerURL.play : transitionParam.triggerURL.amazon, trackingParams);
        break;
      case "OPEN_SURVEY":
        bfgInterstitialManager.getInstance()
                .didRequestOpenSurvey(
                        this, installedFromPlay ? transitionParam.triggerURL.play : transitionParam.triggerURL.amazon, trackingParams);
        break;
      case "OPEN_DEEPLINK":
        bfgInterstitialManager.getInstance()
                .didRequestOpenDeepLink(
                        this, installedFromPlay ? transitionParam.triggerURL.play : transitionParam.triggerURL.amazon, trackingParams);
        break;
      case "REPUSH":
        // Only the tracking params go to the manager; the activity itself changes nothing here.
        bfgInterstitialManager.getInstance().didRequestRepush(this, trackingParams);
        break;

    }

  }

  /**
   * Walks every overlay, so after the call exactly the overlays whose id matches overlayParam.id
   * are visible and all others are gone.
   */
  private void showOverlay(bfgInterstitialOverlayParam overlayParam, boolean isRoot) {
    // Show and hide the correct overlay.
    for (Map.Entry<String, OverlayLayout> entry : mOverlayLayoutMap.entrySet()) {
      OverlayLayout layout = entry.getValue();
      layout.setVisibility(entry.getKey().equals(overlayParam.id) ? View.VISIBLE : View.GONE);

      // Report that the overlay was shown
      if (isRoot && entry.getKey().equals(overlayParam.id)) {
        bfgInterstitialManager manager = bfgInterstitialManager.getInstance();

        // Create tracking params
        bfgInterstitialTrackingParams trackingParams = new bfgInterstitialTrackingParams(mScenarioParam.id);
        trackingParams.shown = 1;
        trackingParams.overlayId = overlayParam.immutableId;

        // Track that the overlay was shown
        manager.didShowOverlay(this, trackingParams);
      }
    }
  }

  /**
   * OverlayLayout holds the portrait and landscape layouts.
   */
  private class OverlayLayout extends ConstraintLayout {
    /**
     * After construction both fields are set, possibly to the same view, or both are null when the
     * overlay has neither HDL nor HDP assets.
     */
    public ConstraintLayout mLandscape;
    public ConstraintLayout mPortrait;

    /**
     * Four guidelines bounding the gutter box that each orientation layout is constrained into.
     */
    private Guideline mGutterTopGuide;
    private Guideline mGutterBottomGuide;
    private Guideline mGutterLeftGuide;
    private Guideline mGutterRightGuide;

    public OverlayLayout(Activity activity, @NonNull final bfgInterstitialOverlayParam overlayParam, float gutterPercent) {
      super(activity);

      ConstraintLayout.LayoutParams overlayLayoutParameter =
          new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      // The gutters must exist first, because layoutForOrientation constrains to their ids.
      setupGutters(gutterPercent);

      // Orient landscape then orient portrait
      if (overlayParam.assets.HDL != null) {
        mLandscape = layoutForOrientation(false, overlayParam);
        addView(mLandscape);
      }
      if (overlayParam.assets.HDP != null) {
        mPortrait = layoutForOrientation(true, overlayParam);
        addView(mPortrait);
      }

      // Make sure we have only one layout if only one is defined
      if (mPortrait != null && mLandscape == null) {
        mLandscape = mPortrait;
      }
      if (mPortrait == null && mLandscape != null) {
        mPortrait = mLandscape;
      }

      overlayLayoutParameter.validate();
      setLayoutParams(overlayLayoutParameter);
    }

    /**
     * Setup the gutter guides for the layout which defines the overlays inner-layout for the hotspots.
     *
     * @param gutterPercent float of the percent that the gutter should be.  0.10f for 10 percent, 0 for no gutter.
     */
    private void setupGutters(float gutterPercent) {
      // Guideline percents are fractions of this overlay's size. With gutterPercent 0.10 the top
      // guide sits at 10% and the bottom at 90%, and the left and right guides likewise.
      mGutterTopGuide = new Guideline(getContext());
      mGutterTopGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams gutterTopGuideLayoutParams =
          new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
      gutterTopGuideLayoutParams.guidePercent = gutterPercent; // Percent from the top
      gutterTopGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
      gutterTopGuideLayoutParams.validate();
      mGutterTopGuide.setLayoutParams(gutterTopGuideLayoutParams);
      addView(mGutterTopGuide);

      mGutterBottomGuide = new Guideline(getContext());
      mGutterBottomGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams gutterBottomGuideLayoutParams =
          new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
      // Measured from the top, so 1 - gutterPercent puts the guide the same distance above the
      // bottom edge.
      gutterBottomGuideLayoutParams.guidePercent = 1 - gutterPercent; // Percent from the bottom
      gutterBottomGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
      gutterBottomGuideLayoutParams.validate();
      mGutterBottomGuide.setLayoutParams(gutterBottomGuideLayoutParams);
      addView(mGutterBottomGuide);

      mGutterLeftGuide = new Guideline(getContext());
      mGutterLeftGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams gutterLeftGuideLayoutParams =
          new ConstraintLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
      gutterLeftGuideLayoutParams.guidePercent = gutterPercent; // Percent from the left
      gutterLeftGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
      gutterLeftGuideLayoutParams.validate();
      mGutterLeftGuide.setLayoutParams(gutterLeftGuideLayoutParams);
      addView(mGutterLeftGuide);

      mGutterRightGuide = new Guideline(getContext());
      mGutterRightGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams gutterRightGuideLayoutParams =
          new ConstraintLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
      // Measured from the left, so 1 - gutterPercent mirrors the left guide.
      gutterRightGuideLayoutParams.guidePercent = 1 - gutterPercent; // Percent from the right
      gutterRightGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
      gutterRightGuideLayoutParams.validate();
      mGutterRightGuide.setLayoutParams(gutterRightGuideLayoutParams);
      addView(mGutterRightGuide);
    }

    /**
     * Defines a layout for the given orientation.
     *
     * @param isPortrait boolean that is true if it is the layout is portrait
     * @param overlayParam The bfgInterstitialOverlayParam for the overlay that should be built.
     * @return ConstraintLayout which defines the layout based off the given parameter
     */
    private ConstraintLayout layoutForOrientation(
        boolean isPortrait, @NonNull final bfgInterstitialOverlayParam overlayParam) {
      ConstraintLayout layout = new ConstraintLayout(getContext());

      // A 0 size means match-constraints: the size comes from the gutter constraints plus the
      // dimension ratio set below.
      ConstraintLayout.LayoutParams layoutLayoutParams =
          new ConstraintLayout.LayoutParams(0,0);

      // Picks the background for the requested orientation. A portrait request with no HDP set, or
      // any landscape request, falls to HDL.
      String imageUrlKey = null;
      if (isPortrait && (overlayParam.assets.HDP != null)) {
        imageUrlKey = overlayParam.assets.HDP.backgroundImageURL;
      }else if (overlayParam.assets.HDL != null) {
        imageUrlKey = overlayParam.assets.HDL.backgroundImageURL;
      }

      // Fall back to the other orientation's image if the chosen one is null
      if (imageUrlKey == null) {
        // If the chosen URL is null, the other set's URL is tried, HDP first. A landscape layout
        // whose HDL URL is null thus uses the HDP image.
        String imageUrlKeyBackup =
                (overlayParam.assets.HDP != null) ? overlayParam.assets.HDP.backgroundImageURL :
                        (overlayParam.assets.HDL != null) ? overlayParam.assets.HDL.backgroundImageURL : null;
        imageUrlKey = imageUrlKeyBackup;
      }

      // Get the background image
      Bitmap image = mScenarioParam.getImage(imageUrlKey);

      // Constrain the overlay to the image's aspect ratio
      float imageWidth = (float)image.getWidth();
      float imageHeight = (float)image.getHeight();
      // A single float ratio is read as width/height. A 1024×768 image gives "1.3333334", so the
      // layout takes the largest box with that shape inside the gutters.
      layoutLayoutParams.dimensionRatio = String.valueOf((imageWidth / imageHeight));

      // Constrain within the gutter
      layoutLayoutParams.topToTop = mGutterTopGuide.getId();
      layoutLayoutParams.bottomToBottom = mGutterBottomGuide.getId();
      layoutLayoutParams.leftToLeft = mGutterLeftGuide.getId();
      layoutLayoutParams.rightToRight = mGutterRightGuide.getId();

      // Add the ImageView
      ImageView background = new ImageView(getContext());
      background.setImageBitmap(image);
      background.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams backgroundLayoutParams =
          new ConstraintLayout.LayoutParams(
              ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
      backgroundLayoutParams.validate();
      background.setLayoutParams(backgroundLayoutParams);
      layout.addView(background);

      // Add hotspots.
      if (overlayParam.hotspots != null) {
        for (bfgInterstitialHotspotParam hotspot : overlayParam.hotspots) {
          addHotspotToOverlay(layout, overlayParam, hotspot, imageWidth, imageHeight, isPortrait);
        }
      }

      layoutLayoutParams.validate();
      layout.setLayoutParams(layoutLayoutParams);
      // A clickable layout takes taps on the image, so they never reach the dismiss button
      // underneath.
      layout.setClickable(true);

      return layout;
    }

    /**
     * Adds the a hotspot to the overlay based off the given parameters.
     * @param layout ConstraintLayout that the hotspot should be added to.
     * @param overlay The overlay that the hotspot is being added to.
     * @param hotspot The hotspot param to configure the hotspot.
     * @param backgroundWidth The width of the background image.
     * @param backgroundHeight The height of the background image.
     * @param isPortrait True if the orientation is portrait false if landscape.
     */
    private void addHotspotToOverlay(ConstraintLayout layout,
                                     @NonNull final bfgInterstitialOverlayParam overlay,
                                     @NonNull final bfgInterstitialHotspotParam hotspot,
                                     float backgroundWidth, float backgroundHeight, boolean isPortrait){
      // The frame is chosen by the orientation flag. A portrait layout is only built when HDP
      // assets exist, and it reads the HDP frame.
      bfgInterstitialHitboxParam frame = null;
      if (isPortrait) {
        frame = hotspot.frames.HDP;
      } else {
        frame = hotspot.frames.HDL;
      }

      Guideline topHotspotLocationGuide = new Guideline(getContext());
      topHotspotLocationGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams topHotspotLocationGuideLayoutParams =
          new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
      topHotspotLocationGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
      // Frame coordinates are in image pixels. With a 1000-pixel-high image and y1 of 250, the
      // guide sits 0.25 of the way down the overlay.
      topHotspotLocationGuideLayoutParams.guidePercent = frame.y1 / backgroundHeight;
      topHotspotLocationGuideLayoutParams.validate();
      topHotspotLocationGuide.setLayoutParams(topHotspotLocationGuideLayoutParams);
      layout.addView(topHotspotLocationGuide);

      Guideline bottomHotspotLocationGuide = new Guideline(getContext());
      bottomHotspotLocationGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams bottomHotspotLocationGuideLayoutParams =
          new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
      bottomHotspotLocationGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.HORIZONTAL;
      bottomHotspotLocationGuideLayoutParams.guidePercent = frame.y2 / backgroundHeight;
      bottomHotspotLocationGuideLayoutParams.validate();
      bottomHotspotLocationGuide.setLayoutParams(bottomHotspotLocationGuideLayoutParams);
      layout.addView(bottomHotspotLocationGuide);

      Guideline leftHotspotLocationGuide = new Guideline(getContext());
      leftHotspotLocationGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams leftHotspotLocationGuideLayoutParams =
          new ConstraintLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
      leftHotspotLocationGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
      // The same pixel-to-fraction rule horizontally: x1 of 512 on a 1024-wide image gives 0.5.
      leftHotspotLocationGuideLayoutParams.guidePercent = frame.x1 / backgroundWidth;
      leftHotspotLocationGuideLayoutParams.validate();
      leftHotspotLocationGuide.setLayoutParams(leftHotspotLocationGuideLayoutParams);
      layout.addView(leftHotspotLocationGuide);

      Guideline rightHotspotLocationGuide = new Guideline(getContext());
      rightHotspotLocationGuide.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams rightHotspotLocationGuideLayoutParams =
          new ConstraintLayout.LayoutParams(0,ViewGroup.LayoutParams.MATCH_PARENT);
      rightHotspotLocationGuideLayoutParams.orientation = ConstraintLayout.LayoutParams.VERTICAL;
      rightHotspotLocationGuideLayoutParams.guidePercent = frame.x2 / backgroundWidth;
      rightHotspotLocationGuideLayoutParams.validate();
      rightHotspotLocationGuide.setLayoutParams(rightHotspotLocationGuideLayoutParams);
      layout.addView(rightHotspotLocationGuide);

      // Transparent button stretched between the four hotspot guides, so its tap area scales with
      // the overlay.
      Button button = new Button(getContext());
      button.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          // The transition is looked up at tap time. An id missing from the scenario only logs an
          // error, and the tap does nothing else.
          bfgInterstitialTransitionParam transition = mTransitionMap.get(hotspot.transitionId);
          if (transition == null) {
            bfgLog.e(TAG, "No transition for id " + hotspot.transitionId);
          } else {
            handleHotspotClick(overlay, transition);
          }
        }
      });
      button.setBackgroundColor(Color.TRANSPARENT);
      button.setId(getUniqueViewId());
      ConstraintLayout.LayoutParams buttonLayoutParams =
          new ConstraintLayout.LayoutParams(0,0);
      buttonLayoutParams.topToTop = topHotspotLocationGuide.getId();
      buttonLayoutParams.bottomToBottom = bottomHotspotLocationGuide.getId();
      buttonLayoutParams.leftToLeft = leftHotspotLocationGuide.getId();
      buttonLayoutParams.rightToRight = rightHotspotLocationGuide.getId();
      buttonLayoutParams.validate();
      button.setLayoutParams(buttonLayoutParams);

      layout.addView(button);
    }
  }
}
