/*
 * Keeps the shopping cart as a list of order entries and shows it in a dialog that has continue,
 * checkout and close controls. getInstance lazily creates a shared instance, and any other
 * instance that attaches takes over the earlier instance's list, so items added before the dialog
 * opens still show up. onCreateView works out the currency symbol and which row layout to use,
 * then wires the buttons: checkout goes to billing if the session is logged in, and to the login
 * screen otherwise. OrderAdapter draws each entry with its price, discount, subtotal and image,
 * and its overflow menu removes an entry, refreshing the count or closing the dialog when the cart
 * becomes empty.
 */
package com.galridex.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.DialogFragment;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import java.text.NumberFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Objects;

public class ShoppingCartFragment extends DialogFragment {
    /**
     * The shared instance. getInstance creates it when it is null, and onAttach replaces it with
     * whichever instance attaches.
     */
    private static ShoppingCartFragment mInstance;
    private Context mContext;
    private Activity parent;
    private LayoutInflater mInflater;
    private ListView shoppingCartOrdersListView;
    private TextView cartCountTextview;
    /**
     * The cart itself. It is changed by addItemToCart, updateCart, clearCart and the row Remove
     * menu, and is handed on by reference when another instance attaches.
     */
    private ArrayList<ShoppingCartOrderEntity> mOrderList = new ArrayList<>();
    public OrderAdapter mAdapter;
    private SessionUtility session;
    private GlideRequests mGlideRequests;
    private ApplicationLevel mApp;
    /**
     * Set to the US locale in onAttach so that discount strings parse with a dot as the decimal
     * separator, for example "12.5" becomes 12.5.
     */
    private NumberFormat nf;
    private String mCurrencySymbol = "";
    /**
     * Chooses between the course row layout and the product row layout. It is recomputed in
     * onCreateView before any row is inflated.
     */
    private boolean isCoursePlatform=true;

    public static synchronized ShoppingCartFragment getInstance() {
        if (mInstance == null)
            mInstance = new ShoppingCartFragment();
        return mInstance;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The new instance points at the same list object as the old one, so the items stay in the
        // cart when the fragment is recreated.
        if (mInstance != null && mInstance != this)
            mOrderList = mInstance.mOrderList;
        mInstance = this;
        parent = activity;

        mApp = ApplicationLevel.getInstance();
        nf = NumberFormat.getInstance(Locale.US);

    }

    public ArrayList<ShoppingCartOrderEntity> getCartItems() {
        return mOrderList;
    }

    public void clearCart() {
        mOrderList.clear();
    }

    public boolean isCartEmpty() {
        // True only when the list holds zero entries.
        return mOrderList.size() == 0 ? true : false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflater comes from the attached activity and is kept in mInflater, because the
        // adapter reuses it for every row.
        mInflater = LayoutInflater.from(parent);
        View view = mInflater.inflate(R.layout.shoppinng_cart_fragment, container, false);
        mContext = parent;

        session = SessionUtility.getInstance(mContext);



        String packageName=getResources().getString(R.string.packageName);
        // Course layout is used if the session says so or if the packageName resource contains the
        // fixed substring.
        isCoursePlatform= session.isCoursePlatform()||packageName.contains("suraasa");
        mCurrencySymbol = session.getCurrencySymbol();
        // An empty symbol from the session falls back to the currency_symbol resource.
        if (mCurrencySymbol.isEmpty()) {
            mCurrencySymbol = mContext.getResources().getString(R.string.currency_symbol);
        }
        mGlideRequests = GlideApp.with(mContext);
        getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog do not close it, so it is closed by its own buttons.
        getDialog().setCanceledOnTouchOutside(false);
        ImageView closeCartImageView = (ImageView) view.findViewById(R.id.close_cart_dialog);
        cartCountTextview = (TextView) view.findViewById(R.id.cart_count_textview);
        shoppingCartOrdersListView = (ListView) view.findViewById(R.id.shopping_cart_orders_listview);
        Button continueShoppingButton = (Button) view.findViewById(R.id.btn_continue_shopping);
        Button checkoutButton = (Button) view.findViewById(R.id.btn_checkout);


        continueShoppingButton.setText(ApplicationLevel.getInstance().getSpString(R.string.continuebrowsing, "continuebrowsing"));
        checkoutButton.setText(ApplicationLevel.getInstance().getSpString(R.string.checkout, "checkout"));
        // The count reflects the list size when the view is created; it is only refreshed here and
        // after a removal.
        cartCountTextview.setText(mApp.getSpString(R.string.cart_item_count, "cart_item_count", mOrderList.size()));

        mAdapter = new OrderAdapter();
        shoppingCartOrdersListView.setAdapter(mAdapter);

        continueShoppingButton.setOnClickListener((view12) -> {
            // Continue browsing also finishes the host activity, but only when that host is a
            // StoreCourseDetailActivity.
            if (parent != null && parent instanceof StoreCourseDetailActivity) {
                parent.finish();
            }
            getDialog().dismiss();
        });

        checkoutButton.setOnClickListener((view1) -> {
            getDialog().dismiss();
            if (session.isLoggedIn()) {
                startActivity(new Intent(getDialog().getOwnerActivity(), BillingDetailsActivity.class));
            } else {
                Toast.makeText(mContext, mApp.getSpString(R.string.login_alert_on_checkout, "login_alert_on_checkout"), Toast.LENGTH_LONG).show();
                Intent intent = new Intent(mContext, LoginScreenActivity.class);
                // The flag is passed as the string "true", not as a boolean extra.
                intent.putExtra("IS_CART_READY", "true");
                Utility.mRestartHomeScreen = true;
                mContext.startActivity(intent);
            }
        });

        closeCartImageView.setOnClickListener((view13) -> getDialog().dismiss());
        return view;
    }

    /**
     * Appends a new entry without checking for duplicates, so adding the same courseId twice gives
     * two rows. The id argument is stored as the item's JSON object, and courseId becomes its item
     * id. The list is not redrawn here.
     */
    public void addItemToCart(String id, String discount, String image, String itemName, String mrp, String subTotal, String priceWithoutTax, String courseId, String type) {
        ShoppingCartOrderEntity item = new ShoppingCartOrderEntity();
        item.setItemJsonObject(id);
        item.setDiscount(discount);
        item.setImageSrc(image);
        item.setItemName(itemName);
        item.setMrp(mrp);
        item.setPriceWithoutTax(priceWithoutTax);
        item.setSubTotal(subTotal);
        item.setItemId(courseId);
        item.setItemType(type);
        mOrderList.add(item);
    }

    /**
     * Finds the first entry whose item id equals courseId, overwrites its fields and stops. If
     * nothing matches, the cart is left as it was.
     */
    public void updateCart(String id, String discount, String image, String itemName, String mrp, String subTotal, String priceWithoutTax, String courseId, String type) {
        for (ShoppingCartOrderEntity item : mOrderList) {
            if (item.getItemId().equals(courseId)){
                item.setItemJsonObject(id);
                item.setDiscount(discount);
                item.setImageSrc(image);
                item.setItemName(itemName);
                item.setMrp(mrp);
                item.setPriceWithoutTax(priceWithoutTax);
                item.setSubTotal(subTotal);
                item.setItemId(courseId);
                item.setItemType(type);
                break;
            }
        }
    }

    /**
     * Reads mOrderList directly and uses the row position as the item id, so the rows follow
     * whatever the list holds when the list view redraws.
     */
    public class OrderAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return mOrderList.size();
        }

        @Override
        public ShoppingCartOrderEntity getItem(int i) {
            return mOrderList.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            ViewHolder holder = null;
            // A row view is inflated only when none is recycled, and its holder is cached in the
            // view's tag. The layout is fixed at inflation time by isCoursePlatform.
            if (view == null) {
                if(isCoursePlatform) {
                            // Inflate the layout for store courses
                    view = mInflater.inflate(R.layout.shopping_cart_order_course_item, null);
                }
                else{
                    // Inflate the layout for store products
                    view = mInflater.inflate(R.layout.shopping_cart_order_item, null);
                }

                holder = new ViewHolder(view);
                view.setTag(holder);
            } else
                holder = (ViewHolder) view.getTag();

            // A discount that cannot be parsed leaves 0, so the row shows no discount. Parsing
            // stops at the first character that is not part of a number, so "10%" gives 10. A
            // value such as 12.5 is shown as " (13% off)" through Math.round.
            double discount = 0;
            try {
                Number number = nf.parse(mOrderList.get(i).getDiscount());
                Objects.requireNonNull(number);
                discount = number.doubleValue();
            } catch (ParseException e) {
                e.printStackTrace();
            }
            holder.itemNameTextView.setText(mOrderList.get(i).getItemName());
            holder.mrpTextView.setText(mApp.getSpString(R.string.mrp, "mrp", mOrderList.get(i).getMrp()));
            if (discount > 0) {
                holder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(i).getMrp());
                holder.mrpTextView.setPaintFlags(holder.mrpTextView.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);
                holder.discountTextView.setText(" (" + Math.round(discount) + "% off)");
            } else {
                holder.mrpTextView.setText(mCurrencySymbol + mOrderList.get(i).getMrp());
                // The strike-through is cleared explicitly because a recycled view may still carry
                // it from a discounted row.
                holder.mrpTextView.setPaintFlags(holder.mrpTextView.getPaintFlags() & ~Paint.STRIKE_THRU_TEXT_FLAG);
                holder.discountTextView.setText("");
            }
            // When priceWithoutTax is null, the " (incl taxes)" suffix is left off the subtotal.
            if (mOrderList.get(i).getPriceWithoutTax() != null)
                holder.subTotalTextView.setText(mApp.getSpString(R.string.sub_total, "sub_total", mOrderList.get(i).getSubTotal() + " (incl taxes)"));
            else
                holder.subTotalTextView.setText(mApp.getSpString(R.string.sub_total, "sub_total", mOrderList.get(i).getSubTotal()));

            // The row position is stored on the view because holders are reused; the click handler
            // reads it back, not the captured i.
            holder.overFlowMenuImageView.setTag(i);
            holder.overFlowMenuImageView.setOnClickListener(view1 -> {
                Integer pos = (Integer) view1.getTag();

                ApplicationLevel applicationLevel = ApplicationLevel.getInstance();

                PopupMenu popupMenu = new PopupMenu(mContext, view1);
                android.view.MenuInflater inflater1 = popupMenu.getMenuInflater();

                inflater1.inflate(R.menu.overflow_menu_remove_item_from_cart, popupMenu.getMenu());
                popupMenu.getMenu().getItem(0).setTitle(applicationLevel.getSpString(R.string.remove, "remove"));
                popupMenu.show();

                // Set a listener so we are notified if a menu item is clicked
                popupMenu.setOnMenuItemClickListener(menuItem -> {
                        // The (int) unboxing picks List.remove(int index) rather than
                        // remove(Object), so the entry at that position is the one removed.
                        mOrderList.remove((int) pos);
                        if (mOrderList.size() > 0) {
                            cartCountTextview.setText(applicationLevel.getSpString(R.string.cart_item_count, "cart_item_count", mOrderList.size()));
                            // Setting the same adapter again makes the list view rebuild its rows
                            // from the shortened list.
                            shoppingCartOrdersListView.setAdapter(mAdapter);
                        } else {
                    // Removing the last entry closes the dialog and shows the "no items" toast
                    // instead of an empty list.
                    getDialog().dismiss();
                    Toast.makeText(mContext, applicationLevel.getSpString(R.string.cartnoitems, "cartnoitems"), Toast.LENGTH_SHORT).show();
                        }

                        // Asks the host activity to rebuild its options menu now that the cart has
                        // changed.
                        getDialog().getOwnerActivity().invalidateOptionsMenu();
                        return false;
                    });
            });

            // Glide uses no_cover when the image source is null (fallback) and also when loading
            // fails (error).
            mGlideRequests.load(mOrderList.get(i).getImageSrc())
                    .fallback(R.drawable.no_cover)
                    .error(R.drawable.no_cover)
                    .transition(DrawableTransitionOptions.withCrossFade())
                    .into(holder.thumbnail);

            return view;
        }

        /**
         * Caches the row's child views so that recycled rows skip findViewById.
         */
        class ViewHolder {
            TextView itemNameTextView;
            TextView discountTextView;
            TextView subTotalTextView;
            TextView mrpTextView;
            ImageView overFlowMenuImageView;
            ImageView thumbnail;


            ViewHolder(View v) {
                itemNameTextView = v.findViewById(R.id.order_item_name);
                mrpTextView = v.findViewById(R.id.order_item_mrp);
                discountTextView = v.findViewById(R.id.order_item_discount);
                subTotalTextView = v.findViewById(R.id.order_item_subtotal);
                thumbnail = v.findViewById(R.id.order_item_image);
                overFlowMenuImageView = v.findViewById(R.id.order_item_remove_image);
            }

        }
    }
}
