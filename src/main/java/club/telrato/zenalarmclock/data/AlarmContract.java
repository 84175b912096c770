package club.telrato.zenalarmclock.data;

import android.content.ContentResolver;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Alarm contract to define appropriate schema for the database.
 */

public class AlarmContract {

    // Content provider strings
    public static final String CONTENT_AUTHORITY = "club.telrato.zenalarmclock";

    // Base URI built from the content authority
    public static final Uri BASE_CONTENT_URI = Uri.parse("content://" + CONTENT_AUTHORITY);

    // Paths
    public static final String PATH_ALARMS = "alarms";
    /**
     * The repeat, history and clocks paths match their table names, while PATH_ALL has no table of
     * the same name.
     */
    public static final String PATH_REPEAT = "repeat";
    public static final String PATH_HISTORY = "history";
    public static final String PATH_ALL = "alarmsall";
    public static final String PATH_CLOCKS = "clocks";

    /**
     * Every member is static, so the class is never instantiated.
     */
    private AlarmContract() {
    }

    /*
     * Inner class defining database entities.
     */
    public static final class DbEntry implements BaseColumns {

        // Full content provider URI paths
        public static final Uri ALARMS_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_ALARMS);
        public static final Uri REPEAT_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_REPEAT);
        public static final Uri HISTORY_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_HISTORY);
        public static final Uri ALL_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_ALL);
        /**
         * Clocks get only a directory MIME type (CLOCKS_ALL), with no item type alongside it.
         */
        public static final Uri CLOCK_URI = Uri.withAppendedPath(BASE_CONTENT_URI, PATH_CLOCKS);
        // MIME types
        public static final String ALARM_LIST_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_ALARMS;
        /**
         * Item and list types differ only in their base, e.g. this one is
         * "vnd.android.cursor.item/club.telrato.zenalarmclock/alarms".
         */
        public static final String ALARM_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_ALARMS;
        /**
         * CURSOR_DIR_BASE_TYPE is "vnd.android.cursor.dir", giving
         * "vnd.android.cursor.dir/club.telrato.zenalarmclock/repeat".
         */
        public static final String REPEAT_LIST_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_REPEAT;
        public static final String REPEAT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_REPEAT;
        public static final String HISTORY_LIST_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_HISTORY;
        public static final String HISTORY_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_HISTORY;
        /**
         * The all-alarms and clocks types exist only in the directory form and are named without
         * the LIST_TYPE suffix.
         */
        public static final String ALARMS_ALL = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_ALL;
        public static final String CLOCKS_ALL = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + AlarmContract
                .CONTENT_AUTHORITY + "/" + PATH_CLOCKS;
        // SQL fragments
        public static final String CREATE_TABLE = "CREATE TABLE ";
        /**
         * Each fragment starts with a space, so plain concatenation keeps the SQL tokens
         * separated.
         */
        public static final String TYPE_INTEGER = " INTEGER";
        public static final String TYPE_TEXT = " TEXT";
        public static final String TYPE_REAL = " REAL";
        public static final String COMA_SEP = ", ";
        public static final String OPEN_SEP = " (";
        /**
         * The semicolon ends the whole statement, so this fragment must come only after the last
         * column.
         */
        public static final String CLOSE_SEP = ");";
        public static final String DEFAULT_ZERO = " DEFAULT 0";
        public static final String DEFAULT_NEIN = " DEFAULT 999";
        public static final String NOT_NULL = " NOT NULL";
        /**
         * SQLite accepts AUTOINCREMENT only directly after INTEGER PRIMARY KEY, so the create
         * statements must keep that fragment order. It also stops ids of deleted rows from being
         * reused.
         */
        public static final String AUTO_INCREMENT = " AUTOINCREMENT";
        public static final String PRIMARY_KEY = " PRIMARY KEY";
        /**
         * In the repeat table this allows at most one row per alarm_id value.
         */
        public static final String UNIQUE_KEY = " UNIQUE";
        // Table names
        public static final String TABLE_NAME_ALARMS = "alarms";
        /**
         * These are the table names used in the create statements. Renaming one changes the schema
         * but not the matching path constant.
         */
        public static final String TABLE_NAME_REPEAT = "repeat";
        public static final String TABLE_NAME_HISTORY = "history";
        public static final String TABLE_NAME_CLOCKS = "clocks";
        // Alarms table columns
        public static final String _ID = BaseColumns._ID;
        public static final String COLUMN_ALARM_NAME = "name";
        public static final String COLUMN_ALARM_ENABLED = "enabled";
        public static final String COLUMN_ALARM_HOUR = "hour";
        public static final String COLUMN_ALARM_MINUTE = "minute";
        /**
         * The column name "repeat" is also the repeat table's name, so the two are told apart only
         * by context in SQL.
         */
        public static final String COLUMN_ALARM_REPEAT = "repeat";
        public static final String COLUMN_ALARM_VIBRATE = "vibrate";
        public static final String COLUMN_ALARM_MAX_VOLUME = "max_volume";
        public static final String COLUMN_ALARM_TRACK = "track";
        // Repeat table columns
        public static final String COLUMN_REPEAT_ID = "repeat._id";
        /**
         * The repeat and history tables both use "alarm_id" as a plain column name. The
         * table-qualified forms "repeat._id" and "alarms._id" exist because SQL needs a qualifier
         * when a query spans more than one table with an _id column.
         */
        public static final String COLUMN_REPEAT_ALARM_ID = "alarm_id";
        /**
         * All seven day columns are INTEGER NOT NULL with no default, so every insert into repeat
         * must supply each of them.
         */
        public static final String COLUMN_REPEAT_SUNDAY = "sunday";
        public static final String COLUMN_REPEAT_MONDAY = "monday";
        public static final String COLUMN_REPEAT_TUESDAY = "tuesday";
        public static final String COLUMN_REPEAT_WEDNESDAY = "wednesday";
        public static final String COLUMN_REPEAT_THURSDAY = "thursday";
        public static final String COLUMN_REPEAT_FRIDAY = "friday";
        public static final String COLUMN_REPEAT_SATURDAY = "saturday";
        // History table columns
        public static final String COLUMN_HISTORY_ALARM_ID = "alarm_id";
        public static final String COLUMN_HISTORY_ALARM_DATE = "alarm_date";
        public static final String COLUMN_HISTORY_ALARM_TIME = "alarm_time";
        /**
         * Like the other history columns, this one is NOT NULL without a default, so a history
         * insert needs a value for all five.
         */
        public static final String COLUMN_HISTORY_SNOOZE_COUNT = "snooze_count";
        public static final String COLUMN_HISTORY_DISARM_TIME = "disarm_time";
        // Table-qualified alarm id and clocks table columns
        public static final String COLUMN_ALARM_ID = TABLE_NAME_ALARMS + "._id";
        /**
         * Each clocks row holds only its id and this text value.
         */
        public static final String COLUMN_CLOCKS_TIMEZONE = "time_zone";
        // SQL create tables
        public static final String SQL_CREATE_ALARMS_TABLE =
                CREATE_TABLE + TABLE_NAME_ALARMS + OPEN_SEP +
                        _ID + TYPE_INTEGER + PRIMARY_KEY + AUTO_INCREMENT + COMA_SEP +
                        COLUMN_ALARM_NAME + TYPE_TEXT + NOT_NULL + COMA_SEP +
                        COLUMN_ALARM_ENABLED + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_ALARM_HOUR + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_ALARM_MINUTE + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_ALARM_REPEAT + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_ALARM_VIBRATE + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_ALARM_MAX_VOLUME + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_ALARM_TRACK + TYPE_INTEGER + NOT_NULL + CLOSE_SEP;
        /**
         * Concatenation gives "CREATE TABLE repeat (_id INTEGER PRIMARY KEY AUTOINCREMENT,
         * alarm_id INTEGER UNIQUE NOT NULL, sunday INTEGER NOT NULL, ... saturday INTEGER NOT
         * NULL);". Because AlarmDbHelper runs these only in onCreate and its onUpgrade is empty,
         * editing any create string leaves existing databases unchanged.
         */
        public static final String SQL_CREATE_REPEAT_TABLE =
                CREATE_TABLE + TABLE_NAME_REPEAT + OPEN_SEP +
                        _ID + TYPE_INTEGER + PRIMARY_KEY + AUTO_INCREMENT + COMA_SEP +
                        COLUMN_REPEAT_ALARM_ID + TYPE_INTEGER + UNIQUE_KEY + NOT_NULL + COMA_SEP +
                        COLUMN_REPEAT_SUNDAY + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_REPEAT_MONDAY + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_REPEAT_TUESDAY + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_REPEAT_WEDNESDAY + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_REPEAT_THURSDAY + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_REPEAT_FRIDAY + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_REPEAT_SATURDAY + TYPE_INTEGER + NOT_NULL + CLOSE_SEP;
        /**
         * An alarm_id here carries no UNIQUE, so one alarm can have many history rows, unlike the
         * one repeat row per alarm.
         */
        public static final String SQL_CREATE_HISTORY_TABLE =
                CREATE_TABLE + TABLE_NAME_HISTORY + OPEN_SEP +
                        _ID + TYPE_INTEGER + PRIMARY_KEY + AUTO_INCREMENT + COMA_SEP +
                        COLUMN_HISTORY_ALARM_ID + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_HISTORY_ALARM_DATE + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_HISTORY_ALARM_TIME + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_HISTORY_SNOOZE_COUNT + TYPE_INTEGER + NOT_NULL + COMA_SEP +
                        COLUMN_HISTORY_DISARM_TIME + TYPE_INTEGER + NOT_NULL + CLOSE_SEP;
        /**
         * This yields "CREATE TABLE clocks (_id INTEGER PRIMARY KEY AUTOINCREMENT, time_zone TEXT
         * NOT NULL);", the last of the four statements AlarmDbHelper executes.
         */
        public static final String SQL_CREATE_CLOCKS_TABLE =
                CREATE_TABLE + TABLE_NAME_CLOCKS + OPEN_SEP +
                        _ID + TYPE_INTEGER + PRIMARY_KEY + AUTO_INCREMENT + COMA_SEP +
                        COLUMN_CLOCKS_TIMEZONE + TYPE_TEXT + NOT_NULL + CLOSE_SEP;
    }
}
