/*
 * Stores workouts in SQLite through SQLiteOpenHelper, using two tables: "workouts" holds one
 * summary row per workout, keyed by its start text, and "current_workout" holds timestamped sample
 * points. The constructor opens the database for writing, adds any summary columns that are
 * missing, and makes sure the points table exists. Most accessors look up one summary row by its
 * start value and return one column, or an empty string if there is none. Updates and deletes
 * match rows on start. Points are written only while MyApplication.getstarted() is true, read back
 * in timestamp order and removed by clearPoints.
 */
package com.lanmelix.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.lanmelix.bluetooth.MyApplication;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;

public class DBHelper extends SQLiteOpenHelper {

    /**
     * Database file name; it is passed to the superclass with schema version 1.
     */
    public static final String DATABASE_NAME="trainer.db";
    public static final String TRAINER_TABLE_NAME = "workouts";
    public static final String WORKOUT_TABLE_NAME = "current_workout";
    public static final String BLE_TABLE_NAME = "ble";
    public static final String TRAINER_COLUMN_NAME = "start";
    public static final String DURATION = "duration";
    public static final String DISTANCE = "dist";



    private HashMap hp;

    public DBHelper(Context context)
    {
        // Opening the database on the next line runs onCreate for a new file (or onUpgrade if the
        // stored version is lower) before the column checks below.
        super(context, DATABASE_NAME , null, 1);
       SQLiteDatabase db=this.getWritableDatabase();
        // add columns that may be missing from an existing workouts table
        if (!isFieldExist(db,TRAINER_TABLE_NAME,"indoor")) {db.execSQL("ALTER TABLE " + TRAINER_TABLE_NAME + " ADD COLUMN indoor text");}
        if (!isFieldExist(db,TRAINER_TABLE_NAME,"ele")) {db.execSQL("ALTER TABLE " + TRAINER_TABLE_NAME + " ADD COLUMN ele text");}

        // The points table is also created here, because onCreate does not run again for a
        // database file that already exists; IF NOT EXISTS makes this a no-op when the table is
        // already there.
        String cmd="create table IF NOT EXISTS "+ WORKOUT_TABLE_NAME+" (source text,"+"timestamp integer primary key,nlap integer,hr integer," +
                "cadence integer,speed numeric, power numeric, distance numeric,lt numeric, lg numeric,ele numeric)";
        db.execSQL(cmd);

    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        // Every summary column is text, including duration and dist. Because start is the primary
        // key, a second workout with the same start string is rejected and db.insert returns -1.
        String sql="create table IF NOT EXISTS " + TRAINER_TABLE_NAME+" (type text," +
                "desc text,duration text,"+TRAINER_COLUMN_NAME+" text primary key, "+
                "end text,slt text,slg text,dlt text,dlg text,dist text,indoor text,ele text" +
                ")";

        db.execSQL(sql);
        // timestamp is the primary key, so the table holds at most one point per timestamp, and a
        // repeated timestamp makes writePoint's insert fail.
        String cmd="create table IF NOT EXISTS "+ WORKOUT_TABLE_NAME+" (source text,"+"timestamp integer primary key,nlap integer,hr integer," +
                "cadence integer,speed numeric, power numeric, distance numeric,lt numeric, lg numeric,ele numeric)";
        db.execSQL(cmd);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // An upgrade discards all stored workouts and points, then recreates both tables empty.
        db.execSQL("DROP TABLE IF EXISTS "+TRAINER_TABLE_NAME);
        db.execSQL("DROP TABLE IF EXISTS "+WORKOUT_TABLE_NAME);
        onCreate(db);
    }

    /**
     * Checks for a column by running a query and reading the cursor's column names, which exist
     * even when the table has no rows. Any exception, such as a missing table, yields false.
     * tableName is joined into the SQL, so it must be a plain table name.
     */
    public boolean isFieldExist(SQLiteDatabase db,String tableName,
                                String fieldName) {
        Cursor res=null;
        boolean isExist = false;
        try {
            res = db.rawQuery("Select * from " +tableName + " limit 1", null);
            int colIndex = res.getColumnIndex(fieldName);
            if (colIndex != -1) {
                isExist = true;
            }
        }
        catch (Exception e){

        }
        finally {
            if (res!=null) {
                try {
                    res.close();
                }
                catch (Exception e){}
            }
        }
        return isExist;
    }
    /**
     * Aliases rowid as _id, the column name Android's CursorAdapter expects. Rows are sorted by
     * start as text, so the order is string order. The cursor comes back on its first row and the
     * caller must close it.
     */
    public Cursor fetch() {
        SQLiteDatabase db = this.getWritableDatabase();

        String selectQuery = "SELECT  rowid _id,"
                + "type, desc, duration, start,dist FROM " + TRAINER_TABLE_NAME+
        " order by start desc" ;

        Cursor cursor = db.rawQuery(selectQuery,null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;


    }
    /**
     * The start and destination coordinates are set to "0.0" and ele to "0". The method returns
     * false when the insert fails, for example when start is a duplicate.
     */
    public boolean insertWorkout  (String type,String desc,String dur,String stime,
                                   String end, String dist, String indoor)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("type",type);
        contentValues.put("desc",desc);
        contentValues.put("duration",dur);
        contentValues.put("start",stime);
        contentValues.put("end",end);
        contentValues.put("slt","0.0");
        contentValues.put("slg","0.0");
        contentValues.put("dlt","0.0");
        contentValues.put("dlg","0.0");
        contentValues.put("dist",dist);
        contentValues.put("indoor",indoor);
        contentValues.put("ele","0");
        long res=db.insert(TRAINER_TABLE_NAME, null, contentValues);
        return !(res == -1);
    }
    /**
     * Splits a semicolon-separated record whose field 0 is ignored and fields 1 to 11 fill the
     * columns. String.split drops trailing empty fields, so "x;run;...;" with an empty indoor
     * field gives only 11 elements and throws ArrayIndexOutOfBoundsException. The method returns
     * true whatever db.insert returns.
     */
    public boolean insertWorkout  (String wr)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        String [] wk=wr.split(";");
        contentValues.put("type",wk[1]);
        contentValues.put("desc",wk[2]);
        contentValues.put("duration",wk[3]);
        contentValues.put("start",wk[4]);
        contentValues.put("end", wk[5]);
        contentValues.put("slt", wk[6]);
        contentValues.put("slg",wk[7]);
        contentValues.put("dlt", wk[8]);
        contentValues.put("dlg", wk[9]);
        contentValues.put("dist",wk[10]);
        contentValues.put("indoor",wk[11]);
        contentValues.put("ele","0");
        db.insert(TRAINER_TABLE_NAME, null, contentValues);

        return true;
    }
    /**
     * Returns the raw cursor unpositioned. The caller must move it to a row and close it.
     */
    public Cursor getData(String id) {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery( "select * from "+ TRAINER_TABLE_NAME+
        " where "+ TRAINER_COLUMN_NAME+"=?", new String[] {id} );
    }

    /**
     * Returns "" both when no row has this start and when its type is null.
     */
    public String getType(String id){

        SQLiteDatabase db = this.getReadableDatabase();
        String type="";
        Cursor res =  db.rawQuery("select * from workouts where start=?",new String[] {id});
        if (res != null && res.getCount() != 0) {
            res.moveToFirst();
            String x = res.getString(res.getColumnIndex("type"));
            if (x != null) {type = x;}
        }
        if (res != null) res.close();
        return type;
    }
    /**
     * Returns the indoor column of the row with this start, or "" if there is no row or the value
     * is null.
     */
    public String getIndoor(String id){

        SQLiteDatabase db = this.getReadableDatabase();

        getAllWorkouts();
        String desc="";
        Cursor res =  db.rawQuery("select * from workouts where start=?",new String[] {id});
        if (res != null && res.getCount() != 0) {
            res.moveToFirst();
            String x = res.getString(res.getColumnIndex("indoor"));
            if (x != null) {desc = x;}
        }
        if (res != null) res.close();
        return desc;
    }


    public String getDesc(String id){

        SQLiteDatabase db = this.getReadableDatabase();
        String desc="";
        // Any exception during the lookup is logged and "" is returned.
        try {
        Cursor res =  db.rawQuery("select * from workouts where start=?",new String[] {id});
        if (res != null && res.getCount() != 0) {
            res.moveToFirst();
            String x = res.getString(res.getColumnIndex("desc"));
            if (x != null) {desc = x;}
        }
        if (res != null) res.close();
    }  catch (Exception e){
        Log.d("DBHelper:",e.getMessage());}
        return desc;
    }
    public String getWorkout(String id){

        SQLiteDatabase db = this.getReadableDatabase();
        // Unlike the other getters, returns null when no row matches. Otherwise it returns the
        // start value itself, so it works as an existence check.
        String wok = null;
        Cursor res =  db.rawQuery("select start from workouts where start=?",new String[] {id});
        if (res != null && res.getCount() != 0) {
            res.moveToFirst();
            wok = res.getString(res.getColumnIndex("start"));
         }
        if (res != null) res.close();
        return wok;
    }
    public String getDistance(String id){

        SQLiteDatabase db = this.getReadableDatabase();
        String dist="";
        Cursor res =  db.rawQuery("select dist from workouts where start=?",new String[] {id});
        if (res != null && res.getCount() != 0) {
            res.moveToFirst();
            String x = res.getString(res.getColumnIndex("dist"));
            if (x != null) {dist = x;}
        }
        if (res != null) res.close();
        return dist;
    }

    /**
     * ele is stored as "0" by both insert methods until updateWorkoutElevation sets it.
     */
    public String getElevation(String id){

        SQLiteDatabase db = this.getReadableDatabase();
        String elev="";
        Cursor res =  db.rawQuery("select * from workouts where start=?",new String[] {id});
        if (res != null && res.getCount() != 0) {
            res.moveToFirst();
            String x = res.getString(res.getColumnIndex("ele"));
            if (x != null) {elev = x;}
         }
        if (res != null) res.close();
        return elev;
    }


    /**
     * Counts rows with this type by fetching them all and reading the cursor count.
     */
    public int getNumWorkouts(String type){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery("select * from workouts where type=?",new String[] {type} );
        // The cursor is opened only to be counted, then closed.
        int count = (res == null) ? 0:res.getCount();
        if (res != null) res.close();
        return count;
    }
    public int numberOfRows(){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery("select * from workouts",null );
        int count = (res == null) ? 0:res.getCount();
        if (res != null) res.close();
        return count;
    }
    /**
     * Returns true even when no row has this start and nothing changes; the same holds for the
     * other single-column updates below.
     */
    public boolean updateWorkoutElevation (String start,String elev)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("ele",elev);
        db.update("workouts", contentValues, TRAINER_COLUMN_NAME + " = ? ", new String[] {start} );
        return true;
    }
    public boolean updateWorkoutType (String start,String type)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("type",type);
        db.update("workouts", contentValues, TRAINER_COLUMN_NAME + " = ? ", new String[] {start} );
        return true;
    }

    public boolean updateWorkoutDesc (String start,String desc)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        contentValues.put("desc",desc);
        db.update("workouts", contentValues, TRAINER_COLUMN_NAME + " = ? ", new String[] {start} );
        return true;
    }
    /**
     * Splits on commas, unlike the semicolons of insertWorkout(String), but uses the same field
     * positions 1 to 11. Rows are matched on wk[4], which is also written to start, so start
     * itself never changes. ele is left as it is.
     */
    public boolean updateWorkout(String wr) {
        SQLiteDatabase db = this.getWritableDatabase();
        ContentValues contentValues = new ContentValues();
        String[] wk = wr.split(",");

        contentValues.put("type",wk[1]);
        contentValues.put("desc",wk[2]);
        contentValues.put("duration",wk[3]);
        contentValues.put("start",wk[4]);
        contentValues.put("end", wk[5]);
        contentValues.put("slt", wk[6]);
        contentValues.put("slg",wk[7]);
        contentValues.put("dlt", wk[8]);
        contentValues.put("dlg", wk[9]);
        contentValues.put("dist",wk[10]);
        contentValues.put("indoor",wk[11]);

        db.update("workouts", contentValues, "start" + " = ? ", new String[]{wk[4]});

        return true;
    }
    /**
     * Returns the number of rows deleted, which is 0 when no workout has this start.
     */
    public Integer deleteWorkout (String id)
    {
        SQLiteDatabase db = this.getWritableDatabase();
        return db.delete("workouts",
                TRAINER_COLUMN_NAME + " = ? ",
                new String[] { id });
    }

    /**
     * Returns the stored duration strings for one type in table order. Values that do not parse as
     * HH:mm:ss are still added, and a null duration is added as null.
     */
    public ArrayList<String> getDurWorkouts(String type)
    {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+ TRAINER_TABLE_NAME+" where type =?",new String[] {type} );
        res.moveToFirst();
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        // On an empty result moveToFirst leaves the cursor after the last row, so the loop is
        // skipped and the list is empty.
        while(!res.isAfterLast()){
            String d= (res.getString(res.getColumnIndex(DURATION)));
            try {
                sdf.parse(d);
            }  catch (Exception e){}
            array_list.add(d);
            res.moveToNext();
        }
        res.close();
        return array_list;
    }
    /**
     * Returns every start value. The query has no ORDER BY, so SQLite does not guarantee the
     * order.
     */
    public ArrayList<String> getAllWorkouts()
    {
        ArrayList<String> array_list = new ArrayList<String>();

        SQLiteDatabase db = this.getReadableDatabase();
        Cursor res =  db.rawQuery( "select * from "+ TRAINER_TABLE_NAME,null );
        res.moveToFirst();
        while(!res.isAfterLast()){
            array_list.add(res.getString(res.getColumnIndex(TRAINER_COLUMN_NAME)));
            res.moveToNext();

        }
        res.close();
        return array_list;
    }
    /**
     * When recording has not started, returns false without touching the database. Any exception,
     * including one from a null location, is swallowed and also gives false. A duplicate timestamp
     * makes the insert fail and returns false.
     */
    public boolean writePoint(MyApplication.MyLocation point){
        boolean rc=false;
        try {
            if (MyApplication.getstarted()) {
                SQLiteDatabase db = this.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("source",point.source);
                contentValues.put("timestamp", point.timestamp);
                contentValues.put("nlap",point.nlap);
                contentValues.put("hr",point.hr);
                contentValues.put("cadence",point.cadence);
                contentValues.put("speed",point.speed);
                contentValues.put("power",point.power);
                contentValues.put("distance", point.distance);
                // Latitude, longitude and altitude come from the point's android.location.Location
                // and go into the numeric columns lt, lg and ele.
                contentValues.put("lt", point.location.getLatitude());
                contentValues.put("lg", point.location.getLongitude());
                contentValues.put("ele", point.location.getAltitude());
                long res = db.insert(WORKOUT_TABLE_NAME, null, contentValues);
                rc= !(res == -1);
            }
        } catch (Exception e) {

        }
        return rc;
    }

    /**
     * Returns all points in ascending timestamp order, with the cursor on the first row; the
     * caller must close it.
     */
    public Cursor readPoints(){
        SQLiteDatabase db =this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + WORKOUT_TABLE_NAME +
                " order by timestamp";
        Cursor cursor = db.rawQuery(selectQuery,null);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }
    /**
     * Counts the stored points whose source matches the argument.
     */
    public int readPoints(String source){
        SQLiteDatabase db =this.getWritableDatabase();
        String selectQuery = "SELECT  * FROM " + WORKOUT_TABLE_NAME+
                " where source =?";
        Cursor cursor = db.rawQuery(selectQuery,new String[] {source});
        int count = (cursor != null)?cursor.getCount():0;
        if (cursor != null) cursor.close();
        return count;
    }
    /**
     * Removes every point but leaves the workouts table unchanged.
     */
    public void clearPoints(){
        this.getWritableDatabase().execSQL("DELETE FROM " + WORKOUT_TABLE_NAME);
    }



}
