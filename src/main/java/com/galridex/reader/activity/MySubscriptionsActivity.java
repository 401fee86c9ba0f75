/*
 * Hosts three MySubscriptionsFragment tabs (all, active, inactive) in a ViewPager linked to a
 * TabLayout. Each fragment receives an ITEM_TYPE argument from a string resource, and back
 * navigation opens the home screen first when this is the last activity in the task.
 */
package com.galridex.reader.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.fragments.MySubscriptionsFragment;
import com.galridex.reader.utility.Utility;

public class MySubscriptionsActivity extends AppCompatActivity {

    private ApplicationLevel mApp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_category);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        ViewPager mViewPager = findViewById(R.id.store_category_viewpager);
        // A limit of 3 on each side keeps all three tab fragments alive while swiping.
        mViewPager.setOffscreenPageLimit(3);
        SubscriptionsPagerAdapter pagerAdapter =
                new SubscriptionsPagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        TabLayout tabLayout = findViewById(R.id.tabs);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(ApplicationLevel.getInstance().getSpString(R.string.subscriptions, "subscriptions"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        mViewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    @Override
    public void onBackPressed() {
        // When nothing sits below this activity, HomeScreenActivity opens on the default landing
        // tab before this one finishes, so back does not leave the app.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", Utility.getDefaultLandingTab(this));
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /*
     * Adapter
     */
    private class SubscriptionsPagerAdapter extends FragmentPagerAdapter {
        /**
         * Tab labels use getSpString with fallback keys, while getItem passes plain getString
         * values as each fragment's ITEM_TYPE.
         */
        private final String[] TITLES = new String[]{mApp.getSpString(R.string.all, "all"), mApp.getSpString(R.string.active, "active"),
                mApp.getSpString(R.string.inactive, "inactive")};

        public SubscriptionsPagerAdapter(final FragmentManager fm, final int behaviour) {
            super(fm, behaviour);
        }

        @Override
        public Fragment getItem(final int position) {
            Fragment resultFragment = null;

            switch (position) {
                case 0:
                    resultFragment = new MySubscriptionsFragment();
                    Bundle bundle1 = new Bundle();
                    bundle1.putString("ITEM_TYPE", getString(R.string.all));
                    resultFragment.setArguments(bundle1);
                    return resultFragment;
                case 1:
                    resultFragment = new MySubscriptionsFragment();
                    Bundle bundle2 = new Bundle();
                    bundle2.putString("ITEM_TYPE", getString(R.string.active));
                    resultFragment.setArguments(bundle2);
                    return resultFragment;
                case 2:
                    resultFragment = new MySubscriptionsFragment();
                    Bundle bundle3 = new Bundle();
                    bundle3.putString("ITEM_TYPE", getString(R.string.inactive));
                    resultFragment.setArguments(bundle3);
                    return resultFragment;
            }

            return resultFragment;
        }

        @Override
        public int getCount() {
            // Three, one per entry in TITLES.
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return TITLES[position];
        }
    }
}
