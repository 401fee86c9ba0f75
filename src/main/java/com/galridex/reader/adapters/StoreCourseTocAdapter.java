/*
 * Shows a course table of contents as an expandable list built on the bignerdranch
 * ExpandableRecyclerAdapter: each CourseTocParent becomes a header row and its child items become
 * rows beneath it. The library's whole-row toggle is turned off. A parent row therefore expands or
 * collapses only through its arrow icon, or through its title area when the item type is "label".
 * Each toggle starts an arrow rotation before asking the library to change state. Binding restores
 * the arrow angle on recycled rows, and child rows use a separate style with the arrow hidden.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatImageView;

import com.bignerdranch.expandablerecyclerview.ChildViewHolder;
import com.bignerdranch.expandablerecyclerview.ExpandableRecyclerAdapter;
import com.bignerdranch.expandablerecyclerview.ParentViewHolder;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.CourseTocItem;
import com.galridex.reader.entities.CourseTocParent;

import java.util.List;

public class StoreCourseTocAdapter
        extends ExpandableRecyclerAdapter<CourseTocParent, CourseTocItem, StoreCourseTocAdapter.CourseTocParentViewHolder,
        StoreCourseTocAdapter.CourseTocChildViewHolder> {
    private LayoutInflater mInflater;
    /**
     * Used by both holders to read their title colours.
     */
    private Context mContext;

    public StoreCourseTocAdapter(Context context, @NonNull List<CourseTocParent> parentList) {
        super(parentList);
        mInflater = LayoutInflater.from(context);
        mContext = context;
    }

    @NonNull
    @Override
    public CourseTocParentViewHolder onCreateParentViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.course_toc_item_parent, viewGroup, false);
        return new CourseTocParentViewHolder(view);
    }

    @NonNull
    @Override
    public CourseTocChildViewHolder onCreateChildViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        View view = mInflater.inflate(R.layout.course_toc_item_child, viewGroup, false);
        return new CourseTocChildViewHolder(view);
    }

    @Override
    public void onBindParentViewHolder(@NonNull CourseTocParentViewHolder parentViewHolder, int parentPosition,
                                       @NonNull CourseTocParent parent) {
        parentViewHolder.bind(parent);
    }

    @Override
    public void onBindChildViewHolder(@NonNull CourseTocChildViewHolder childViewHolder, int parentPosition, int childPosition,
                                      @NonNull CourseTocItem child) {
        childViewHolder.bind(child);
    }

    /**
     * Inner class, so it can reach mContext and the rotate helpers of the outer adapter.
     */
    public class CourseTocParentViewHolder extends ParentViewHolder {
        private TextView itemTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private LinearLayout mExpandButton;
        private View mAlternateView;
        private FrameLayout downloadIconParent;
        private LinearLayout titleContainer;

        private CourseTocParentViewHolder(@NonNull View parentView) {
            super(parentView);

            itemTitleView = parentView.findViewById(R.id.course_toc_title);
            itemIconView = parentView.findViewById(R.id.course_toc_icon);
            mExpandIcon = parentView.findViewById(R.id.image_view);
            mExpandButton = parentView.findViewById(R.id.expand_field);
            mAlternateView = parentView.findViewById(R.id.alternate_view);
            downloadIconParent = parentView.findViewById(R.id.download_icon_container);
            titleContainer = parentView.findViewById(R.id.title_container);

            // isExpanded reports the state before the toggle. An expanded row rotates its arrow
            // back and collapses; a collapsed row rotates to 180 degrees and expands. Invalidating
            // expand_field redraws the button area around the arrow.
            mExpandIcon.setOnClickListener((view) -> {
                if(isExpanded()) {
                    animateCollapse(mExpandIcon);
                    mExpandButton.invalidate();
                    collapseView();
                }else {
                    animateExpand(mExpandIcon);
                    mExpandButton.invalidate();
                    expandView();
                }
            });
        }


        public void bind(@NonNull CourseTocParent parent) {
            CourseTocItem item = parent.getItem();
            // A parent with no children hides its arrow, so the icon offers no toggle for it.
            if (parent.getChildList().size() == 0) {
                mExpandIcon.setVisibility(View.GONE);
            } else {
                // A recycled holder may carry another row's rotation. For an expanded row, the 10
                // ms rotation puts the arrow at 180 degrees almost at once; for a collapsed row,
                // clearing the animation drops any kept rotation, so the arrow rests at its
                // unrotated angle.
                if (isExpanded())
                    animateExpandFast(mExpandIcon);
                else
                    mExpandIcon.clearAnimation();
                mExpandIcon.setVisibility(View.VISIBLE);
            }
            // Parents hide the alternate view while children show it, which is how the two row
            // styles differ.
            mAlternateView.setVisibility(View.GONE);

            itemTitleView.setText(item.getTitle());

            itemTitleView.setTextColor(mContext.getResources().getColor(R.color.textColorPrimary));

            downloadIconParent.setVisibility(View.GONE);

            itemIconView.setImageResource(item.getResourceId());

            // The listener is set again on each bind, so it captures this row's parent and item.
            // Taps on the title of a non-label item do nothing.
            titleContainer.setOnClickListener(v -> {
                // If item has no children container will not expand
                if (item.getType().equalsIgnoreCase("label")) {
                    if(parent.getChildList().size() == 0) {
                        return;
                    }
                    if(isExpanded()) {
                        animateCollapse(mExpandIcon);
                        mExpandButton.invalidate();
                        collapseView();
                    }else {
                        animateExpand(mExpandIcon);
                        mExpandButton.invalidate();
                        expandView();
                    }
                }
            });
        }

        /**
         * Returning false stops the library from toggling on a tap anywhere in the row, leaving
         * only the arrow and label titles as toggles.
         */
        @Override
        public boolean shouldItemViewClickToggleExpansion() {
            return false;
        }
    }

    /**
     * Child rows never expand; bind only sets the row's title, icon and which parts are visible.
     */
    public class CourseTocChildViewHolder extends ChildViewHolder {
        private TextView itemTitleView;
        private ImageView itemIconView;
        private AppCompatImageView mExpandIcon;
        private View mAlternateView;
        private FrameLayout downloadIconParent;

        private CourseTocChildViewHolder(@NonNull View itemView) {
            super(itemView);

            itemTitleView = itemView.findViewById(R.id.course_toc_title);
            itemIconView = itemView.findViewById(R.id.course_toc_icon);
            mExpandIcon = itemView.findViewById(R.id.image_view);
            mAlternateView = itemView.findViewById(R.id.alternate_view);
            downloadIconParent = itemView.findViewById(R.id.download_icon_container);
        }


        public void bind(@NonNull CourseTocItem item) {
            mExpandIcon.setVisibility(View.GONE);
            mAlternateView.setVisibility(View.VISIBLE);

            itemTitleView.setText(item.getTitle());

            // Children use text_color_normal where parents use textColorPrimary, so the two levels
            // look different.
            itemTitleView.setTextColor(mContext.getResources().getColor(R.color.text_color_normal));

            downloadIconParent.setVisibility(View.GONE);

            itemIconView.setImageResource(item.getResourceId());

        }
    }

    private void animateExpand(ImageView imageView) {
        // Turns the arrow half a turn, from 360 to 180 degrees, about its own centre (0.5f, 0.5f
        // relative to itself) over 300 ms. setFillAfter keeps the end angle once the animation
        // stops, so the arrow stays flipped.
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    private void animateCollapse(ImageView imageView) {
        // Reverse half turn from 180 back to 360 degrees, which looks the same as the resting
        // angle.
        RotateAnimation rotate = new RotateAnimation(180, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        rotate.setDuration(300);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }

    private void animateExpandFast(ImageView imageView) {
        RotateAnimation rotate = new RotateAnimation(360, 180, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        // Same end angle as animateExpand but over 10 ms, so bind can set the expanded arrow with
        // no visible motion.
        rotate.setDuration(10);
        rotate.setFillAfter(true);
        imageView.setAnimation(rotate);
    }
}
