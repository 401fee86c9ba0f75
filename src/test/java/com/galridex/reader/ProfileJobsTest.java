/*
 * Drives the profile screens end to end under Robolectric against the ReaderApiServer that
 * Jobs.server() returns. Each test signs a user in, builds an activity, acts on its views, then
 * checks both what the screen shows and what the server's JSON data or received-request log now
 * holds. The helpers seed that data (users, orders, wallet entries), read a user record back by
 * email, and count or collect logged requests while holding a lock on the received list. Loading
 * and saving finish asynchronously, so every read of a view follows an idle of the main looper, a
 * Jobs.settle or a Jobs.waitFor poll.
 */
package com.galridex.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.HomeScreenActivity;
import com.galridex.reader.activity.MySubscriptionsActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.PurchaseTransactionActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.fragments.MyWalletTransactionsFragment;
import com.galridex.reader.fragments.MySubscriptionsFragment;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.stub.ReaderApiServer;
import com.galridex.test.Jobs;
import com.galridex.test.PickedImages;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

/** The profile and its editor, purchase history, subscriptions, wallet and affiliate sales. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /**
     * Milliseconds in a day. date() multiplies an int day count by it, and because DAY is a long
     * the product is a long, so date(60) gives 5,184,000,000 ms without int overflow.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    // ---- view the profile, edit it, change the picture ----

    @Test
    public void profileIsShownAndEdited() throws Exception {
        // A fresh random email means serverUser finds only this test's own record, never one that
        // an earlier sign-up left behind.
        String email = newUser("Nora Newcomer");
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The profile arrives after setup() returns, so the test settles before texts() reads the
        // name and email from the window.
        Jobs.settle(200);
        assertTrue(texts(activity).contains("Nora Newcomer"));
        assertTrue(texts(activity).contains(email));

        // The edit button swaps the editor into content_frame. The one-second idle lets that swap
        // and the building of the form run before any field is looked up.
        activity.findViewById(R.id.edit_profile_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Fields built from the org's profile field list are found by tag inside content_frame.
        // Fixed fields such as name and phone have their own ids.
        View editor = activity.findViewById(R.id.content_frame);
        ((EditText) activity.findViewById(R.id.first_name)).setText("Nora Northwind");
        ((EditText) activity.findViewById(R.id.edit_profile_phone)).setText("91234 56780");
        ((EditText) editor.findViewWithTag("city")).setText("Chennai");
        ((Spinner) editor.findViewWithTag("qualification")).setSelection(3);
        // Checking index 0 of the gender group is what the server later stores as "Female".
        RadioGroup gender = editor.findViewWithTag("gender");
        ((RadioButton) gender.getChildAt(0)).setChecked(true);
        // The country-code picker's text is split on a space and its second token is taken. The
        // expected phone is that code followed by the typed digits with their space removed, so a
        // picker text of "IN +91" would expect "+919123456780".
        String code = ((TextView) activity.findViewById(R.id.ccp)).getText().toString().split(" ")[1];
        activity.findViewById(R.id.save_button).performClick();

        // Success shows only as the latest toast, so waitFor polls for it until the save's round
        // trip to the server ends.
        assertTrue(Jobs.waitFor(() -> "Your profile has been updated.".equals(ShadowToast.getTextOfLatestToast())));
        // Reading the record straight from the server's data proves the form sent every field, not
        // just that the screen changed. Spinner position 3 has to reach the server as
        // "Postgraduate".
        JSONObject user = serverUser(email);
        assertEquals("Nora Northwind", user.getString("name"));
        assertEquals(code + "9123456780", user.getString("phone"));
        assertEquals("Chennai", user.getString("city"));
        assertEquals("Postgraduate", user.getString("qualification"));
        assertEquals("Female", user.getString("gender"));

        // Going back from the editor must end editing: ProfileActivity.flag is true while the
        // editor is open (editor() asserts this). The new name on the screen shows that the
        // read-only profile was reloaded.
        activity.onBackPressed();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        Jobs.settle(200);
        assertFalse(ProfileActivity.flag);
        assertTrue(texts(activity).contains("Nora Northwind"));
    }

    @Test
    public void profileRefusesAnEmptyOrInvalidPhoneAndAMissingRequiredField() throws Exception {
        // The user signed up with an empty phone, so the first save below runs with no phone
        // number at all.
        String email = newUser("Omar Okafor");
        ProfileActivity activity = editor();
        View editor = activity.findViewById(R.id.content_frame);
        ((EditText) editor.findViewWithTag("city")).setText("Pune");
        // An empty phone is refused on the device with an alert, before any request is made.
        activity.findViewById(R.id.save_button).performClick();
        Jobs.settle(200);
        assertEquals("Please enter a valid phone number.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) activity.findViewById(R.id.edit_profile_phone)).setText("12");
        // A two-digit phone passes the local check, but saving it ends in the generic error toast.
        // The record keeps its empty phone and gains no city, so nothing from the failed save was
        // stored.
        activity.findViewById(R.id.save_button).performClick();
        assertTrue(Jobs.waitFor(() -> "Something went wrong. Please try again.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("", serverUser(email).getString("phone"));
        assertFalse(serverUser(email).has("city"));

        // Counting the profile posts before the last attempt lets the test prove that the attempt
        // never reached the server.
        int calls = profilePosts(email);
        ((EditText) activity.findViewById(R.id.edit_profile_phone)).setText("9123456780");
        ((EditText) editor.findViewWithTag("city")).setText("");
        activity.findViewById(R.id.save_button).performClick();
        Jobs.settle(300);
        // A required field left empty is reported by its display name, with a double space in the
        // message. The unchanged post count shows that validation stopped the request.
        assertEquals("Please enter  City", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertEquals(calls, profilePosts(email));
    }

    @Test
    public void profileFormKeepsTheFieldsAfterOneWithoutATypeAndSendsNoValueForAnUnsetList() throws Exception {
        String email = newUser("Tara Typeless");
        // Building the org from its own string gives a separate copy, so the edits below leave the
        // server's org data as it was.
        JSONObject org = new JSONObject(Jobs.server().data.getJSONObject("org").toString());
        JSONArray fields = org.getJSONArray("userProfileFields"), withUntyped = new JSONArray();
        // Rebuilds the field list with a typeless "school" entry placed before the original third
        // field (index 2), so every original field after it must still be built.
        for (int i = 0; i < fields.length(); i++) {
            if (i == 2) withUntyped.put(new JSONObject().put("key", "school").put("displayName", "School").put("isEditable", true).put("isRequired", false));
            withUntyped.put(fields.get(i));
        }
        // The altered org is saved into the session before the editor opens, so the form is built
        // from the list that holds the typeless entry.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveOrgResponse(org.put("userProfileFields", withUntyped).toString());
        ProfileActivity activity = editor();
        View editor = activity.findViewById(R.id.content_frame);
        // Gender comes after the inserted entry. Finding it proves that building the form went on
        // past the typeless field.
        assertNotNull(editor.findViewWithTag("gender"));
        ((EditText) activity.findViewById(R.id.edit_profile_phone)).setText("9123456780");
        ((EditText) editor.findViewWithTag("city")).setText("Pune");
        activity.findViewById(R.id.save_button).performClick();
        assertTrue(Jobs.waitFor(() -> "Your profile has been updated.".equals(ShadowToast.getTextOfLatestToast())));
        assertEquals("Pune", serverUser(email).getString("city"));
        // The qualification spinner is never touched, and the saved record must have no
        // qualification key at all rather than an empty or placeholder value.
        assertFalse(serverUser(email).has("qualification"));
    }

    @Test
    public void profilePictureIsChanged() throws Exception {
        String email = newUser("Priya Picture");
        // Storage and phone-state permissions are granted up front, so tapping the picture goes
        // straight to the chooser instead of asking for them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        Uri picture = PickedImages.pick("me.png", 300);
        ProfileActivity activity = editor();

        activity.findViewById(R.id.icon_image_view).performClick();
        // The tap starts a chooser for a result. Feeding back RESULT_OK with the picked image's
        // uri plays the part of the user's choice.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picture));

        // optInt returns 0 until the server stores profilePicVersion, so the wait ends when the
        // upload has set it to 1.
        assertTrue(Jobs.waitFor(() -> serverUser(email).optInt("profilePicVersion") == 1));
        Jobs.settle(200);
        assertTrue(serverUser(email).getString("profilePic").endsWith("-profile.png"));
        // The session copy of the user must carry the same version, and the home screen's static
        // refresh flag must be set so that screen reloads the picture.
        assertEquals("1", SessionUtility.getInstance(activity).getUserInfoByStringKey("profilePicVersion"));
        assertTrue(HomeScreenActivity.mRefreshProfilePic);
    }

    // ---- purchase history, and one order's items ----

    @Test
    public void purchaseHistoryListsOrdersAndAnOrderShowsItsItems() throws Exception {
        signInWithProfile(Jobs.EMAIL);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Jobs.settle(100);
        // Robolectric records activities that are started but does not run them. Jobs.started
        // hands back the launched intent, and the history screen is built from it by hand.
        assertTrue(shadowOf(profile).clickMenuItem(R.id.purchase_history));
        Intent intent = Jobs.started(profile);
        assertEquals(PurchaseHistoryActivity.class.getName(), intent.getComponent().getClassName());

        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class, intent).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // The shared account has at least the three orders checked below, so the wait needs only
        // that many rows.
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() >= 3));
        // allRows scrolls to each row in turn, so orders that are off screen are bound and read
        // too.
        List<String> texts = allRows(list);
        assertTrue(texts.contains("Order ID: ORD-1001"));
        assertTrue(texts.contains("Order ID: ORD-1003"));
        // An order's item titles appear joined by ", " on one line, and its total as "₹ 448".
        assertTrue(texts.contains("The Story of Words, Speed Reading in Practice"));
        assertTrue(texts.contains("₹ 448"));

        // The row is found by its order id, and its card view is the part that takes the click and
        // opens that order's details.
        rowWithText(list, "Order ID: ORD-1002").findViewById(R.id.card_view).performClick();
        Intent details = Jobs.started(history);
        assertEquals(PurchaseTransactionActivity.class.getName(), details.getComponent().getClassName());
        PurchaseTransactionActivity order = Robolectric.buildActivity(PurchaseTransactionActivity.class, details).setup().get();
        Jobs.settle(100);
        // The detail screen shows the order id, transaction id and coupon code, and lists each
        // item as its own row below.
        List<String> orderTexts = texts(order);
        assertTrue(orderTexts.contains("ORD-1002"));
        assertTrue(orderTexts.contains("TXN-58342"));
        assertTrue(orderTexts.contains("BOOK50"));
        List<String> items = allRows(order.findViewById(R.id.recycler_view));
        assertTrue(items.contains("The Story of Words"));
        assertTrue(items.contains("Speed Reading in Practice"));
    }

    @Test
    public void purchaseHistoryPagesTwelveOrdersAtATime() throws Exception {
        String email = newUser("Paula Pager");
        // Fourteen orders dated 1 to 14 days back are added for the new user, two more than one
        // page of 12.
        JSONArray orders = Jobs.server().data.getJSONArray("accountTransactions");
        for (int i = 1; i <= 14; i++) {
            orders.put(new JSONObject().put("userId", serverUser(email).getString("_id")).put("ORDERID", "ORD-P" + i)
                    .put("TXNID", "TXN-P" + i).put("currencyCode", "INR").put("createdDate", date(-i))
                    .put("items", new JSONArray().put(new JSONObject().put("type", "course").put("id", "c1").put("title", "Order " + i)
                            .put("quantity", "1").put("price", "10").put("discount", 0).put("mrp", "10").put("pubProductId", "c1"))));
        }
        PurchaseHistoryActivity history = Robolectric.buildActivity(PurchaseHistoryActivity.class).setup().get();
        RecyclerView list = history.findViewById(R.id.recycler_view);
        // The first request (skip 0) fills exactly one page of 12.
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 12));
        // Scrolling to the last loaded row, position 11, makes the list ask for the next page from
        // skip 12, which returns the other 2.
        list.scrollToPosition(11);
        assertTrue(Jobs.waitFor(() -> list.getAdapter().getItemCount() == 14));
        // Scrolling to the new end after a short page must not ask again. The count stays at 14,
        // and only the two requests with skip 0 and 12 are logged for this user.
        list.scrollToPosition(13);
        Jobs.settle(300);
        assertEquals(14, list.getAdapter().getItemCount());
        assertEquals(List.of("0", "12"), requests("users/transactions/get", email, "skip"));
    }

    // ---- subscriptions ----

    @Test
    public void subscriptionsAreListedAllAndActive() throws Exception {
        signInWithProfile(Jobs.EMAIL);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Jobs.settle(100);
        assertTrue(shadowOf(profile).clickMenuItem(R.id.my_subscriptions));
        MySubscriptionsActivity activity = Robolectric.buildActivity(MySubscriptionsActivity.class, Jobs.started(profile)).setup().get();
        // The pager holds one MySubscriptionsFragment per tab, told apart by the ITEM_TYPE
        // argument each one was given.
        Fragment all = fragment(activity, MySubscriptionsFragment.class, "ITEM_TYPE", "All");
        Fragment active = fragment(activity, MySubscriptionsFragment.class, "ITEM_TYPE", "Active");
        // The All tab shows both plans with their status labels. The Active tab shows Reading Club
        // without Test Series Pass, so Test Series Pass is the inactive plan.
        assertTrue(Jobs.waitFor(() -> Jobs.texts(all.getView()).contains("Test Series Pass")));
        List<String> texts = Jobs.texts(all.getView());
        assertTrue(texts.contains("Reading Club"));
        assertTrue(texts.contains("Plan: Monthly"));
        assertTrue(texts.contains("Active"));
        assertTrue(texts.contains("Inactive"));
        assertTrue(Jobs.waitFor(() -> Jobs.texts(active.getView()).contains("Reading Club")));
        assertFalse(Jobs.texts(active.getView()).contains("Test Series Pass"));
    }

    // ---- wallet ----

    @Test
    public void walletListsCreditsAndDebitsWithTheBalance() throws Exception {
        String email = walletUser();
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        Jobs.settle(100);
        assertTrue(shadowOf(profile).clickMenuItem(R.id.my_wallet));
        WalletTransactionsActivity activity = Robolectric.buildActivity(WalletTransactionsActivity.class, Jobs.started(profile)).setup().get();
        Fragment all = fragment(activity, MyWalletTransactionsFragment.class, "IS_EXPIRING", false);
        // Entries carry a running closing balance, oldest first: 200 gives 200, -75 gives 125,
        // then +40 gives 165. Waiting for 165 waits for the newest entry.
        assertTrue(Jobs.waitFor(() -> Jobs.texts(all.getView()).contains("Closing balance: 165")));
        List<String> texts = Jobs.texts(all.getView());
        // only() keeps the order of the screen, so this proves the list runs newest first.
        assertEquals(List.of("+40", "-75", "+200"), only(texts, "+40", "-75", "+200"));
        assertTrue(texts.contains("Closing balance: 125"));
        assertTrue(texts.contains("Closing balance: 200"));
        assertTrue(texts.contains("Used on an order"));
        // The first page request for this user starts at skip 0.
        assertTrue(requests("users/wallet/transactions/get", email, "skip").contains("0"));
    }

    @Test
    public void walletExpiringTabShowsUnusedCreditsSoonestFirstAndAnEmptyWalletSaysSo() throws Exception {
        walletUser();
        WalletTransactionsActivity activity = Robolectric.buildActivity(WalletTransactionsActivity.class).setup().get();
        Fragment expiring = fragment(activity, MyWalletTransactionsFragment.class, "IS_EXPIRING", true);
        // The expiring tab shows only credits that have a validTill, soonest expiry first: 200
        // expires in 30 days and 40 in 60. The debit of 75 has no expiry and never appears.
        assertTrue(Jobs.waitFor(() -> Jobs.texts(expiring.getView()).contains("200 Credits")));
        assertEquals(List.of("200 Credits", "40 Credits"), only(Jobs.texts(expiring.getView()), "40 Credits", "200 Credits", "-75 Credits"));

        // Signing up and in as a new user replaces the session, so a fresh wallet screen loads a
        // user with no entries at all.
        newUser("Evan Empty");
        WalletTransactionsActivity empty = Robolectric.buildActivity(WalletTransactionsActivity.class).setup().get();
        Fragment none = fragment(empty, MyWalletTransactionsFragment.class, "IS_EXPIRING", false);
        assertTrue(Jobs.waitFor(() -> Jobs.texts(none.getView()).contains("No transactions found")));
    }

    // ---- affiliate sales ----

    @Test
    public void affiliateSalesListTheChosenPeriod() throws Exception {
        signInWithProfile(Jobs.EMAIL);
        // The GO_TO_TAB extra opens the home screen directly on the affiliate sales tab.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent().putExtra("GO_TO_TAB", HomeScreenActivity.AFFILIATE_SALES_TAB)).setup().get();
        View frame = home.findViewById(R.id.content_frame);
        // The default period shows ORD-2001 but not ORD-2002, which falls outside it.
        assertTrue(Jobs.waitFor(() -> Jobs.texts(frame).contains("Order Id : ORD-2001(LINK)")));
        assertFalse(Jobs.texts(frame).contains("Order Id : ORD-2002(CODE)"));

        // The second period entry reloads the sales with days=30days. That brings in ORD-2002 but
        // still leaves out ORD-2003.
        periodSpinner(home).setSelection(1);
        assertTrue(Jobs.waitFor(() -> Jobs.texts(home.findViewById(R.id.content_frame)).contains("Order Id : ORD-2002(CODE)")));
        List<String> texts = Jobs.texts(home.findViewById(R.id.content_frame));
        assertTrue(texts.contains("₹ 498"));
        assertTrue(texts.contains("The Story of Words, Speed Reading in Practice"));
        // Each sale shows its amount, its items joined by ", ", and the buyer's name and phone
        // separated by " | ".
        assertTrue(texts.contains("Tomas Tutor | +919812345678"));
        assertFalse(texts.contains("Order Id : ORD-2003(LINK)"));
        assertTrue(requests("users/affiliate/sales", Jobs.EMAIL, "days").contains("30days"));
    }

    @Test
    public void affiliateSalesOfAPickedDateRangeShowFailedSales() throws Exception {
        signInWithProfile(Jobs.EMAIL);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class,
                new Intent().putExtra("GO_TO_TAB", HomeScreenActivity.AFFILIATE_SALES_TAB)).setup().get();
        Jobs.settle(300);
        // The third period entry is a custom range, which makes the from-date field appear before
        // the sales reload.
        periodSpinner(home).setSelection(2);
        assertTrue(Jobs.waitFor(() -> home.findViewById(R.id.from_date) != null && home.findViewById(R.id.from_date).isShown()));
        assertTrue(Jobs.waitFor(() -> Jobs.texts(home.findViewById(R.id.content_frame)).contains("Order Id : ORD-2001(LINK)")));

        home.findViewById(R.id.from_date).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        Calendar from = Calendar.getInstance();
        // A from-date 50 days back widens the range enough to take in ORD-2003.
        from.add(Calendar.DAY_OF_MONTH, -50);
        picker.updateDate(from.get(Calendar.YEAR), from.get(Calendar.MONTH), from.get(Calendar.DAY_OF_MONTH));
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(Jobs.waitFor(() -> Jobs.texts(home.findViewById(R.id.content_frame)).contains("Order Id : ORD-2003(LINK)")));
        List<String> texts = Jobs.texts(home.findViewById(R.id.content_frame));
        // Failed sales are listed next to successful ones, each with its status label.
        assertTrue(texts.contains("Failed"));
        assertTrue(texts.contains("Success"));
        // The chosen date is shown in yyyy-MM-dd and sent as fromDate in the same format, with US
        // digits whatever the default locale.
        assertTrue(texts.contains(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime())));
        assertTrue(requests("users/affiliate/sales", Jobs.EMAIL, "fromDate").contains(new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(from.getTime())));
    }

    // ---- helpers ----

    /** Signs up a new user at the stand-in and signs in as the login screen does, with the user's profile kept. */
    private static String newUser(String name) throws Exception {
        // Jobs.server() is called before the first ApiClient request of the helper.
        Jobs.server();
        // Eight characters of a random UUID give each call its own address.
        String email = "u" + UUID.randomUUID().toString().substring(0, 8) + "@galridex.example";
        Map<String, String> params = new HashMap<>();
        params.put("fname", name);
        params.put("email", email);
        params.put("password", Jobs.PASSWORD);
        // The empty phone is what the phone-validation test relies on for its first refusal.
        params.put("phone", "");
        assertEquals(200, ApiClient.doPostRequest("signup", params).getStatusCode());
        signInWithProfile(email);
        return email;
    }

    private static void signInWithProfile(String email) throws Exception {
        Jobs.signIn(email, Jobs.PASSWORD);
        // After signing in, the full user record is fetched and kept in preferences, so profile
        // screens built afterwards read this user.
        SessionUtility.getInstance(ApplicationLevel.getInstance()).saveUserInPrefs(ApiClient.doGetRequest("user/getById", new HashMap<>()).getResponse());
    }

    /** A new user with a credit of 200, a debit of 75 and a credit of 40 (oldest first). */
    private static String walletUser() throws Exception {
        // Entries are dated 10, 5 and 1 days back, so the credit of 200 is the oldest. Only the
        // two credits get a validTill, which is why only they show on the expiring tab.
        String email = newUser("Wanda Wallet");
        String id = serverUser(email).getString("_id");
        JSONArray wallet = Jobs.server().data.getJSONArray("accountWallet");
        wallet.put(new JSONObject().put("userId", id).put("amount", 200).put("message", "Welcome credit").put("createdDate", date(-10)).put("validTill", date(30)));
        wallet.put(new JSONObject().put("userId", id).put("amount", -75).put("message", "Used on an order").put("createdDate", date(-5)));
        wallet.put(new JSONObject().put("userId", id).put("amount", 40).put("message", "Referral credit").put("createdDate", date(-1)).put("validTill", date(60)));
        return email;
    }

    private static ProfileActivity editor() throws InterruptedException {
        // The IS_ZOOM extra opens the profile directly in the editor. After the idle, flag must be
        // true to confirm that the editor is showing.
        ProfileActivity activity = Robolectric.buildActivity(ProfileActivity.class, new Intent().putExtra("IS_ZOOM", true)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(ProfileActivity.flag);
        return activity;
    }

    /**
     * A linear search by email over the server's users. JSON errors become an
     * IllegalStateException, and a missing email fails the test with an AssertionError.
     */
    private static JSONObject serverUser(String email) {
        try {
            JSONArray users = Jobs.server().data.getJSONArray("users");
            for (int i = 0; i < users.length(); i++) {
                if (email.equals(users.getJSONObject(i).optString("email"))) {
                    return users.getJSONObject(i);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        throw new AssertionError("no user " + email);
    }

    private static int profilePosts(String email) throws Exception {
        // Profile saves are posted to users/<id>/profile. The loop counts every logged request to
        // that exact path, synchronizing on the received list so that requests logged meanwhile
        // don't break the iteration.
        String path = "users/" + serverUser(email).getString("_id") + "/profile";
        int count = 0;
        synchronized (Jobs.server().received) {
            for (ReaderApiServer.Request request : Jobs.server().received) {
                count += path.equals(request.path) ? 1 : 0;
            }
        }
        return count;
    }

    /** The given parameter of every request to the path that the user's session made. */
    private static List<String> requests(String path, String email, String param) throws Exception {
        // Requests are matched to the user by their userId parameter. Each match adds the named
        // parameter's value, in the order the requests were logged.
        String userId = serverUser(email).getString("_id");
        List<String> values = new ArrayList<>();
        synchronized (Jobs.server().received) {
            for (ReaderApiServer.Request request : Jobs.server().received) {
                if (path.equals(request.path) && userId.equals(request.get("userId"))) {
                    values.add(request.get(param));
                }
            }
        }
        return values;
    }

    private static JSONObject date(int days) throws Exception {
        // An ISO-8601 timestamp in UTC, wrapped as {"$date": ...}, the shape the seeded records
        // use for dates. A negative day count lies in the past, so date(-10) is ten days ago.
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return new JSONObject().put("$date", format.format(System.currentTimeMillis() + days * DAY));
    }

    private static List<String> texts(Activity activity) {
        return Jobs.texts(activity.getWindow().getDecorView());
    }

    /** The texts among the wanted ones, in the order the screen shows them. */
    private static List<String> only(List<String> texts, String... wanted) {
        // Texts are kept in the order of the screen, and repeated texts are kept as often as they
        // appear.
        List<String> found = new ArrayList<>();
        for (String text : texts) {
            if (List.of(wanted).contains(text)) {
                found.add(text);
            }
        }
        return found;
    }

    /** The texts of every row of the list, scrolled to each in turn. */
    private static List<String> allRows(RecyclerView list) throws InterruptedException {
        List<String> texts = new ArrayList<>();
        // A row is bound only once it is scrolled into view, hence scrollToPosition and a short
        // settle before its view holder is read.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Jobs.settle(20);
            texts.addAll(Jobs.texts(list.findViewHolderForAdapterPosition(i).itemView));
        }
        return texts;
    }

    private static View rowWithText(RecyclerView list, String text) throws InterruptedException {
        // Scrolls row by row and returns the first row that shows the text, failing the test if
        // none does.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            Jobs.settle(20);
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            if (Jobs.texts(row).contains(text)) {
                return row;
            }
        }
        throw new AssertionError("no row shows " + text);
    }

    /** The fragment of the screen's pager whose argument has the given value. */
    private static Fragment fragment(FragmentActivity activity, Class<? extends Fragment> type, String key, Object value) throws InterruptedException {
        // Settling first lets the pager attach its fragments. Fragments without arguments are
        // skipped, and value.equals compares the String or Boolean argument.
        Jobs.settle(100);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment) && fragment.getArguments() != null && value.equals(fragment.getArguments().get(key))) {
                return fragment;
            }
        }
        throw new AssertionError("no " + type.getSimpleName() + " with " + key + "=" + value);
    }

    private static Spinner periodSpinner(HomeScreenActivity home) throws InterruptedException {
        Jobs.settle(200);
        // The period spinner is the action view of a toolbar menu item, so it exists only once the
        // menu is inflated, hence the settle first.
        Spinner spinner = (Spinner) ((Toolbar) home.findViewById(R.id.toolbar)).getMenu().findItem(R.id.transaction_date_spinner).getActionView();
        assertNotNull(spinner);
        return spinner;
    }
}
