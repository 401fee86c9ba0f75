/*
 * Fills the profile screen from the SessionUtility singleton taken in onCreate, loads the user's
 * thumbnail with Glide, and adds an options menu. The view and the menu both read mSession, so
 * onCreate must run first. The editor is reached through the host activity, which the click casts
 * to ProfileActivity.
 */
package com.galridex.reader.fragments;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.request.RequestOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.activity.MySubscriptionsActivity;
import com.galridex.reader.activity.ProfileActivity;
import com.galridex.reader.activity.PurchaseHistoryActivity;
import com.galridex.reader.activity.WalletTransactionsActivity;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;

/**
 * The user's picture, name, email and phone. The picture or the edit button opens the editor;
 * the menu opens the purchase history, the subscriptions and, where the organisation has a
 * wallet, the wallet.
 */
public class ProfileFragment extends Fragment {

    private SessionUtility mSession;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mSession = SessionUtility.getInstance(requireContext());
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.profile_fragment, container, false);
        ApplicationLevel app = ApplicationLevel.getInstance();
        ImageView profilePic = rootView.findViewById(R.id.profile_pic);
        TextView name = rootView.findViewById(R.id.profile_name);
        TextView email = rootView.findViewById(R.id.profile_email);
        TextView phone = rootView.findViewById(R.id.profile_phone);
        TextView editButton = rootView.findViewById(R.id.edit_profile_button);

        name.setText(mSession.getUserInfoByStringKey("fname"));
        email.setText(mSession.getUseremailWithoutAlias());
        String phoneNumber = mSession.getUserInfoByStringKey("phone");
        phone.setText(phoneNumber);
        // An empty phone hides the row rather than leaving a blank line. getUserInfoByStringKey
        // must return non-null here, as isEmpty is called on the result.
        phone.setVisibility(phoneNumber.isEmpty() ? View.GONE : View.VISIBLE);
        editButton.setText(app.getSpString(R.string.edit_profile, "edit_profile"));

        // The profilePicVersion value puts a new URL on a new picture, so Glide, which caches by
        // URL, loads the new picture and not a cached one.
        String url = ApiClient.BASE_URL + "profile/" + app.getUserId_2() + "/thumb?&v=" + mSession.getUserInfoByStringKey("profilePicVersion");
        // The picture is cropped to a circle; the avatar drawable is shown if the load fails.
        GlideApp.with(this).load(url).apply(RequestOptions.circleCropTransform()).error(R.drawable.avatar).into(profilePic);

        // One listener serves both the picture and the button. It casts the host to
        // ProfileActivity, so a click in any other activity throws ClassCastException.
        View.OnClickListener editListener = v -> ((ProfileActivity) requireActivity()).showProfileEditor();
        profilePic.setOnClickListener(editListener);
        editButton.setOnClickListener(editListener);
        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.profile_menu, menu);
        // The wallet entry is visible only when the session holds a non-empty credits alias for
        // the organisation.
        menu.findItem(R.id.my_wallet).setVisible(!mSession.getOrgCreditsAlias().isEmpty());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.purchase_history) {
            startActivity(new Intent(getActivity(), PurchaseHistoryActivity.class));
            return true;
        } else if (id == R.id.my_subscriptions) {
            startActivity(new Intent(getActivity(), MySubscriptionsActivity.class));
            return true;
        } else if (id == R.id.my_wallet) {
            startActivity(new Intent(getActivity(), WalletTransactionsActivity.class));
            return true;
        }
        // Items not handled here go to the default handling, which returns false so others can
        // take them.
        return super.onOptionsItemSelected(item);
    }
}
