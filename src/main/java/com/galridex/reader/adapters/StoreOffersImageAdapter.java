/*
 * Pages through store offer banners. The constructor loads a JSON array of offers from session
 * data. getItem copies one offer's imageUrl and url into an ImageFragment's arguments, and that
 * fragment loads the image with Glide and opens the offer link when tapped. Both the page width
 * and the offers array are static, so every instance shares the values set by the most recently
 * built adapter.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.SessionUtility;
import com.galridex.reader.utility.Utility;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreOffersImageAdapter extends FragmentStatePagerAdapter {

    /**
     * getPageWidth returns this for every page as a fraction of the pager width; for example, 0.8
     * leaves part of the next banner visible.
     */
    private static float width = 1;
    private static JSONArray offersArray;

    public StoreOffersImageAdapter(FragmentManager fm, Context context, float pageWidth) {
        super(fm);
        width = pageWidth;
        offersArray = Utility.getStoreOffersImages(SessionUtility.getInstance(context));
    }

    @Override
    public Fragment getItem(int position) {
        ImageFragment f = new ImageFragment();
        Bundle imageBundle = new Bundle();
        try {
            // On a JSONException the fragment still gets the bundle with whatever was stored
            // before the failure; an offer with no "url" keeps IMAGE_URL but has no OFFER_URL.
            JSONObject offerObject = offersArray.getJSONObject(position);
            imageBundle.putString("IMAGE_URL", offerObject.getString("imageUrl"));
            imageBundle.putString("OFFER_URL", offerObject.getString("url"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        f.setArguments(imageBundle);
        return f;
    }

    @Override
    public float getPageWidth(int position) {
        return width;
    }

    @Override
    public int getCount() {
        // A null or empty array gives zero pages.
        if (offersArray != null && offersArray.length() > 0) {
            return offersArray.length();
        } else {
            return 0;
        }
    }

    /**
     * Declared as a static nested class so the fragment manager can re-create it from its
     * arguments alone.
     */
    public static class ImageFragment extends Fragment {

        private ImageView mImage;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            View view = inflater.inflate(R.layout.store_offers_item, container, false);
            mImage = (ImageView) view.findViewById(R.id.offer_image);
            return view;
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);

            Bundle imageBundle = getArguments();

            final String imageUrl = "https://" + getResources().getString(R.string.org_domain_name).trim() + imageBundle.getString("IMAGE_URL");
            final String offerUrl = imageBundle.getString("OFFER_URL");

            // The Glide load is skipped when the fragment is no longer attached to an activity.
            if (getActivity() != null) {
                GlideApp.with(getActivity())
                        .load(imageUrl)
                        .transition(DrawableTransitionOptions.withCrossFade())
                        .into(mImage);
            }

            // getActivity() is evaluated when the tap happens, not when the listener is set.
            mImage.setOnClickListener(view -> Utility.handleAppLinks(getActivity(), offerUrl));
        }
    }
}
