/*
 * Handles clicks on store overflow icons by reading the BookEntity from the clicked view's tag and
 * showing a popup menu. The first item is titled "Add To Library" for free books, or "Buy", the
 * currency symbol and the price otherwise. Choosing the buy item adds the book to the cart and
 * refreshes the host activity's options menu.
 */
package com.galridex.reader.listeners;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.ShoppingCartUtil;

public class StoreOverflowMenuIconClickListener implements View.OnClickListener{
    private Context mContext;
    private String mCurrencySymbol;

    public StoreOverflowMenuIconClickListener(Context context){
        this.mContext = context;
        mCurrencySymbol = SessionUtility.getInstance(mContext).getCurrencySymbol();
        // An empty symbol from the session falls back to the app's currency_symbol resource.
        if(mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
        }
    }

    @Override
    public void onClick(View v) {
        // Precondition: the clicked view's tag holds the BookEntity to act on.
        final BookEntity bookEntity = (BookEntity)v.getTag();
        PopupMenu popup = new PopupMenu(mContext, v, Gravity.CENTER);
        final MenuInflater inflater = popup.getMenuInflater();
        inflater.inflate(R.menu.overflow_menu_store, popup.getMenu());
        // Only the exact string "0" counts as free. A price of "0.00" would still show "Buy" with
        // that price.
        if(bookEntity.getPrice().equals("0") || bookEntity.getMrp().equals("0")){
            popup.getMenu().getItem(0).setTitle("Add To Library");
        }else{
            popup.getMenu().getItem(0).setTitle("Buy" + " "+ mCurrencySymbol + " " + bookEntity.getPrice());
        }

        popup.show();
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                // Only the buy item acts. mContext must be an Activity for the cast that follows,
                // and returning false leaves the click unconsumed.
                if(item.getItemId() == R.id.menu_store_buy){
                    ShoppingCartUtil.addProductToCart(bookEntity,mContext,false);
                    ((Activity)mContext).invalidateOptionsMenu();
                }
                return false;
            }
        });
    }


}
