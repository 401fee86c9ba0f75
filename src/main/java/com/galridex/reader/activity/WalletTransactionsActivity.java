/*
 * Builds a two-tab wallet screen: a ViewPager whose adapter makes one MyWalletTransactionsFragment
 * per tab, linked to the TabLayout. onCreate must set mApp and mCreditLabel before it creates the
 * adapter, because the adapter's titles and each fragment's arguments read them. The back key and
 * the toolbar's up arrow share one path. When this is the last activity in the stack, that path
 * first opens HomeScreenActivity on the default landing tab.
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
import com.galridex.reader.fragments.MyWalletTransactionsFragment;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Spc;
import com.galridex.reader.utility.Utility;

/**
 * The user's wallet: all its credits and debits with the balance after each, and the credits
 * that are still unused, soonest to expire first.
 */
public class WalletTransactionsActivity extends AppCompatActivity {

    private ApplicationLevel mApp;
    private String mCreditLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet_transactions);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mApp = ApplicationLevel.getInstance();
        // Read once here and passed to every tab fragment as its credit label.
        mCreditLabel = SessionUtility.getInstance(this).getOrgCreditsAlias();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(mApp.getSpString(R.string.my_wallet, "my_wallet"));
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeButtonEnabled(true);
        }
        ViewPager viewPager = findViewById(R.id.wallet_viewpager);
        // The adapter must be created after mApp is set, because its TITLES field is filled at
        // construction.
        viewPager.setAdapter(new WalletPagerAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(viewPager);
    }

    @Override
    public void onBackPressed() {
        // Opened from a notification, this may be the only screen: go back to the home screen.
        if (Utility.isLastActivityInStack(this)) {
            Intent intent = new Intent(this, HomeScreenActivity.class);
            intent.putExtra("GO_TO_TAB", Utility.getDefaultLandingTab(this));
            startActivity(intent);
        }
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Routes the up arrow through onBackPressed, so the home screen fallback applies to it
            // as well.
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private class WalletPagerAdapter extends FragmentPagerAdapter {

        private final String[] TITLES = new String[]{mApp.getSpString(R.string.all, "all"),
                mApp.getSpString(R.string.expiring, "expiring")};

        WalletPagerAdapter(FragmentManager fm) {
            // With this behavior only the visible tab's fragment is resumed, and the other tab's
            // fragment is held at a lower lifecycle state.
            super(fm, FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            // Returns a new fragment on each call, and the two tabs differ only by their
            // arguments. For example, position 1 gets IS_EXPIRING true and position 0 gets false,
            // and both get the same credit label.
            Fragment fragment = new MyWalletTransactionsFragment();
            Bundle bundle = new Bundle();
            bundle.putBoolean(Spc.IS_EXPIRING, position == 1);
            bundle.putString(Spc.ORG_CREDIT_LABEL, mCreditLabel);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public int getCount() {
            // Two tabs, matching positions 0 and 1, which getItem tells apart.
            return TITLES.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Position is always 0 or 1 here, because getCount bounds it to the TITLES array.
            return TITLES[position];
        }
    }
}
