/*
 * Persists GPS fixes and named events in two SQLite tables that serve as first-in, first-out
 * queues, through one process-wide instance obtained with get(). Callers append rows with addTrack
 * or addEvent and read the oldest rows in id order with tracks or events. deleteTracksUpTo and
 * deleteEventsUpTo then remove everything up to a given id, so rows inserted after the read
 * survive. After each insert, the table is trimmed by deleting its lowest ids. Every query method
 * is synchronized on the instance, so inserts, trims and deletes do not interleave.
 */
package vn.rendatix.caosukontum.baove;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.location.Location;

import java.util.ArrayList;
import java.util.List;

/** Hàng đợi bền trong SQLite cho điểm GPS và sự kiện. Bản ghi được xoá theo id
 *  (nhỏ hơn hoặc bằng id đã tải lên). */
final class TrackingStore extends SQLiteOpenHelper {
    /**
     * Row of trk; acc and spd hold -1 when the fix lacked them, and veh is "" when the column is
     * null.
     */
    static final class Pt {
        long id; long ts; double lat; double lng; float acc; float spd; String veh;
    }
    /**
     * Row of evs; msg may be null because that column allows null.
     */
    static final class Ev {
        long id; long ts; String type; String msg; String veh;
    }

    /** Trần số bản ghi mỗi bảng; vượt trần thì xoá các bản ghi cũ nhất. */
    private static final int MAX_TRACK = 200_000;
    /**
     * Cap for the events table, checked after each addEvent.
     */
    private static final int MAX_EVENTS = 5_000;

    private static TrackingStore instance;

    /**
     * The instance is created lazily under the class lock, from the application context.
     */
    static synchronized TrackingStore get(Context context) {
        if (instance == null) instance = new TrackingStore(context.getApplicationContext());
        return instance;
    }

    private TrackingStore(Context context) {
        // Schema version 1; onUpgrade does nothing, so raising this number without adding code
        // leaves the tables unchanged.
        super(context, "hanhtrinh_queue.db", null, 1);
    }

    @Override public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE trk (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL,"
                + " lat REAL NOT NULL, lng REAL NOT NULL, acc REAL, spd REAL, veh TEXT)");
        db.execSQL("CREATE TABLE evs (id INTEGER PRIMARY KEY AUTOINCREMENT, ts INTEGER NOT NULL,"
                + " type TEXT NOT NULL, msg TEXT, veh TEXT)");
    }

    @Override public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}

    synchronized void addTrack(Location location, long timeMillis, String vehicle) {
        ContentValues values = new ContentValues();
        values.put("ts", timeMillis);
        values.put("lat", location.getLatitude());
        values.put("lng", location.getLongitude());
        // -1 marks a missing accuracy or speed, since real values are non-negative.
        values.put("acc", location.hasAccuracy() ? location.getAccuracy() : -1f);
        values.put("spd", location.hasSpeed() ? location.getSpeed() : -1f);
        values.put("veh", vehicle == null ? "" : vehicle);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("trk", null, values);
        // Trims to the cap; for example, a count of 200_003 deletes the 3 lowest ids, which are
        // the oldest because AUTOINCREMENT never reuses ids.
        long count = DatabaseUtils.queryNumEntries(db, "trk");
        if (count > MAX_TRACK) {
            db.execSQL("DELETE FROM trk WHERE id IN (SELECT id FROM trk ORDER BY id LIMIT "
                    + (count - MAX_TRACK) + ")");
        }
    }

    synchronized List<Pt> tracks(int limit) {
        List<Pt> out = new ArrayList<>();
        // limit is concatenated into the SQL; in SQLite, a negative LIMIT returns every row.
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, ts, lat, lng, acc, spd, veh FROM trk ORDER BY id LIMIT " + limit, null)) {
            while (cursor.moveToNext()) {
                Pt p = new Pt();
                p.id = cursor.getLong(0); p.ts = cursor.getLong(1);
                p.lat = cursor.getDouble(2); p.lng = cursor.getDouble(3);
                p.acc = cursor.getFloat(4); p.spd = cursor.getFloat(5);
                p.veh = cursor.isNull(6) ? "" : cursor.getString(6);
                out.add(p);
            }
        }
        return out;
    }

    synchronized void deleteTracksUpTo(long upToId) {
        // Inclusive bound: passing the last id read removes exactly the rows that were read, plus
        // any older ones.
        getWritableDatabase().delete("trk", "id <= ?", new String[]{ String.valueOf(upToId) });
    }

    synchronized long trackCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "trk");
    }

    synchronized void addEvent(long timeMillis, String type, String msg, String vehicle) {
        ContentValues values = new ContentValues();
        values.put("ts", timeMillis);
        values.put("type", type);
        values.put("msg", msg);
        values.put("veh", vehicle == null ? "" : vehicle);
        SQLiteDatabase db = getWritableDatabase();
        db.insert("evs", null, values);
        long count = DatabaseUtils.queryNumEntries(db, "evs");
        // Same trimming as addTrack: a count of 5_002 deletes the 2 oldest events.
        if (count > MAX_EVENTS) {
            db.execSQL("DELETE FROM evs WHERE id IN (SELECT id FROM evs ORDER BY id LIMIT "
                    + (count - MAX_EVENTS) + ")");
        }
    }

    synchronized List<Ev> events(int limit) {
        List<Ev> out = new ArrayList<>();
        try (Cursor cursor = getReadableDatabase().rawQuery(
                "SELECT id, ts, type, msg, veh FROM evs ORDER BY id LIMIT " + limit, null)) {
            while (cursor.moveToNext()) {
                Ev e = new Ev();
                e.id = cursor.getLong(0); e.ts = cursor.getLong(1);
                e.type = cursor.getString(2); e.msg = cursor.getString(3);
                e.veh = cursor.isNull(4) ? "" : cursor.getString(4);
                out.add(e);
            }
        }
        return out;
    }

    synchronized void deleteEventsUpTo(long upToId) {
        getWritableDatabase().delete("evs", "id <= ?", new String[]{ String.valueOf(upToId) });
    }

    /** Xoá sạch cả hai bảng. */
    synchronized void clearAll() {
        // DELETE does not reset the AUTOINCREMENT counter, so ids keep rising after clearing and
        // the upTo deletions stay ordered.
        SQLiteDatabase db = getWritableDatabase();
        db.delete("evs", null, null);
        db.delete("trk", null, null);
    }

    synchronized long eventCount() {
        return DatabaseUtils.queryNumEntries(getReadableDatabase(), "evs");
    }
}
