package co.midalor.sdk.internal;

import android.content.Context;

import co.midalor.sdk.RaveSettings;
import co.midalor.sdk.internal.dao.DaoSession;
import co.midalor.sdk.internal.net.controllers.ManagersController;

/**
 * Holds what the SDK's parts share in a session: the context, the database session, the API
 * controllers and the application's configuration.
 */
public class RaveSessionMediator {

	private Context context;
	private DaoSession daoSession;
	private ManagersController managersController;
	private RaveApplicationConfiguration applicationConfig;
	private final Settings settings = new Settings();

	/** The settings the action layer reads. */
	public static class Settings {
		public String getAppUuid() {
			return RaveSettings.get(RaveSettings.General.ApplicationID);
		}
	}

	public Context getContext() {
		return context;
	}

	public void setContext(Context context) {
		this.context = context;
	}

	public DaoSession getDaoSession() {
		return daoSession;
	}

	public void setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
	}

	public void setManagersController(ManagersController managersController) {
		this.managersController = managersController;
	}

	public <T> T getApiController(Class<T> controllerClass) {
		return managersController != null ? managersController.getController(controllerClass) : null;
	}

	public RaveApplicationConfiguration getApplicationConfig() {
		return applicationConfig;
	}

	public void setApplicationConfig(RaveApplicationConfiguration applicationConfig) {
		this.applicationConfig = applicationConfig;
	}

	public Settings getSettings() {
		return settings;
	}
}
