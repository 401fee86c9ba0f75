/*
 * Shows a store item's table of contents as a collapsible tree. The JSON in the BOOK_TOC extra is
 * walked recursively: every entry gets a sequential id from rowId, is linked to its parent in a
 * TreeBuilder, and is recorded in tocList as "id#label". The adapter receives the shared manager,
 * tocList and the deepest level seen. LEVEL_NUMBER is static, so onDestroy resets it.
 */
package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.TocListAdapter;
import com.galridex.reader.customviews.treeviews.InMemoryTreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeBuilder;
import com.galridex.reader.customviews.treeviews.TreeStateManager;
import com.galridex.reader.customviews.treeviews.TreeViewList;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreBookTocDetailActivity extends AppCompatActivity {

    private Toolbar mToolbar;
    private static String bookId = "";
    /**
     * This is static, so it outlives the activity. It only grows while parsing, which is why
     * onDestroy puts it back to 1 for the next table of contents.
     */
    private static int LEVEL_NUMBER = 1;
    private TocListAdapter tocAdapter;
    private TreeViewList treeView;
    /**
     * This starts at 1 and is incremented before each use, so the first top-level entry gets id 2.
     */
    long rowId = 1;
    private TreeStateManager<Long> manager = null;
    private TreeBuilder<Long> treeBuilder = null;
    Map<Long, String> tocList = new HashMap<>();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.store_toc_fragment);
        treeView = (TreeViewList) findViewById(R.id.store_main_tree_view);
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(mToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle(getIntent().getStringExtra("BOOK_TITLE"));
        getSupportActionBar().setHomeAsUpIndicator(getResources().getDrawable(R.drawable.ic_clear));
        manager = new InMemoryTreeStateManager<>();
        treeBuilder = new TreeBuilder<>(manager);
        treeView.setDivider(null);
        parseTocResponse(getIntent().getStringExtra("BOOK_TOC"));
        try {
            // The adapter is built after parsing, so it sees the final depth and ids. If
            // construction fails, the method returns and the tree shows no adapter.
            tocAdapter = new TocListAdapter(StoreBookTocDetailActivity.this, manager, LEVEL_NUMBER, (HashMap<Long, String>) tocList);
            treeView.setAdapter(tocAdapter);
            treeView.setCollapsible(true);
        } catch (Exception e) {
            return;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * For entries A(with children B, C) and D, the ids are A=2, B=3, C=4 and D=5, and LEVEL_NUMBER
     * becomes 2. An exception stops the loop, but entries already added remain.
     */
    public void parseTocResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            JSONArray tocArray = jsonObject.getJSONArray("toc");
            for (int i = 0; i < tocArray.length(); i++) {
                JSONObject tocObject = tocArray.getJSONObject(i);
                rowId++;
                // makeToc advances rowId, so keep the id of this top-level node
                long topNodeId = rowId;
                treeBuilder.sequentiallyAddNextNode(topNodeId, 0);
                tocList.put(rowId, tocObject.getString("id") + "#" + tocObject.getString("label"));
                if (!tocObject.isNull("branch")) {
                    makeToc(tocObject, rowId, 1);
                }
                // Each top-level node is collapsed only after all of its descendants have been
                // added, so the tree opens showing only the top level.
                manager.collapseChildren(topNodeId);
            }

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }



    /**
     * child is the parent's depth, and the increment gives this branch's depth, which raises
     * LEVEL_NUMBER when it is deeper.
     */
    public void makeToc(JSONObject result, long parentId, int child) {
        ++child;
        if (child > LEVEL_NUMBER)
            LEVEL_NUMBER = child;
        try {
            // Reading "branch" with getString and reparsing it accepts both a nested array and a
            // string holding JSON. A parse failure abandons only the rest of this branch; the
            // caller's loop carries on.
            JSONArray branch = new JSONArray(result.getString("branch"));
            for (int i = 0; i < branch.length(); i++) {
                JSONObject branchObject = branch.getJSONObject(i);
                rowId = rowId + 1;
                treeBuilder.addRelation(parentId, rowId);
                tocList.put(rowId, branchObject.getString("id") + "#" + branchObject.getString("label"));
                if (!branchObject.isNull("branch")) {
                    makeToc(branchObject, rowId, child);
                }
            }
        } catch (NumberFormatException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroy() {
        manager = null;
        treeBuilder = null;
        treeView = null;
        tocAdapter = null;
        tocList = null;
        // LEVEL_NUMBER is reset because it is static and would otherwise carry this tree's depth
        // into the next instance.
        LEVEL_NUMBER = 1;
        super.onDestroy();
    }
}
