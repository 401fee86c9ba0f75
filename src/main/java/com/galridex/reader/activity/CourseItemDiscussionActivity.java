/*
 * Shows the discussion feed for one course item, or for the whole course when no item id is given,
 * by hosting a DiscussionFragment set up from the intent's extras. A table-of-contents item passed
 * as ITEM overrides ITEM_ID and ITEM_TITLE. It also supplies the discussion type and an optional
 * HTML instruction shown above the feed.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.fragments.DiscussionFragment;

/**
 * The discussion of a course item, or of the whole course when ITEM_ID is empty. A discussion
 * item of the table of contents comes as ITEM, with the instruction for the post it asks for;
 * other screens pass ITEM_ID and ITEM_TITLE.
 */
public class CourseItemDiscussionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_course_item_discussion);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (getSupportActionBar() != null) getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        Intent intent = getIntent();
        String itemId = intent.getStringExtra("ITEM_ID");
        String title = intent.getStringExtra("ITEM_TITLE");
        // Stays empty unless an ITEM is passed, so discussions opened from other screens send no
        // type.
        String discussionType = "";
        CourseTocItem item = (CourseTocItem) intent.getSerializableExtra("ITEM");
        if (item != null) {
            itemId = item.getId();
            title = item.getTitle();
            discussionType = item.getType();
            String instruction = item.getPostInstruction();
            if (instruction != null && !instruction.isEmpty()) {
                TextView instructionView = findViewById(R.id.discussion_instruction);
                // The instruction is HTML and is rendered with its markup rather than shown as raw
                // tags; the view stays hidden when the instruction is null or empty.
                instructionView.setText(Html.fromHtml(instruction));
                instructionView.setVisibility(View.VISIBLE);
            }
        }
        setTitle(title != null ? title : "");

        // After recreation the fragment manager restores the fragment by itself, and adding it
        // again here would stack a second copy.
        if (savedInstanceState == null) {
            Bundle args = new Bundle();
            args.putString("FEED_TYPE", "All");
            args.putBoolean("FROM_COURSE_TAB", true);
            args.putBoolean("IS_DOWNLOADED", intent.getBooleanExtra("IS_DOWNLOADED", false));
            args.putBoolean("IS_SAMPLE", intent.getBooleanExtra("IS_SAMPLE", false));
            args.putString("CIRCLE_ID", "");
            args.putString("COURSE_ID", intent.getStringExtra("COURSE_ID"));
            // A null item id is sent as "", which stands for the discussion of the whole course.
            args.putString("ITEM_ID", itemId != null ? itemId : "");
            args.putString("DISCUSSION_TYPE", discussionType);
            DiscussionFragment fragment = new DiscussionFragment();
            fragment.setArguments(args);
            getSupportFragmentManager().beginTransaction().replace(R.id.discussion_fragment_container, fragment).commit();
        }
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
