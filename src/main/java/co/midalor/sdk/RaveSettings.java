package co.midalor.sdk;

import android.text.TextUtils;
import android.util.Patterns;

import co.midalor.sdk.internal.RaveSystemManager;
import co.midalor.util.logger.RaveLog;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;

/**
 * RaveSettings allow you to customize certain behaviors of Rave.
 * 
 * Some settings may also be set to alter behaviors at runtime.
 * 
 * Listeners can be attached to settings using addSettingListener if you want to take
 * an action whenever a setting's value is changed.
 * 
 */
public class RaveSettings {

	
	
	/**
	 * RaveSettingListener provides callback for setting changes.
	 */
	public static interface RaveSettingListener {
		public void onSettingChanged(String key, String newValue);
	}
	/**
	 * Interface for validators for RaveSettings.
	 */
	public static interface RaveSettingValidator {
		public void validate(String key, String value) throws RaveSettingException;
	}
	
	/**
	 * Exception to mark invalid rave setting actions 
	 */
	public static class RaveSettingException extends RuntimeException {
		private static final long serialVersionUID = 3210731602089257136L;
		public RaveSettingException(String message) {
			super(message);
		}
	}
	
	
	/**
	 * Enum specifying the types of settings that can be set by the developer
	 */
	public static enum SettingType {
		STRING,
		BOOLEAN,
		INTEGER,
		LIST
	}
	
	
	/**
	 * Container to represent a Rave Setting
	 */
	public static class RaveSetting {

		private SettingType type; 
		private boolean required;
		private String defaultValue;
		private RaveSettingValidator[] validators;
		private String value;

		/**
		 * Constructor
		 * @param type the desired type of this setting
		 * @param required if <b>true</b>, sdk initialization will fail if the setting is not set
		 * @param defaultValue the default value for this setting
		 * @param validators optional variable list of RaveSettingValidators to be called on set operations
		 */
		public RaveSetting(SettingType type, boolean required, String defaultValue, RaveSettingValidator... validators) {
			this.type = type;
			this.required = required;
			this.defaultValue = defaultValue;
			this.validators = validators;
			this.value = null;
		}
		
		/**
		 * Get the type of this setting
		 * @return the type of this setting
		 */
		public SettingType getType() {
			return type;
		}
		/**
		 * Check if this setting is required (i.e. SDK initialization will fail if it is not set)
		 * @return <b>true</b> if this setting is required, <b>false</b> otherwise
		 */
		public boolean isRequired() {
			return required;
		}
		/**
		 * Get the default value for this setting
		 * @return the default value for this setting
		 */
		public String getDefaultValue() {
			return defaultValue;
		}
		/**
		 * Get the optional setting validators to be run on set operations
		 * @return array of RaveSettingValidators
		 */		
		public RaveSettingValidator[] getValidators() {
			return validators;
		}

	}
	
	private static HashMap<String, RaveSetting> settings = new HashMap<String, RaveSetting>();
	private static HashMap<String, List<RaveSettingListener>> listeners = new HashMap<String, List<RaveSettingListener>>();
	
	private static HashMap<String,String> fallbackToPrimaryKeys = new HashMap<String,String>();
	
	private static HashMap<String,Boolean> warnedFallback = new HashMap<String,Boolean>();
	
	
	@Deprecated
	public static final String RaveAllowForceDisconnect = "RaveAllowForceDisconnect";
	@Deprecated
	public static final String RaveAndroidUseDialogOverlay = "RaveAndroidUseDialogOverlay";
	@Deprecated
	public static final String RaveApplicationID = "RaveApplicationID";
	@Deprecated
	public static final String RaveAutoCrossAppLogin = "RaveAutoCrossAppLogin";
	@Deprecated
	public static final String RaveAutoGuestLogin = "RaveAutoGuestLogin";
	@Deprecated
	public static final String RaveAutoInstallConfigUpdates = "RaveAutoInstallConfigUpdates";
	@Deprecated
	public static final String RaveAutoSendGiftOnGrantedRequest = "RaveAutoSendGiftOnGrantedRequest";
	@Deprecated
	public static final String RaveAutoSyncInterval = "RaveAutoSyncInterval";
	@Deprecated
	public static final String RaveConfigUpdateInterval = "RaveConfigUpdateInterval";
	@Deprecated
	public static final String RaveDefaultNewUserName = "RaveDefaultNewUserName";
	@Deprecated
	public static final String RaveDefaultResourcesPath = "RaveDefaultResourcesPath";
	
	@Deprecated
	public static final String RaveFBAlwaysUseLiveContacts = "RaveFBAlwaysUseLiveContacts";
	@Deprecated
	public static final String RaveFBApplicationId = "RaveFBApplicationId";
	@Deprecated
	public static final String RaveFBAutoUpdateContactsOnConnect = "RaveFBAutoUpdateContactsOnConnect";
	@Deprecated
	public static final String RaveFBContactsUpdateInterval = "RaveFBContactsUpdateInterval";
	@Deprecated
	public static final String RaveFBReadPermissions = "RaveFBReadPermissions";
	@Deprecated
	public static final String RaveFBUseGraphAPIv1 = "RaveFBUseGraphAPIv1";
	
	@Deprecated
	public static final String RaveGplusClientID = "RaveGplusClientID";
	@Deprecated
	public static final String RaveGplusContactsUpdateInterval = "RaveGplusContactsUpdateInterval";
	@Deprecated
	public static final String RaveGplusShareContentURL = "RaveGplusShareContentURL";
	
	@Deprecated
	public static final String RaveIOSBundleName = "RaveIOSBundleName";
	@Deprecated
	public static final String RaveIOSUseIDFAForDeviceID = "RaveIOSUseIDFAForDeviceID";
	@Deprecated
	public static final String RaveInitGameCenterOnStartUp = "RaveInitGameCenterOnStartUp";
	@Deprecated
	public static final String RaveLogLevel = "RaveLogLevel";
	@Deprecated
	public static final String RaveNetworkTimeout = "RaveNetworkTimeout";
	
	@Deprecated
	public static final String RavePhoneContactsUpdateInterval = "RavePhoneContactsUpdateInterval";
	@Deprecated
	public static final String RaveSceneServerHost = "RaveSceneServerHost";
	@Deprecated
	public static final String RaveServerURL = "RaveServerURL";
	@Deprecated
	public static final String RaveTWAllowWebAuthFallback = "RaveTWAllowWebAuthFallback";
	@Deprecated
	public static final String RaveTWCallbackURL = "RaveTWCallbackURL";
	@Deprecated
	public static final String RaveTWConsumerKey = "RaveTWConsumerKey";
	@Deprecated
	public static final String RaveTWConsumerSecret = "RaveTWConsumerSecret";
	
	@Deprecated
	public static final String RaveThirdPartySource = "RaveThirdPartySource";
	
	
	public static final class General {
		public static final String ApplicationID = keyPath("ApplicationID");
		public static final String ServerURL = keyPath("ServerURL");
		public static final String AutoSyncInterval = keyPath("AutoSyncInterval");
		public static final String AutoGuestLogin = keyPath("AutoGuestLogin");
		public static final String AutoCrossAppLogin = keyPath("AutoCrossAppLogin");
		public static final String LogLevel = keyPath("LogLevel");
		public static final String AllowForceDisconnect = keyPath("AllowForceDisconnect");
		public static final String AutoInstallConfigUpdates = keyPath("AutoInstallConfigUpdates");
		public static final String NetworkTimeout = keyPath("NetworkTimeout");
		@Deprecated
		public static final String PhoneContactsUpdateInterval = keyPath("PhoneContactsUpdateInterval");
		public static final String ConfigUpdateInterval = keyPath("ConfigUpdateInterval");
		public static final String DefaultNewUserName = keyPath("DefaultNewUserName");
		public static final String ThirdPartySource = keyPath("ThirdPartySource");
		public static final String DefaultResourcesPath = keyPath("DefaultResourcesPath");
		public static final String AutoSendGiftOnGrantedRequest = keyPath("AutoSendGiftOnGrantedRequest");
		public static final String SceneServerHost = keyPath("SceneServerHost");
		public static final String AutoSyncFriends = keyPath("AutoSyncFriends");

		public static final String AutoMergeOnConnect = keyPath("AutoMergeOnConnect");
		
		public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
				
		public static final String CALMode = keyPath("CALMode");

		
		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(General.class,  key);
		}
	}

	
	
	public static final class IOS {
		public static final String BundleName = keyPath("BundleName");
		public static final String InitGameCenterOnStartUp = keyPath("InitGameCenterOnStartUp");
		public static final String UseIDFAForDeviceID = keyPath("UseIDFAForDeviceID");

		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(IOS.class,  key);
		}
	}
	
	
	public static final class Android {
		public static final String UseDialogOverlay = keyPath("UseDialogOverlay");
		public static final String MergeAnonOnDeferredCAL = keyPath("MergeAnonOnDeferredCAL");
		public static final String SkipPermissionChecks = keyPath("SkipPermissionChecks");

		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(Android.class,  key);
		}
	}
	
	public static final class Facebook {
		@Deprecated
		public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
		public static final String AppEventsEnabled = keyPath("AppEventsEnabled");
		public static final String ApplicationId = keyPath("ApplicationId");
		public static final String ReadPermissions = keyPath("ReadPermissions");
		public static final String UseGraphAPIv1 = keyPath("UseGraphAPIv1");
		public static final String AlwaysUseLiveContacts = keyPath("AlwaysUseLiveContacts");
		public static final String AppInviteURL = keyPath("AppInviteURL");

		
		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(Facebook.class,  key);
		}
	}
	
	static final class Twitter {
		public static final String ConsumerKey = keyPath("ConsumerKey");
		public static final String ConsumerSecret = keyPath("ConsumerSecret");
		public static final String CallbackURL = keyPath("CallbackURL");
		public static final String AllowWebAuthFallback = keyPath("AllowWebAuthFallback");
		
		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(Twitter.class,  key);
		}
	}

	@Deprecated
	public static final class GooglePlus {

		@Deprecated
		public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");
		
		public static final String ClientID = keyPath("ClientID");
		public static final String ShareContentURL = keyPath("ShareContentURL");


		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(GooglePlus.class,  key);
		}
	}
	
	public static final class Google {
		public static final String ClientID = keyPath("ClientID");
		public static final String BackendClientID = keyPath("BackendClientID");
		public static final String ReadPermissions = keyPath("ReadPermissions");


		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(Google.class,  key);
		}
	}
	
	public static final class WelcomeBackToast {
		public static final String ShowOnAppStartup = keyPath("ShowOnAppStartup");
		public static final String ShowOnAuthentication = keyPath("ShowOnAuthentication");
		public static final String ShowOnPersonalization = keyPath("ShowOnPersonalization");
		public static final String ContactsUpdateInterval = keyPath("ContactsUpdateInterval");

		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(WelcomeBackToast.class,  key);
		}
	}

	
	public static final class DataMirror {
		public static final String Achievements = keyPath("Achievements");
		public static final String Leaderboards = keyPath("Leaderboards");
		
		protected static String keyPath(String key) {
			return KeyGenerator.keyPath(DataMirror.class,  key);
		}
	}
	
	private static class KeyGenerator {
		public static String keyPath(Class<?> clazz, String key) {
			// Builds the full key as "RaveSettings." plus the simple class name plus the key name.
			// For example, General with "ApplicationID" gives
			// "RaveSettings.General.ApplicationID". Different groups can reuse a name such as
			// "ContactsUpdateInterval" because the class name keeps their keys apart.
			return "RaveSettings." + clazz.getSimpleName() + "." + key;
		}
	}

	
	
	/**
	 * Registers a setting with Rave's setting store.
	 * 
	 * @param key name of the setting
	 * @param legacyKey optional deprecated name that maps to the same setting, or null
	 * @param setting the RaveSetting instance. Store this as a static variable in your code if you want to be able to modify it after adding
	 */
	
	public static void addSetting(String key, String legacyKey, RaveSetting setting){
		// The store is keyed by lowercased names, so every lookup below lowercases its key first
		// and keys are matched without regard to case. Registering a key a second time replaces
		// the earlier RaveSetting.
		settings.put(key.toLowerCase(), setting);
		if (legacyKey != null) {
			// The legacy name points at the same RaveSetting object, not a copy. A value set
			// through either name is seen through both.
			settings.put(legacyKey.toLowerCase(), setting);

			// The lookup key is lowercased but the primary key is kept as given. The warning text
			// and listener routing therefore show the primary name in its declared case.
			fallbackToPrimaryKeys.put(legacyKey.toLowerCase(), key);
		}
	}
	
	private static void addExtraFallback(String primaryKey, String newFallbackKey) {
		// Neither argument is lowercased here, so callers must pass the lowercased primary key or
		// the lookup finds nothing.
		RaveSetting setting = settings.get(primaryKey);

		settings.put(newFallbackKey, setting);
		
		fallbackToPrimaryKeys.put(newFallbackKey, primaryKey);
	}
	
	
	/**
	 * Logs a deprecation warning at most once per legacy key, on its first use through a setter.
	 */
	private static void legacyWarning(String key)
	{
		String primaryKey = fallbackToPrimaryKeys.get(key.toLowerCase());
		
		// A key with no entry in warnedFallback counts as not yet warned.
		if (primaryKey != null && Boolean.TRUE.equals(warnedFallback.get(key.toLowerCase())) == false) {
			warnedFallback.put(key.toLowerCase(), true);
			RaveLog.w("RaveSettings", "Found deprecated key " + key + ", please use " +  primaryKey + " instead" );
		}
	}
	
	static {
		// The application id is required and must be 32 lowercase hex characters.
		// checkRequiredSettings fails until it is set.
		addSetting(General.ApplicationID,						RaveApplicationID, 	new RaveSetting(SettingType.STRING,  true,  null, new UUIDValidator()));

		// Must be a well-formed https URL with no trailing slash. The domain check that follows
		// only logs and never rejects.
		addSetting(General.ServerURL,							RaveServerURL, 		new RaveSetting(SettingType.STRING, true, null, new URLValidator(true, true), new RaveServerDomainValidator()));

		// 0 turns the sync off. Any other value must fall between 3600 and 86400, and the default
		// 21600 lies inside that range.
		addSetting(General.AutoSyncInterval,					RaveAutoSyncInterval,				new RaveSetting(SettingType.INTEGER, false,  "21600", new NumericRangeValidator(0, 3600, 86400)));
		addSetting(General.AutoGuestLogin,						RaveAutoGuestLogin,					new RaveSetting(SettingType.BOOLEAN, false,  "true", new PostInitValidator()));
		addSetting(General.AutoCrossAppLogin,					RaveAutoCrossAppLogin,				new RaveSetting(SettingType.BOOLEAN, false,  "true", new PostInitValidator()));
		addSetting(General.AutoInstallConfigUpdates,			RaveAutoInstallConfigUpdates,		new RaveSetting(SettingType.BOOLEAN, false,  "true"));
		// The level is matched without regard to case but stored exactly as given.
		addSetting(General.LogLevel, 							RaveLogLevel,						new RaveSetting(SettingType.STRING, false,  "error", new StringArrayValidator( "quiet", "error", "warn", "info", "verbose", "debug"	)));
		addSetting(General.AllowForceDisconnect,				RaveAllowForceDisconnect, new RaveSetting(SettingType.BOOLEAN, false,  "false"));
		
		// Accepted range is 0 to 60000 inclusive, with no separate off value. The default is
		// 30000.
		addSetting(General.NetworkTimeout,						RaveNetworkTimeout, new RaveSetting(SettingType.INTEGER, false,  "30000", new NumericRangeValidator(0, 60000)));

		addSetting(General.ConfigUpdateInterval, 				RaveConfigUpdateInterval, 			new RaveSetting(SettingType.INTEGER, false,  "21600", new NumericRangeValidator(0, 3600, 86400)));
		addSetting(General.DefaultNewUserName, 					RaveDefaultNewUserName, 			new RaveSetting(SettingType.STRING,  false,  "sockmonkey"));
		addSetting(General.ThirdPartySource,					RaveThirdPartySource,				new RaveSetting(SettingType.STRING,  false,  null));
		addSetting(General.DefaultResourcesPath,				RaveDefaultResourcesPath,			new RaveSetting(SettingType.STRING, false, null));
		addSetting(General.AutoSendGiftOnGrantedRequest,		RaveAutoSendGiftOnGrantedRequest,	new RaveSetting(SettingType.BOOLEAN, false, "true"));
		addSetting(General.SceneServerHost,						RaveSceneServerHost,				new RaveSetting(SettingType.STRING, false, null, new URLValidator(false, false)));
		
		// The default is the single string "Facebook,Google+,Google,Phonebook", which getAsList
		// splits back into four entries.
		addSetting(General.AutoSyncFriends,						null,				new RaveSetting(SettingType.LIST, false, TextUtils.join(",", Arrays.asList( "Facebook", "Google+", "Google", "Phonebook")) ));
		
		// This private key holds the same kind of value as the public key below, but it has no
		// validator, so it can be changed.
		addSetting("RaveSettings.Private.AutoMergeOnConnect",	null,				new RaveSetting(SettingType.BOOLEAN, false, "false"));
		// ReadOnlyValidator only accepts the value already in effect. With the default "false",
		// only setting "false" succeeds.
		addSetting(General.AutoMergeOnConnect,					null,				new RaveSetting(SettingType.BOOLEAN, false, "false", new ReadOnlyValidator()));
		
		addSetting(WelcomeBackToast.ShowOnAppStartup,			null,	new RaveSetting(SettingType.BOOLEAN, false, "true"));
		addSetting(WelcomeBackToast.ShowOnAuthentication, 		null,	new RaveSetting(SettingType.BOOLEAN, false, "true"));
		addSetting(WelcomeBackToast.ShowOnPersonalization, 		null,	new RaveSetting(SettingType.BOOLEAN, false, "true"));
		
		addSetting(Facebook.ApplicationId,						RaveFBApplicationId,			new RaveSetting(SettingType.STRING, false, null));
		addSetting(Facebook.ReadPermissions,					RaveFBReadPermissions,			new RaveSetting(SettingType.STRING, false, "public_profile,email,user_friends"));
		addSetting(Facebook.AlwaysUseLiveContacts,				RaveFBAlwaysUseLiveContacts,	new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));
		// Any attempt to set this key throws. Reading it still returns the default "false".
		addSetting(Facebook.UseGraphAPIv1,						RaveFBUseGraphAPIv1,			new RaveSetting(SettingType.BOOLEAN, false, "false", new UnsupportedSettingValidator("Please consult the documentation on migrating to Facebook Graph API v2.")));
		addSetting(Facebook.AppInviteURL,						null,							new RaveSetting(SettingType.STRING, false, null));
		addSetting(Facebook.AppEventsEnabled,					null,							new RaveSetting(SettingType.BOOLEAN, false, "false", new PostInitValidator()));

		addSetting(Twitter.ConsumerKey,							RaveTWConsumerKey, 			new RaveSetting(SettingType.STRING, false, null));
		addSetting(Twitter.ConsumerSecret,						RaveTWConsumerSecret, 		new RaveSetting(SettingType.STRING, false, null));
		addSetting(Twitter.CallbackURL,							RaveTWCallbackURL, 			new RaveSetting(SettingType.STRING, false, null));
		addSetting(Twitter.AllowWebAuthFallback,				RaveTWAllowWebAuthFallback,	new RaveSetting(SettingType.BOOLEAN, false, "true"));
		
		addSetting(GooglePlus.ClientID,							RaveGplusClientID,				new RaveSetting(SettingType.STRING, false, null));
		addSetting(GooglePlus.ShareContentURL,					RaveGplusShareContentURL,		new RaveSetting(SettingType.STRING, false, null, new URLValidator(false, true)));
		
		addSetting(Google.ClientID,								null,							new RaveSetting(SettingType.STRING, false, null));
		addSetting(Google.BackendClientID,						null,							new RaveSetting(SettingType.STRING, false, null));
		addSetting(Google.ReadPermissions,						null,							new RaveSetting(SettingType.LIST, false, TextUtils.join(",", Arrays.asList( "contacts", "email")) ));
		
		addSetting(IOS.InitGameCenterOnStartUp, 				RaveInitGameCenterOnStartUp, 	new RaveSetting(SettingType.BOOLEAN, false,  "false", new PostInitValidator()));
		addSetting(IOS.BundleName,								RaveIOSBundleName,				new RaveSetting(SettingType.STRING, false,  null));
		addSetting(IOS.UseIDFAForDeviceID,						RaveIOSUseIDFAForDeviceID,		new RaveSetting(SettingType.BOOLEAN, false, "false"));
		
		addSetting(Android.UseDialogOverlay,					RaveAndroidUseDialogOverlay,		new RaveSetting(SettingType.BOOLEAN, false, "true" ));
		addSetting(Android.MergeAnonOnDeferredCAL,				null,								new RaveSetting(SettingType.BOOLEAN, false, "true"));
		addSetting(Android.SkipPermissionChecks,				null,								new RaveSetting(SettingType.BOOLEAN, false, "false"));
		
		addSetting(DataMirror.Achievements,						null,				new RaveSetting(SettingType.LIST, false, null));
		addSetting(DataMirror.Leaderboards,						null,				new RaveSetting(SettingType.LIST, false, null));

		
		addSetting(General.ContactsUpdateInterval,				null,								new RaveSetting(SettingType.INTEGER, false,  "21600", new NumericRangeValidator(0, 3600, 86400)));
		
		// These three keys were registered without a legacy name, so they only become fallbacks
		// through the calls after this block.
		addSetting(GooglePlus.ContactsUpdateInterval,				null,								new RaveSetting(SettingType.INTEGER, false,  "0"));	

		addSetting(Facebook.ContactsUpdateInterval,				null,								new RaveSetting(SettingType.INTEGER, false,  "0"));
		
		addSetting(General.PhoneContactsUpdateInterval,			null,								new RaveSetting(SettingType.INTEGER, false,  "0"));
		
		// Only the exact lowercase strings "default" and "subscription" are accepted.
		addSetting(General.CALMode,								null,			new RaveSetting(SettingType.STRING, false,  "default", new RaveCALTypeValidator()));
		
		// deprecated per-source contact intervals fall back to the general interval
		addExtraFallback(General.ContactsUpdateInterval.toLowerCase(), GooglePlus.ContactsUpdateInterval.toLowerCase());
		addExtraFallback(General.ContactsUpdateInterval.toLowerCase(), Facebook.ContactsUpdateInterval.toLowerCase());
		addExtraFallback(General.ContactsUpdateInterval.toLowerCase(), General.PhoneContactsUpdateInterval.toLowerCase());
		
		// This must run after every fallback entry above is in place, so that each fallback key
		// starts with a flag here.
		for (String key : fallbackToPrimaryKeys.keySet()) {
			warnedFallback.put(key, false);
		}
	
	}

	
	/**
	 * Sets the specified String setting. You may only set a setting as String if the setting is of type String
	 * @param key name of the setting
	 * @param value new value of the setting
	 */
	public static void set(String key, String value) throws RaveSettingException
	{
		// The warning runs before the existence check, so it fires even when the set later fails.
		legacyWarning(key);
		
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		// A null value clears the setting back to its default, unless the setting is required.
		// Listeners then receive the default value, which can itself be null.
		if (value == null){
			if (setting.isRequired()) {
				throw createRequiredSettingNullException(key); 
			} 
			else {
				setting.value = null;
				fireSettingChange(key, setting.getDefaultValue());
			}
		} else {
			// The type check must come first. NumericRangeValidator parses the value and would
			// otherwise throw a raw NumberFormatException. STRING and LIST values are not
			// type-checked.
			checkType(key, value);
			validate(key, value);
			// The value is stored exactly as given, for example "Yes", and the getters interpret
			// it when read.
			setting.value = value;
			fireSettingChange(key, value);
		}
	}
	/**
	 * Sets the specified boolean setting. You may only set a setting as boolean if the setting is of type boolean
	 * @param key name of the setting
	 * @param value new value of the setting
	 */
	public static void set(String key, boolean value) throws RaveSettingException {
		
		legacyWarning(key);
		
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		// Validators still run, so a read-only or post-init setting can reject a boolean that has
		// the right type.
		if (setting.getType() == SettingType.BOOLEAN){
			String valueStr = Boolean.toString(value);
			validate(key,  valueStr);
			setting.value = valueStr;
			fireSettingChange(key, valueStr);
		} else {
			throw createInvalidTypeGetException(key, "boolean");
		}
	}
	/**
	 * Sets the specified integer setting. You may only set a setting as int if the setting is of type int
	 * @param key name of the setting
	 * @param value new value of the setting
	 */
	public static void set(String key, int value) throws RaveSettingException{
		
		legacyWarning(key);
		
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		// BOOLEAN settings also accept ints. 1 and 0 become "1" and "0", which getAsBoolean reads
		// as true and false.
		if (setting.getType() == SettingType.INTEGER || setting.getType() == SettingType.BOOLEAN){
			String valueStr = Integer.toString(value);
			validate(key, valueStr);
			setting.value = valueStr;
			fireSettingChange(key, valueStr);
			
		} else {
			throw createInvalidTypeGetException(key, "integer");
		}
	}
	/**
	 * Get a setting value as a String
	 * @param key name of the setting
	 * @return value of the setting
	 */
	public static String get(String key) throws RaveSettingException {
				
		// Returns the stored value if there is one, otherwise the default. This can be null when
		// neither is set.
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		String value = setting.value;
		return value != null ? value : setting.getDefaultValue();
	}
	/**
	 * Get a setting value as a boolean. Will throw a RaveSettingException if the setting is not a boolean setting.
	 * Supported representations of 'true' are "true", "yes", "1". Supported representations of 'false' are "false", "no", "0".
	 * @param key name of the setting
	 * @return value of the setting
	 */
	public static boolean getAsBoolean(String key) throws RaveSettingException {
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		if(setting.getType() == SettingType.BOOLEAN) {
			String value = setting.value;
			value = (value != null ? value : setting.getDefaultValue());
			// These matches ignore case, so "TRUE", "Yes" and "0" are all accepted.
			if (value.equalsIgnoreCase("true") ||
				value.equalsIgnoreCase("yes") ||
				value.equalsIgnoreCase("1")) {
				return true;
			} else if (value.equalsIgnoreCase("false") ||
				value.equalsIgnoreCase("no") ||
				value.equalsIgnoreCase("0")) {
				return false;
			} else {
				// This is reached when the stored or default text is none of the six accepted
				// forms.
				throw createInvalidTypeGetException(key, "boolean");
			}
		} else {
			throw createInvalidTypeGetException(key, "boolean");
		}
	}
	/**
	 * Get a setting value as an int. Will throw a RaveSettingException if the setting is not an integer setting.
	 * @param key name of the setting
	 * @return value of the setting
	 */
	public static int getAsInteger(String key) throws RaveSettingException {
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		if(setting.getType() == SettingType.INTEGER) {
			String value = setting.value;
			value = (value != null ? value : setting.getDefaultValue());
			try {
				int intVal = Integer.parseInt(value);
				return intVal;
			} catch(NumberFormatException e) {
				throw createInvalidTypeGetException(key, "integer");
			}
		} else {
			throw createInvalidTypeGetException(key, "integer");
		}
	}
	/**
	 * Get a setting value as an List<String>. Will throw a RaveSettingException if the setting is not a list setting.
	 * @param key name of the setting
	 * @return value of the setting
	 */
	public static List<String> getAsList(String key) throws RaveSettingException{
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		if (setting.getType() == SettingType.LIST){
			String value = setting.value;
			value = (value!=null ? value : setting.getDefaultValue());
			// A list with no value and no default returns null, not an empty list.
			if (value == null) return null;
			// StringTokenizer skips empty tokens, so "a,,b" gives [a, b], and each entry is
			// trimmed. Entries cannot contain commas.
			StringTokenizer st = new StringTokenizer(value, ",");
			List<String> list = new ArrayList<String>();

			while (st.hasMoreTokens()) {
				list.add(st.nextToken().trim());
			}
			return list;
		} else{
			throw createInvalidTypeGetException(key, "list");
		}
	}

	/**
	 * Check if a setting has a non-null value.
	 * Keep in mind that this method only checks the value of the setting, and does not check
	 * if the setting has a non-null default value or not.
	 * @param key name of the setting
	 * @return <b>true</b> if the setting has a value, <b>false</b> otherwise.
	 */
	public static boolean isSet(String key) throws RaveSettingException {
		checkExistance(key);
		RaveSetting setting = settings.get(key.toLowerCase());
		// A setting that only has a default counts as not set.
		return setting.value != null;
	}
	
	/**
	 * Check if a setting is known to the Rave framework.
	 * @param key name of the setting
	 * @return <b>true</b> if the setting is a Rave setting, <b>false</b> otherwise
	 */
	public static boolean isKnownSetting(String key) throws RaveSettingException {
		// Matching ignores case. Legacy names count as known because they are registered in the
		// same map.
		return(settings.containsKey(key.toLowerCase()));
	}
	
	/**
	 * Checks if all required Rave settings have non-null values set to them.
	 * Keep in mind that this method only checks the values of the settings, and does not check
	 * if a settings has a non-null default value or not.
	 */
	public static void checkRequiredSettings() throws RaveSettingException
	{
		// Iterates the lowercased keys, so the exception reports the key in lowercase.
		Set<String> keys = settings.keySet();
		for (String key : keys) {
			
			// skip deprecated settings
			if (fallbackToPrimaryKeys.containsKey(key)){
				continue;
			}
			
			RaveSetting setting = settings.get(key);
			if (setting.isRequired() && setting.value == null) {
				throw createRequiredSettingMissingException(key);
			}
		}
	}
	
	/**
	 * Add a RaveSettingListener. The listener's onSettingChanged method will be called whenever
	 * the setting with the listened key is changed.
	 * @param key name of the setting
	 * @param listener RaveSettingListener instance
	 */
	public static void addSettingListener(String key, RaveSettingListener listener) {
		
		// A listener added under a legacy name is stored under its primary key instead.
		String primaryKey = fallbackToPrimaryKeys.get(key.toLowerCase());
		
		// An empty primary name is ignored, and the key is used as given.
		if (primaryKey != null && primaryKey.isEmpty() == false) {
			key = primaryKey;
		}
			
		List<RaveSettingListener> settingListeners = listeners.get(key.toLowerCase());
		if (settingListeners == null ) {
			settingListeners = new ArrayList<RaveSettingListener>();
			listeners.put(key.toLowerCase(), settingListeners);
		}
		// Adding the same listener twice makes it fire twice. removeSettingListener removes one
		// copy at a time.
		settingListeners.add(listener);
	}
	/**
	 * Remove a RaveSettingListener. 
	 * @param key name of the setting
	 * @param listener RaveSettingListener instance
	 */
	public static void removeSettingListener(String key, RaveSettingListener listener) {
		
		String primaryKey = fallbackToPrimaryKeys.get(key.toLowerCase());
		if (primaryKey != null && primaryKey.isEmpty() == false) 
			key = primaryKey;
			
		List<RaveSettingListener> settingListeners = listeners.get(key.toLowerCase());
		if (settingListeners != null) {
			settingListeners.remove(listener);
		}
	}
	
	//*** Validation functions
	
	private static void checkExistance(String key) throws RaveSettingException{
		// Shared precondition for every public accessor: an unknown key throws
		// RaveSettingException rather than returning null.
		if (settings.containsKey(key.toLowerCase()) == false) throw createUnrecognizedSettingException(key);
	}
	
	private static void checkType(String key, String value) throws RaveSettingException{
		RaveSetting setting = settings.get(key.toLowerCase());
		SettingType type = setting.getType();
		
		// LIST and STRING have no case here and accept any non-null text.
		switch(type){
			case BOOLEAN:
				if (value.equalsIgnoreCase("true") == false &&
					value.equalsIgnoreCase("false") == false &&
					value.equalsIgnoreCase("yes") == false &&
					value.equalsIgnoreCase("no") == false &&
					value.equalsIgnoreCase("1") == false &&
					value.equalsIgnoreCase("0") == false){
					throw createInvalidTypeException(key, "boolean (true/false/yes/no)");
				}
				break;
			case INTEGER:
				try{
					Integer.parseInt(value);
				} catch(NumberFormatException e){
					throw createInvalidTypeException(key, "integer");
				}
				break;
		}
	}
	
	private static void validate(String key, String value) throws RaveSettingException{
		RaveSetting setting = settings.get(key.toLowerCase());
		// Validators run in the order they were passed to the constructor. The first one that
		// throws stops the set, and nothing is stored.
		if (setting.getValidators() != null){
			RaveSettingValidator[] validators = setting.getValidators();
			for ( RaveSettingValidator v : validators){
				v.validate(key, value);
			}
		}
	}
	
	
	/**
	 * Exception factory methods (convenience methods to get RaveSettingExceptions)
	 */
	
	
	private static RaveSettingException createUnrecognizedSettingException(String key){
		return new RaveSettingException("Unrecognized Setting \"" + key + "\"");
	}
	
	private static RaveSettingException createAlreadyInitializedException(String key){
		return new RaveSettingException("Rave Setting \"" + key + "\" can only be made before Rave Social is initialized.");
	}
	
	private static RaveSettingException createInvalidTypeException(String key, String type){
		return new RaveSettingException("Rave Setting \"" + key + "\" can only be set as \"" + type + "\"");
	}
	
	private static RaveSettingException createInvalidTypeGetException(String key, String type){
		return new RaveSettingException("Rave Setting \"" + key + "\" is not of type \"" + type + "\"");
	}
	
	private static RaveSettingException createRequiredSettingMissingException(String key){
		return new RaveSettingException("Required Rave Setting \"" + key + "\" is not set");
	}
	
	private static RaveSettingException createRequiredSettingNullException(String key){
		return new RaveSettingException("Required Rave Setting \"" + key + "\" can not set to null");
	}
	
	private static RaveSettingException createValidationException(String key, String value, String requirement){
		return new RaveSettingException("Invalid value \"" + value + "\" for Rave Setting \"" + key + "\" - it must be " + requirement );
	}

	private static RaveSettingException createUnsupportedSettingException(String key, String extraInfo){
		return new RaveSettingException("Rave Setting \"" + key + "\" is no longer supported. " + extraInfo);
	}
	
	/** 
	 * Fire the value listeners for a specific setting
	 * @param key setting name
	 * @param newValue new value for that setting
	 */
	private static void fireSettingChange(String key, String newValue){
		// Listeners are looked up by the primary key of the key passed to the setter, lowercased.
		// They are called synchronously, in the order they were added.
		String primaryKey = fallbackToPrimaryKeys.get(key.toLowerCase());
		String listenerKey = (primaryKey != null && primaryKey.isEmpty() == false) ? primaryKey : key;
		List<RaveSettingListener> settingListeners = listeners.get(listenerKey.toLowerCase());
		if (settingListeners != null) {
			for (RaveSettingListener listener : settingListeners) {
				// The key passed to listeners keeps the caller's original case.
				listener.onSettingChanged(key, newValue);
			}
		}
	}
	
	/**
	 * Reset the values of the settings, setting each of them back to a null value (thus enforcing each setting's default values)
	 */
	public static void reset() {
		RaveLog.d("MidaLor", "Resetting Settings to defaults");
		for (RaveSetting setting: settings.values()) {
			// Clears values but keeps every registered setting and its default.
			setting.value = null;
		}
		// Reset also drops every listener, so callers must register them again afterwards.
		listeners.clear();
	}
	
	
	/**
	 * Pre-built RaveSettingValidator to validate that the setting is in UUID format
	 * 
	 */
	public static class UUIDValidator implements RaveSettingValidator
	{
		public UUIDValidator() {}
		public void validate(String key, String value) throws RaveSettingException{
			
			// Expects 32 characters with no hyphens. The character check that follows allows
			// lowercase hex only, so uppercase hex digits are rejected.
			if (value.length() != 32){
				throw createValidationException(key, value, "a valid UUID length");
			}
			if (value.matches("[0-9a-f]*") == false){
				throw createValidationException(key, value, "hexadecimal");
			}
		}
	}
	
	public static class RaveCALTypeValidator implements RaveSettingValidator
	{
		public RaveCALTypeValidator() {}
		public void validate(String key, String value) throws RaveSettingException{
			
			if (value.equals("subscription") == false && value.equals("default") == false ){
				throw createValidationException(key, value, "must be either 'subscription' or 'default'");
			}
		}
	}
	
	/**
	 * Pre-built RaveSettingValidator that logs an error if the URL does not point to a recognized server domain
	 * (backend-api.example, backend-eng.example, localhost or 127.0.0.1)
	 * 
	 */
	public static class RaveServerDomainValidator implements RaveSettingValidator
	{

		public RaveServerDomainValidator() {}
		public void validate(String key, String value) throws RaveSettingException{
			URL url = null;
			
			try {
				url = new URL(value);
			} catch (MalformedURLException e) {
				throw createValidationException(key, value, "a valid URL");
			}
			
			String host = url.getHost();
			
			// An unrecognised host is only logged. The URL is still accepted and stored.
			if (
				host.endsWith("backend-eng.example") == false &&
				host.endsWith("backend-api.example") == false && 
					host.endsWith("localhost") == false &&
					host.equals("127.0.0.1")==false) {
				RaveLog.e("MidaLor", "The Rave Server URL [" + value + "] is not using a recognized server domain");
			}
		}
	}
	
	
	static class ReadOnlyValidator implements RaveSettingValidator {

		public void validate(String key, String value) throws RaveSettingException {
			// Compares against the current value or the default, ignoring case. The only accepted
			// "change" is one that keeps the value as it is.
			if (get(key).equalsIgnoreCase(value) == false)
				throw new RaveSettingException("RaveSetting " + key + " may not be modified");
		}}
	
	/**
	 * Pre-built RaveSettingValidator to validate that this setting is being modified before Rave Social is initialized
	 * 
	 */
	public static class PostInitValidator implements RaveSettingValidator
	{

		public PostInitValidator() {}
		public void validate(String key, String value) throws RaveSettingException{
			// Rejects any change once the system reports that it is initialized, including setting
			// the current value again.
			if (RaveSystemManager.isInitializedInternal()) throw createAlreadyInitializedException(key);
		}
	}
	
	
	/**
	 * Pre-built RaveSettingValidator to validate that the setting is in URL format. If requireSSL is true,
	 * then also check to make sure that the URL scheme is "https"
	 * 
	 */
	public static class URLValidator implements RaveSettingValidator
	{

		private boolean requireSSL;
		private boolean allowEndingSlash;
		
		
		public URLValidator(boolean requireSSL, boolean allowEndingSlash){
			this.requireSSL = requireSSL;
			this.allowEndingSlash = allowEndingSlash;
		}
		
		public void validate(String key, String value) throws RaveSettingException{
			if (Patterns.WEB_URL.matcher(value).matches() == false){
				throw createValidationException(key, value, "a valid URL");
			}
			if (requireSSL && value.toLowerCase(Locale.US).startsWith("https") == false) {
				throw createValidationException(key, value, "a valid URL starting with https");
			}
			
			// A value that passed the URL pattern is non-empty, so the trailing-slash check always
			// applies to real text.
			if (value != null && value.length() > 0)
			{
				if (!allowEndingSlash && value.charAt(value.length() - 1) == '/') {
					throw createValidationException(key, value, "a valid URL not ending in /");
				}
			}
		}
	}
	
	/**
	 * Pre-built RaveSettingValidator to validate that the string matches one of the supplied allowed values
	 * 
	 */
	public static class StringArrayValidator implements RaveSettingValidator
	{
		private String[] validValues;
		public StringArrayValidator(String... values){
			validValues = values;
		}
		public void validate(String key, String value) throws RaveSettingException {
			// Matching ignores case. The stored value keeps the caller's case.
			for (int i=0; i<validValues.length; i++){
				if (validValues[i].equalsIgnoreCase(value)){
					return;
				}
			}
			// Builds the list of allowed values for the error message. For example, "quiet, error,
			// warn" and so on.
			StringBuffer sb = new StringBuffer();
			for(int i=0; i<validValues.length; i++){
				if (i>0) sb.append(", ");
				sb.append(validValues[i]);
			}
			throw createValidationException(key, value, sb.toString());
		}
		
	}
	
	/**
	 * Pre-built RaveSettingValidator to validate that the integer is within the specified ranges (inclusive)
	 * 
	 */
	public static class NumericRangeValidator implements RaveSettingValidator
	{	
		
		/**
		 * The off value is only honoured when the three-argument constructor sets offDefined, so
		 * the -1 here is never consulted.
		 */
		private int off = -1;
		private boolean offDefined = false;
		private int min = 0;
		private int max = 0;
		
		public NumericRangeValidator(int min, int max){
			this.min = min;
			this.max = max;
		}
		
		public NumericRangeValidator(int off, int min, int max){
			offDefined = true;
			this.off = off;
			this.min = min;
			this.max = max;
		}
		
		public void validate(String key, String value) throws RaveSettingException {
			// This assumes the value is a valid int, as checkType or Integer.toString guarantees
			// in every setter above.
			int numVal = Integer.parseInt(value);
			
			// The off value bypasses the range check. For example, with (0, 3600, 86400), 0 passes
			// but 100 fails.
			if (offDefined && numVal == off){
				return; // it's 'off' as far as it's concerned
			}
			
			// Both bounds are inclusive.
			if (numVal < min || numVal > max){
				throw createValidationException(key, value, "between " + min + " and " + max + (offDefined ? " or " + off + " to disable " : ""));
			}
		}
		
	}
	
	
	public static class UnsupportedSettingValidator implements RaveSettingValidator
	{	
		private String errorText;
		
		public UnsupportedSettingValidator(String errorText){
			this.errorText = errorText;
		}
		
		public void validate(String key, String value) throws RaveSettingException {
			// Always throws, so the setting can never be changed. Its default remains readable.
			throw createUnsupportedSettingException(key, errorText);
		}
		
	}
	

}
