package co.midalor.sdk.internal.cache;

import co.midalor.sdk.internal.RaveSessionMediator;
import co.midalor.sdk.internal.dao.Application;
import co.midalor.sdk.internal.dao.ApplicationDao;

import java.util.List;

/**
 * The cache of data shared by all users of the app (game recommendations).
 */
public class RaveCommonCache {

	private final RaveSessionMediator mMediator;

	public RaveCommonCache(RaveSessionMediator mediator) {
		this.mMediator = mediator;
	}

	private ApplicationDao getApplicationDao() {
		return mMediator.getDaoSession().getApplicationDao();
	}

	/** Replaces the stored recommendations, each with its resources. */
	public void saveApps(List<Application> applications) {
		getApplicationDao().deleteAll();
		if (applications != null) {
			for (Application app : applications) {
				if (app.getResources() != null) {
					app.setResId(mMediator.getDaoSession().getResourcesDao().insertOrReplace(app.getResources()));
				}
				getApplicationDao().insertOrReplace(app);
			}
		}
	}

	public List<Application> loadApps() {
		return getApplicationDao().loadAll();
	}
}
