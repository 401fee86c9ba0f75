package com.galridex.reader.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.StoreAssessmentDetailViewPagerAdapter;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;
import com.google.android.material.tabs.TabLayout;

/**
 * Store page of a test, given whole as the BOOK_Entity extra: title, question count, price and
 * buy button, and its description (loaded by web URL) below.
 */
public class StoreAssessmentDetailActivity extends AppCompatActivity {

    private BookEntity mBook;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_store_item_detail);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        mBook = (BookEntity) getIntent().getSerializableExtra("BOOK_Entity");
        if (mBook == null) {
            finish();
            return;
        }
        ApplicationLevel app = ApplicationLevel.getInstance();
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(mBook.getTitle());
        }
        findViewById(R.id.item_detail_progress_bar).setVisibility(View.GONE);
        findViewById(R.id.item_detail_content).setVisibility(View.VISIBLE);
        ((TextView) findViewById(R.id.item_title)).setText(mBook.getTitle());
        TextView subTitle = findViewById(R.id.item_sub_title);
        if (mBook.getTotalQuestionCount() != null && mBook.getTotalQuestionCount().length() > 0) {
            subTitle.setText(app.getSpString(R.string.questionscount, "questionscount", mBook.getTotalQuestionCount()));
        } else {
            subTitle.setText(mBook.getPublisher());
        }
        GlideApp.with(this).load(mBook.getThumbnailUrl()).into((ImageView) findViewById(R.id.item_cover_image));

        Button buyButton = findViewById(R.id.item_buy_button);
        if (mBook.getPrice().equals("0") || mBook.getMrp().equals("0")) {
            buyButton.setText(app.getSpString(R.string.add_to_cart, "add_to_cart"));
        } else {
            String currencySymbol = SessionUtility.getInstance(this).getCurrencySymbol();
            if (currencySymbol.isEmpty()) {
                currencySymbol = getString(R.string.currency_symbol);
            }
            buyButton.setText(app.getSpString(R.string.buy_button_lable, "buy_button_lable", currencySymbol, mBook.getPrice()));
        }
        buyButton.setOnClickListener(view -> ShoppingCartUtil.addProductToCart(mBook, this, false));

        ViewPager viewPager = findViewById(R.id.item_detail_viewpager);
        TabLayout tabs = findViewById(R.id.item_detail_tabs);
        viewPager.setAdapter(new StoreAssessmentDetailViewPagerAdapter(getSupportFragmentManager(), mBook.getWebUrlId()));
        tabs.setupWithViewPager(viewPager);
        viewPager.setVisibility(View.VISIBLE);
        tabs.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
