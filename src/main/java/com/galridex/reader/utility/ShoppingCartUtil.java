/*
 * Routes a store item into the user's library or into the shopping cart, depending on whether it
 * is free. An item counts as free when its price or MRP string is exactly "0". Free items are
 * added directly for logged-in users, or a login or sign-up dialog is shown. Paid items are placed
 * in the shared cart fragment, which is then shown. Both routes log an app event through the
 * Facebook SDK. startRecurringPayment separately copies the first price variant onto the item and
 * opens billing.
 */
package com.galridex.reader.utility;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.FragmentActivity;

import com.facebook.appevents.AppEventsConstants;
import com.facebook.appevents.AppEventsLogger;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ProductVariant;
import com.galridex.reader.entities.ShoppingCartOrderEntity;
import com.galridex.reader.entities.ValidityVariant;
import com.galridex.reader.fragments.ShoppingCartFragment;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

public class ShoppingCartUtil {

    /**
     * Shows the store overflow menu anchored on view. The first item is titled with the
     * add-to-cart label for free items, or with the buy label filled with currency and price
     * otherwise.
     */
    public static void overflowMenuItemClicked(final BookEntity entity, final Context context, final boolean isBookEntity,
                                               View view, final String currency) {

        PopupMenu popupMenu = new PopupMenu(context, view, Gravity.CENTER);
        popupMenu.getMenuInflater().inflate(R.menu.overflow_menu_store, popupMenu.getMenu());

        final ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        if(entity.getPrice().equals("0") || entity.getMrp().equals("0")) {
            popupMenu.getMenu().getItem(0).setTitle(applicationLevel.getSpString(R.string.add_to_cart, "add_to_cart"));
        } else {
            String menuItemTitle = applicationLevel.getSpString(R.string.buy_button_lable, "buy_button_lable", currency, entity.getPrice());
            popupMenu.getMenu().getItem(0).setTitle(menuItemTitle);
        }
        popupMenu.show();

        popupMenu.setOnMenuItemClickListener(item -> {

            if (item.getItemId() == R.id.menu_store_buy) {
                // Only the buy item is handled. The context is cast to Activity, so it must be
                // one, and its options menu is rebuilt after the cart changes.
                addProductToCart(entity, context, isBookEntity);
                ((Activity) context).invalidateOptionsMenu();
            }
            return false;
        });

    }

    public static void addProductToCart(BookEntity entity, Context context, boolean isBookEntity) {

        if(entity == null) return;
        final ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
        // The test compares exact strings: "0" takes the free route, but "0.00" takes the paid
        // route and is parsed there as 0.0.
        if(entity.getPrice().equals("0") || entity.getMrp().equals("0"))
        {
            boolean isUserLoggedIn = SessionUtility.getInstance(context).isLoggedIn();
            if(isUserLoggedIn) {
                // Product types without a case, such as "courses", keep the default "addCourse"
                // action.
                String methodAction = "addCourse";
                switch (entity.getProductType()) {
                    case "eBooks":
                        methodAction = "addBook";
                        break;
                    case "videos":
                        methodAction = "addVideo";
                        break;
                    case "packages":
                        methodAction = "addPackage";
                        break;
                    case "assessments":
                        methodAction = "addAssessment";
                        break;
                }

                if(applicationLevel.getSessionId()!=null && !applicationLevel.getSessionId().isEmpty()) {
                    new AddProductToLibrary(context, false, entity, methodAction).execute();
                } else {
                    new AddProductToLibrary(context, true, entity, methodAction).execute();
                }
                logTrialFbEvent(context, SessionUtility.getInstance(context).getCurrencyCode(), entity.getBookId());
            } else {

                // An unlisted product type leaves the dialog title empty.
                String dialogTitle = "";
                switch (entity.getProductType()) {
                    case "eBooks":
                        dialogTitle = applicationLevel.getSpString(R.string.add_book_to_library, "add_book_to_library");
                        break;
                    case "videos":
                        dialogTitle = applicationLevel.getSpString(R.string.add_video_to_library, "add_video_to_library");
                        break;
                    case "packages":
                        dialogTitle = applicationLevel.getSpString(R.string.add_package_to_library, "add_package_to_library");
                        break;
                    case "courses":
                        dialogTitle = applicationLevel.getSpString(R.string.add_course_to_library, "add_course_to_library");
                        break;
                    case "assessments":
                        dialogTitle = applicationLevel.getSpString(R.string.add_test_to_library, "add_test_to_library");
                        break;
                }

                // Both buttons set Utility.mRestartHomeScreen before leaving and pass
                // IS_CART_READY and BOOK_ENTITY_FLAG. COURSE_WEB_URL is added only for book
                // entities.
                new AlertDialog.Builder(context)
                        .setTitle(dialogTitle)
                        .setMessage(applicationLevel.getSpString(R.string.add_free_item_to_library_message, "add_free_item_to_library_message"))
                        .setCancelable(true)
                        .setNeutralButton(applicationLevel.getSpString(R.string.login, "login"), (dialog, which) -> {
                            dialog.dismiss();
                            Utility.mRestartHomeScreen = true;
                            Intent intent = new Intent(context, LoginScreenActivity.class);
                            intent.putExtra("IS_CART_READY", "false");
                            intent.putExtra("BOOK_ENTITY_FLAG", isBookEntity);
                            if (isBookEntity) intent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
                            context.startActivity(intent);
                        })
                        .setNegativeButton(applicationLevel.getSpString(R.string.sign_up, "sign_up"), (dialog, which) -> {
                            dialog.dismiss();
                            Utility.mRestartHomeScreen = true;
                            Intent sginUpIntent = new Intent(context, UserSignUpActivity.class);
                            sginUpIntent.putExtra("IS_CART_READY", "false");
                            sginUpIntent.putExtra("BOOK_ENTITY_FLAG", isBookEntity);
                            if (isBookEntity) sginUpIntent.putExtra("COURSE_WEB_URL", entity.getWebUrlId());
                            context.startActivity(sginUpIntent);
                        })
                        .show();
            }
        } else {

            ShoppingCartFragment fragment = ShoppingCartFragment.getInstance();
            // The cart dialog is a single shared fragment. If it is already added, the method
            // returns before logging or changing the cart, so a repeated tap does nothing.
            if(fragment.isAdded()) return;
            String currency = SessionUtility.getInstance(context).getCurrencyCode();
            // The price must parse as a number here; a non-numeric price throws
            // NumberFormatException before the cart is touched.
            double price = Double.parseDouble(entity.getPrice());
            String entityId = entity.getBookId();
            logFbEvent(context, currency, price, entityId);
            // containsItem stays true only while no cart item has this id; a match sets it to
            // false.
            boolean containsItem = true;

            if(!fragment.isCartEmpty()) {
                List<ShoppingCartOrderEntity> list = fragment.getCartItems();
                for (ShoppingCartOrderEntity item : list) {
                    if(item.getItemId().equals(entity.getBookId()))
                        containsItem = false;
                }
                // A new item is appended. An item already in the cart is passed to updateCart only
                // when it allows subscription; otherwise the cart is left as it is and just shown.
                if(containsItem) {
                    fragment.addItemToCart(entity.getBookJsonObject(), entity.getDiscount(), entity.getThumbnailUrl(),
                            entity.getTitle(), entity.getMrp(), entity.getPrice(), entity.getPriceWithoutTax(),
                            entity.getBookId(), entity.getProductType());
                } else {
                    if(entity.isAllowSubscription()) {
                        fragment.updateCart(entity.getBookJsonObject(), entity.getDiscount(), entity.getThumbnailUrl(),
                                entity.getTitle(), entity.getMrp(), entity.getPrice(), entity.getPriceWithoutTax(),
                                entity.getBookId(), entity.getProductType());
                    }
                }
            } else {
                fragment.addItemToCart(entity.getBookJsonObject(), entity.getDiscount(), entity.getThumbnailUrl(),
                        entity.getTitle(), entity.getMrp(), entity.getPrice(), entity.getPriceWithoutTax(),
                        entity.getBookId(), entity.getProductType());
            }
            // The context must be a FragmentActivity for this cast. The fragment is shown in every
            // paid case except the early return above.
            fragment.show(((FragmentActivity)context).getSupportFragmentManager(), "Order Dialog Fragment");
        }
    }

    /**
     * Logs the SDK's added-to-cart event with the parsed price as its value, e.g. price "499"
     * gives 499.0, along with the id, content type and currency.
     */
    private static void logFbEvent(Context context, String currency, double price, String entityId) {

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, entityId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent(AppEventsConstants.EVENT_NAME_ADDED_TO_CART, price, params);
    }

    /**
     * Logs a custom "StartTrial" event with value 0.0 when a free item is added to the library.
     */
    private static void logTrialFbEvent(Context context, String currency, String entityId) {

        AppEventsLogger logger = AppEventsLogger.newLogger(context);
        Bundle params = new Bundle();
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_ID, entityId);
        params.putString(AppEventsConstants.EVENT_PARAM_CONTENT_TYPE, "Product");
        params.putString(AppEventsConstants.EVENT_PARAM_CURRENCY, currency);
        logger.logEvent("StartTrial", 0.0, params);
    }

    /**
     * Prices the item from the first validity variant of its first product variant, so both lists
     * must be non-empty. The item itself is modified before it is passed to
     * BillingDetailsActivity.
     */
    public static void startRecurringPayment(Context context, BookEntity item) {

        JSONObject obj;
        boolean isUserLoggedIn = SessionUtility.getInstance(context).isLoggedIn();
        if(isUserLoggedIn) {
            ProductVariant pv = item.getProductVariants().get(0);
            ValidityVariant vv = pv.getValidityVariants().get(0);
            try {
                // Copies the item's JSON and overlays numeric price and mrp, the variant ids, and
                // a description built as "<type> | <label>".
                obj = new JSONObject(item.getBookJsonObject());
                obj.put("price", Double.parseDouble(vv.getPrice()));
                obj.put("mrp", Double.parseDouble(vv.getMrp()));
                obj.put("pid", pv.getId());
                obj.put("vid", vv.getId());
                obj.put("description", pv.getProductType() + " | " + vv.getLabel());
            } catch (JSONException e) {
                // If the JSON cannot be parsed or built, the item's JSON becomes "{}" and the
                // variant ids are lost.
                obj = new JSONObject();
                e.printStackTrace();
            }
            item.setPrice(vv.getPrice());
            item.setMrp(vv.getMrp());
            item.setBookJsonObject(obj.toString());

            // Trial days are reset to 0 when the variant has no free trial, so a value from an
            // earlier variant does not carry over.
            if (vv.isFreeTrial()) {
                item.setFreeTrial(true);
                item.setTrialDays(vv.getTrialDays());
            } else {
                item.setFreeTrial(false);
                item.setTrialDays(0);
            }

            if(vv.getSetupFee() != null) {
                item.setSetupFee(vv.getSetupFee());
            } else item.setSetupFee(null);

            // When the variant has no value, the item's existing priceWithoutTax is kept.
            if(vv.getPriceWithoutTax() != null) {
                item.setPriceWithoutTax(vv.getPriceWithoutTax());
            }

            Intent intent = new Intent(context, com.galridex.reader.activity.BillingDetailsActivity.class);
            intent.putExtra("ITEM", item);
            context.startActivity(intent);
        } else {
            // Logged-out users see a toast and are sent to the login screen. No BOOK_ENTITY_FLAG
            // extra is added on this path.
            ApplicationLevel appLevel = ApplicationLevel.getInstance();
            Toast.makeText(context, appLevel.getSpString(R.string.login_alert_on_checkout, "login_alert_on_checkout"), Toast.LENGTH_LONG).show();
            Intent sginUpIntent = new Intent(context, LoginScreenActivity.class);
            sginUpIntent.putExtra("IS_CART_READY", "false");
            Utility.mRestartHomeScreen = true;
            context.startActivity(sginUpIntent);
        }
    }
}
