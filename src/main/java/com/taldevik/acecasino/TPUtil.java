package com.taldevik.acecasino;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.trialpay.android.Trialpay;
import com.trialpay.android.TrialpayEvent;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import junit.framework.Assert;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handle initializing the TrialPay SDK and all interactions with it.
 */
public class TPUtil
{
	private static final String TRIALPAY_INTEGRATION_CODE =
			"YOUR_TRIALPAY_INTEGRATION_CODE";

	//how often to check if ads are available
	private static final int CHECK_AVAIL_INTERVAL = 5 * 60 * 1000;

	//send to server even if avail == prev avail.
	private static final boolean ALWAYS_SEND_AVAIL = true;

	/**
	 * If non-null, force this value instead of checking TP server.
	 */
	private static final Boolean sForceVideos = null;

	/**
	 * Feels a bit wierd to have members, but it's simpler for callbacks.
	 */
	private Activity mActivity;
	private Handler mHandler;
	private TrialpayEvent sTPEvent;
	private String mComboID;
	private String mServerUrl;
	private Boolean mPTAvailable;
	/**
	 * This stays false until the first negative availability answer has been seen. That first
	 * "false" is treated as possibly premature.
	 */
	private boolean mPastInitial = false;

	public TPUtil(Activity act) {
		mActivity = act;
		mHandler = new Handler(Looper.getMainLooper());
	}

	/**
	 * Ask our server whether video ads are enabled, and only start
	 * TrialPay if they are.
	 */
	public TPUtil init(String serverURL, String comboID) {
		DbgUtils.logf("TPUtil.init()");

		mServerUrl = serverURL;
		mComboID = comboID;
		// mServerUrl is placed directly before "cardace" with no slash added, so it is expected to
		// end with '/'.
		String url = String.format("https://%scardace/ads/getVideoAdsEnabled/%s", mServerUrl, mComboID);
		postToServer(url, new IfEnabledHandler() {
			public void ifEnabled(InputStream in) {
				String recvd = "";
				
				try {
                    byte [] buf = new byte[1024];
                    while(true) {
                        // read() returns -1 at EOF. A 0 return also ends the loop. Decoding each
                        // chunk separately can split a multi-byte UTF-8 character across two
                        // reads.
                        int nRead = in.read(buf);
                        if (nRead > 0) {
                            String recvd2 = new String(buf, 0, nRead, "UTF-8");
                            recvd += recvd2;
                        }
                        else {
                            break;//EOF
                        }
                    }
                }
                catch(IOException ioe) {
                    DbgUtils.loge(ioe);
                    return;
                }

				JSONObject json;
				try {
					json = new JSONObject(recvd);
					boolean useTP = json.optBoolean("adsEnabled", false);
					if (useTP) {
						//TP callbacks are called on Ui thread; we'll do entire init process on Ui thread
						mActivity.runOnUiThread(new Runnable() {
							public void run() {
						        startTP();
							}
						});
					}
					else {
						DbgUtils.logf("TPUtil.init(): not starting because disabled on server");
					}
				} catch (JSONException e) {
					DbgUtils.loge(e);
				}
			}
		});
		
		return this;
	}

	/**
	 * Init TP with our integration ID, set up its listeners, and
	 * repeatedly check if videos are available.
	 */
	private void startTP() {
		Trialpay.setVerbosity(false);
		Trialpay.initApp(mActivity, TRIALPAY_INTEGRATION_CODE);

		String characterID = comboIDToCharacterID(mComboID);
		if (characterID != null) {
			DbgUtils.logf("TPUtil.startTP(): calling Trialpay.setSid(%s)", characterID);
			Trialpay.setSid(characterID);
		}

		Trialpay.setEventListener(new Trialpay.EventListener() {
			public boolean shouldOpen(TrialpayEvent tpe) {
				DbgUtils.logf("TPUtil.TPEventListener.shouldOpen(eventName=%s)",
						tpe.getFullName());
				return true;
			}

				public void onClosed(TrialpayEvent tpe) {
					DbgUtils.logf("TPUtil.TPEventListener.onClosed(eventName=%s)", 
							tpe.getFullName());
				}
	
				public void onUnavailable(TrialpayEvent tpe) {
					DbgUtils.logf("TPUtil.TPEventListener.onUnavailable(eventName=%s)", 
							tpe.getFullName());
				}
					
				public void openFlow(TrialpayEvent tpe, String id) {
					DbgUtils.logf("TPUtil.TPEventListener.openFlow(eventName=%s, id=%s)", 
							tpe.getFullName(), id);
			}
		});

		Trialpay.setRewardsListener(new Trialpay.RewardsListener() {
			public void onRewardAvailable() {
				DbgUtils.logf("TPUtil.TPRewardListener.onRewardAvailable()");
			}

			public void onReward(String currency, int rewardAmount) {
				DbgUtils.logf("TPUtil.TPRewardListener.onReward(currency=%s, amt=%d)",
						currency, rewardAmount);
				
				recordFire();
			}
		});
		
		//NOTE: init to stored value. At startup, we won't know if these are avail,
		//but on 2nd startup, we should.
		mPTAvailable = Storage.getTPAvailable(mActivity);
		checkTPAvailability();
	}

	/**
	 * User action to play video.
	 */
	public void playVideo() {
		DbgUtils.logf("TPUtil.playVideo()");
		final TrialpayEvent event = getTrialpayEvent();
		event.isAvailable(new TrialpayEvent.IsAvailableCallback() {
			public void isAvailableCallback(boolean avail) {
				if (avail) {
					event.fire();
				}
				else {
					DbgUtils.logf("TPUtil.playVideo(): nothing available");
				}
			}
		});
	}


	public void onResume() {
		Trialpay.onResume(mActivity);
	}

	public void onPause() {
		Trialpay.onPause();
	}

	private TrialpayEvent getTrialpayEvent() {
		if (sTPEvent == null) {
			// Lazily created once and reused by playVideo() and the availability checks.
			sTPEvent = Trialpay.event.buttonClicked("playVideo");
		}
		return sTPEvent;
	}

	private void checkTPAvailability() {
		if (sForceVideos != null) {
			//when forcing, call setTPAvailable() to make sure we hit that code, too.
			setTPAvailable(sForceVideos.booleanValue());
		}
		else {
			final TrialpayEvent event = getTrialpayEvent();
			DbgUtils.logf("TPUtil.checkTPAvailability(): calling event.isAvailable()");
			event.isAvailable(new TrialpayEvent.IsAvailableCallback() {
				public void isAvailableCallback(boolean avail) {
					DbgUtils.logf("isAvailableCallback(isAvailable=%b)", avail);
	
					if (avail) {
						setTPAvailable(true);
					}
					else {
						//sometimes returns false before it has the answer, so
						//only mark unavailable after the first check.
						if (mPastInitial) {
							setTPAvailable(false);
						}
					}
	
					//check again: soon after a first negative answer,
					//otherwise every CHECK_AVAIL_INTERVAL.
					int nextCheckDelay;
					// After one negative answer, the next check runs after 3 seconds. Every later
					// check, or any check after a positive answer, waits 5 minutes.
					if (avail || mPastInitial) {
						nextCheckDelay = CHECK_AVAIL_INTERVAL;
					}
					else {
						nextCheckDelay = 3000;
						mPastInitial = true;
					}
					
					// Rescheduling happens forever. It runs on mHandler on the main looper, and
					// nothing in the shown code stops it.
					mHandler.postDelayed(new Runnable() {
						public void run() {
							checkTPAvailability();
						}
					}, nextCheckDelay);
				}
			});
		}
	}

	private void recordFire() {
		DbgUtils.logf("TPUtil.recordFire(); posting to ads/watch");

		Assert.assertNotNull(mServerUrl);
		Assert.assertNotNull(mComboID);
		String url = String.format("https://%scardace/ads/watch/%s/true", mServerUrl, mComboID);
		postToServer(url);
	}

	private void setTPAvailable(boolean val) {
		DbgUtils.logf("setTPAvailable(val=%b)", val);

		// notify only controls local persistence. The server is told on every call.
		boolean notify = mPTAvailable == null || mPTAvailable.booleanValue() != val;

		Assert.assertTrue(mServerUrl != null && mComboID != null);
		if (mServerUrl != null && mComboID != null) {
			String notifyUrl = String.format("https://%scardace/characters/setVideosAreAvailable/%s/%d", mServerUrl,
				mComboID, val ? 1 : 0);
			postToServer(notifyUrl);
		}
		else {
			DbgUtils.logf("setTPAvailable(): dropping: no URL or comboID");
		}

		if (notify) {
			mPTAvailable = val;
			Storage.setTPAvailable(mActivity, val);
		}
	}
	
	private void postToServer(String url) {
		postToServer(url, null);
	}

	private void postToServer(final String urlStr, final IfEnabledHandler cbck) {
		// Network calls run on a new thread each time, off the UI thread. Failures are only
		// logged.
		Thread th = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				HttpsURLConnection urlConn = null;
				try {
					URL url = new URL(urlStr);

					urlConn = (HttpsURLConnection) url.openConnection();
					urlConn.setDoInput(true);

					// The stream is only valid inside cbck. The connection is disconnected in
					// finally as soon as ifEnabled() returns.
					InputStream in = new BufferedInputStream(urlConn.getInputStream());

					DbgUtils.logf("TPUtil.postToServer(%s) successful", urlStr);

					if (cbck != null) {
						cbck.ifEnabled(in);
					}
				}
				catch(MalformedURLException mue) {
					DbgUtils.loge(mue);
				}
				catch(IOException ioe) {
					DbgUtils.loge(ioe);
				}
				finally
				{
					if (urlConn != null) {
						urlConn.disconnect();
					}
				}
			}
		});
		
		th.start();
	}
	
	private interface IfEnabledHandler {
		public void ifEnabled(InputStream in);
	}

	private String comboIDToCharacterID(String comboID) {
		String characterID = null;

		// A comboID has three dot-separated parts. A first part of "new" means there is no
		// character yet, so the result is null.
		String [] asArr = comboID.split("\\.");
		if (3 == asArr.length && !"new".equals(asArr[0])) {
			characterID = asArr[0];
		}

		DbgUtils.logf("comboIDToCharacterID(%s)=>%s", comboID, characterID);

		return characterID;
	}
}
