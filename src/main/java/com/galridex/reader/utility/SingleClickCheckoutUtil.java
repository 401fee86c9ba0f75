/*
 * Starts a one-item checkout that bypasses the cart. startCheckOut checks for a configured payment
 * gateway and for login. proceedToPaymentGateway then packs the item into a
 * ShoppingCartOrderEntity and opens SingleClickCheckoutActivity with it.
 */
package com.galridex.reader.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.LoginScreenActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.UserSignUpActivity;
import com.galridex.reader.entities.BookEntity;
import com.galridex.reader.entities.ShoppingCartOrderEntity;

public class SingleClickCheckoutUtil {

    public static void startCheckOut(BookEntity entity, Context context, boolean isBookEntity) {

        if(entity == null) return;
        final SessionUtility sessionUtility = SessionUtility.getInstance(context);
        final String pg = sessionUtility.getPaymentGateway();
        // A null or empty gateway name stops the checkout with an error alert.
        if(pg != null && !pg.isEmpty()) {
            if(sessionUtility.isLoggedIn()) {
                proceedToPaymentGateway(context, entity);
            } else {
                // With the "instamojo" gateway, matched case-insensitively, a logged-out user may
                // still check out. Every other gateway requires login first.
                if(pg.equalsIgnoreCase("instamojo")) {
                    proceedToPaymentGateway(context, entity);
                } else {
                    final ApplicationLevel applicationLevel = ApplicationLevel.getInstance();
                    // The dialog always uses the course title, whatever the product type. Unlike
                    // ShoppingCartUtil, it adds no COURSE_WEB_URL to the login or sign-up intent.
                    new AlertDialog.Builder(context)
                            .setTitle(context.getString(R.string.add_course_to_library))
                            .setMessage(context.getResources().getString(R.string.add_free_item_to_library_message))
                            .setCancelable(true)
                            .setNeutralButton(applicationLevel.getSpString(R.string.login, "login"), (dialog, which) -> {
                                dialog.dismiss();
                                Utility.mRestartHomeScreen = true;
                                Intent intent = new Intent(context, LoginScreenActivity.class);
                                intent.putExtra("IS_CART_READY", "false");
                                intent.putExtra("BOOK_ENTITY_FLAG", isBookEntity);
                                context.startActivity(intent);
                            })
                            .setNegativeButton(applicationLevel.getSpString(R.string.sign_up, "sign_up"), (dialog, which) -> {
                                dialog.dismiss();
                                Utility.mRestartHomeScreen = true;
                                Intent sginUpIntent = new Intent(context, UserSignUpActivity.class);
                                sginUpIntent.putExtra("IS_CART_READY", "false");
                                sginUpIntent.putExtra("BOOK_ENTITY_FLAG", isBookEntity);
                                context.startActivity(sginUpIntent);
                            })
                            .show();
                }
            }
        } else {
            Utility.alertdialog(context, context.getString(R.string.error), context.getString(R.string.pgmissing));
        }
    }

    private static void proceedToPaymentGateway(Context context, BookEntity item) {

        // Copies the item's fields one to one, storing the item's price as the order subtotal. The
        // order is passed under the "ITEM" extra.
        ShoppingCartOrderEntity orderItem = new ShoppingCartOrderEntity();
        orderItem.setItemJsonObject(item.getBookJsonObject());
        orderItem.setDiscount(item.getDiscount());
        orderItem.setItemName(item.getTitle());
        orderItem.setMrp(item.getMrp());
        orderItem.setPriceWithoutTax(item.getPriceWithoutTax());
        orderItem.setSubTotal(item.getPrice());
        orderItem.setItemId(item.getBookId());
        orderItem.setItemType(item.getProductType());
        Intent intent = new Intent(context, SingleClickCheckoutActivity.class);
        intent.putExtra("ITEM", orderItem);
        context.startActivity(intent);
    }
}
