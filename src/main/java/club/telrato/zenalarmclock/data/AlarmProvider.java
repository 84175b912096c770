/*
 * Exposes the app's SQLite tables alarms, repeat, history and clocks, plus a join of alarms with
 * repeat, through the ContentProvider interface. Each public operation maps the URI to a code with
 * the static UriMatcher, then picks a table. For single-row URIs it swaps the caller's selection
 * for an _id filter taken from the last path segment. Inserts and updates first check that
 * required or supplied columns hold non-null values, then write through the helper built in
 * onCreate, and on success notify observers of the request URI. Successful repeat inserts, alarm
 * and repeat updates, and every delete also refresh the widgets through Utils.updateWidgets.
 */
package club.telrato.zenalarmclock.data;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import club.telrato.zenalarmclock.utils.Utils;

/**
 * Content provider for the alarms, repeat, history and clocks tables under the authority
 * club.telrato.zenalarmclock. Every operation throws IllegalArgumentException for a URI that
 * matches none of the patterns below.
 */
public class AlarmProvider extends ContentProvider {

    /**
     * Tag passed to Log.e when an insert fails.
     */
    public static final String LOG = AlarmProvider.class.getSimpleName();

    // Define static ints to represent URIMATCHER
    private static final int ALARM = 100;
    private static final int REPEAT = 200;
    private static final int HISTORY = 300;
    private static final int GET_ALL = 400;
    private static final int CLOCKS = 500;
    /**
     * Each single-row code is its collection code plus one, e.g. ALARM 100 and ALARM_ID 101; the
     * switches below only rely on the codes being distinct.
     */
    private static final int ALARM_ID = 101;
    private static final int REPEAT_ID = 201;
    private static final int HISTORY_ID = 301;
    private static final int CLOCKS_ID = 501;

    // Initialize uri matcher
    private static final UriMatcher sUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        // add matching uri's to urimatcher
        sUriMatcher.addURI("club.telrato.zenalarmclock", "alarms", ALARM);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "repeat", REPEAT);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "history", HISTORY);
        // alarmsall has no table of its own; query answers it with the inner join of alarms and
        // repeat, and insert and update reject it.
        sUriMatcher.addURI("club.telrato.zenalarmclock", "alarmsall", GET_ALL);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "clocks", CLOCKS);
        // A '#' segment matches digits only, so alarms/7 gives ALARM_ID while alarms/abc matches
        // no pattern and every operation throws for it.
        sUriMatcher.addURI("club.telrato.zenalarmclock", "alarms/#", ALARM_ID);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "repeat/#", REPEAT_ID);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "history/#", HISTORY_ID);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "clocks/#", CLOCKS_ID);
        // These text patterns let clocks take one to three segments of any text, all mapped to
        // CLOCKS_ID. In query and update that code goes through ContentUris.parseId, which parses
        // the last segment as a long, so only a numeric last segment works there; delete ignores
        // the path and reads the time zone from the selection instead.
        sUriMatcher.addURI("club.telrato.zenalarmclock", "clocks/*", CLOCKS_ID);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "clocks/*/*", CLOCKS_ID);
        sUriMatcher.addURI("club.telrato.zenalarmclock", "clocks/*/*/*", CLOCKS_ID);
    }

    // alarm database helper object
    private AlarmDbHelper mDbHelper;

    @Override
    public boolean onCreate() {
        // The helper is created once and shared by every operation; each call then asks it for a
        // readable or writable database instead of holding one in a field.
        mDbHelper = new AlarmDbHelper(getContext());
        return true;
    }

    /**
     * Returns a cursor over one table or over the alarm/repeat join. For the four single-row codes
     * the caller's selection and arguments are discarded, so a query on alarms/5 always runs _id=?
     * with the argument 5.
     */
    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // get reference to readable database
        SQLiteDatabase database = mDbHelper.getReadableDatabase();
        int match = sUriMatcher.match(uri); // get int match
        Cursor cursor = null;
        SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
        switch (match) {
            case ALARM:
                cursor = database.query(
                        "alarms",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case ALARM_ID:
                // The parameters are overwritten, not combined, so any selection sent with an item
                // URI is ignored; parseId takes the last segment, e.g. 42 from alarms/42.
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = database.query(
                        "alarms",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case REPEAT:
                cursor = database.query(
                        "repeat",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case REPEAT_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = database.query(
                        "repeat",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case HISTORY:
                cursor = database.query(
                        "history",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case HISTORY_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = database.query(
                        "history",
                        projection,
                        selection,
                        selectionArgs,
                        null,
                        null,
                        sortOrder);
                break;

            case GET_ALL:
                // Both tables have an _id column, since the item cases filter each of them by _id.
                // A projection or selection that names _id against this join should qualify it,
                // e.g. alarms._id, so SQLite can tell which one is meant.
                qb.setTables("alarms inner join repeat on alarms._id=repeat.alarm_id");
                // Only the join query goes through the builder.
                cursor = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case CLOCKS:
                cursor = database.query("clocks", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            case CLOCKS_ID:
                // As in the other item cases, clocks/4 becomes _id=? with the argument 4.
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                cursor = database.query("clocks", projection, selection, selectionArgs, null, null, sortOrder);
                break;

            // UriMatcher returns NO_MATCH (-1) for an unknown URI, and this case turns it into an
            // exception rather than a null cursor.
            default:
                throw new IllegalArgumentException("Cannot Query, unknown URI: " + uri);
        }
        return cursor;
    }

    /**
     * Collection codes map to vnd.android.cursor.dir and single-row codes to
     * vnd.android.cursor.item. Each subtype is the authority followed by the path, e.g. alarms/3
     * gives vnd.android.cursor.item/club.telrato.zenalarmclock/alarms.
     */
    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        final int match = sUriMatcher.match(uri); // get int match
        String mime;
        switch (match) {
            case ALARM:
                mime = "vnd.android.cursor.dir/club.telrato.zenalarmclock/alarms";
                break;

            case ALARM_ID:
                mime = "vnd.android.cursor.item/club.telrato.zenalarmclock/alarms";
                break;

            case REPEAT:
                mime = "vnd.android.cursor.dir/club.telrato.zenalarmclock/repeat";
                break;

            case REPEAT_ID:
                mime = "vnd.android.cursor.item/club.telrato.zenalarmclock/repeat";
                break;

            case HISTORY:
                mime = "vnd.android.cursor.dir/club.telrato.zenalarmclock/history";
                break;

            case HISTORY_ID:
                mime = "vnd.android.cursor.item/club.telrato.zenalarmclock/history";
                break;

            case GET_ALL:
                // The join only ever yields a set of rows, so it gets a dir type named after its
                // alarmsall path.
                mime = "vnd.android.cursor.dir/club.telrato.zenalarmclock/alarmsall";
                break;

            case CLOCKS:
                mime = "vnd.android.cursor.dir/club.telrato.zenalarmclock/clocks";
                break;

            case CLOCKS_ID:
                mime = "vnd.android.cursor.item/club.telrato.zenalarmclock/clocks";
                break;

            // Any other match throws instead of returning null.
            default:
                throw new IllegalArgumentException("Cannot get Type, unknown URI: " + uri);
        }
        return mime;
    }

    /**
     * Only the four table collection URIs are accepted. An item URI such as alarms/3, or
     * alarmsall, falls to default and throws. Each helper validates the values and returns the new
     * row's URI, or null when SQLite reports a failed insert.
     */
    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, ContentValues contentValues) {
        int match = sUriMatcher.match(uri);
        Uri uriInsert = null;
        switch (match) {
            case ALARM:
                uriInsert =  insertAlarm(uri, contentValues);
                break;

            case REPEAT:
              uriInsert =  insertRepeat(uri, contentValues);
                break;

            case HISTORY:
                uriInsert = insertHistory(uri, contentValues);
                break;

            case CLOCKS:
                uriInsert = insertClock(uri, contentValues);
                break;

             default:
                 throw new IllegalArgumentException("insert is not supported for: " + uri);
        }
        return uriInsert;
    }

    /**
     * Requires a non-empty time_zone string; every other column passes to SQLite unchecked. On
     * success it returns the URI with the new id appended, e.g. clocks with id 4 becomes clocks/4.
     */
    public Uri insertClock(Uri uri, ContentValues contentValues) {
        String timezone = contentValues.getAsString("time_zone");
        Uri insertedUri = null;
        if (timezone == null || timezone.length() < 1) throw new IllegalArgumentException("cannot insertClock timezone is null");

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        long id = database.insert("clocks", null, contentValues);

        // SQLiteDatabase.insert signals a failed insert, such as a constraint violation, by
        // returning -1 rather than throwing. This branch is therefore the only failure path, and
        // it yields a null URI.
        if (id == -1){
            Log.e(LOG, "Failed to insertAlarm into db: " + uri);
        } else {
            // notify only if successful
            getContext().getContentResolver().notifyChange(uri, null);
            // Observers are told of the change only after a successful insert.
            // append the new row id to the uri
            insertedUri = ContentUris.withAppendedId(uri, id);
        }
        return insertedUri;
    }

    /**
     * Requires a non-empty name and integer values for repeat, hour, minute, vibrate, max_volume
     * and track; enabled is not required here. getAsInteger gives null both for a missing key and
     * for a value it cannot convert, e.g. the string "abc", so either case throws. Only presence
     * is tested, not ranges.
     */
    public Uri insertAlarm(Uri uri, ContentValues contentValues) {
        String name = contentValues.getAsString("name");
        if (name == null || name.length() == 0) throw new IllegalArgumentException("cannot insertAlarm name is null");

        Integer repeat = contentValues.getAsInteger("repeat");
        if (repeat == null) throw new IllegalArgumentException("cannot insertAlarm repeat is null");

        Integer hour = contentValues.getAsInteger("hour");
        if (hour == null) throw new IllegalArgumentException("cannot insertAlarm hour is null");

        Integer minute = contentValues.getAsInteger("minute");
        if (minute == null) throw new IllegalArgumentException("cannot insert Alarm minute is null");

        Integer vibrate = contentValues.getAsInteger("vibrate");
        if (vibrate == null) throw new IllegalArgumentException("cannot insertAlarm vibrate is null");

        Integer max_volume = contentValues.getAsInteger("max_volume");
        if (max_volume == null) throw new IllegalArgumentException("cannot insertAlarm max volumn is null");

        Integer track = contentValues.getAsInteger("track");
        if (track == null) throw new IllegalArgumentException("track cannot be null");

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        // Unlike insertRepeat, a successful alarm insert notifies observers without refreshing the
        // widgets.
        long id = database.insert("alarms", null, contentValues);
        Uri insertedUri;
        if (id == -1) {
            Log.e(LOG, "Failed to insertAlarm into db: " + uri);
            insertedUri = null;
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
            insertedUri = ContentUris.withAppendedId(uri, id);
        }
        return insertedUri;
    }

    /**
     * A repeat row needs its alarm_id and all seven day columns as integers, and one missing day
     * aborts the whole insert. The alarm_id is only checked for presence; the method does not look
     * the alarm up.
     */
    public Uri insertRepeat(Uri uri, ContentValues contentValues) {
        Integer alarm_id = contentValues.getAsInteger("alarm_id");
        if (alarm_id == null) throw new IllegalArgumentException("cannot insert repeat, alarm_id cannot be null");
        Integer sunday = contentValues.getAsInteger("sunday");
        Integer monday = contentValues.getAsInteger("monday");
        Integer tuesday = contentValues.getAsInteger("tuesday");
        Integer wednesday = contentValues.getAsInteger("wednesday");
        Integer thursday = contentValues.getAsInteger("thursday");
        Integer friday = contentValues.getAsInteger("friday");
        Integer saturday = contentValues.getAsInteger("saturday");

        if (sunday == null || monday == null || tuesday == null || wednesday == null || thursday == null || friday == null || saturday == null) {
            // The message joins the seven values with no separator, so days 1,null,0,0,0,0,0
            // appear as 1null00000.
            throw new IllegalArgumentException("error, days of week cannot be null: " + sunday + monday + tuesday + wednesday + thursday + friday + saturday);
        }

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        long id = database.insert("repeat", null, contentValues);
        Uri insertedUri;
        if (id == -1) {
            Log.e(LOG, "Failed to insertRepeat into db: " + uri);
            insertedUri = null;
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
            // Widgets are refreshed only when the insert succeeded, after observers have been
            // notified.
            Utils.updateWidgets(getContext());
            insertedUri = ContentUris.withAppendedId(uri, id);
        }
        return insertedUri;
    }

    /**
     * Requires integer alarm_id, alarm_date, alarm_time, snooze_count and disarm_time. A
     * successful history insert notifies observers but never refreshes the widgets.
     */
    public Uri insertHistory(Uri uri, ContentValues contentValues) {
        Integer alarm_id = contentValues.getAsInteger("alarm_id");
        if (alarm_id == null) throw new IllegalArgumentException("cannot insert history, alarm_id is null");
        Integer date = contentValues.getAsInteger("alarm_date");
        if (date == null) throw new IllegalArgumentException("cannot insert history, date is null");
        Integer time = contentValues.getAsInteger("alarm_time");
        if (time == null) throw new IllegalArgumentException("cannot insert history, time is null");
        Integer snoozeCount = contentValues.getAsInteger("snooze_count");
        if (snoozeCount == null) throw new IllegalArgumentException("cannot insert history, snooze is null");
        Integer disarm = contentValues.getAsInteger("disarm_time");
        if (disarm == null) throw new IllegalArgumentException("cannot insert history, disarm is null");

        Uri insertedUri = null;
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        long id = database.insert("history", null, contentValues);
        if(id == -1) {
            Log.e(LOG, "Failed to insertHistory into db: " + uri);
        } else {
            getContext().getContentResolver().notifyChange(uri, null);
            insertedUri = ContentUris.withAppendedId(uri, id);
        }
        return insertedUri;
    }

    /**
     * Handles every matched code except GET_ALL, which throws like an unknown URI. As in query,
     * item URIs replace the caller's selection with _id=? built from the last segment, so updating
     * alarms/9 touches only rows whose _id is 9.
     */
    @Override
    public int update(@NonNull Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        int match = sUriMatcher.match(uri);
        int rowsUpdated;

        switch (match) {
            case ALARM:
                rowsUpdated = updateAlarm(uri, contentValues, selection, selectionArgs);
                break;

            case ALARM_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updateAlarm(uri, contentValues, selection, selectionArgs);
                break;

            case REPEAT:
                rowsUpdated = updateRepeat(uri, contentValues, selection, selectionArgs);
                break;

            case REPEAT_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updateRepeat(uri, contentValues, selection, selectionArgs);
                break;

            case HISTORY:
                rowsUpdated = updateHistory(uri, contentValues, selection, selectionArgs);
                break;

            case HISTORY_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updateHistory(uri, contentValues, selection, selectionArgs);
                break;

            case CLOCKS:
                rowsUpdated = updateClocks(uri, contentValues, selection, selectionArgs);
                break;

            case CLOCKS_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsUpdated = updateClocks(uri, contentValues, selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("cannot update row, error with uri: " + uri);
        }
        return rowsUpdated;
        }

    /**
     * Columns are checked only when present, so a partial update that sets just enabled passes. A
     * present name only has to be non-null here, so an empty string is accepted even though
     * insertAlarm rejects it.
     */
    private int updateAlarm(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        // every alarm column that is given must have a value
        if (contentValues.containsKey("name")) {
            String name = contentValues.getAsString("name");
            if (name == null) throw new IllegalArgumentException("cannot update, no name given");
        }
        if (contentValues.containsKey("enabled")) {
            Integer enabled = contentValues.getAsInteger("enabled");
            if (enabled == null) throw new IllegalArgumentException("cannot update, no alarm enabled given");
        }
        if (contentValues.containsKey("hour")) {
            Integer hour = contentValues.getAsInteger("hour");
            if (hour == null) throw new IllegalArgumentException("cannot update, no hour given");
        }
        if (contentValues.containsKey("minute")) {
            Integer minute = contentValues.getAsInteger("minute");
            if (minute == null) throw new IllegalArgumentException("cannot update, no minute given");
        }
        if (contentValues.containsKey("repeat")) {
            Integer repeat = contentValues.getAsInteger("repeat");
            if (repeat == null) throw new IllegalArgumentException("cannot update no repeat information");
        }
        if (contentValues.containsKey("vibrate")) {
            Integer vibrate = contentValues.getAsInteger("vibrate");
            if (vibrate == null) throw new IllegalArgumentException("cannot update no vibrate information");
        }
        if (contentValues.containsKey("max_volume")) {
            Integer max_volume = contentValues.getAsInteger("max_volume");
            if (max_volume == null) throw new IllegalArgumentException("cannot update no volume information");
        }
        if (contentValues.containsKey("track")) {
            Integer track = contentValues.getAsInteger("track");
            if (track == null) throw new IllegalArgumentException("track cannot be null");
        }

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int rowsUpdated = database.update("alarms", contentValues, selection, selectionArgs);
        // Observers and widgets hear of the change only when at least one row changed; a selection
        // that matches nothing returns 0 with no notification.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            Utils.updateWidgets(getContext());
        }
        return rowsUpdated;
    }

    /**
     * Applies the same rule to the repeat table: each supplied column must convert to a non-null
     * integer, and absent columns keep their stored values.
     */
    private int updateRepeat(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        if (contentValues.containsKey("alarm_id")) {
            Integer alarmId = contentValues.getAsInteger("alarm_id");
            if (alarmId == null) throw new IllegalArgumentException("cannot update no alarm_id");
        }
        if (contentValues.containsKey("sunday")) {
            Integer sunday = contentValues.getAsInteger("sunday");
            if (sunday == null) throw new IllegalArgumentException("sunday null");
        }
        if (contentValues.containsKey("monday")) {
            Integer monday = contentValues.getAsInteger("monday");
            if (monday == null) throw new IllegalArgumentException("monday null");
        }
        if (contentValues.containsKey("tuesday")) {
            Integer tuesday = contentValues.getAsInteger("tuesday");
            if (tuesday == null) throw new IllegalArgumentException("tuesday null");
        }
        if (contentValues.containsKey("wednesday")) {
            Integer wednesday = contentValues.getAsInteger("wednesday");
            if (wednesday == null) throw new IllegalArgumentException("wednesday null");
        }
        if (contentValues.containsKey("thursday")) {
            Integer thursday = contentValues.getAsInteger("thursday");
            if (thursday == null) throw new IllegalArgumentException("thursday null");
        }
        if (contentValues.containsKey("friday")) {
            Integer friday = contentValues.getAsInteger("friday");
            if (friday == null) throw new IllegalArgumentException("friday null");
        }
        if (contentValues.containsKey("saturday")) {
            Integer saturday = contentValues.getAsInteger("saturday");
            if (saturday == null) throw new IllegalArgumentException("saturday null");
        }

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int rowsUpdated = database.update("repeat", contentValues, selection, selectionArgs);
        // A changed repeat row refreshes the widgets as well as notifying observers, like
        // updateAlarm.
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
            Utils.updateWidgets(getContext());
        }
        return rowsUpdated;
    }

    /**
     * Each supplied history column must convert to a non-null integer. A change notifies observers
     * but, unlike alarm and repeat updates, never refreshes the widgets.
     */
    private int updateHistory(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
        if (contentValues.containsKey("alarm_id")) {
            Integer alarmId = contentValues.getAsInteger("alarm_id");
            if (alarmId == null) throw new IllegalArgumentException("cannot update, alarm_id null");
        }
        if (contentValues.containsKey("alarm_date")) {
            Integer date = contentValues.getAsInteger("alarm_date");
            if (date == null) throw new IllegalArgumentException("cannot update date is null");
        }
        if (contentValues.containsKey("alarm_time")) {
            Integer time = contentValues.getAsInteger("alarm_time");
            if (time == null) throw new IllegalArgumentException("cannot update no time");
        }
        if (contentValues.containsKey("snooze_count")) {
            Integer snoozeCount = contentValues.getAsInteger("snooze_count");
            if (snoozeCount == null) throw new IllegalArgumentException("cannot update no snooze count");
        }
        if (contentValues.containsKey("disarm_time")) {
            Integer disarm = contentValues.getAsInteger("disarm_time");
            if (disarm == null) throw new IllegalArgumentException("cannot update disarm is null");
        }

        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int rowsUpdated = database.update("history", contentValues, selection, selectionArgs);
        if (rowsUpdated != 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return rowsUpdated;
    }

    /**
     * A supplied time_zone must be a non-empty string, the same rule insertClock applies; other
     * columns are not checked, and observers are notified only when rows changed.
     */
    private int updateClocks(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {

            if (contentValues.containsKey("time_zone")) {
                String timezone = contentValues.getAsString("time_zone");
                if (timezone == null || timezone.length() < 1) throw new IllegalArgumentException("cannot update clock, no timezone");
            }

            SQLiteDatabase database = mDbHelper.getWritableDatabase();
            int rowsUpdated = database.update("clocks", contentValues, selection, selectionArgs);
            if (rowsUpdated != 0) getContext().getContentResolver().notifyChange(uri, null);

            return rowsUpdated;
    }

    /**
     * Deletes from the matched table and returns the number of rows removed. GET_ALL falls to
     * default and throws. The writable database is opened before matching, so an unknown URI still
     * opens it before the exception.
     */
    @Override
    public int delete(@NonNull Uri uri, String selection, String[] selectionArgs) {
        // get writable database
        SQLiteDatabase database = mDbHelper.getWritableDatabase();
        int rowsDeleted;

        // get int match
        final int match = sUriMatcher.match(uri);
        switch (match) {
            case ALARM:
                rowsDeleted = database.delete("alarms", selection, selectionArgs);
                break;

            case ALARM_ID:
                // The caller's selection is discarded here, so deleting repeat/3 removes only the
                // row whose _id is 3.
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete("alarms", selection, selectionArgs);
                break;

            case REPEAT:
                rowsDeleted = database.delete("repeat", selection, selectionArgs);
                break;

            case REPEAT_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete("repeat", selection, selectionArgs);
                break;

            case HISTORY:
                rowsDeleted = database.delete("history", selection, selectionArgs);
                break;

            case HISTORY_ID:
                selection = "_id=?";
                selectionArgs = new String[] {String.valueOf(ContentUris.parseId(uri))};
                rowsDeleted = database.delete("history", selection, selectionArgs);
                break;

            case CLOCKS:
                // the given selection is the time zone to delete
                selectionArgs = new String[] {selection};
                // The caller's selectionArgs are dropped, so delete on clocks with selection
                // "Europe/Paris" runs time_zone=? with the argument Europe/Paris.
                selection = "time_zone=?";
                rowsDeleted = database.delete("clocks", selection, selectionArgs);
                break;

            case CLOCKS_ID:
                // The path is not parsed here. The selection string is again used as the time zone
                // value, so deleting clocks/5 with selection "Asia/Tokyo" removes the Asia/Tokyo
                // rows and ignores the 5.
                selectionArgs = new String[] {selection};
                selection = "time_zone=?";
                rowsDeleted = database.delete("clocks", selection, selectionArgs);
                break;

            default:
                throw new IllegalArgumentException("Cannot delete - Unknown URI: " + uri + " with match of: " + match);
        }
        // The widgets show the next alarm, so they follow every deletion.
        Utils.updateWidgets(getContext());
        // The count is returned even when it is 0, and the widgets have been refreshed in that
        // case too.
        return rowsDeleted;
    }
}
