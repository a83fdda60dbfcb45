package co.midalor.sdk.internal;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import co.midalor.sdk.RaveCompletionListener;
import co.midalor.sdk.RaveException;
import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.core.RaveCoreSupport;
import co.midalor.sdk.internal.net.RaveServerGateway;
import co.midalor.sdk.internal.net.action.v2.skin.GGSkinDownloader;
import co.midalor.util.logger.RaveLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class RaveConfigManager extends RaveCoreSupport {
	private static final String TAG = RaveConfigManager.class.getSimpleName();
	
	private RaveSessionMediator mMediator;	
	
	private static final String APP_CONFIG = "appConfig";	
	
	public RaveConfigManager(Context context, RaveSessionMediator mMediator) {
		super(context);
		this.mMediator = mMediator;
	}
	
	public void fetchConfigBundleMetadata(final RaveCompletionListener listener) {
        String versionName;

        // grab versionName from manifest
        try {
            versionName = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            callSafely(TAG, listener, new RaveException("Unable to determine version of application (is android:versionName set in Manifest?)"));
            return;
        }

        // default value when versionName is null
        if (versionName == null) {
            // A null versionName is sent to the server as "0" rather than failing the request.
            versionName = "0";
        }

        // strip any suffix after the first "-" from versionName
        if (versionName.contains("-")) {
            int location = versionName.indexOf("-");
            versionName = versionName.substring(0, location);
        }

        String url = "/applications/" + RaveSettings.get(RaveSettings.General.ApplicationID) + "/config?app_version="+ versionName;
        RaveServerGateway.RaveJsonObjectRequest request = getServerGateway().createJSONGETRequest(url, null, new RaveServerGateway.RaveServerJSONResponseHandler() {
            @Override
            public void onResponse(JSONObject response, final RaveException e) {
                if (e != null) {
                    // error occurred somewhere
                    callSafely(TAG, listener, e);
                } else {
                    try {
                        // A missing "control" or "config_bundle" key throws JSONException, which
                        // is reported to the listener and leaves the saved config unchanged.
                        JSONObject controlObject = response.getJSONObject("control");
                        JSONObject configObject = response.getJSONObject("config_bundle");
                        RaveApplicationConfiguration applicationConfiguration = new RaveApplicationConfiguration(controlObject, configObject);
                        saveApplicationConfig(applicationConfiguration);

                        // The listener gets null only after the config has been saved to memory
                        // and, when needed, to the cache file.
                        callSafely(TAG, listener, null);

                    } catch (JSONException e1) {
                        callSafely(TAG, listener, new RaveException(e1));
                    }
                }
            }
        });
        getServerGateway().queueRequest(request);
    }
	
	/**
	 * Gets application configuration data. Do not especially call this method on the main thread!
	 */
	public RaveApplicationConfiguration getApplicationConfig() {

		// The in-memory copy takes priority, so the cache file is read at most once until the
		// mediator's config is cleared.
		RaveApplicationConfiguration config = mMediator.getApplicationConfig();
		
		if(config != null) {
			return config;
		}
		
		File appConfigFile = new File(getContext().getCacheDir(), APP_CONFIG);
		
		if(appConfigFile.exists()) {
			ObjectInputStream in = null;
			
			try {
				in = new ObjectInputStream(new FileInputStream(appConfigFile));
				// Any read or cast failure is logged and config stays null, so a corrupt cache
				// file gives null rather than an exception.
				config = (RaveApplicationConfiguration) in.readObject();
			} catch (Exception e) {
				RaveLog.e(TAG, null, e);
			} finally {
				if (in!=null) {
					try {
						in.close();
					} catch (IOException e) {
						RaveLog.e(TAG, null, e);
					}
				}
			}
			
			//set config we read so we don't have to go to back to disk in future requests
			mMediator.setApplicationConfig(config);
		}
		
		return config;
	}
	
	/**
	 * Saves the passed in application configuration to memory and to cache.
	 * Please don't call this method on main thread. Do not let it on main thread thinking
	 * its only setting application configuration in memory, run it on background thread.
	 */
	private boolean saveApplicationConfig(RaveApplicationConfiguration applicationConfig) {
		RaveLog.d(TAG, "saveApplicationConfig:" + applicationConfig);
		
		Context context = mMediator.getContext();
		// The current config is read before the in-memory copy is replaced below, so the
		// comparison sees the previous value rather than the new one.
		RaveApplicationConfiguration oldApplicationConfig = getApplicationConfig();
		boolean isNeedDownloadSkin = isNeedDownloadSkin(context, applicationConfig, oldApplicationConfig);
		if(isNeedDownloadSkin || !applicationConfig.toString().equals(String.valueOf(oldApplicationConfig))) {
			// The cache file is rewritten when a skin download is needed or anything else in the
			// config (the control settings) changed; otherwise the file already holds this config.
			RaveLog.d(TAG, "cache config:"+true);
			File appConfigFile = new File(context.getCacheDir(), APP_CONFIG);
			
			//delete old cache config file
			if(appConfigFile.exists()) {
				appConfigFile.delete();
			}
			
			ObjectOutputStream out = null;
			try {
				out = new ObjectOutputStream(new FileOutputStream(appConfigFile));
				out.writeObject(applicationConfig);
				out.flush();
			} catch (Exception e) {
				RaveLog.e(TAG, null, e);
			} finally {
				if (out!=null) {
					try {
						out.close();
					} catch (IOException e) {
						RaveLog.e(TAG, null, e);
					}
				}
			}
		}

		//save to memory as well
		mMediator.setApplicationConfig(applicationConfig);

		// The skin download starts only when the setting allows automatic installs; without it,
		// the new config is stored but the old skin stays in place.
		if (isNeedDownloadSkin && RaveSettings.getAsBoolean("RaveAutoInstallConfigUpdates")) {
			startSkinDownloading(context, applicationConfig.getConfigBundle());
		}
		
		// Returns whether the skin had to be downloaded.
		return isNeedDownloadSkin;
	}

	/**
	 * Determines if skin for the default rave theme was downloaded over the network for the first time or
	 * if a new theme was received from the server (that is not the same as the current
	 * property list on disk)
	 *
	 * @param context Context of activity
	 * @param newApplicationConfig Start settings that will be loaded into memory
	 * @param oldApplicationConfig Saved settings loaded from disk (May be null)
	 * @return true if theme should be downloaded
	 */
	private boolean isNeedDownloadSkin(Context context, RaveApplicationConfiguration newApplicationConfig,
			RaveApplicationConfiguration oldApplicationConfig)  {

		RaveLog.d(TAG, "downloadSkin new:"+ newApplicationConfig + " old:" + oldApplicationConfig);

		// With no config to compare or no context, the method returns true so that a download is
		// tried rather than skipped.
		if ((oldApplicationConfig == null && newApplicationConfig == null) || context == null) {
			RaveLog.d(TAG, "isNeedDownloadSkin:"+true);
			return true;
		}

		if (oldApplicationConfig == null && newApplicationConfig != null) {
			//if theme metadata gets downloaded for the first time, then oldProperties may be null
			//in this case the theme should be downloaded
			RaveLog.d(TAG, "isNeedDownloadSkin:"+true);
			return true;
		}

		//Compare previous md5 to md5 of current received properties
		if (oldApplicationConfig != null && newApplicationConfig != null) {
			RaveApplicationConfiguration.ConfigBundle oldConfigBundle = oldApplicationConfig.getConfigBundle();
			RaveApplicationConfiguration.ConfigBundle newConfigBundle = newApplicationConfig.getConfigBundle();
			//Only download the zip file with images and stylesheets if the theme md5 has changed
			if (oldConfigBundle.getMd5() == null || newConfigBundle.getMd5() == null) {
				//download the theme if we have a null md5 string
				RaveLog.d(TAG, "isNeedDownloadSkin:"+true);
				return true;
			} else {
				if(!oldConfigBundle.getMd5().equals(newConfigBundle.getMd5())) {
					RaveLog.d(TAG, "isNeedDownloadSkin:"+true);
					return true;
				}else{
					// Matching md5 values still return true when the unzipped skin directory is
					// missing or empty, so a deleted skin is fetched again.
					return checkIfUnzippedSkinExists(context, newConfigBundle);				
				}
			}
		}
		RaveLog.d(TAG, "isNeedDownloadSkin:"+false);
		return false;
	}

	/**
	 * Verify if an user referenced theme exists
	 *
	 * @param context Context of activity
	 * @param currentTheme Theme object for name and md5
	 * @return true if the unzipped skin directory is missing or empty and needs to be downloaded again
	 */
	public boolean checkIfUnzippedSkinExists(Context context, RaveApplicationConfiguration.ConfigBundle currentTheme) {
		String defaultUnzippingPath = Constants.getSkinDefaultDirectoryPath(context);
		
		if(defaultUnzippingPath != null) {
			File unzippedThemeDir = new File(defaultUnzippingPath);			
			if(!unzippedThemeDir.exists()) {
				RaveLog.d(TAG, "checkIfUnzippedSkinExists:"+true);
				return true;
			} else {
				String[] files = unzippedThemeDir.list();
				
				// An empty directory counts as missing, so a partly cleared skin directory
				// triggers a new download.
				if(files.length == 0) {
					RaveLog.d(TAG, "checkIfUnzippedSkinExists:"+true);
					return true;							
				}
			}
		}

		// A null skin path gives false, so no download is forced when the path cannot be
		// determined.
		RaveLog.d(TAG, "checkIfUnzippedSkinExists:"+false);
		return false;
	}
	
	public void startSkinDownloading(Context context, RaveApplicationConfiguration.ConfigBundle configBundle) {
		String packageURL = configBundle.getUrl();

		// A null or empty url skips the download without reporting anything.
		if(TextUtils.isEmpty(packageURL)) {
			return;
		}

		GGSkinDownloader skinDownloader = new GGSkinDownloader();
		skinDownloader.downloadSkin(context, Uri.parse(packageURL));
	}

}
