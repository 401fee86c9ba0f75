/*
 * Shows one book's annotations in a BookmarksFragment and collects the ids of annotations deleted
 * while it is open. The fragment reports each deletion through onBookmarkDeleted, which appends
 * the id and resets the activity result. The list is saved with the instance state and replayed on
 * recreation, so the result survives a rotation.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.BookmarksFragment;

import java.util.ArrayList;

/**
 * The annotations of one book (BOOK_ID_EXIST), opened by the reader for a result: a tapped
 * annotation comes back with result code 1 (see BookmarksFragment); otherwise, once one was
 * deleted, with RESULT_BOOKMARKS_DELETED and the deleted ids in DELETED_BOOKMARK_IDS.
 */
public class AnnotationsActivity2 extends AppCompatActivity {

    public static final int RESULT_BOOKMARKS_DELETED = 2;
    /**
     * Grows for the life of the activity and is never cleared. Ids are appended in deletion order
     * without a duplicate check.
     */
    private final ArrayList<String> mDeletedBookmarkIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_annotations);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(ApplicationLevel.getInstance().getSpString(R.string.annotations, "annotations"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }

        // Replaying through onBookmarkDeleted rebuilds the activity result as well as the list,
        // because the result set on the previous instance does not carry over to the new one.
        if (savedInstanceState != null) {
            ArrayList<String> deleted = savedInstanceState.getStringArrayList("DELETED_BOOKMARK_IDS");
            if (deleted != null) {
                for (String bookmarkId : deleted) {
                    onBookmarkDeleted(bookmarkId);
                }
            }
        }

        // Added only on first creation. On recreation the fragment manager has already restored
        // the fragment, and a second replace would drop it along with its state.
        if (savedInstanceState == null) {
            BookmarksFragment fragment = new BookmarksFragment();
            Bundle args = new Bundle();
            args.putString("BOOK_ID_EXIST", getIntent().getStringExtra("BOOK_ID_EXIST"));
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.annotations_container, fragment).commit();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putStringArrayList("DELETED_BOOKMARK_IDS", mDeletedBookmarkIds);
    }

    public void onBookmarkDeleted(String bookmarkId) {
        mDeletedBookmarkIds.add(bookmarkId);
        Intent intent = new Intent();
        // The whole list goes out each time, so the last call wins: after deleting a and then b,
        // the result carries [a, b].
        intent.putStringArrayListExtra("DELETED_BOOKMARK_IDS", mDeletedBookmarkIds);
        setResult(RESULT_BOOKMARKS_DELETED, intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
