package club.telrato.zenalarmclock.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Database helper class that creates the database tables.
 */

class AlarmDbHelper extends SQLiteOpenHelper {

    // Database basic stats
    private static final String DATABASE_NAME = "alarms.db";
    /**
     * Raising this runs onUpgrade, which leaves existing tables untouched, so schema changes reach
     * only new databases.
     */
    private static final int DATABASE_VERSION = 1;

    // Constructor
    AlarmDbHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    // Database basic entities creation
    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs once, when the database file is first created.
        sqLiteDatabase.execSQL(AlarmContract.DbEntry.SQL_CREATE_ALARMS_TABLE);
        sqLiteDatabase.execSQL(AlarmContract.DbEntry.SQL_CREATE_REPEAT_TABLE);
        sqLiteDatabase.execSQL(AlarmContract.DbEntry.SQL_CREATE_HISTORY_TABLE);
        sqLiteDatabase.execSQL(AlarmContract.DbEntry.SQL_CREATE_CLOCKS_TABLE);
    }

    // No schema upgrades exist yet; nothing to migrate
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
}
