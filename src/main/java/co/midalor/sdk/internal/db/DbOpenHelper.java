package co.midalor.sdk.internal.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import co.midalor.sdk.internal.dao.AppDataKeyDao;
import co.midalor.sdk.internal.dao.DaoMaster;
import co.midalor.sdk.internal.dao.GiftDao;
import co.midalor.sdk.internal.dao.GiftRequestDao;
import co.midalor.sdk.internal.dao.LeaderboardDao;
import co.midalor.sdk.internal.dao.LeaderboardViewDao;
import co.midalor.sdk.internal.dao.ScoreDao;
import co.midalor.sdk.internal.dao.UserApplicationDao;
import co.midalor.sdk.internal.dao.UserDao;
import co.midalor.util.logger.RaveLog;

import com.newrelic.agent.android.instrumentation.SQLiteInstrumentation;

/**
 * Database open helper that creates the schema and migrates it
 * between versions.
 */
public class DbOpenHelper extends DaoMaster.OpenHelper {
    private static final String TAG = "DbOpenHelper";

    private Context context;


    /**
     * Constructor
     *
     * @param context The application context
     * @param name    The name of the database
     * @param factory The optional cursor factory
     */
    public DbOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory) {
        super(context, name, factory);
        this.context = context;
    }


    /**
     * @see super#onCreate(SQLiteDatabase)
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        super.onCreate(db);
    }

    /**
     * Applies every migration step from the old version up to schema 40, in order.
     *
     * @see super#onUpgrade(SQLiteDatabase, int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RaveLog.d(TAG, "Upgrading from Schema " + oldVersion + " to " + newVersion);

        // Each step raises oldVersion so the next check runs too; a database at 30 runs every step
        // from 31 through 40 in order. A version at or above 40 runs nothing.
        if (oldVersion < 31) {
            migrateTo31(db, oldVersion);
            oldVersion = 31;
        }

        if (oldVersion < 32) {
            migrateTo32(db, oldVersion);
            oldVersion = 32;
        }

        if (oldVersion < 33) {
            migrateTo33(db, oldVersion);
            oldVersion = 33;
        }

        if (oldVersion < 34) {
            migrateTo34(db, oldVersion);
            oldVersion = 34;
        }

        if (oldVersion < 35) {
            migrateTo35(db, oldVersion);
            oldVersion = 35;
        }

        if (oldVersion < 36) {
            migrateTo36(db, oldVersion);
            oldVersion = 36;
        }

        if (oldVersion < 37) {
            migrateTo37(db, oldVersion);
            oldVersion = 37;
        }

        if (oldVersion < 38) {
            migrateTo38(db, oldVersion);
            oldVersion = 38;
        }

        if (oldVersion < 39) {
            migrateTo39(db, oldVersion);
            oldVersion = 39;
        }

        // Last step, so oldVersion is not advanced. A new step must go after this and set
        // oldVersion = 40 here first.
        if (oldVersion < 40) {
            migrateTo40(db, oldVersion);
        }
    }

    /**
     * Downgrades from a schema above 37 only copy the Google uid back into the
     * G+ uid column; downgrades from 37 or lower are left to the parent helper.
     *
     * @see super#onDowngrade(SQLiteDatabase, int, int)
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        RaveLog.d(TAG, "Downgrading from Schema " + oldVersion + " to " + newVersion);

        // Above 37 only GOOGLE_UID is copied back into GPLUS_UID; the columns added by later steps
        // stay, and the parent helper is not called for this case.
        if (oldVersion > 37) {
            migrateTo37(db, oldVersion);
        }

        // Checks the same value as the branch above, so exactly one of the two branches runs.
        if (oldVersion <= 37) {
            super.onDowngrade(db, oldVersion, newVersion);
        }
    }


    /**
     * this migration step is carried out to add the user application table
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo31(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 31");
        UserApplicationDao.createTable(db, true);
    }

    /**
     * this migration step recreates the leaderboard, leaderboard view and score tables
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo32(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 32");

        // Score is dropped before leaderboard view and leaderboard and is created after them, so
        // dependent tables never outlive their parents. Any rows in these tables are lost.
        ScoreDao.dropTable(db, true);
        LeaderboardViewDao.dropTable(db, true);
        LeaderboardDao.dropTable(db, true);

        LeaderboardDao.createTable(db, true);
        LeaderboardViewDao.createTable(db, true);
        ScoreDao.createTable(db, true);
    }

    /**
     * this migration step recreates the gift and gift request tables
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo33(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 33");

        // Gift and gift request rows are lost. Gift request is created before gift, the reverse of
        // the drop order.
        GiftDao.dropTable(db, true);
        GiftRequestDao.dropTable(db, true);
        GiftRequestDao.createTable(db, true);
        GiftDao.createTable(db, true);
    }


    /**
     * this migration step is carried out to add the IS_ASC column to leaderboard
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo34(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 34");

        // NOT NULL needs the DEFAULT 0, because SQLite refuses to add a NOT NULL column without a
        // default to a table that already holds rows.
        final String ADD_ISASC = "ALTER TABLE LEADERBOARD ADD " + LeaderboardDao
                .Properties
                .IsAsc.columnName  + " INTEGER NOT NULL DEFAULT 0";

        // db is declared as SQLiteDatabase, so this check is true for any non-null db and the
        // instrumented call is the path taken.
        if(!(db instanceof SQLiteDatabase)) {
            db.execSQL(ADD_ISASC);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, ADD_ISASC);
        }

    }

    private void migrateTo35(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 35");

        // Drops the user table and recreates it empty, so stored user rows are lost. The step at
        // 36 does the same again.
        UserDao.dropTable(db, true);
        UserDao.createTable(db, true);
    }

    private void migrateTo36(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 36");

        UserDao.dropTable(db, true);
        UserDao.createTable(db, true);
    }


    /**
     * Handles schema 37 in both directions: when upgrading it creates the app data key
     * table, when downgrading it copies GOOGLE_UID back into GPLUS_UID.
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo37(final SQLiteDatabase db, final int oldVersion) {
        // Called with oldVersion below 37 only from onUpgrade, and with oldVersion above 37 only
        // from onDowngrade, so the parameter picks the direction.
        if (oldVersion < 37) {
            RaveLog.d(TAG, "Upgrading to Schema 37");
            AppDataKeyDao.createTable(db, true);
        } else {
            RaveLog.d(TAG, "Downgrading to Schema 37");
            // Needs both columns present, which holds only when the database reached schema 38 or
            // later.
            final String GPLUSUID_TEMPDATA = "UPDATE USER SET GPLUS_UID = GOOGLE_UID";


            if(!(db instanceof SQLiteDatabase)) {
                db.execSQL(GPLUSUID_TEMPDATA);
            }else {
                SQLiteInstrumentation.execSQL((SQLiteDatabase) db, GPLUSUID_TEMPDATA);
            }
        }
    }

    /**
     * Adds the GOOGLE_UID column to the user table and fills it from GPLUS_UID.
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo38(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 38");

        // The column must exist before the copy below runs, so the two statements cannot swap.
        // Rows whose GPLUS_UID is null keep a null GOOGLE_UID.
        final String NEW_GUIDTABLEONGPLUS = "ALTER TABLE USER ADD GOOGLE_UID TEXT";
        final String GUIDDATAONGPLUSUID = "UPDATE USER SET GOOGLE_UID = GPLUS_UID";

        boolean queriesToGoogleUid = false;
        if(db instanceof SQLiteDatabase) {
            queriesToGoogleUid = true;
        }

        if (!queriesToGoogleUid) {
            db.execSQL(NEW_GUIDTABLEONGPLUS);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, NEW_GUIDTABLEONGPLUS);
        }

        if (!queriesToGoogleUid) {
            db.execSQL(GUIDDATAONGPLUSUID);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, GUIDDATAONGPLUSUID);
        }
    }

    /**
     * Adds the HIGH_SCORE_TIMESTAMP column to the leaderboard table and sets it to the
     * current timestamp.
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo39(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 39");

        final String ADD_SCORETIME = "ALTER TABLE LEADERBOARD ADD HIGH_SCORE_TIMESTAMP INTEGER";
        // The current time is stored as an integer count of milliseconds since the epoch, the
        // form in which the leaderboard DAO keeps dates.
        final String ADD_CURRENT_TIMESTAMP = "UPDATE LEADERBOARD SET HIGH_SCORE_TIMESTAMP = CAST(strftime('%s','now') AS INTEGER) * 1000";

        boolean queriesToLeaderBoard = false;
        if(db instanceof SQLiteDatabase) {
            queriesToLeaderBoard = true;
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(ADD_SCORETIME);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, ADD_SCORETIME);
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(ADD_CURRENT_TIMESTAMP);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, ADD_CURRENT_TIMESTAMP);
        }
    }

    /**
     * Adds version and latest version columns to the leaderboard and leaderboard view
     * tables and initialises them to 1.
     *
     * @param db         The SQLite database
     * @param oldVersion The old schema version, prior to the known new version we are moving to
     */
    private void migrateTo40(final SQLiteDatabase db, final int oldVersion) {
        RaveLog.d(TAG, "Upgrading to Schema 40");


        // Each ALTER must come before the UPDATE that fills its column. Columns are nullable, so
        // rows added later without a value stay null.
        final String ADD_VERSION = "ALTER TABLE LEADERBOARD ADD VERSION INTEGER";

        final String UPDATE_LEADERBOARD_VERSION = "UPDATE LEADERBOARD SET VERSION = 1";

        final String ADD_LATEST_VERSION = "ALTER TABLE LEADERBOARD ADD LATEST_VERSION INTEGER";

        final String UPDATE_LATESTVERSION = "UPDATE LEADERBOARD SET LATEST_VERSION = 1";

        final String Q_ADD_VERSION = "ALTER TABLE LEADERBOARD_VIEW ADD QVERSION INTEGER";

        final String UPDATE_QVERSIONS = "UPDATE LEADERBOARD_VIEW SET QVERSION = 1";

        final String ADD_Q_LATESTVERSION = "ALTER TABLE LEADERBOARD_VIEW ADD QLATEST_VERSION INTEGER";


        final String UPDATE_Q_LATESTVERSION = "UPDATE LEADERBOARD_VIEW SET QLATEST_VERSION = 1";

        boolean queriesToLeaderBoard = false;
        if(db instanceof SQLiteDatabase) {
            queriesToLeaderBoard = true;
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(ADD_VERSION);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, ADD_VERSION);
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(UPDATE_LEADERBOARD_VERSION);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, UPDATE_LEADERBOARD_VERSION);
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(ADD_LATEST_VERSION);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, ADD_LATEST_VERSION);
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(UPDATE_LATESTVERSION);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, UPDATE_LATESTVERSION);
        }


        if (!queriesToLeaderBoard) {
            db.execSQL(Q_ADD_VERSION);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, Q_ADD_VERSION);
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(UPDATE_QVERSIONS);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, UPDATE_QVERSIONS);
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(ADD_Q_LATESTVERSION);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, ADD_Q_LATESTVERSION);
        }

        if (!queriesToLeaderBoard) {
            db.execSQL(UPDATE_Q_LATESTVERSION);
        }else {
            SQLiteInstrumentation.execSQL((SQLiteDatabase) db, UPDATE_Q_LATESTVERSION);
        }
    }
}
