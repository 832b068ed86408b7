/*
 * Manages the lifecycle of the app's local SQLite database file: where its versioned copies live,
 * whether a copy is valid, opening the shared static SqliteDB handle, and keeping it current from
 * the server. An update check runs from checkForUpdate to a response listener. The listener leads
 * either to fullDBDownloadAvailable and downloadDb, which write a whole new file at the next
 * versioned path, or to downloadChangeList and updateDbIncremental, which run SQL statements on
 * the open database. A new file waits in sWaitingDB until openAvailableDatabase stores its path in
 * preferences and reopens the handle. After that, cleanUpOldDBs can delete files with lower
 * versions. The sDatabaseDownloading flag and a last-check timestamp stop checks from overlapping
 * or repeating too often, and weakly held listeners get progress, ready and error callbacks on the
 * UI thread.
 */
package com.selbero.azimov.model;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;
import android.support.annotation.NonNull;
import android.support.annotation.UiThread;
import android.text.TextUtils;

import com.pritelor.config.CONFIG;
import com.selbero.azimov.Controller;
import com.selbero.azimov.R;
import com.selbero.azimov.interfaces.OnFinishListener;
import com.selbero.azimov.interfaces.OnProgressListener;
import com.selbero.azimov.interfaces.OnStringListener;
import com.selbero.azimov.message.EbApiEndpoint;
import com.selbero.azimov.model.otto.BusProvider;
import com.selbero.azimov.pojo.DatabaseAccessRestrictionUpdater;
import com.selbero.azimov.pojo.SyncFile;
import com.selbero.azimov.pojo.otto.ClearDBPrompt;
import com.selbero.azimov.services.AttendeeApi;
import com.selbero.azimov.services.EbApiRequest;
import com.selbero.azimov.services.ThreadManager;
import com.selbero.azimov.util.DataUtil;
import com.selbero.azimov.util.FileUtil;
import com.selbero.azimov.util.Log;
import com.selbero.azimov.util.NetworkUtil;
import com.selbero.azimov.util.SqliteDB;
import com.selbero.azimov.util.Util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Locale;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.sqlcipher.SQLException;
import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONException;
import org.json.JSONObject;

public class Database
{
    public static final String TAG = Database.class.getName();

    // for parsing the JSON
    private static final String JSON_TYPE = "type";
    private static final String JSON_CONTENT = "content";
    /**
     * Read only when the response failed or was not parsed as JSON; its value decides between the
     * old-app callback and the generic download error.
     */
    private static final String JSON_ERROR_CODE = "error_code";

    // JSON response type
    private static final String JSON_TYPE_SQLITE = "sqlite";
    /**
     * Any other value of the "type" field, including a missing one, ends the update check without
     * a download.
     */
    private static final String JSON_TYPE_CHANGELIST = "changelist";

    /**
     * Shared handle for the whole app. openDB and close replace it, and getDB sets it to null when
     * opening fails, so callers of getDB must check for null.
     */
    private static SqliteDB DB = new SqliteDB();

    /**
     * Keys are weak, so registering a listener does not keep it alive. Iterating a synchronized
     * set still needs its own lock, which is why every notifier and mutator synchronizes on
     * sDBListeners.
     */
    private static final Set<Database.OnModelInitializeListener> sDBListeners = Collections
            .synchronizedSet(Collections.newSetFromMap(new WeakHashMap<OnModelInitializeListener, Boolean>()));

    public static final String PREF_NEW_DATABASE_AVAILABLE = "com.selbero.azimov.model.Database.PREF_NEW_DATABASE_AVAILABLE";
    /**
     * Holds the full-database URL while the user is being asked to accept the download; downloadDb
     * removes it once a download actually starts.
     */
    public static final String PREF_WAITING_DB_URL_PROMPT = "pref_waiting_db_url_prompt";

    public static final String DB_PREFS_KEY_CURRENT_DB_NAME = "currentDbName";
    /**
     * Stored in PrefsCache as epoch milliseconds; a value of 0 makes the next checkForUpdate treat
     * the check interval as elapsed.
     */
    public static final String DB_PREFS_KEY_LASTCHECKUPDATE = "lastCheckUpdate";

    private static final String LOG_PREFIX = "DATABASE :: ";

    /**
     * The validated database file that is ready but not yet opened. checkDatabaseAvailableAppStart
     * and a successful downloadDb set it; init and openAvailableDatabase clear it.
     */
    private static final SyncFile sWaitingDB = new SyncFile();

    /**
     * Joins the database name and its version number in file names, e.g. a pid "abc" at version 3
     * gives "abc.sqlite_3".
     */
    public static final String VERSION_SPACER = "_";

    /**
     * Read and written only through the synchronized static accessors below, so all access is
     * guarded by the Database class monitor.
     */
    private static boolean sDatabaseDownloading = false;


    /**
     * Used to provide callbacks for the group update and/or initialize methods
     */
    public interface OnModelInitializeListener
    {
        void databaseAvailableLocally(boolean newDatabaseFound);

        /**
         * Called after a failed check or download; the notifier clears all listeners afterwards,
         * so a listener gets this at most once per registration.
         */
        void onDatabaseDownloadError(String message);

        /**
         * Called after a full download is stored or an incremental update commits; listeners are
         * cleared afterwards, as with errors.
         */
        void onNewDatabaseReady();

        /**
         * Raised only when a failed change-list response carries error code 4016.
         */
        void onOldAppError();

        /**
         * Receives the full-database URL when the download needs the user's consent; the listeners
         * stay registered.
         */
        void promptDownloadDatabase(String databaseUrl);

        /**
         * Receives a percentage computed from byte counts (full download) or from statement counts
         * (incremental and legacy injection).
         */
        void setDatabaseDownloadProgress(int progress);
    }


    @NonNull
    private static String getVersionKey()
    {
        // Keys include the pid, so each pid keeps its own version counter, stored path and
        // language in the global preferences.
        return "pref_version_number" + Model.getPid();
    }

    @NonNull
    private static String getDBPathKey()
    {
        return "db_path_key" + Model.getPid();
    }

    @NonNull
    private static String getDBLanguageKey()
    {
        return "db_language_key" + Model.getPid();
    }

    /**
     * openAvailableDatabase blocks on this lock, while checkDatabaseAvailableAppStart only tries
     * it and skips its work if another thread already holds it.
     */
    private static Lock sLock = new ReentrantLock();

    public synchronized static boolean isDatabaseDownloading()
    {
        return sDatabaseDownloading;
    }

    public synchronized static void setDatabaseStatusDownloading()
    {
        Log.d(TAG, LOG_PREFIX + " set status downloading");

        sDatabaseDownloading = true;
    }

    public synchronized static void stopDatabaseStatusDownloading()
    {
        Log.d(TAG, LOG_PREFIX + " remove status downloading");

        sDatabaseDownloading = false;
    }

    /**
     * Get the current database, opening it if it is not ready
     *
     * @return the database, or null if it could not be opened
     */
    public static SqliteDB getDB()
    {
        // The handle counts as ready only if the wrapper exists, has an SQLiteDatabase, and that
        // database is open. Failing any of the three reopens the database from the stored path
        // through openDB.
        boolean dbReady = true;

        if (DB == null)
        {
            Log.i(TAG, "DB=null");
            dbReady = false;
        }
        else if (DB.getSQLiteDatabase() == null)
        {
            Log.i(TAG, "DB.getSQLiteDatabase()=null");
            dbReady = false;
        }
        else if (!DB.getSQLiteDatabase().isOpen())
        {
            Log.i(TAG, "DB.getSQLiteDatabase() is closed");
            dbReady = false;
        }

        if (!dbReady)
        {
            Log.i(TAG, "DB not ready, opening...");
            boolean dbOpen = openDB();
            Log.i(TAG, "DB open=" + dbOpen);

            if (!dbOpen)
            {
                Log.i(TAG, "DB failed to open");
                // Leaving null here is what callers see; the next getDB call starts from the null
                // check again and retries openDB.
                DB = null;
            }
        }

        return DB;
    }


    /**
     * Check if the conference database is packaged locally. Database version
     * number is used to check. All downloaded databases will have at least 1
     * version but evey packaged database starts out with version 0.
     */
    public static boolean isDbPackaged()
    {
        // getDatabaseVersion returns 0 when no database can be opened, so a missing database is
        // also reported as packaged; only an exception gives false.
        boolean isDbPackaged = false;

        try
        {
            int dbVersion = getDatabaseVersion();

            if (dbVersion <= 0)
            {
                isDbPackaged = true;
            }
        }
        catch (Exception ex)
        {
            isDbPackaged = false;
        }

        return isDbPackaged;
    }

    /**
     * Pairs a candidate version number with its file. The number is saved only through
     * saveVersion, after the file is accepted, so a failed download does not advance the counter.
     */
    private static class NextDB
    {
        public final int version;
        public final File file;

        public NextDB(int version, File file)
        {
            this.version = version;
            this.file = file;
        }

        public void saveVersion()
        {
            Database.savePathVersionNumber(version);
        }
    }

    /**
     * Returns the version after the stored one plus its path. With stored version 2 this gives
     * version 3 and "<folder><pid>.sqlite_3". Repeated calls return the same path until
     * saveVersion runs.
     */
    public static NextDB getNextDB()
    {
        final int version = nextPathVersionNumber();
        File nextDbFile = new File(getDatabaseFolder(Controller.getContext()) + getDatabaseName() + VERSION_SPACER
                + version);
        return new NextDB(version, nextDbFile);
    }

    private static synchronized int nextPathVersionNumber()
    {
        // Defaults to 0 when nothing is stored, so the first versioned file gets number 1.
        return PrefsGlobal.getInstance().get(getVersionKey(), 0) + 1;
    }

    private static synchronized int pathVersionNumber()
    {
        return PrefsGlobal.getInstance().get(getVersionKey(), 0);
    }

    private static synchronized void savePathVersionNumber(int version)
    {
        PrefsGlobal.getInstance().put(getVersionKey(), version);
    }

    private static synchronized String getDbLanguage()
    {
        // Defaults to the current locale's language, so before any download has saved a language,
        // init sees no language change.
        return PrefsGlobal.getInstance().get(getDBLanguageKey(), Locale.getDefault().getLanguage());
    }

    private static synchronized void saveDbLanguage(String language)
    {
        PrefsGlobal.getInstance().put(getDBLanguageKey(), language);
    }

    /**
     * Clean up old databases whose version is lower than the current one.
     */
    public static void cleanUpOldDBs()
    {
        Context ctx = Controller.getContext();

        File dbFolder = new File(getDatabaseFolder(ctx));
        String[] dbFiles = dbFolder.list();
        if (dbFiles != null)
        {
            // Files with a version below the one saved for the current pid are removed; the
            // current file and newer ones are kept.
            final int currentVersion = pathVersionNumber();
            final String startOfFilename = getDatabaseName();
            final Pattern pattern = Pattern.compile(startOfFilename + VERSION_SPACER + "(\\d+).*");
            for (String dbName : dbFiles)
            {
                // Skips files of other pids and unrelated files in the shared databases folder.
                if ( ! dbName.startsWith(startOfFilename))
                {
                    continue;
                }
                final Matcher matcher = pattern.matcher(dbName);
                String numberString = "";
                if (matcher.find())
                {
                    numberString = matcher.group(1);
                }
                // Names without a parsable number keep MAX_VALUE and are never deleted. For
                // example, the unversioned "<pid>.sqlite" has no "_N" suffix and stays.
                int version = Integer.MAX_VALUE;
                try
                {
                    version = Integer.parseInt(numberString);
                }
                catch (NumberFormatException nfe)
                {
                    // ignore
                }

                // Example with current version 3: "<pid>.sqlite_2" is deleted, while
                // "<pid>.sqlite_3" and "<pid>.sqlite_4" are kept.
                if (version < currentVersion)
                {
                    File f = new File(dbFolder, dbName);
                    boolean deleted = f.delete();
                    Log.e(TAG, dbName + " is deleted? " + deleted);
                }
            }
        }
    }

    private static OnStringListener getDBDownloadListener(final boolean forceFull)
    {

        // A resource flag chooses between the plain-text legacy response format and the JSON
        // format.
        return Controller.getContext().getResources().getBoolean(R.bool.CONFIG_legacy_database_endpoint_enable)
                ? legacyDatabaseOnStringListener() : databaseOnStringListener(forceFull);

    }

    /**
     * Listener that handles the change list response.
     */
    @NonNull
    private static OnStringListener databaseOnStringListener(final boolean forceFull)
    {
        return new OnStringListener()
        {
            @Override
            public void onStringReady(final boolean success, final String string, final boolean onNewThread)
            {
                // Handling is moved onto a ThreadManager task because the branches below touch
                // files and the database.
                ThreadManager.getInstance().run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // FULL_DATABASE_DOWNLOAD and DEFAULT share the value 0. Mapping: "sqlite"
                        // → 0 → full download, "changelist" → 1 → change list, anything else
                        // (including a missing type, which optString returns as "") → -1 → stop.
                        final int ERROR_CODE_DEFAULT = 0;
                        final int ERROR_CODE_TO_FULL_DATABASE_DOWNLOAD = 0;
                        final int ERROR_CODE_TO_CHANGE_LIST = 1;
                        final int ERROR_CODE_TO_ERROR = -1;

                        final Context appContext = Controller.getContext();

                        JSONObject json = null;

                        try
                        {
                            // A parse failure leaves json null, which sends the response to the
                            // error branch below even when the transport reported success.
                            json = new JSONObject(string);
                        }
                        catch (JSONException e)
                        {
                            Log.d(TAG, LOG_PREFIX + e.getMessage());
                        }

                        if (success && json != null)
                        {
                            try
                            {
                                // determine what should be done
                                String type = json.optString(JSON_TYPE, "");
                                // getString throws when "content" is missing; the catch below then
                                // stops the downloading status without notifying listeners.
                                String content = json.getString(JSON_CONTENT);

                                // A forced check ignores the type and treats content as a
                                // full-database URL, matching the version 0 that checkForUpdate
                                // sends in that case.
                                if (forceFull)
                                {
                                    fullDBDownloadAvailable(content);
                                }
                                else
                                {
                                    int errorCode = ERROR_CODE_DEFAULT;
                                    switch (type)
                                    {
                                        case JSON_TYPE_CHANGELIST:
                                            errorCode = ERROR_CODE_TO_CHANGE_LIST;
                                            break;
                                        case JSON_TYPE_SQLITE:
                                            errorCode = ERROR_CODE_TO_FULL_DATABASE_DOWNLOAD;
                                            break;
                                        default:
                                            errorCode = ERROR_CODE_TO_ERROR;
                                            break;
                                    }

                                    switch (errorCode)
                                    {
                                        case ERROR_CODE_TO_FULL_DATABASE_DOWNLOAD:
                                            fullDBDownloadAvailable(content);
                                            break;
                                        case ERROR_CODE_TO_CHANGE_LIST:
                                            downloadChangeList(content);
                                            break;
                                        default:
                                            // Unknown types end the check quietly: the status is
                                            // cleared but no listener is told.
                                            stopDatabaseStatusDownloading();
                                            break;
                                    }

                                }
                            }
                            catch (JSONException e)
                            {
                                Log.d(TAG, LOG_PREFIX + e.getMessage());
                                stopDatabaseStatusDownloading();
                            }
                        }
                        else
                        {
                            // if the response isn't valid
                            // display an error to retry later

                            int errorCode = json != null ? json.optInt(JSON_ERROR_CODE) : 0;
                            // Only this code leads to the old-app callback; any other code, or a
                            // missing body (treated as 0), gives the generic error. Both paths
                            // then clear the downloading status.
                            if (4016 == errorCode)
                            {
                                onOldAppError();
                            }
                            else
                            {
                                onDatabaseDownloadError(appContext.getString(R.string.error_database_unknown));
                            }

                            stopDatabaseStatusDownloading();
                        }
                    }

                });
            }
        };

    }

    @Deprecated
    private static OnStringListener legacyDatabaseOnStringListener()
    {
        // In the legacy format, the body is a plain keyword or the change-list SQL itself, not
        // JSON.
        return new OnStringListener()
        {
            @Override
            public void onStringReady(final boolean success, final String string, final boolean onNewThread)
            {
                ThreadManager.getInstance().run(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        try
                        {
                            // A failed request reports the generic error and returns early, so the
                            // switch never sees the failed body.
                            if (!success)
                            {
                                onDatabaseDownloadError(Controller.getContext().getString(R.string.error_database_unknown));
                                stopDatabaseStatusDownloading();
                                return;
                            }

                            // Two keywords are recognised; any other body is taken as incremental
                            // SQL. A null body makes the switch throw NullPointerException, which
                            // the Throwable catch turns into a stopped status.
                            switch (string)
                            {
                                case "DO NOTHING":
                                    Log.d(TAG, "No schedule update");
                                    stopDatabaseStatusDownloading();
                                    break;

                                case "FULL DOWNLOAD":
                                    Log.d(TAG, "Schedule update requires full database download");
                                    String path = Controller.getContext().getResources()
                                            .getString(R.string.API_legacy_database_path);
                                    // The configured path is a template whose "{:pid:}" marker is
                                    // replaced with the current pid.
                                    path = path.replace("{:pid:}", Model.getPid());
                                    // path() replaces any path in the base URL, so the final URL
                                    // is the base scheme and host plus the configured path.
                                    Uri fullDbDownloadUrl = Uri.parse(EbApiEndpoint.getBaseUrl()).buildUpon()
                                            .path(path)
                                            .build();
                                    fullDBDownloadAvailable(fullDbDownloadUrl.toString());
                                    break;

                                default:
                                    Log.d(TAG, "Incremental schedule update...");
                                    updateDbIncremental(string);
                                    break;
                            }
                        }
                        catch (Throwable t)
                        {
                            // Any failure, including one inside the incremental update, only
                            // clears the status; no listener is told.
                            Log.e(TAG + ".checkForUpdate()", t.toString());

                            stopDatabaseStatusDownloading();
                        }
                    }
                });
            }
        };
    }

    /** Initialize the database state; all databases are cleared on language change */
    public static void init(Context context)
    {
        // clear all info on language change
        if (!Locale.getDefault().getLanguage().equals(Database.getDbLanguage()))
        {
            // A change of device language makes all stored databases and caches unusable, so
            // files, preference caches and the current pid are all dropped. The next download then
            // saves the new language.
            Database.deleteAllDatabases(context);

            PrefsGlobal.getInstance().remove("com.selbero.azimov.model.Model.PREF_CACHED_FILES_COPIED");
            PrefsCache.getInstance().clearPrefsCache();

            Prefs.clear();

            Model.clearCurrentPid();

        }

        // database is not initialized yet, but requested pid is
        // already here
        String pid = XomoAPI.DEBUG_PID;

        // DEBUG_PID takes priority. Otherwise, single-database builds take the pid from resources,
        // and multi-database builds leave the pid to be set elsewhere.
        if (pid == null && !context.getResources().getBoolean(R.bool.CONFIG_multi_db_picker))
        {
            pid = context.getString(R.string.pid);
        }

        if (pid != null)
        {
            Model.setPid(pid);
        }

        // trigger a check for new database on every app start
        resetNewDbChecked();

        // will be used to recognize that new db is not available and nothing is
        // waiting.
        sWaitingDB.setFile(null);
    }

    public static void deleteAllDatabases(Context context)
    {
        // Removes the whole databases folder, which covers every pid, not just the current one.
        File dbs = new File(getDatabaseFolder(context));
        if (dbs.exists())
        {
            FileUtil.delete(dbs);
        }
    }

    public static String getDatabaseFolder(Context context)
    {
        // Ends with a separator so file names can be appended directly, as getNextDB and
        // getDBPathBase do.
        return Model.getAppFolder(context) + File.separator + "databases" + File.separator;
    }

    public static String getDatabaseName()
    {
        // The unversioned name is where a packaged copy sits; downloaded and promoted copies add
        // VERSION_SPACER and a number.
        return Model.getPid() + ".sqlite";
    }

    /**
     * Remove individual conference database
     *
     * @return True if the database file was deleted
     */
    public static boolean deleteCurrentDatabase()
    {
        // Deletes only the file at the stored path; the open handle and the stored path preference
        // are left as they are.
        File dbFile = getDatabasePathFile();

        return dbFile.delete();
    }

    @NonNull
    private static String getDBPathBase(Context context)
    {
        return getDatabaseFolder(context) + getDatabaseName();
    }

    private static File getCachedDBPathFile(Context context)
    {
        return new File(getDBPathBase(context));
    }

    public static File getDatabasePathFile()
    {
        // The stored path is written only by openAvailableDatabase. Before that the default is
        // empty, and callers check exists() before using the file.
        return new File(PrefsGlobal.getInstance().get(getDBPathKey(), ""));
    }

    private static void setDBPath(String path)
    {
        PrefsGlobal.getInstance().put(getDBPathKey(), path);
    }

    /**
     * Get database version
     *
     * @return the version stored in the info table, or 0
     */
    public static int getDatabaseVersion()
    {
        // Returns 0 when no database can be opened, when the info table has no row with serial 1,
        // or when the query throws. The 0 is then read as "first download" or "packaged"
        // elsewhere.
        int dbVersion = 0;
        SqliteDB db = getDB();

        if (db != null)
        {
            try
            {
                Cursor cursor = db.query("SELECT db_version FROM info WHERE serial = 1");

                if (cursor != null)
                {
                    if (cursor.moveToFirst())
                    {
                        dbVersion = cursor.getInt(0);
                    }

                    // Closed inside the try, so a cursor whose read throws is left to the catch
                    // without closing.
                    cursor.close();
                }
            }
            catch (Exception ex)
            {
                Log.e(TAG, "Database error", ex);
            }
        }

        return dbVersion;
    }

    public static boolean checkDatabaseAvailableAppStart(Context context)
    {
        boolean isDatabaseAvailable = false;
        // If the lock is busy, this returns false at once without looking at any file.
        if (sLock.tryLock())
        {
            try
            {
                final File databaseFolderFile = new File(getDatabaseFolder(context));
                // Without a databases folder neither the downloaded nor the packaged database can
                // exist, so the result stays false.
                if (databaseFolderFile.exists())
                {
                    final File newDbPath = getDatabasePathFile();
                    // Check the previously downloaded database
                    if (newDbPath.exists() && isDbValid(newDbPath))
                    {
                        // downloaded database is ok
                        Log.i(TAG, "Previous downloaded database was valid");
                        // close() swaps in an unopened handle, so the next getDB or openDB opens
                        // the stored file again.
                        close();
                        isDatabaseAvailable = true;
                    }

                    // Check the packaged database
                    if ( ! isDatabaseAvailable)
                    {
                        // Fallback to the packaged copy: the unversioned file is moved to the next
                        // versioned path. With stored version 0, "<pid>.sqlite" becomes
                        // "<pid>.sqlite_1". Because it is a move, this happens only once per
                        // packaged copy.
                        final File cachedPath = getCachedDBPathFile(context);
                        final NextDB nextDB = getNextDB();
                        final File databasePathFile = nextDB.file;
                        boolean isRenamed = cachedPath.renameTo(databasePathFile);
                        if (isRenamed && databasePathFile.exists())
                        {
                            Log.i(TAG, "Database exists: " + databasePathFile);
                            // copied database exist
                            isDatabaseAvailable = isDbValid(databasePathFile);
                            if (isDatabaseAvailable)
                            {
                                // The renamed copy is handed to openAvailableDatabase through
                                // sWaitingDB, and its number is saved so later downloads get
                                // higher numbers.
                                sWaitingDB.setFile(databasePathFile);
                                nextDB.saveVersion();
                            }
                            else
                            {
                                // An invalid packaged copy is removed, so the next app start
                                // cannot find it again.
                                databasePathFile.delete();
                            }

                            Log.i(TAG, isDatabaseAvailable ? "Existing database is valid." : "Existing database is invalid.");
                        }
                        else
                        {
                            Log.i(TAG, "No database found at " + databasePathFile);
                        }
                    }
                }
            }
            finally
            {
                sLock.unlock();
            }
        }

        return isDatabaseAvailable;

    }

    //---------------------------------------------------------------------------

    @UiThread
    public static boolean openAvailableDatabase(Context context)
    {
        boolean isDbOpen = false;
        sLock.lock();
        try
        {
            // Passed to resetTable and postOpenDatabase so they can tell a newly promoted database
            // from a reopen of the previous one.
            boolean dbUpdated = false;
            // check for the new downloaded db
            File newDbPathFile = sWaitingDB.getFile();
            if (newDbPathFile != null)
            {
                // A valid waiting file is promoted by saving its path, so this and later app
                // starts open it. The previous file stays on disk until cleanUpOldDBs removes it.
                if (newDbPathFile.exists() && isDbValid(newDbPathFile))
                {
                    // valid new downloaded db
                    final String nextPath = newDbPathFile.getPath();
                    Log.d(TAG, LOG_PREFIX + " setting next db path to " + nextPath);
                    dbUpdated = true;
                    setDBPath(nextPath);
                }
                else if (newDbPathFile.exists())
                {
                    // invalid new downloaded db exists -> remove it
                    final boolean removed = newDbPathFile.delete();
                    Log.d(TAG, LOG_PREFIX + " new invalid database is removed " + removed);
                }
            }

            // Re-read after the possible promotion above, so this is either the new file or the
            // earlier one.
            final File databasePathFile = getDatabasePathFile();
            Log.d(TAG, LOG_PREFIX + " opening " + databasePathFile.toURI());
            if (databasePathFile.exists() && isDbValid(databasePathFile))
            {
                isDbOpen = openDB();
                Log.d(TAG, LOG_PREFIX + " Database is attached? " + isDbOpen);
                if (isDbOpen)
                {
                    final SQLiteDatabase db = DB.getSQLiteDatabase();
                    // Attaching runs while holding the SQLiteDatabase's own monitor, which keeps
                    // other code that synchronizes on the same object out during the attach.
                    synchronized (db)
                    {
                        // attach the attendee database to the main db
                        final boolean attached = AttendeeApi.getInstance().attachDB();
                        Log.d(TAG, LOG_PREFIX + " AttendeeDB is attached ? " + attached);
                    }
                    Log.d(TAG, LOG_PREFIX + " init database");
                    final DatabaseAccessRestrictionUpdater update = new DatabaseAccessRestrictionUpdater();
                    update.resetTable(dbUpdated);
                    Model.postOpenDatabase(context, dbUpdated);
                }
            }
            else
            {
                Log.d(TAG, LOG_PREFIX + " database is not valid");
            }

            // Cleared whether or not the open worked, so isNewDatabaseAvailable returns false
            // after this call.
            sWaitingDB.setFile(null);
        }
        finally
        {
            sLock.unlock();
        }
        return isDbOpen;
    }

    public static boolean isNewDatabaseAvailable()
    {
        // True only while a waiting file is set and still present on disk.
        File newDB = sWaitingDB.getFile();
        return newDB != null && newDB.exists();
    }

    //---------------------------------------------------------------------------

    public static boolean openDB()
    {
        Log.i(TAG, "Opening database");
        boolean openDB = false;
        // Always opens the stored path, never the waiting file; that file is used only after
        // openAvailableDatabase promotes it.
        File dbPath = getDatabasePathFile();
        if (dbPath.exists())
        {
            try
            {
                // The old handle is closed and replaced first. If open then throws, DB is left as
                // a fresh, unopened SqliteDB and the method returns false.
                close();
                DB = new SqliteDB();
                DB.open(dbPath);

                openDB = true;
                Log.i(TAG, "Database open");
            }
            catch (Throwable t)
            {
                Log.w(TAG + ".openDB()", t.toString());
            }
        }
        return openDB;
    }

    public static void close()
    {
        if (DB != null)
        {
            DB.close();
        }
        // Always leaves a non-null, unopened handle, so the null checks elsewhere mostly guard the
        // case where getDB set DB to null after a failed open.
        DB = new SqliteDB();
    }

    /**
     * Notify listeners that full db download is available. Handle the call to download the db and listen for changes.
     */
    public static void fullDBDownloadAvailable(String url)
    {
        Context context = Controller.getContext();

        // The download starts without asking only on Wi-Fi with the skip setting enabled; every
        // other case asks the user first.
        if ( ! NetworkUtil.isWifiNetwork(context) || ! CONFIG.skipDownloadDbDialogOnWifi())
        {
            // stop status notifier
            // wait user to accept db download
            stopDatabaseStatusDownloading();
            promptDownloadDatabase(url);
        }
        else
        {
            downloadDBNoNetworkCheck(url);
        }
    }

    public static void downloadDBNoNetworkCheck(String url)
    {
        boolean firstDownload = false;
        // Version 0 means no downloaded database yet. That enables the free-space check and error
        // reporting in downloadDb.
        if (getDatabaseVersion() == 0)
        {
            firstDownload = true;
        }
        downloadDb(url, firstDownload);
    }

    private static void promptDownloadDatabase(final String url)
    {
        // The URL is kept in preferences so it can be offered again until downloadDb removes it.
        Prefs.getInstance().put(PREF_WAITING_DB_URL_PROMPT, url);
        Util.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                synchronized (sDBListeners)
                {
                    for (OnModelInitializeListener mil : sDBListeners)
                    {
                        if (mil != null)
                        {
                            mil.promptDownloadDatabase(url);
                        }
                    }
                }
            }
        });
    }

    /**
     * Check package database validity
     *
     * @param path database path
     * @return True if database is valid
     */
    public static boolean isDbValid(File path)
    {
        boolean isValid = false;

        final SqliteDB tmpDB = new SqliteDB();

        try
        {
            Log.d(TAG, LOG_PREFIX + " running  validity check");
            tmpDB.open(path);

            // check if we can read the info table
            tmpDB.query("SELECT * FROM info").close();

            // faster than integrity_check, without validating the contents of content-less indices
            final Cursor cursorPragma = tmpDB.query("PRAGMA QUICK_CHECK");
            // Any exception here, such as a read from an empty result, goes to the catch and
            // yields false.
            cursorPragma.moveToFirst();
            final String isPragmaOk = cursorPragma.getString(0);
            isValid = TextUtils.equals(isPragmaOk, "ok");
            Log.d(TAG, LOG_PREFIX +  " DB is valid ?" + isPragmaOk);
            cursorPragma.close();
        }
        catch (Throwable t)
        {
            Log.e(TAG, LOG_PREFIX + " FAILED valid check for " + path, t);
            isValid = false;
        }
        finally
        {
            // The temporary handle is closed on every path, so validating a file leaves it closed.
            tmpDB.close();
        }

        return isValid;
    }

    /**
     * Check SD card size and check if there's enough space to download the schedule
     *
     * @return True if there is enough space
     */

    private static boolean isEnoughFreeSpaceAvailable()
    {
        // The required space depends on where the check runs: 100 MiB (104,857,600 bytes) on
        // mounted external storage, else 60 MiB on the data partition. The free space must be
        // strictly larger.
        boolean enoughFreeSpaceAvailable = false;
        long freeSpaceNeeded;
        File path = null;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
        {
            freeSpaceNeeded = (long) 100 * 1024 * 1024; // 100MB
            try
            {
                // If the directory lookup throws, path stays null and the method reports not
                // enough space.
                path = Environment.getExternalStorageDirectory();
            }
            catch (IllegalArgumentException e)
            {
                // path stays null
            }
        }
        else
        {
            freeSpaceNeeded = (long) 60 * 1024 * 1024; // 60MB
            path = Environment.getDataDirectory();
        }
        if (path != null)
        {
            StatFs stats = new StatFs(path.getPath());
            stats.restat(path.getAbsolutePath());

            // Number of free bytes available on the device.
            long blockSize = Reflect.getBlockSize(stats);
            long availableBlocks = Reflect.getAvailableBlocks(stats);

            // For example, 4,096-byte blocks × 30,000 free blocks = 122,880,000 bytes, which is
            // above 104,857,600, so the result is true.
            long sdAvail = availableBlocks * blockSize;
            if (sdAvail > freeSpaceNeeded)
            {
                enoughFreeSpaceAvailable = true;
            }
        }

        return enoughFreeSpaceAvailable;
    }

    /**
     * Call the API to check if an update for the database is available
     * <p/>
     * This will trigger fullDBDownloadAvailable() if a full database download is available or updateDbIncremental() if
     * only an delta update is necessary.
     */
    public static void checkForUpdate(final Context context, final OnModelInitializeListener callback)
    {
        // A normal check: the server decides between a full download and a change list.
        checkForUpdate(context, callback, false);
    }

    public static void checkForUpdate(final Context context, final OnModelInitializeListener callback, final boolean forceFull)
    {
        // The listener is registered before the early return, so a caller that arrives during a
        // running download still gets its progress and result.
        if (callback != null)
        {
            synchronized (sDBListeners)
            {
                sDBListeners.add(callback);
            }
        }

        // An update already running, or a file waiting to be opened, makes this a no-op apart from
        // the registration above.
        if (isDatabaseDownloading() || sWaitingDB.hasWaiting())
        {
            return;
        }

        // Set before any branch; each branch below clears it or passes it to a listener that
        // clears it when done.
        setDatabaseStatusDownloading();

        final boolean noWaitingNewDB = noNewDbWaiting();
        final boolean hasDB = getDatabasePathFile().exists();
        final boolean timeToCheckForDb = checkIfTimeElapsedForDBCheck();

        // A check runs if the interval has elapsed and nothing is waiting, if no database exists
        // at the stored path, or if it is forced. Example: with a 3,600 s delay, a check 10
        // minutes ago and an existing database, nothing is sent.
        if ( ( timeToCheckForDb && noWaitingNewDB) || ! hasDB || forceFull)
        {
            Log.i(TAG, "Checking for update...");
            // The timestamp is saved before the request, so a failed request does not cause
            // another check until the interval passes or downloadDb resets it.
            setNewDbChecked();

            if ( ! NetworkUtil.isInternetConnected())
            {
                stopDatabaseStatusDownloading();
                onDatabaseDownloadError(context.getString(R.string.discover_click_to_retry));
            }
            else
            {
                // For a forced check the version argument below is 0, which makes the server offer
                // a full database.
                final OnStringListener dbStringListener = getDBDownloadListener(forceFull);
                // a forced full download asks as a client without a database, so that a full database is offered
                XomoAPI.dbChangeListAsync(Model.getPid(), forceFull ? 0 : getDatabaseVersion(), dbStringListener);
            }
        }
        else
        {
            // time is not elapsed for db check, stop status download
            stopDatabaseStatusDownloading();
        }
    }

    private static void onOldAppError()
    {
        // Unlike the ready and error notifiers, this one keeps the listeners registered.
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (sDBListeners)
                {
                    for (OnModelInitializeListener mil : sDBListeners)
                    {
                        if (mil != null)
                            mil.onOldAppError();
                    }
                }
            }
        });
    }

    /**
     * Download the actual change list and apply the change.
     *
     * @param changeListUrl URL to the change list
     */
    private static void downloadChangeList(String changeListUrl)
    {
        // The change list is fetched with a GET; on success the SQL is applied on the thread that
        // delivers the response.
        OnStringListener onStringListener = new OnStringListener()
        {

            @Override
            public void onStringReady(boolean success, String string, boolean onNewThread)
            {
                if (success)
                {
                    updateDbIncremental(string);
                }
                else
                {
                    onDatabaseDownloadError(Controller.getContext().getString(R.string.error_database_unknown));
                    stopDatabaseStatusDownloading();
                }
            }
        };

        EbApiRequest.with(Controller.getContext(), changeListUrl).asGet().withStringListener(onStringListener)
                .startRequest();
    }

    /**
     * Update the database with incremental updates
     *
     * @param queries queries separated by ";;;;;"
     */

    public static void updateDbIncremental(String queries)
    {
        Context ctx = Controller.getContext();


        // Statements are separated by ";;;;;" with any surrounding newlines removed. "A\n;;;;;\nB"
        // gives ["A", "B"]; empty pieces are skipped below.
        String[] sql = queries.split("\n*;;;;;\n*");

        boolean updateSuccess = false;
        int current = -1;

        // All statements run in one transaction. If any one throws, setTransactionSuccessful is
        // never reached and endTransaction rolls back every change.
        getDB().beginTransaction();

        try
        {
            // check the current database version
            current = getDatabaseVersion();

            int max = sql.length;
            int c = 1;

            for (String q : sql)
            {
                // progress
                notifyProgressChange((c * 100) / max);
                c++;

                if (!TextUtils.isEmpty(q))
                {
                    getDB().execSQL(q);
                }
            }

            getDB().setTransactionSuccessful();
            updateSuccess = true;
        }
        catch (Exception e)
        {

            Log.e(TAG, "Error while executing incremental database update (query, current=" + current + ")");
        }
        finally
        {
            try
            {
                // Commits or rolls back depending on whether the transaction was marked
                // successful. An IllegalStateException here is only logged, and updateSuccess
                // keeps its earlier value.
                getDB().endTransaction();
            }
            catch (IllegalStateException e)
            {
                Log.e(TAG,
                        "Error while executing incremental database update (endTransaction, current=" + current + ")");
            }
        }

        // Cleared before the outcome handling, so the forced recheck below is not blocked by the
        // downloading flag.
        stopDatabaseStatusDownloading();

        if (updateSuccess)
        {
            Log.i(TAG, "Incremental schedule update successful");
            // reopen
            Model.postOpenDatabase(ctx, true);
            onNewDatabaseReady();
        }
        else
        {
            // The error notification clears all listeners, and the forced full check then runs
            // with no callback, so earlier listeners do not hear about its result.
            onDatabaseDownloadError("Incremental update skipped");
            checkForUpdate(ctx, null, true);
        }
    }

    public static void clearDBTimeCheck()
    {
        // Writing 0 makes the next checkForUpdate treat the interval as elapsed.
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0L);
    }

    private static boolean checkIfTimeElapsedForDBCheck()
    {
        boolean timeElapsedForDBCheck = false;
        // Example: 3,600 s gives 3,600,000 ms. With a stored value of 0, any current time is past
        // the delay, so the check is due.
        int checkDelayMilliseconds = CONFIG.databaseCheckMinDelaySeconds() * 1000;
        long now = System.currentTimeMillis();
        long lastCheck = PrefsCache.getInstance().get(DB_PREFS_KEY_LASTCHECKUPDATE, 0L);

        if (now > (lastCheck + checkDelayMilliseconds))
        {
            timeElapsedForDBCheck = true;
        }

        return timeElapsedForDBCheck;
    }

    private static boolean noNewDbWaiting()
    {
        final File newDbPathFile = sWaitingDB.getFile();
        // Also true when a waiting file was set but has since been deleted from disk.
        return newDbPathFile == null || ! newDbPathFile.exists();
    }


    /**
     * Download a whole new database
     *
     * @param sqliteAvailableUrl URL of the database
     * @param firstDbDownload true if no database has been downloaded yet
     */
    public static void downloadDb(final String sqliteAvailableUrl, final boolean firstDbDownload)
    {
        // An empty URL does nothing, not even a status change.
        if ( ! TextUtils.isEmpty(sqliteAvailableUrl))
        {
            Prefs.getInstance().remove(PREF_WAITING_DB_URL_PROMPT);
            // The stored prompt URL is removed and a ClearDBPrompt event is posted, so a shown
            // download prompt can be dismissed once the download starts.
            BusProvider.post(new ClearDBPrompt());

            final Context ctx = Controller.getContext();

            Log.i(TAG, "downloadDb(): first db download? " + firstDbDownload);

            setDatabaseStatusDownloading();

            if ( ! NetworkUtil.isInternetConnected())
            {
                // Without a connection, only a first download reports an error. Refreshing an
                // existing database fails silently and keeps the current one.
                if (firstDbDownload)
                {
                    // we can't download new data if there is no Internet connection
                    final String messageCouldNotDownloadDb = ctx
                            .getString(R.string.internet_connection_required_schedule);
                    onDatabaseDownloadError(messageCouldNotDownloadDb);
                }

                stopDatabaseStatusDownloading();
            }
            else
            {
                setNewDbChecked();
                // Free space is checked only when no database exists yet.
                if (firstDbDownload && ! isEnoughFreeSpaceAvailable())
                {
                    final String messageCouldNotDownloadDb = ctx.getString(R.string.could_not_download_database_free_space);
                    onDatabaseDownloadError(messageCouldNotDownloadDb);

                    stopDatabaseStatusDownloading();
                }
                else
                {
                    // The file is written straight to the next versioned path; the version counter
                    // is saved only if the result is accepted.
                    final NextDB nextDB = getNextDB();
                    final File nextDbFile = nextDB.file;
                    XomoAPI.dbContentAsync(ctx, nextDbFile, sqliteAvailableUrl, new OnProgressListener()
                    {
                        @Override
                        public void onProgressChange(long progress, long max)
                        {
                            // For example, 512 of 2,048 bytes gives 25 percent.
                            notifyProgressChange((int) (progress * 100 / max));
                        }
                    }, new OnFinishListener()
                    {
                        @Override
                        public void onFinish(Boolean finishState)
                        {
                            // The file is validated even when the download reports failure, so
                            // finalIsValid can be true on a failed download.
                            boolean isValid = isDbValid(nextDbFile);
                            if (isValid && Controller.getContext().getResources()
                                    .getBoolean(R.bool.CONFIG_legacy_database_endpoint_enable))
                            {
                                isValid = legacyDbPostDownload(nextDbFile);
                            }

                            // Both the transfer and the validation must succeed. Saving the
                            // language stops the next init from wiping this database, and the file
                            // waits for openAvailableDatabase.
                            if (finishState && isValid)
                            {
                                saveDbLanguage(Locale.getDefault().getLanguage());
                                sWaitingDB.setFile(nextDbFile);
                                nextDB.saveVersion();
                            }

                            final boolean finalIsValid = isValid;

                            // The status is cleared on the download thread before the UI callbacks
                            // are posted.
                            stopDatabaseStatusDownloading();

                            Handler handler = new Handler(Looper.getMainLooper());
                            handler.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    // After a failed transfer or an invalid file, only a first
                                    // download tells the listeners; on later downloads the
                                    // listeners hear nothing.
                                    if (finishState)
                                    {
                                        if (finalIsValid)
                                        {
                                            onNewDatabaseReady();
                                        }
                                        else if (firstDbDownload)
                                        {
                                            onDatabaseDownloadError("Schedule not valid");
                                        }

                                    }
                                    else if (firstDbDownload)
                                    {
                                        onDatabaseDownloadError(Controller.getContext()
                                                .getString(R.string.schedule_update_database_error));
                                    }

                                    // make sure that checks will execute again if there are issues with db download
                                    if ( ! finalIsValid)
                                    {
                                        // Clearing the timestamp makes the next checkForUpdate
                                        // check the server again at once.
                                        resetNewDbChecked();
                                    }
                                }
                            });
                        }
                    });
                }
            }
        }
    }

    @Deprecated
    private static boolean legacyDbPostDownload(final @NonNull File sqliteAvailable)
    {
        final SqliteDB tmpDB = new SqliteDB();
        boolean isValid = false;
        try
        {
            final Context context = Controller.getContext();
            // The SQL comes from the "inject_pid.sql" asset and runs against the downloaded file,
            // not the shared handle.
            final InputStream upgradeSqlStream = context.getResources().getAssets().open("inject_pid.sql");
            final String upgradeSql = DataUtil.stringFromStream(upgradeSqlStream);
            Log.d(TAG, LOG_PREFIX + " running sql upgrade injection");
            tmpDB.open(sqliteAvailable);

            // Statements are separated by ";\n". Empty pieces and pieces starting with "--" are
            // skipped, and the rest are trimmed before they run.
            final String[] splitStatements = upgradeSql.split(";\\n");

            int max = splitStatements.length;
            int c = 1;
            for (String statement : splitStatements)
            {
                // progress
                notifyProgressChange(c * 100 / max);
                c++;

                //check that we have a correct sql statement (non empty one)
                //there are comments in the sql file that we should not execute
                try
                {
                    if ( ! TextUtils.isEmpty(statement) && ! statement.startsWith("--"))
                    {
                        tmpDB.execSQL(statement.trim());
                    }
                }
                catch (SQLException ex)
                {
                    Log.d(TAG, LOG_PREFIX + ex.getMessage());
                }
            }
            tmpDB.close();
            isValid = true;
        }
        catch (IOException | SQLException ex)
        {
            Log.d(TAG, LOG_PREFIX + ex.getMessage());
            isValid = false;

        }

        return isValid;

    }

    /**
     * Inform the listeners that there was an error downloading the database
     *
     * @param message error message
     */
    private static void onDatabaseDownloadError(final String message)
    {
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (sDBListeners)
                {
                    for (OnModelInitializeListener mil : sDBListeners)
                    {
                        if (mil != null)
                        {
                            mil.onDatabaseDownloadError(message);
                        }
                    }
                    // Clearing after notifying makes registrations one-shot, so callers must
                    // register again through checkForUpdate.
                    sDBListeners.clear();
                }
            }
        });
    }


    private static void onNewDatabaseReady()
    {
        Util.runOnUiThread(new Runnable()
        {

            @Override
            public void run()
            {
                synchronized (sDBListeners)
                {
                    for (OnModelInitializeListener mil : sDBListeners)
                    {
                        if (mil != null)
                        {
                            mil.onNewDatabaseReady();
                        }
                    }
                    // Cleared here too, so each registration gets at most one ready or error
                    // callback.
                    sDBListeners.clear();
                }
            }
        });
    }

    /**
     * Notify the listener about progress change in percentage
     *
     * @param percent progress in percent
     */
    private static void notifyProgressChange(final int percent)
    {
        // Progress updates leave the listeners registered.
        Util.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                synchronized (sDBListeners)
                {
                    for (OnModelInitializeListener mil : sDBListeners)
                    {
                        if (mil != null)
                        {
                            mil.setDatabaseDownloadProgress(percent);
                        }
                    }
                }
            }
        });
    }

    public static void removeModelInitializeListener(final OnModelInitializeListener callback)
    {
        if (callback != null)
        {
            synchronized (sDBListeners)
            {
                sDBListeners.remove(callback);
            }
        }
    }

    /**
     * Set new db checked to update last checked time.
     */
    private static void setNewDbChecked()
    {
        final long now = System.currentTimeMillis();
        // Called when a check or download starts, not when it succeeds, so failures also wait for
        // the interval unless the timestamp is reset.
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, now);
    }

    /**
     * Reset and schedule db check from beginning.
     */
    private static void resetNewDbChecked()
    {
        PrefsCache.getInstance().put(DB_PREFS_KEY_LASTCHECKUPDATE, 0L);
    }


    /**
     * Check if there is at least one database opened.
     * The callers should know that this flag doesn't guarantee that opened database is working.
     * @return True if there is at least one database.
     */
    public static boolean  isDBOpened()
    {
       // Checks the same three conditions as getDB but never tries to open the database, so it can
       // return false where getDB would succeed.
       return  DB !=null && DB.getSQLiteDatabase()!= null && DB.getSQLiteDatabase().isOpen();
    }
}
