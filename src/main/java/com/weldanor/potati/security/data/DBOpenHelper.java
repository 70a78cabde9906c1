package com.weldanor.potati.security.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.runnable.offline.DataBaseUpdaterRunnable;

/**
 * Interface for database method.
 */
public class DBOpenHelper extends SQLiteOpenHelper {

    /**
     * database name
     */
    private static final String   DB_NAME           = "database.db";
    /**
     * database version code
     */
    private static final int      DB_VERSION        = 1;

    /**
     * All tables name
     */
    private static final String[] DB_TABLES         =
        {DBOpenHelper.TABLE_ACCOUNT, DBOpenHelper.TABLE_AVATARS, DBOpenHelper.TABLE_LOGINS, DBOpenHelper.TABLE_PACKAGES, DBOpenHelper.TABLE_INFO, DBOpenHelper.TABLE_TIME_PLAN,
            DBOpenHelper.TABLE_DOMAINS};

    // INSTANCE
    /**
     * mono-instance util
     */
    private static DBOpenHelper   instance;
    /**
     * Execution context
     */
    private Context               context;

    // TABLE
    /**
     * table containing the informations of the account, wether it is a child or a parent
     */
    public static final String    TABLE_ACCOUNT     = "account";
    /**
     * table containing the avatars
     */
    public static final String    TABLE_AVATARS     = "avatars";
    /**
     * table containing the last logins
     */
    public static final String    TABLE_LOGINS      = "logins";
    /**
     * table containing the informations of the package of a context
     */
    public static final String    TABLE_PACKAGES    = "packages";
    /**
     * table containing the informations dates and the server delay
     */
    public static final String    TABLE_INFO        = "info";
    /**
     * table containing the time plan
     */
    public static final String    TABLE_TIME_PLAN   = "timeplan";
    /**
     * table containing the whitelisted and filtered domains
     */
    public static final String    TABLE_DOMAINS     = "domains";

    // COLUMN ALL
    /**
     * ID of an object (always on first column)
     */
    public static final String    COL_ID            = "id";

    // COLUMN ACCOUNT
    /**
     * Name of the account
     */
    public static final String    COL_ACCOUNT_NAME              = "name";
    /**
     * List of the parents
     */
    public static final String    COL_ACCOUNT_PARENTS           = "parents";
    /**
     * List of the children
     */
    public static final String    COL_ACCOUNT_CHILDREN          = "children";
    /**
     * Type code of the account (child or parent)
     */
    public static final String    COL_ACCOUNT_TYPE_CODE         = "typeCode";
    /**
     * Locale of the account
     */
    public static final String    COL_ACCOUNT_LOCALE            = "locale";
    /**
     * Licence validation
     */
    public static final String    COL_ACCOUNT_LICENCE_USE       = "licenceUseStatus";
    /**
     * Last CGU validated
     */
    public static final String    COL_ACCOUNT_CGU_VALIDATION    = "lastCguValidation";
    /**
     * Status of the user
     */
    public static final String    COL_ACCOUNT_LICENCE_STATUS    = "licenceStatus";
    /**
     * Time before reset
     */
    public static final String    COL_ACCOUNT_TIME_RESET        = "nextTimeReset";
    /**
     * Session statistics id
     */
    public static final String    COL_ACCOUNT_STAT_ID           = "sessionStatsId";
    /**
     * Time left to use
     */
    public static final String    COL_ACCOUNT_TIME_LEFT         = "timeLeftToUse";

    // COLUMN LOGINS
    /**
     * login of the user
     */
    public static final String    COL_LOGINS_LOGIN              = "login";
    /**
     * password of the user
     */
    public static final String    COL_LOGINS_PASSWORD           = "password";
    /**
     * session of user
     */
    public static final String    COL_LOGINS_SESSION            = "sessionId";
    /**
     * timestamp when he was created or when he last logged
     */
    public static final String    COL_LOGINS_DATE               = "date";

    // COLUMN PACKAGES
    /**
     * name of a package
     */
    public static final String    COL_PACKAGES_NAME             = "name";
    /**
     * id of the child, owning the packages
     */
    public static final String    COL_PACKAGES_CHILD            = "child";

    // COLUMN DOMAINS
    /**
     * Login of the user
     */
    public static final String    COL_DOMAINS_OWNER             = "owner";
    /**
     * Domains
     */
    public static final String    COL_DOMAINS_DOMAIN            = "domain";
    /**
     * Host URL
     */
    public static final String    COL_DOMAINS_HOST              = "host";
    /**
     * Path URL
     */
    public static final String    COL_DOMAINS_PATH              = "path";
    /**
     * priority of the domain
     */
    public static final String    COL_DOMAINS_PRIORITY          = "priority";
    /**
     * action with the domain
     */
    public static final String    COL_DOMAINS_ACTION            = "action";

    // COLUMN AVATARS
    /**
     * Code name of the avatar, use in views to choose avatars.
     */
    public static final String    COL_AVATARS_CODE              = "code";
    /**
     * User-friendly name
     */
    public static final String    COL_AVATARS_NAME              = "name";
    /**
     * Lower and upper age bounds of an avatar, stored as integers.
     */
    public static final String    COL_AVATARS_AGE_MIN           = "agemin";
    public static final String    COL_AVATARS_AGE_MAX           = "agemax";
    /**
     * List avatar medias.
     */
    public static final String    COL_AVATARS_MEDIAS            = "medias";

    // COLUMN INFO
    /**
     * Timestamp of the account informations
     */
    public static final String    COL_INFO_DATE_ACCOUNT         = "dateAccount";
    /**
     * Timestamp of the domains informations
     */
    public static final String    COL_INFO_DATE_DOMAINS_SYSTEM  = "dateDomainsSystem";
    /**
     * Timestamp of the domains informations
     */
    public static final String    COL_INFO_DATE_DOMAINS_USER    = "dateDomainsUser";
    /**
     * Timestamp of the avatars informations
     */
    public static final String    COL_INFO_DATE_AVATARS         = "dateAvatars";
    /**
     * Timestamp of the locked user informations
     */
    public static final String    COL_INFO_DATE_LOCK_USER       = "dateLockUser";
    /**
     * delay between the device and the server
     */
    public static final String    COL_INFO_SERVER_DELAY         = "serverDelay";

    // COLUMN TIME PLAN
    public static final String    COL_TIME_PLAN_DAY             = "day";
    /**
     * A time plan slot is a day with a start and an end. All three form the primary key, so
     * inserting the same slot again replaces it.
     */
    public static final String    COL_TIME_PLAN_START           = "start";
    public static final String    COL_TIME_PLAN_END             = "end";

    // ORDER
    /**
     * Ascending constant for ORDER
     */
    public static final String    SORT_ASC          = " ASC";
    /**
     * Descending constant for ORDER
     */
    public static final String    SORT_DESC         = " DESC";

    // QUERIES
    /**
     * SQL dropping table query start
     */
    private static final String   QUERY_DROP        = "DROP TABLE IF EXISTS ";
    /**
     * SQL create account table query
     */
    private static final String   QUERY_ACCOUNT     =
        "CREATE TABLE IF NOT EXISTS " + TABLE_ACCOUNT + " ( " + COL_ID + " INTEGER NOT NULL ON CONFLICT REPLACE, " + COL_ACCOUNT_NAME + " VARCHAR(250), " + COL_ACCOUNT_PARENTS + " TEXT, "
            + COL_ACCOUNT_CHILDREN + " TEXT, " + COL_ACCOUNT_LOCALE + " VARCHAR(10), " + COL_ACCOUNT_TYPE_CODE + " VARCHAR(20), " + COL_ACCOUNT_LICENCE_USE + " TEXT, "
            + COL_ACCOUNT_CGU_VALIDATION + " BOOLEAN, " + COL_ACCOUNT_LICENCE_STATUS + " INTEGER, " + COL_ACCOUNT_TIME_RESET + " INTEGER, " + COL_ACCOUNT_STAT_ID + " VARCHAR(100), "
            + COL_ACCOUNT_TIME_LEFT + " INTEGER, PRIMARY KEY( " + COL_ID + " ) );";
    /**
     * SQL create avatars table query
     */
    private static final String   QUERY_AVATARS     =
        "CREATE TABLE IF NOT EXISTS " + TABLE_AVATARS + " ( " + COL_ID + " INTEGER NOT NULL ON CONFLICT REPLACE, " + COL_AVATARS_CODE + " VARCHAR(20) NOT NULL ON CONFLICT REPLACE, " + COL_AVATARS_NAME
            + " VARCHAR(50), " + COL_AVATARS_AGE_MIN + " INTEGER, " + COL_AVATARS_AGE_MAX + " INTEGER, " + COL_AVATARS_MEDIAS + " TEXT,PRIMARY KEY( " + COL_AVATARS_CODE + ", " + COL_ID + " ) );";
    /**
     * SQL create logins table query
     */
    private static final String   QUERY_LOGINS      =
        "CREATE TABLE IF NOT EXISTS " + TABLE_LOGINS + " ( " + COL_LOGINS_LOGIN + " VARCHAR(250) PRIMARY KEY UNIQUE ON CONFLICT REPLACE, " + COL_LOGINS_PASSWORD + " VARCHAR(250), "
            + COL_LOGINS_SESSION + " VARCHAR(100), " + COL_LOGINS_DATE + " DATE DEFAULT ( DATETIME( 'now' ) ) );";
    /**
     * SQL create packages table query
     */
    private static final String   QUERY_PACKAGES    =
        "CREATE TABLE IF NOT EXISTS " + TABLE_PACKAGES + " ( " + COL_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " + COL_PACKAGES_NAME + " VARCHAR(250), " + COL_PACKAGES_CHILD + " INTEGER );";
    /**
     * SQL create info table query
     */
    private static final String   QUERY_INFO        =
        "CREATE TABLE IF NOT EXISTS " + TABLE_INFO + " ( " + COL_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " + COL_INFO_SERVER_DELAY + " INTEGER, " + COL_INFO_DATE_ACCOUNT
            + " INTEGER DEFAULT 0, " + COL_INFO_DATE_DOMAINS_SYSTEM + " INTEGER DEFAULT 0, " + COL_INFO_DATE_DOMAINS_USER + " INTEGER DEFAULT 0, " + COL_INFO_DATE_AVATARS + " INTEGER DEFAULT 0, "
            + COL_INFO_DATE_LOCK_USER + " INTEGER DEFAULT 0 );";
    /**
     * SQL create time plan query
     */
    private static final String   QUERY_TIME_PLAN   =
        "CREATE TABLE IF NOT EXISTS " + TABLE_TIME_PLAN + " ( " + COL_TIME_PLAN_DAY + " INTEGER, " + COL_TIME_PLAN_START + " INTEGER, " + COL_TIME_PLAN_END + " INTEGER, PRIMARY KEY( "
            + COL_TIME_PLAN_DAY + ", " + COL_TIME_PLAN_START + ", " + COL_TIME_PLAN_END + " ) ON CONFLICT REPLACE );";
    /**
     * SQL creation of the domains table
     */
    private static final String   QUERY_DOMAINS     =
        "CREATE TABLE IF NOT EXISTS " + TABLE_DOMAINS + " ( " + COL_ID + " INTEGER PRIMARY KEY ON CONFLICT REPLACE, " + COL_DOMAINS_OWNER + " VARCHAR(250), " + COL_DOMAINS_DOMAIN + " TEXT, "
            + COL_DOMAINS_HOST + " TEXT, " + COL_DOMAINS_PATH + " TEXT, " + COL_DOMAINS_ACTION + " INTEGER, " + COL_DOMAINS_PRIORITY + " INTEGER );";

    /**
     * SQL creation of all tables
     */
    private static final String[] QUERIES_CREATE    =
        {QUERY_ACCOUNT, QUERY_AVATARS, QUERY_LOGINS, QUERY_PACKAGES, QUERY_INFO, QUERY_TIME_PLAN, QUERY_DOMAINS};

    /**
     * @param context Execution context
     * @return the single DBOpenHelper instance
     */
    public static DBOpenHelper getInstance(Context context) {
        // The instance is created lazily on the first call. The Context of that call is kept for
        // every later use, and later contexts are ignored.
        if (instance == null) {
            instance = new DBOpenHelper(context);
        }

        return instance;
    }

    /**
     * Construction
     *
     * @param context Execution context
     */
    private DBOpenHelper(Context context) {
        // Raising DB_VERSION leads to onUpgrade, and lowering it to onDowngrade. Both drop every
        // table, so all local data is lost, logins included.
        super(context, DB_NAME, null, DB_VERSION);

        this.context = context;
    }

    /**
     * Resetting the Tables infos, domains and avatars
     *
     * @param db Database
     */
    public void reset(SQLiteDatabase db) {
        // Drop Tables
        String[] tablesToDrop = {TABLE_AVATARS, TABLE_DOMAINS, TABLE_INFO};
        // Only avatars, domains and info are dropped. Account, logins, packages and time plan rows
        // survive a reset. The info date columns come back at their default of 0.
        for (String table : tablesToDrop) {
            db.execSQL(QUERY_DROP + table);
        }

        // Create Tables (usefull after dropping one)
        for (String query : QUERIES_CREATE) {
            // All create queries run. IF NOT EXISTS leaves the kept tables untouched and rebuilds
            // the three dropped ones.
            db.execSQL(query);
        }

        // Update database
        Thread threadInfo = new Thread(new DataBaseUpdaterRunnable(db, context.getResources().openRawResource(R.raw.info)));
        // Each raw resource is loaded on its own thread against the same database. Neither thread
        // is joined, so reset returns before the data is in, and callers may briefly see empty
        // avatar, domain or info tables.
        Thread threadDomains = new Thread(new DataBaseUpdaterRunnable(db, context.getResources().openRawResource(R.raw.domains)));
        threadInfo.start();
        threadDomains.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onCreate(android.database.sqlite.SQLiteDatabase )
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        // Create Tables
        for (String query : QUERIES_CREATE) {
            // Conflict clauses make a repeated key replace the existing row: login for logins, id
            // for info and domains, and the whole slot for timeplan. A new logins row without a
            // date gets the current UTC datetime as text.
            db.execSQL(query);
        }

        // Update database
        Thread threadInfo = new Thread(new DataBaseUpdaterRunnable(db, context.getResources().openRawResource(R.raw.info)));
        // As in reset, the loaders run in the background and onCreate returns without waiting for
        // them.
        Thread threadDomains = new Thread(new DataBaseUpdaterRunnable(db, context.getResources().openRawResource(R.raw.domains)));
        threadInfo.start();
        threadDomains.start();
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onUpgrade(android.database.sqlite.SQLiteDatabase,
     * int, int)
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop Tables
        for (String table : DB_TABLES) {
            // Only the tables in DB_TABLES are dropped. It has to list every table created by
            // QUERIES_CREATE, or an old schema survives and CREATE TABLE IF NOT EXISTS will not
            // replace it.
            db.execSQL(QUERY_DROP + table);
        }

        // Create Tables
        onCreate(db);
    }

    /*
     * (non-Javadoc)
     *
     * @see android.database.sqlite.SQLiteOpenHelper#onDowngrade(android.database.sqlite.SQLiteDatabase
     * , int, int)
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop Tables
        for (String table : DB_TABLES) {
            // Downgrades wipe and rebuild the database just like upgrades. Without this override,
            // SQLiteOpenHelper refuses to open a database that has a newer version.
            db.execSQL(QUERY_DROP + table);
        }

        // Create Tables
        onCreate(db);
    }
}
