/*
 * Keeps TV and radio schedule entries in a local SQLite database that has four tables of identical
 * shape: tv and ra hold the schedule, and tv_temp and ra_temp are staging areas. AddProgram writes
 * a batch into the staging table, then copies it into the main table ordered by program_id and
 * start time, so each batch gets ascending ids in that order. The getProgramScheme methods read
 * rows back into Program objects: the current entry, the next entry, the first or last entry, one
 * entry by id, or a day's range. TruncateTable empties all four tables and restarts their id
 * counters. Opening the database takes a lock on the class object, so helper instances cannot open
 * it at the same time.
 */
package si.elsaza.rtv.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;

import si.elsaza.rtv.objects.Program;

public class DatabaseHelper extends SQLiteOpenHelper {

    Context CONTEXT;
    final static String TAG = "rtv DatabaseHelper";
    final static String dbName = "rtvDatabase";

    /**
     * The AUTOINCREMENT id becomes the Program's DB id. program_start and program_end hold unix
     * seconds: they are compared with timestamps and formatted after multiplying by 1000.
     */
    private static final String CREATE_TV_TABLE_SCHEMA = "CREATE TABLE tv (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, program_id INTEGER," +
            "is_block INTEGER,indent INTEGER," +
            "program_name TEXT," +
            "program_start INTEGER," +
            "program_end INTEGER," +
            "length INTEGER," +
            "title TEXT," +
            "description TEXT," +
            "station TEXT," +
            "idec TEXT," +
            "date TEXT" +
            ")";

    private static final String CREATE_RA_TABLE_SCHEMA = "CREATE TABLE ra (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, program_id INTEGER," +
            "is_block INTEGER,indent INTEGER," +
            "program_name TEXT," +
            "program_start INTEGER," +
            "program_end INTEGER," +
            "length INTEGER," +
            "title TEXT," +
            "description TEXT," +
            "station TEXT," +
            "idec TEXT," +
            "date TEXT" +
            ")";

    /**
     * The staging tables copy the main schema so that AddProgram's INSERT ... SELECT maps the
     * twelve data columns one to one.
     */
    private static final String CREATE_TV_TEMP_TABLE_SCHEMA = "CREATE TABLE tv_temp (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, program_id INTEGER," +
            "is_block INTEGER,indent INTEGER," +
            "program_name TEXT," +
            "program_start INTEGER," +
            "program_end INTEGER," +
            "length INTEGER," +
            "title TEXT," +
            "description TEXT," +
            "station TEXT," +
            "idec TEXT," +
            "date TEXT" +
            ")";

    private static final String CREATE_RA_TEMP_TABLE_SCHEMA = "CREATE TABLE ra_temp (" +
            "id INTEGER PRIMARY KEY AUTOINCREMENT, program_id INTEGER," +
            "is_block INTEGER,indent INTEGER," +
            "program_name TEXT," +
            "program_start INTEGER," +
            "program_end INTEGER," +
            "length INTEGER," +
            "title TEXT," +
            "description TEXT," +
            "station TEXT," +
            "idec TEXT," +
            "date TEXT" +
            ")";

    /**
     * IF EXISTS lets onUpgrade drop a table that is missing without raising an error.
     */
    private static final String DROP_TV_TABLE_SCHEMA = "DROP TABLE IF EXISTS tv";
    private static final String DROP_RA_TABLE_SCHEMA = "DROP TABLE IF EXISTS ra";
    private static final String DROP_TV_TEMP_TABLE_SCHEMA = "DROP TABLE IF EXISTS tv_temp";
    private static final String DROP_RA_TEMP_TABLE_SCHEMA = "DROP TABLE IF EXISTS ra_temp";

    public DatabaseHelper(Context context){
        // Version 5 is compared with the version stored in the file. A lower stored version makes
        // onUpgrade run, and that discards every stored row.
        super(context, dbName, null, 5);
        this.CONTEXT = context;
    }

    /**
     * The schedule download thread and the lists open the database through their own helpers.
     * Opening is serialised, so only the first opener creates the tables.
     */
    @Override
    public SQLiteDatabase getWritableDatabase() {
        synchronized (DatabaseHelper.class) {
            return super.getWritableDatabase();
        }
    }

    @Override
    public SQLiteDatabase getReadableDatabase() {
        // Takes the same class-wide lock as getWritableDatabase, so a read open cannot overlap a
        // write open made through another helper instance.
        synchronized (DatabaseHelper.class) {
            return super.getReadableDatabase();
        }
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only when the database has no stored version yet, so all
        // four tables are created together on first open.
        db.execSQL(CREATE_TV_TABLE_SCHEMA);
        db.execSQL(CREATE_RA_TABLE_SCHEMA);
        db.execSQL(CREATE_TV_TEMP_TABLE_SCHEMA);
        db.execSQL(CREATE_RA_TEMP_TABLE_SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion is ignored: every upgrade drops and recreates all four tables, so each stored
        // schedule row is lost.
        db.execSQL(DROP_TV_TABLE_SCHEMA);
        db.execSQL(CREATE_TV_TABLE_SCHEMA);
        db.execSQL(DROP_RA_TABLE_SCHEMA);
        db.execSQL(CREATE_RA_TABLE_SCHEMA);
        db.execSQL(DROP_TV_TEMP_TABLE_SCHEMA);
        db.execSQL(CREATE_TV_TEMP_TABLE_SCHEMA);
        db.execSQL(DROP_RA_TEMP_TABLE_SCHEMA);
        db.execSQL(CREATE_RA_TEMP_TABLE_SCHEMA);
    }

    public void AddProgram(String table, ArrayList<Program> program_list){
        // The table name is spliced into the SQL text, so only "ra" and "tv" are accepted, and any
        // other name returns without writing. A null name throws NullPointerException here.
        if(!table.equals("ra") && !table.equals("tv")) {return;}

        SQLiteDatabase database = this.getWritableDatabase();
        // One compiled statement is reused for every row. Bind indexes 1 to 12 follow the column
        // order written here.
        String insert = "INSERT INTO " + table + "_temp (program_id, is_block, indent, program_name, program_start, program_end, length, title, description, station, idec, date) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
        // Staging, copying and clearing run in one transaction, so the whole batch commits at once
        // or not at all.
        database.beginTransaction();

        // rows are staged in the _temp table, then copied sorted into the main table
        SQLiteStatement statement = database.compileStatement(insert);
        // Android's bindString rejects null. Each Program therefore needs non-null name, title,
        // description, station, idec and date values.
        for(int j=0; j<program_list.size(); j++){
            statement.bindLong(1, program_list.get(j).getId());
            statement.bindLong(2, program_list.get(j).getIsBlock());
            statement.bindLong(3, program_list.get(j).getIndent());
            statement.bindString(4, program_list.get(j).getName());
            statement.bindLong(5, program_list.get(j).getStart());
            statement.bindLong(6, program_list.get(j).getEnd());
            statement.bindLong(7, program_list.get(j).getLength());
            statement.bindString(8, program_list.get(j).getTitle());
            statement.bindString(9, program_list.get(j).getDescription());
            statement.bindString(10, program_list.get(j).getStation());
            statement.bindString(11, program_list.get(j).getIdec());
            statement.bindString(12, program_list.get(j).getDate());
            statement.execute();
            // Clearing the bindings stops any value from one row carrying over into the next.
            statement.clearBindings();
        }

        // Rows enter the main table in program_id, then start order, so their autoincrement ids
        // rise in that order. For example, staged (7,1000), (3,500), (7,800) arrive as (3,500),
        // (7,800), (7,1000) with ids n, n+1, n+2.
        String insert2 = "INSERT INTO " + table + " " +
                "(program_id, is_block, indent, program_name, program_start, program_end, length, title, description, station, idec, date) " +
                "SELECT " +
                "program_id, is_block, indent, program_name, program_start, program_end, length, title, description, station, idec, date " +
                "FROM " + table + "_temp " +
                "ORDER BY program_id, program_start";
        database.execSQL(insert2);
        // the staged rows are copied: the next call stages its own only
        database.execSQL("DELETE FROM " + table + "_temp");
        statement.close();

        // Marking success before endTransaction makes it commit. Without the mark, endTransaction
        // rolls back the staging, the copy and the delete.
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Returns an open Cursor, which the caller must close. Unknown table names give null.
     * program_id is an int, so the text built from it is always a plain number.
     */
    public Cursor getAllProgramScheme(String table, int program_id) {
        if(!table.equals("ra") && !table.equals("tv")) {return null;}
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + table + " WHERE program_id = " + Integer.toString(program_id), null);
    }

    /**
     * The sqlite_sequence rows exist because the tables use AUTOINCREMENT. Deleting them makes the
     * next insert into each table start again at id 1.
     */
    public void TruncateTable() {
        SQLiteDatabase database = this.getWritableDatabase();
        database.beginTransaction();
        database.execSQL("DELETE FROM tv");
        database.execSQL("DELETE FROM sqlite_sequence WHERE name = 'tv'");
        database.execSQL("DELETE FROM ra");
        database.execSQL("DELETE FROM sqlite_sequence WHERE name = 'ra'");
        database.execSQL("DELETE FROM tv_temp");
        database.execSQL("DELETE FROM sqlite_sequence WHERE name = 'tv_temp'");
        database.execSQL("DELETE FROM ra_temp");
        database.execSQL("DELETE FROM sqlite_sequence WHERE name = 'ra_temp'");
        database.setTransactionSuccessful();
        database.endTransaction();
    }

    /**
     * Counts rows by fetching every one and reading the cursor's size. tableName goes into the SQL
     * unchecked.
     */
    public int getTableCount(String tableName) {
        SQLiteDatabase db = this.getWritableDatabase();
        Cursor cursor = db.rawQuery("Select * from " + tableName, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Matches the entry whose half-open interval holds the timestamp, start <= t < end. With start
     * 1000 and end 1600, t=1000 matches and t=1600 does not. If several rows match, the first one
     * returned is used, and null means none matched.
     */
    public Program getProgramScheme(String table, int programId, int currentTimestamp) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE program_id = " + programId + " AND program_start <= " + currentTimestamp + " AND program_end > " + currentTimestamp, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Program program = new Program();
                program.setDBid(cursor.getInt(cursor.getColumnIndex("id")));
                program.setId(cursor.getInt(cursor.getColumnIndex("program_id")));
                program.setIsBlock(cursor.getInt(cursor.getColumnIndex("is_block")));
                program.setIndent(cursor.getInt(cursor.getColumnIndex("indent")));
                program.setName(cursor.getString(cursor.getColumnIndex("program_name")));
                program.setStart(cursor.getInt(cursor.getColumnIndex("program_start")));
                program.setEnd(cursor.getInt(cursor.getColumnIndex("program_end")));
                program.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                program.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                program.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                program.setStation(cursor.getString(cursor.getColumnIndex("station")));
                program.setIdec(cursor.getString(cursor.getColumnIndex("idec")));
                program.setDate(cursor.getString(cursor.getColumnIndex("date")));
                cursor.close();
                return program;
            } else {
                cursor.close();
                return null;
            }
        }
        return null;
    }

    /**
     * The window is half-open, from <= start < to, so an entry that starts exactly at toTimestamp
     * belongs to the next window.
     */
    public ArrayList<Program> getDailyProgramScheme(String table, int programId, int fromTimestamp, int toTimestamp) {
        ArrayList<Program> list = new ArrayList<Program>();
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor;
        try {
            cursor = db.rawQuery("SELECT * FROM " + table + " WHERE program_id = " + programId + " AND program_start >= " + fromTimestamp + " AND program_start < " + toTimestamp, null);
            if (cursor != null) {
                while(cursor.moveToNext()){
                    Program program = new Program();
                    program.setDBid(cursor.getInt(cursor.getColumnIndex("id")));
                    program.setId(cursor.getInt(cursor.getColumnIndex("program_id")));
                    program.setIsBlock(cursor.getInt(cursor.getColumnIndex("is_block")));
                    program.setIndent(cursor.getInt(cursor.getColumnIndex("indent")));
                    program.setName(cursor.getString(cursor.getColumnIndex("program_name")));
                    program.setStart(cursor.getInt(cursor.getColumnIndex("program_start")));
                    program.setEnd(cursor.getInt(cursor.getColumnIndex("program_end")));
                    program.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                    program.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                    program.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                    // Only this reader fills the pretty time, as "HH:mm" of the start. A start of
                    // 0 gives an empty string.
                    program.setPrettyTime(unixToPrettyDateTime("HH:mm", cursor.getInt(cursor.getColumnIndex("program_start"))));
                    program.setStation(cursor.getString(cursor.getColumnIndex("station")));
                    program.setIdec(cursor.getString(cursor.getColumnIndex("idec")));
                    program.setDate(cursor.getString(cursor.getColumnIndex("date")));
                    // No matching rows gives an empty list. Any exception while querying or
                    // reading gives null, so callers must tell null apart from empty.
                    list.add(program);
                }
                cursor.close();
                return list;
            } else {
                return null;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Takes whichever row of this program_id the query returns first. The query has no ORDER BY of
     * its own.
     */
    public Program getProgramSchemeFirstProgram(String table, int programId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE program_id = " + programId, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Program program = new Program();
                program.setDBid(cursor.getInt(cursor.getColumnIndex("id")));
                program.setId(cursor.getInt(cursor.getColumnIndex("program_id")));
                program.setIsBlock(cursor.getInt(cursor.getColumnIndex("is_block")));
                program.setIndent(cursor.getInt(cursor.getColumnIndex("indent")));
                program.setName(cursor.getString(cursor.getColumnIndex("program_name")));
                program.setStart(cursor.getInt(cursor.getColumnIndex("program_start")));
                program.setEnd(cursor.getInt(cursor.getColumnIndex("program_end")));
                program.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                program.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                program.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                program.setStation(cursor.getString(cursor.getColumnIndex("station")));
                program.setIdec(cursor.getString(cursor.getColumnIndex("idec")));
                program.setDate(cursor.getString(cursor.getColumnIndex("date")));
                cursor.close();
                return program;
            } else {
                cursor.close();
                return null;
            }
        }
        return null;
    }

    /**
     * Start must be strictly later than the timestamp. An entry that starts exactly at the
     * timestamp is the current one found by getProgramScheme, not the next one.
     */
    public Program getProgramSchemeNextProgram(String table, int programId, int currentTimestamp) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE program_id = " + programId + " AND program_start > " + currentTimestamp, null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Program program = new Program();
                program.setDBid(cursor.getInt(cursor.getColumnIndex("id")));
                program.setId(cursor.getInt(cursor.getColumnIndex("program_id")));
                program.setIsBlock(cursor.getInt(cursor.getColumnIndex("is_block")));
                program.setIndent(cursor.getInt(cursor.getColumnIndex("indent")));
                program.setName(cursor.getString(cursor.getColumnIndex("program_name")));
                program.setStart(cursor.getInt(cursor.getColumnIndex("program_start")));
                program.setEnd(cursor.getInt(cursor.getColumnIndex("program_end")));
                program.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                program.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                program.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                program.setStation(cursor.getString(cursor.getColumnIndex("station")));
                program.setIdec(cursor.getString(cursor.getColumnIndex("idec")));
                program.setDate(cursor.getString(cursor.getColumnIndex("date")));
                cursor.close();
                return program;
            } else {
                cursor.close();
                return null;
            }
        }
        return null;
    }

    public Program getProgramSchemeLastProgram(String table, int programId) {
        SQLiteDatabase db = this.getReadableDatabase();
        // Reads all of this program's rows, then moveToLast below picks the final one in result
        // order.
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE program_id = " + programId, null);

        if (cursor != null) {
            if (cursor.moveToLast()) {
                Program program = new Program();
                program.setDBid(cursor.getInt(cursor.getColumnIndex("id")));
                program.setId(cursor.getInt(cursor.getColumnIndex("program_id")));
                program.setIsBlock(cursor.getInt(cursor.getColumnIndex("is_block")));
                program.setIndent(cursor.getInt(cursor.getColumnIndex("indent")));
                program.setName(cursor.getString(cursor.getColumnIndex("program_name")));
                program.setStart(cursor.getInt(cursor.getColumnIndex("program_start")));
                program.setEnd(cursor.getInt(cursor.getColumnIndex("program_end")));
                program.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                program.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                program.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                program.setStation(cursor.getString(cursor.getColumnIndex("station")));
                program.setIdec(cursor.getString(cursor.getColumnIndex("idec")));
                program.setDate(cursor.getString(cursor.getColumnIndex("date")));
                cursor.close();
                return program;
            } else {
                cursor.close();
                return null;
            }
        }
        return null;
    }

    /**
     * Both program_id and id must match, so an id that belongs to another program yields null.
     */
    public Program getProgramSchemeWithDbId(String table, int programId, int dbId) {
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cursor = db.rawQuery("SELECT * FROM " + table + " WHERE program_id = " + programId + " AND id = " + dbId , null);

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                Program program = new Program();
                program.setDBid(cursor.getInt(cursor.getColumnIndex("id")));
                program.setId(cursor.getInt(cursor.getColumnIndex("program_id")));
                program.setIsBlock(cursor.getInt(cursor.getColumnIndex("is_block")));
                program.setIndent(cursor.getInt(cursor.getColumnIndex("indent")));
                program.setName(cursor.getString(cursor.getColumnIndex("program_name")));
                program.setStart(cursor.getInt(cursor.getColumnIndex("program_start")));
                program.setEnd(cursor.getInt(cursor.getColumnIndex("program_end")));
                program.setLength(cursor.getInt(cursor.getColumnIndex("length")));
                program.setTitle(cursor.getString(cursor.getColumnIndex("title")));
                program.setDescription(cursor.getString(cursor.getColumnIndex("description")));
                program.setStation(cursor.getString(cursor.getColumnIndex("station")));
                program.setIdec(cursor.getString(cursor.getColumnIndex("idec")));
                program.setDate(cursor.getString(cursor.getColumnIndex("date")));
                cursor.close();
                return program;
            } else {
                cursor.close();
                return null;
            }
        }
        return null;
    }

    /**
     * Copies the database file byte for byte, in 1 KB chunks, to rtvDatabase2.db in the external
     * storage root. A missing source file or an unwritable target throws IOException to the
     * caller.
     */
    public static void backupDatabase() throws IOException {
        File inputFile = new File("/data/data/si.elsaza.rtv/databases/rtvDatabase");
        String outFileName = Environment.getExternalStorageDirectory() + "/rtvDatabase2.db";
        Log.d(TAG, "outFileName " + outFileName);
        try (FileInputStream fis = new FileInputStream(inputFile);
             OutputStream output = new FileOutputStream(outFileName)) {
            //transfer bytes from the inputfile to the outputfile
            byte[] buffer = new byte[1024];
            int length;
            // read returns -1 at end of file and at least 1 otherwise for this non-empty buffer,
            // so the loop ends only at end of file.
            while ((length = fis.read(buffer)) > 0) {
                output.write(buffer, 0, length);
            }

            // the streams close when the block ends
            output.flush();
        }
    }

    /**
     * Formats in the default locale and time zone, unlike TimeHelper's version, which can switch
     * to Slovenian. A timestamp of 0 means "no time" and gives an empty string.
     */
    public String unixToPrettyDateTime(String template, int unixtime) {
        if(unixtime==0) {return "";}
        Calendar cal = Calendar.getInstance();
        // The 1000L makes the product a long. 1,700,000,000 seconds times 1000 does not fit in an
        // int.
        cal.setTimeInMillis(unixtime*1000L);

        SimpleDateFormat timeFormat = new SimpleDateFormat(template);
        String parsedTime = timeFormat.format(cal.getTime());
        return parsedTime;
    }
}
