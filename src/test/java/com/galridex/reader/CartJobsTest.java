/*
 * Drives the reader app's store flow end to end under Robolectric: each test signs a fresh learner
 * up, or loads the guest org settings, then opens store course screens, fills the cart, checks out
 * to the billing form and goes on to a payment screen. Assertions cover both the visible text and
 * the orders and libraries recorded in the shared `Jobs.server()` data. The helpers build on one
 * another: `addToCart` opens a course screen and taps buy, `checkout` taps the cart's checkout
 * button and builds the started `BillingDetailsActivity`, and `fillDetails` and `pay` finish the
 * form. `order` and `library` copy records out of the server data while holding a lock on it.
 * Clicks are followed by `Jobs.settle` or `Jobs.waitFor` so that posted work runs before anything
 * is asserted.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.BillingDetailsActivity;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.InstamojoPayActivity;
import com.galridex.reader.activity.PostPaymentActivity;
import com.galridex.reader.activity.RazorPayActivity;
import com.galridex.reader.activity.SingleClickCheckoutActivity;
import com.galridex.reader.activity.SingleClickPostPaymentActivity;
import com.galridex.reader.activity.StoreCourseDetailActivity;
import com.galridex.reader.fragments.ShoppingCartFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.stub.ReaderApiServer;
import com.galridex.stub.ShopEndpoints;
import com.galridex.test.Jobs;
import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Cart, checkout and payment, driven through the store's course screen, the cart and the billing form. */
@RunWith(RobolectricTestRunner.class)
public class CartJobsTest {

    /**
     * Application singleton, fetched again before every test; used for string resources, the
     * signed-in user id and the org id.
     */
    private ApplicationLevel app;

    @Before
    public void setUp() throws Exception {
        app = ApplicationLevel.getInstance();
        // Clears the cart fragment's static `mInstance` field by reflection, so no test sees a
        // cart fragment kept from an earlier test in the same JVM.
        Field instance = ShoppingCartFragment.class.getDeclaredField("mInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // Touches the shared server before any step runs; every helper below reads it back through
        // the same `Jobs.server()` call.
        Jobs.server();
    }

    @Test
    public void cartShowsItsItemsAndTotalAndRemovesOne() throws Exception {
        // Each sign-up uses a new random email, so the buyer starts with an empty library and no
        // orders.
        signUp();
        addToCart("foundations-of-reading");
        // Leaves the cart before opening the second course; the same fragment then holds both
        // items, which is why the item count below is 2.
        click(cartView(), R.id.btn_continue_shopping);
        StoreCourseDetailActivity grammar = addToCart("grammar-refresher");
        List<String> cart = Jobs.texts(cartView());
        assertTrue(cart.toString(), cart.contains(app.getString(R.string.cart_item_count, 2)));
        assertTrue(cart.toString(), cart.contains("Foundations of Reading") && cart.contains("Grammar refresher"));
        // Each row shows its own subtotal: 499 for the first course and 299 for the second.
        assertTrue(cart.toString(), cart.contains(app.getString(R.string.sub_total, "499")) && cart.contains(app.getString(R.string.sub_total, "299")));
        BillingDetailsActivity billing = checkout();
        // The payable total is the sum of the rows: 499 + 299 = 798, shown with two decimals as
        // ₹798.00.
        assertEquals("₹798.00", text(billing, R.id.total_payable_amount_text));

        // Tapping buy again on the second course screen leaves two rows, not three, because
        // removing one row below leaves a count of 1.
        buy(grammar);
        // Row 1 is the second visible row, the course added last.
        removeRow(1);
        cart = Jobs.texts(cartView());
        assertTrue(cart.toString(), cart.contains(app.getString(R.string.cart_item_count, 1)) && !cart.contains("Grammar refresher"));
        // With only the first course left, the total falls from ₹798.00 to ₹499.00.
        assertEquals("₹499.00", text(checkout(), R.id.total_payable_amount_text));
    }

    @Test
    public void theCartKeepsItsItemsWhenItsScreenIsRecreated() throws Exception {
        signUp();
        ActivityController<StoreCourseDetailActivity> screen = courseScreen("foundations-of-reading");
        buy(screen.get());
        // Recreating the course screen rebuilds its views; the cart must still report the one item
        // bought before.
        screen.recreate();
        Jobs.settle(300);
        assertEquals(1, ShoppingCartFragment.getInstance().getCartItems().size());
        assertTrue(Jobs.texts(cartView()).contains("Foundations of Reading"));
    }

    @Test
    public void billingFormRefusesBadDetailsAndSendsACompleteOneWithTheOrder() throws Exception {
        String userId = signUp();
        // Turns on the org's GST flag in the saved org settings, so the billing form also checks
        // the GSTIN fields tested below.
        setOrg("invoiceUserGSTSupport", true);
        addToCart("foundations-of-reading");
        BillingDetailsActivity billing = checkout();
        EditText name = billing.findViewById(R.id.first_name);
        // Types a character and then clears it, so the name field has been edited and ends up
        // empty when Next is pressed.
        name.setText("A");
        name.setText("");
        next(billing);
        // A bad name is reported as the error of its `TextInputLayout`, not as a toast.
        assertEquals(app.getString(R.string.valid_name_alert), ((TextInputLayout) billing.findViewById(R.id.input_layout_first_name)).getError().toString());
        name.setText("Asha Buyer");
        ((EditText) billing.findViewById(R.id.billing_email)).setText("asha.example");
        next(billing);
        // An address without an @ part is refused the same way, on the email layout.
        assertEquals(app.getString(R.string.valid_email_id_alert), ((TextInputLayout) billing.findViewById(R.id.input_layout_billing_email)).getError().toString());
        ((EditText) billing.findViewById(R.id.billing_email)).setText("asha@buyer.example");
        ((EditText) billing.findViewById(R.id.phone_number)).setText("");
        next(billing);
        // An empty phone is reported by a toast instead of a field error.
        assertEquals(app.getString(R.string.valid_phone_number_alert), ShadowToast.getTextOfLatestToast());
        ((EditText) billing.findViewById(R.id.phone_number)).setText("9876501234");
        ((EditText) billing.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Pune");
        ((Spinner) billing.findViewById(R.id.state_spinner)).setSelection(21);
        // Ticks the GSTIN box, so the name, address and number typed next are part of the form's
        // check.
        billing.findViewById(R.id.gstin_checkbox).performClick();
        ((EditText) billing.findViewById(R.id.gstin_name)).setText("Buyer Books");
        ((EditText) billing.findViewById(R.id.gstin_address)).setText("1 Main Road, Pune");
        ((EditText) billing.findViewById(R.id.gstin_number)).setText("27AAPFU0939F1ZX");
        // Clears the earlier phone toast, so the next assertion can only match a toast raised by
        // this press.
        ShadowToast.reset();
        next(billing);
        // This GSTIN is refused by a toast.
        assertEquals(app.getString(R.string.valid_gstin_alert), ShadowToast.getTextOfLatestToast());
        // While the form is refused, the flipper stays on child 0, the details page.
        assertEquals(0, ((ViewFlipper) billing.findViewById(R.id.view_flipper)).getDisplayedChild());

        ((EditText) billing.findViewById(R.id.gstin_number)).setText("27AAPFU0939F1ZV");
        next(billing);
        // An accepted form moves the flipper to child 1, the payment page.
        assertEquals(1, ((ViewFlipper) billing.findViewById(R.id.view_flipper)).getDisplayedChild());
        Intent gateway = pay(billing);
        // With no `coursePaymentGateway` set on the org, the form opens `RazorPayActivity`.
        assertEquals(RazorPayActivity.class.getName(), gateway.getComponent().getClassName());
        // Looks up the order the server recorded, using the order id carried by the gateway
        // intent.
        JSONObject order = order(gateway.getStringExtra("ORDER_ID"));
        assertEquals(userId, order.getString("userId"));
        assertEquals("Asha Buyer", order.getString("userName"));
        assertEquals("asha@buyer.example", order.getString("userEmail"));
        // Checked with `endsWith`, because the stored phone may carry a prefix ahead of the ten
        // digits typed.
        assertTrue(order.getString("userPhone"), order.getString("userPhone").endsWith("9876501234"));
        // The GST details are stored as a JSON string inside the order, so they are parsed again
        // before reading `gstin`.
        assertEquals("27AAPFU0939F1ZV", new JSONObject(order.getString("userGSTDetails")).getString("gstin"));
        // `TXNAMOUNT` is the single course's price, 499.
        assertEquals(499, order.getDouble("TXNAMOUNT"), 0.001);
    }

    @Test
    public void promoCodeLowersTheTotalAndCreditsAreApplied() throws Exception {
        String userId = signUp();
        // Writes the credit balance while holding the same lock on `data` that `order` and
        // `library` take.
        synchronized (Jobs.server().data) {
            Jobs.server().data.getJSONObject("shopCredits").getJSONObject("balances").put(userId, 40);
        }
        addToCart("foundations-of-reading");
        BillingDetailsActivity billing = checkout();
        // The 40 credits are applied by default: 499 - 40 = 459.
        assertEquals("₹459.00", text(billing, R.id.total_payable_amount_text));
        assertTrue(((CheckBox) billing.findViewById(R.id.credits_checkbox)).isChecked());

        // An unknown code raises a toast and leaves the total at ₹459.00.
        applyCode(billing, "NOSUCHCODE");
        assertEquals("This promo code is not valid", ShadowToast.getTextOfLatestToast());
        assertEquals("₹459.00", text(billing, R.id.total_payable_amount_text));

        applyCode(billing, "SAVE20");
        assertEquals(app.getString(R.string.promoapplied), text(billing, R.id.promo_code_message));
        // SAVE20 takes 20% of 499, which is 99.80.
        assertEquals("₹99.80", text(billing, R.id.offer_amount_text));
        // The total takes off both the offer and the credits: 499 - 99.80 - 40 = 359.20.
        assertEquals("₹359.20", text(billing, R.id.total_payable_amount_text));
        fillDetails(billing);
        JSONObject order = order(pay(billing).getStringExtra("ORDER_ID"));
        assertEquals("SAVE20", order.getString("promocode"));
        // The order records the credits applied separately from the promo code and the total.
        assertEquals(40, order.getLong("creditsApplied"));
        assertEquals(359.2, order.getDouble("total"), 0.001);
    }

    @Test
    public void gatewaysAnswerUnpaidAndATestPaidInstamojoOrderReachesMyCourses() throws Exception {
        String userId = signUp();
        StoreCourseDetailActivity grammar = addToCart("grammar-refresher");
        BillingDetailsActivity billing = checkout();
        fillDetails(billing);
        Intent razorpay = pay(billing);
        // Builds the gateway screen from the intent the form started. In this run it reports that
        // ₹299.00 was not paid and finishes.
        Activity gateway = Robolectric.buildActivity(RazorPayActivity.class, razorpay).setup().get();
        assertEquals(app.getString(R.string.payment_not_made, "₹", "299.00"), ShadowToast.getTextOfLatestToast());
        assertTrue(gateway.isFinishing());
        // The order exists on the server but stays unpaid.
        assertFalse(order(razorpay.getStringExtra("ORDER_ID")).getBoolean("paid"));
        // The course id that a paid order for this course later adds (see the GRAMMARFREE test) is
        // not in the library.
        assertFalse(library(userId).toString().contains("c4"));

        // Switches the org to the Instamojo gateway, then buys the same course again from its
        // screen.
        setOrg("coursePaymentGateway", "instamojo");
        buy(grammar);
        billing = checkout();
        fillDetails(billing);
        Intent instamojo = pay(billing);
        assertEquals(InstamojoPayActivity.class.getName(), instamojo.getComponent().getClassName());
        String orderId = instamojo.getStringExtra("ORDER_ID");
        InstamojoPayActivity unpaid = Robolectric.buildActivity(InstamojoPayActivity.class, instamojo).setup().get();
        // The unpaid page contains the text "stays unpaid", and the screen finishes without
        // starting another one.
        assertTrue(openPaymentPage(unpaid).contains("stays unpaid"));
        assertTrue(unpaid.isFinishing());
        assertFalse(library(userId).toString().contains("c4"));

        // Marks the order paid directly in the server data; `markPaid` returns true here, which
        // the assertion requires.
        assertTrue(ShopEndpoints.markPaid(Jobs.server(), orderId));
        // A new screen is built from the same intent, so the page it loads now reflects the paid
        // order.
        InstamojoPayActivity paid = Robolectric.buildActivity(InstamojoPayActivity.class, instamojo).setup().get();
        openPaymentPage(paid);
        // After the page's call, the screen starts `PostPaymentActivity`.
        Intent done = Jobs.started(paid);
        assertEquals(PostPaymentActivity.class.getName(), done.getComponent().getClassName());
        PostPaymentActivity post = Robolectric.buildActivity(PostPaymentActivity.class, done).setup().get();
        assertEquals(app.getString(R.string.payment_success_msg, "₹", "299.00"), text(post, R.id.pos_payment_status));
        // The library button starts the screen that shows My courses; its intent is captured from
        // the post-payment screen.
        click(post, R.id.go_to_library_btn);
        Intent myCourses = Jobs.started(post);
        // the org asks for these before My courses opens; this buyer has given them
        SessionUtility.getInstance(app).saveUserDataInPrefs(new JSONObject().put("qualification", "Graduate").put("photo", "buyer.png").toString());
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class, myCourses).setup().get();
        // Waits until the home screen's text includes the bought course's title.
        assertTrue(Jobs.waitFor(() -> Jobs.texts(home.getWindow().getDecorView()).contains("Grammar refresher")));
    }

    @Test
    public void guestSingleClickCheckoutPaidByTheTestSignsTheBuyerIn() throws Exception {
        // Guest setup: the org settings are loaded but nobody signs in.
        useOrg();
        setOrg("coursePaymentGateway", "instamojo");
        // Buying while signed out, with Instamojo set, starts single-click checkout instead of
        // adding to a cart.
        StoreCourseDetailActivity detail = openCourse("reading-bundle");
        buy(detail);
        Intent intent = Jobs.started(detail);
        assertEquals(SingleClickCheckoutActivity.class.getName(), intent.getComponent().getClassName());
        SingleClickCheckoutActivity checkout = Robolectric.buildActivity(SingleClickCheckoutActivity.class, intent).setup().get();
        // This screen shows the price without decimals (₹599), unlike the billing form's ₹0.00
        // style.
        assertEquals("₹599", text(checkout, R.id.single_checkout_item_price));
        // A random email, so each run creates a new account.
        String email = "guest-" + UUID.randomUUID().toString().substring(0, 8) + "@buyer.example";
        ((EditText) checkout.findViewById(R.id.first_name)).setText("Guest Buyer");
        ((EditText) checkout.findViewById(R.id.billing_email)).setText(email);
        ((EditText) checkout.findViewById(R.id.phone_number)).setText("+919876500000");
        click(checkout, R.id.payment_button);
        // Waits because the order is created before the gateway screen starts.
        assertTrue(Jobs.waitFor(() -> shadowOf(checkout).peekNextStartedActivity() != null));
        Intent instamojo = Jobs.started(checkout);
        assertEquals(InstamojoPayActivity.class.getName(), instamojo.getComponent().getClassName());
        assertFalse(order(instamojo.getStringExtra("ORDER_ID")).getBoolean("paid"));

        // Marks the order paid, so the page loaded next answers with a single-checkout success.
        assertTrue(ShopEndpoints.markPaid(Jobs.server(), instamojo.getStringExtra("ORDER_ID")));
        InstamojoPayActivity pay = Robolectric.buildActivity(InstamojoPayActivity.class, instamojo).setup().get();
        openPaymentPage(pay);
        Intent done = Jobs.started(pay);
        // A single-click purchase finishes on its own post-payment screen.
        assertEquals(SingleClickPostPaymentActivity.class.getName(), done.getComponent().getClassName());
        SingleClickPostPaymentActivity post = Robolectric.buildActivity(SingleClickPostPaymentActivity.class, done).setup().get();
        assertEquals(app.getString(R.string.payment_success_msg, "₹", "599.00"), text(post, R.id.pos_payment_status));
        assertEquals(app.getString(R.string.go_to_my_courses), text(post, R.id.go_to_library_btn));
        // Completing the paid single-click order leaves the guest signed in.
        assertTrue(SessionUtility.getInstance(app).isLoggedIn());
        // The new user's library, read by the user id the app now holds, contains the bought
        // item's id.
        assertTrue(library(app.getUserId_2()).toString().contains("c2"));
    }

    @Test
    public void freeItemAndFullCouponGoToTheLibraryAndAnExpiredCouponIsRefused() throws Exception {
        String userId = signUp();
        // Tapping buy on this course raises a dialog saying the item is being added to the
        // library; the course id then appears in the library.
        StoreCourseDetailActivity free = openCourse("phonics-basics");
        buy(free);
        assertTrue(Jobs.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        assertEquals(app.getString(R.string.adding_item_to_library_msg, app.getString(R.string.course_label)),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(library(userId).toString().contains("c3"));

        addToCart("grammar-refresher");
        BillingDetailsActivity billing = checkout();
        // An expired code is refused by a toast.
        applyCode(billing, "OLD50");
        assertEquals("This promo code has expired", ShadowToast.getTextOfLatestToast());
        applyCode(billing, "FLAT100");
        // FLAT100 needs an order of 300 or more, and this 299 cart is below that.
        assertEquals("This promo code needs an order of 300 or more", ShadowToast.getTextOfLatestToast());
        applyCode(billing, "GRAMMARFREE");
        // A code covering the whole price shows the total as ₹0, with no decimals.
        assertEquals("₹0", text(billing, R.id.total_payable_amount_text));
        fillDetails(billing);
        // With nothing to pay, `pay` returns `PostPaymentActivity` directly instead of a gateway
        // screen.
        Intent done = pay(billing);
        assertEquals(PostPaymentActivity.class.getName(), done.getComponent().getClassName());
        // The zero-total order is recorded as paid, and the course id appears in the library.
        assertTrue(order(done.getStringExtra("ORDER_ID")).getBoolean("paid"));
        assertTrue(library(userId).toString().contains("c4"));
    }

    @Test
    public void subscriptionPlanChargesItsSetupFeeNowDuringTheFreeTrial() throws Exception {
        signUp();
        StoreCourseDetailActivity detail = openCourse("grammar-refresher");
        RecyclerView plans = detail.findViewById(R.id.pricing_plans_recyclerview);
        // Selects the plan at adapter position 1 in the course's pricing list; the amounts below
        // belong to that plan.
        plans.findViewHolderForAdapterPosition(1).itemView.performClick();
        buy(detail);
        // Buying a plan goes straight to the billing form instead of the cart.
        Intent intent = Jobs.started(detail);
        assertEquals(BillingDetailsActivity.class.getName(), intent.getComponent().getClassName());
        BillingDetailsActivity billing = Robolectric.buildActivity(BillingDetailsActivity.class, intent).setup().get();
        // Lets the form load its amounts before the rows are read.
        Jobs.settle(300);
        // Worked example: the plan total is ₹149.00, the offer row is reused for a ₹50.00 setup
        // fee, the credits row shows 7 trial days, and only the setup fee is payable now.
        assertEquals("₹149.00", text(billing, R.id.total_amount_text));
        assertEquals(app.getString(R.string.set_up_fee_label), text(billing, R.id.offer_discount_label));
        assertEquals("₹50.00", text(billing, R.id.offer_amount_text));
        assertEquals(app.getString(R.string.trial_days), text(billing, R.id.credits_label));
        assertEquals("7", text(billing, R.id.credits_amount));
        assertEquals("₹50.00", text(billing, R.id.total_payable_amount_text));
        // The promo code section is hidden for this plan.
        assertEquals(View.GONE, billing.findViewById(R.id.promocode_layout).getVisibility());
        fillDetails(billing);
        JSONObject order = order(pay(billing).getStringExtra("ORDER_ID"));
        assertEquals(50, order.getDouble("total"), 0.001);
        // The order total is 50, and the order stays unpaid because no gateway screen was run.
        assertFalse(order.getBoolean("paid"));
    }

    // ---- helpers

    /** Signs up a fresh learner through the stand-in and signs in as the login screen does; answers the user id. */
    private String signUp() throws Exception {
        // Builds a unique email from the first 8 characters of a random UUID, so sign-ups never
        // collide.
        String email = "buyer-" + UUID.randomUUID().toString().substring(0, 8) + "@buyer.example";
        Map<String, String> params = new HashMap<>();
        params.put("fname", "Fresh Buyer");
        params.put("email", email);
        params.put("password", Jobs.PASSWORD);
        // Creates the account through `ApiClient`, then signs in with the same email and password.
        assertEquals(200, ApiClient.doPostRequest("signup", params).getStatusCode());
        Jobs.signIn(email, Jobs.PASSWORD);
        // Answers the user id the app holds after signing in; tests use it to read that user's
        // library and orders.
        return app.getUserId_2();
    }

    /** The org settings as a guest has them after the start screen. */
    private void useOrg() throws Exception {
        // Copies the server's org record into the session, and sets the org id as a guest would
        // have it.
        JSONObject org = Jobs.server().data.getJSONObject("org");
        SessionUtility.getInstance(app).saveOrgResponse(org.toString());
        app.setOrgId(org.getString("_id"));
    }

    private void setOrg(String key, Object value) throws Exception {
        SessionUtility session = SessionUtility.getInstance(app);
        // Reads the org JSON the session holds, sets one key and saves it back; it relies on a
        // prior `signUp` or `useOrg` having saved an org response.
        session.saveOrgResponse(session.getOrgResponseJson().put(key, value).toString());
    }

    private StoreCourseDetailActivity openCourse(String webUrl) throws Exception {
        return courseScreen(webUrl).get();
    }

    private ActivityController<StoreCourseDetailActivity> courseScreen(String webUrl) throws Exception {
        // The course is chosen by its web url, passed in the `COURSE_WEB_URL` extra.
        Intent intent = new Intent(app, StoreCourseDetailActivity.class).putExtra("COURSE_WEB_URL", webUrl);
        ActivityController<StoreCourseDetailActivity> screen = Robolectric.buildActivity(StoreCourseDetailActivity.class, intent).setup();
        // Waits until the course content is visible, then lets pending work settle before the
        // screen is used.
        assertTrue(Jobs.waitFor(() -> screen.get().findViewById(R.id.course_detail_content).getVisibility() == View.VISIBLE));
        Jobs.settle(300);
        // Returns the controller rather than the activity, so a test can recreate the screen.
        return screen;
    }

    /** Taps the screen's own buy button (the rows of a package's course list have buttons with the same id). */
    private static void buy(StoreCourseDetailActivity detail) throws Exception {
        // Climbs three parents from the content view to the container that holds the screen's own
        // buy button. If the layout nesting changes depth, the loop finds no button and clicks
        // nothing.
        ViewGroup screen = (ViewGroup) detail.findViewById(R.id.course_detail_content).getParent().getParent().getParent();
        for (int i = 0; i < screen.getChildCount(); i++) {
            // Only direct children are checked, so buy buttons inside nested course-list rows are
            // never clicked.
            if (screen.getChildAt(i).getId() == R.id.buy_course_button) screen.getChildAt(i).performClick();
        }
        Jobs.settle(200);
    }

    private StoreCourseDetailActivity addToCart(String webUrl) throws Exception {
        StoreCourseDetailActivity detail = openCourse(webUrl);
        buy(detail);
        // Buying from a course screen must show the cart fragment.
        assertTrue(ShoppingCartFragment.getInstance().isAdded());
        return detail;
    }

    private View cartView() {
        return ShoppingCartFragment.getInstance().getView();
    }

    /** Taps the row's remove icon, a press and a release, and picks "Remove" in the one menu that opens. */
    private void removeRow(int row) throws Exception {
        // The row index counts the list's current child views, not adapter positions.
        ListView list = cartView().findViewById(R.id.shopping_cart_orders_listview);
        View icon = list.getChildAt(row).findViewById(R.id.order_item_remove_image);
        PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // Sends only a press at time 0; the assertion below requires that no popup has opened yet.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
        Jobs.settle(0);
        assertSame("the press alone opens no menu", before, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
        // The release, 50 ms later, completes the tap, and the menu opens from it.
        icon.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, 1, 1, 0));
        Jobs.settle(0);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The popup's list may be nested inside its content, so it is searched for.
        ListView menu = findList(popup.getContentView());
        // Item 0 of that menu is the Remove entry.
        menu.performItemClick(null, 0, 0);
        Jobs.settle(100);
    }

    /**
     * Depth-first search that returns the first `ListView` found, or null if none exists under the
     * view.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null) return list;
        }
        return null;
    }

    /** Checks out from the cart and opens the billing form with its credits and promo codes loaded. */
    private BillingDetailsActivity checkout() throws Exception {
        // Takes the host activity before the click, because the started intent is read from that
        // host.
        Activity host = ShoppingCartFragment.getInstance().getActivity();
        click(cartView(), R.id.btn_checkout);
        Intent intent = Jobs.started(host);
        assertEquals(BillingDetailsActivity.class.getName(), intent.getComponent().getClassName());
        BillingDetailsActivity billing = Robolectric.buildActivity(BillingDetailsActivity.class, intent).setup().get();
        // The billing progress view disappears once credits and promo codes are loaded; the form
        // is returned only then.
        assertTrue(Jobs.waitFor(() -> billing.findViewById(R.id.billing_progress).getVisibility() == View.GONE));
        return billing;
    }

    private void applyCode(BillingDetailsActivity billing, String code) throws Exception {
        // Clears old toasts, so callers read only the answer to this code.
        ShadowToast.reset();
        ((EditText) billing.findViewById(R.id.discount_coupon_editText)).setText(code);
        click(billing, R.id.apply_discount_coupon_button);
        // An emptied code field is taken as the sign that the code was handled; if the screen kept
        // the text, this wait would fail.
        assertTrue(Jobs.waitFor(() -> ((EditText) billing.findViewById(R.id.discount_coupon_editText)).length() == 0));
    }

    /** A complete billing form: name, phone, the org's required city and a state. */
    private void fillDetails(BillingDetailsActivity billing) throws Exception {
        ((EditText) billing.findViewById(R.id.first_name)).setText("Fresh Buyer");
        ((EditText) billing.findViewById(R.id.phone_number)).setText("9876501234");
        ((EditText) billing.findViewById(R.id.inner_container).findViewWithTag("city")).setText("Pune");
        ((Spinner) billing.findViewById(R.id.state_spinner)).setSelection(21);
        // Presses Next; a complete form must move the flipper to the payment page.
        next(billing);
        assertEquals(1, ((ViewFlipper) billing.findViewById(R.id.view_flipper)).getDisplayedChild());
    }

    private void next(BillingDetailsActivity billing) throws Exception {
        click(billing, R.id.next_button);
    }

    /** Taps "proceed to payment" and answers the screen the billing form opens once the order is recorded. */
    private Intent pay(BillingDetailsActivity billing) throws Exception {
        // The next activity starts only after the order is recorded, so the helper waits for it
        // before returning the intent.
        click(billing, R.id.payment_button);
        assertTrue(Jobs.waitFor(() -> shadowOf(billing).peekNextStartedActivity() != null));
        return Jobs.started(billing);
    }

    /**
     * Plays the WebView's part on the Instamojo screen: loads the page the app opened and runs the call its script
     * makes (or, on the unpaid page, the user's tap on Back). Answers the page.
     */
    private String openPaymentPage(InstamojoPayActivity screen) throws Exception {
        WebView webView = screen.findViewById(R.id.webview);
        // Waits until the screen has loaded a URL into its WebView.
        assertTrue(Jobs.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null));
        String page;
        // Fetches that URL's body over a real stream and decodes it as UTF-8.
        try (InputStream in = new URL(shadowOf(webView).getLastLoadedUrl()).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Gets the object the screen registered under the name "Instamojo", so the test can call
        // what the page's script would call.
        InstamojoPayActivity.PayUJavaScriptInterface js = (InstamojoPayActivity.PayUJavaScriptInterface) shadowOf(webView).getJavascriptInterface("Instamojo");
        // Captures the quoted argument of a single-checkout call; `JSONTokener` then turns the
        // quoted literal back into a plain string.
        Matcher single = Pattern.compile("Instamojo\\.successSingleCheckout\\((\".*\")\\);").matcher(page);
        // Checks single checkout first, then plain success, then failure. A page matching none of
        // them triggers no call.
        if (single.find()) {
            js.successSingleCheckout((String) new JSONTokener(single.group(1)).nextValue());
        } else if (page.contains("Instamojo.success()")) {
            js.success();
        } else if (page.contains("Instamojo.failure()")) {
            js.failure();
        }
        // Lets the screen act on the call before the page text is returned.
        Jobs.settle(100);
        return page;
    }

    private static JSONObject order(String orderId) throws Exception {
        ReaderApiServer server = Jobs.server();
        synchronized (server.data) {
            JSONArray orders = server.data.getJSONArray("shopOrders");
            for (int i = 0; i < orders.length(); i++) {
                // Matches on `ORDERID` and returns a parsed copy, so later server writes cannot
                // change what the test holds.
                if (orders.getJSONObject(i).getString("ORDERID").equals(orderId)) return new JSONObject(orders.getJSONObject(i).toString());
            }
        }
        // Reached only when no order has the id, so a missing order fails the test.
        throw new AssertionError("no order " + orderId);
    }

    private static JSONArray library(String userId) throws Exception {
        ReaderApiServer server = Jobs.server();
        synchronized (server.data) {
            // A user without a library entry yields an empty array; otherwise a copy is returned.
            JSONArray owned = server.data.getJSONObject("libraries").optJSONArray(userId);
            return owned == null ? new JSONArray() : new JSONArray(owned.toString());
        }
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void click(Activity activity, int id) throws Exception {
        // Searches from the window's decor view, so any view in the activity's window can be
        // clicked.
        click(activity.getWindow().getDecorView(), id);
    }

    private static void click(View root, int id) throws Exception {
        View view = root.findViewById(id);
        // Fails fast if the id is not in this view tree, before any click is attempted.
        assertNotNull(view);
        view.performClick();
        // Every click is followed by a 200 ms settle, so its posted work runs before the next
        // step.
        Jobs.settle(200);
    }
}
