/*
 * Each static method opens its own helper on the news database, does one query or write and closes
 * it, so the methods need no setup and can be called in any order. saveNewsToDb flattens an
 * RSSItem into one row keyed by its id and stamps the save time, loadNewsFromDb rebuilds items
 * ordered by that stamp, and isNewsInDb and deleteNewsFromDb work by id alone.
 */
package com.galridex.reader.datamanagers;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.galridex.reader.entities.RSSItem;

import java.util.ArrayList;

/**
 * Local store of the blog items the user keeps as favourites, whole, so that they can be read
 * offline. The newest kept item comes first.
 */
public class GalridexNewsDbHelper extends SQLiteOpenHelper {

    private static final String DATABASE_NAME = "galridex_news.db";
    /**
     * A higher version makes onUpgrade drop the table, so every kept favourite is lost.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String TABLE_NEWS = "news";

    private GalridexNewsDbHelper(Context context) {
        super(context.getApplicationContext(), DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // cover holds 0 or 1, since SQLite has no boolean type; pubdate and saved_at hold
        // milliseconds.
        db.execSQL("CREATE TABLE " + TABLE_NEWS + " (id TEXT PRIMARY KEY, title TEXT, description TEXT, author TEXT,"
                + " link TEXT, deep_link TEXT, cover INTEGER, img_width INTEGER, img_height INTEGER, pubdate INTEGER,"
                + " saved_at INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_NEWS);
        onCreate(db);
    }

    public static ArrayList<RSSItem> loadNewsFromDb(Context context) {
        ArrayList<RSSItem> items = new ArrayList<>();
        try (GalridexNewsDbHelper helper = new GalridexNewsDbHelper(context);
             Cursor cursor = helper.getReadableDatabase().query(TABLE_NEWS, null, null, null, null, null, "saved_at DESC")) {
            while (cursor.moveToNext()) {
                RSSItem item = new RSSItem();
                // getColumnIndexOrThrow fails at once if a column is missing instead of reading a
                // wrong index.
                item.setId(cursor.getString(cursor.getColumnIndexOrThrow("id")));
                item.setTitle(cursor.getString(cursor.getColumnIndexOrThrow("title")));
                item.setDescription(cursor.getString(cursor.getColumnIndexOrThrow("description")));
                item.setAuthor(cursor.getString(cursor.getColumnIndexOrThrow("author")));
                item.setLink(cursor.getString(cursor.getColumnIndexOrThrow("link")));
                item.setDeepLink(cursor.getString(cursor.getColumnIndexOrThrow("deep_link")));
                // Any stored value other than 1 reads back as false.
                item.setCover(cursor.getInt(cursor.getColumnIndexOrThrow("cover")) == 1);
                item.setImgWidth(cursor.getInt(cursor.getColumnIndexOrThrow("img_width")));
                item.setImgHeight(cursor.getInt(cursor.getColumnIndexOrThrow("img_height")));
                // pubdate returns as its stored milliseconds; saved_at is used only for ordering
                // and is not put into the item.
                item.setPubdate(cursor.getLong(cursor.getColumnIndexOrThrow("pubdate")));
                items.add(item);
            }
        }
        return items;
    }

    public static boolean isNewsInDb(Context context, String id) {
        try (GalridexNewsDbHelper helper = new GalridexNewsDbHelper(context);
             Cursor cursor = helper.getReadableDatabase().query(TABLE_NEWS, new String[]{"id"}, "id = ?",
                     new String[]{id}, null, null, null)) {
            // Only the count matters; since id is the primary key, at most one row matches.
            return cursor.getCount() > 0;
        }
    }

    public static void saveNewsToDb(Context context, RSSItem item) {
        ContentValues values = new ContentValues();
        values.put("id", item.getId());
        values.put("title", item.getTitle());
        values.put("description", item.getDescription());
        values.put("author", item.getAuthor());
        values.put("link", item.getLink());
        values.put("deep_link", item.getDeepLink());
        values.put("cover", item.isCover() ? 1 : 0);
        values.put("img_width", item.getImgWidth());
        values.put("img_height", item.getImgHeight());
        values.put("pubdate", item.getPubdateInMillis());
        // Saving an item again refreshes this stamp and moves it to the top of loadNewsFromDb's
        // order.
        values.put("saved_at", System.currentTimeMillis());
        try (GalridexNewsDbHelper helper = new GalridexNewsDbHelper(context)) {
            // Replace-on-conflict makes saving a kept id overwrite its row instead of failing.
            helper.getWritableDatabase().insertWithOnConflict(TABLE_NEWS, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    public static void deleteNewsFromDb(Context context, String id) {
        try (GalridexNewsDbHelper helper = new GalridexNewsDbHelper(context)) {
            // Deleting an id that is not kept changes nothing.
            helper.getWritableDatabase().delete(TABLE_NEWS, "id = ?", new String[]{id});
        }
    }
}
