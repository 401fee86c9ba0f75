/*
 * Static helpers open a fresh helper for each call and close it with try-with-resources, so no
 * connection outlives a call and callers never hold an instance. The two course tables keep whole
 * response strings, one row per user or package id, and the notification table appends rows whose
 * growing id orders them for paging.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;

/**
 * The app's local database: the last course lists read from the server, kept for offline use,
 * and the push notifications received.
 */
public class GalridexDbUtility extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "galridex.db";
    /**
     * Raising this runs onUpgrade, which drops every table, so kept responses and notifications
     * are lost on a version change.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_MY_COURSES = "my_courses";
    private static final String TABLE_MY_PACKAGE_COURSES = "my_package_courses";
    private static final String TABLE_NOTIFICATIONS = "notifications";

    private GalridexDbUtility(Context context) {
        // The application context keeps the helper from holding on to an activity.
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // A primary key on user_id allows one row per user, which the replace-on-conflict save
        // relies on.
        db.execSQL("CREATE TABLE " + TABLE_MY_COURSES + " (user_id TEXT PRIMARY KEY, response TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_MY_PACKAGE_COURSES + " (package_id TEXT PRIMARY KEY, response TEXT)");
        // AUTOINCREMENT ids keep growing and are not reused, so ordering by id gives arrival
        // order.
        db.execSQL("CREATE TABLE " + TABLE_NOTIFICATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, data TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Data is dropped rather than migrated; onCreate then rebuilds the tables empty.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_COURSES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_PACKAGE_COURSES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NOTIFICATIONS);
        onCreate(db);
    }

    /**
     * Keeps the server's my-courses response of the user, replacing the one kept before.
     */
    public static void insertUpdateMyCoursesTable(String userId, Context context, String response) {
        saveResponse(context, TABLE_MY_COURSES, "user_id", userId, response);
    }

    /**
     * The kept my-courses response of the user, or "" when there is none.
     */
    public static String getMyCoursesJsonFromDb(String userId, Context context) {
        return getResponse(context, TABLE_MY_COURSES, "user_id", userId);
    }

    public static void insertUpdateMyPackageCoursesTable(String packageId, Context context, String response) {
        saveResponse(context, TABLE_MY_PACKAGE_COURSES, "package_id", packageId, response);
    }

    public static String getMyPackageCoursesJsonFromDb(String packageId, Context context) {
        return getResponse(context, TABLE_MY_PACKAGE_COURSES, "package_id", packageId);
    }

    /**
     * Stores a notification's JSON and returns its row id, or -1 if it could not be stored.
     */
    public static long saveDataInNotificationTable(Context context, String data) {
        ContentValues values = new ContentValues();
        values.put("data", data);
        // insert returns -1 on failure instead of throwing, and that value becomes this method's
        // result.
        try (GalridexDbUtility helper = new GalridexDbUtility(context)) {
            return helper.getWritableDatabase().insert(TABLE_NOTIFICATIONS, null, values);
        }
    }

    /**
     * One page of the stored notifications' JSON, the newest first.
     */
    public static ArrayList<String> getNotificationsFromDb(Context context, int limit, int skip) {
        ArrayList<String> notifications = new ArrayList<>();
        // Paging example: with ids 1 to 100, LIMIT 20 OFFSET 40 in descending order returns ids 60
        // down to 41.
        try (GalridexDbUtility helper = new GalridexDbUtility(context);
             Cursor cursor = helper.getReadableDatabase().rawQuery("SELECT data FROM " + TABLE_NOTIFICATIONS
                     + " ORDER BY id DESC LIMIT ? OFFSET ?", new String[]{String.valueOf(limit), String.valueOf(skip)})) {
            while (cursor.moveToNext()) {
                notifications.add(cursor.getString(0));
            }
        }
        // An empty list means no rows at this offset.
        return notifications;
    }

    private static void saveResponse(Context context, String table, String keyColumn, String key, String response) {
        ContentValues values = new ContentValues();
        values.put(keyColumn, key);
        values.put("response", response);
        try (GalridexDbUtility helper = new GalridexDbUtility(context)) {
            // CONFLICT_REPLACE deletes the row with the same key and inserts the new one, so a
            // second save for a key overwrites the first.
            helper.getWritableDatabase().insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    private static String getResponse(Context context, String table, String keyColumn, String key) {
        try (GalridexDbUtility helper = new GalridexDbUtility(context);
             Cursor cursor = helper.getReadableDatabase().query(table, new String[]{"response"}, keyColumn + " = ?",
                     new String[]{key}, null, null, null)) {
            // A missing key gives an empty string, not null, so callers check for "" before
            // parsing.
            return cursor.moveToFirst() ? cursor.getString(0) : "";
        }
    }
}
