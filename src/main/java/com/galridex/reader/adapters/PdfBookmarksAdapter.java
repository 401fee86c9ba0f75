/*
 * Shows PDF bookmarks in a RecyclerView and passes row taps and delete requests to the listener.
 * Binding sets the title, note, creation date and a localized "bookmarked page" label, and loads
 * the thumbnail through Glide with a course-cover fallback. Binding the last row requests the next
 * page, guarded by the static isLoading flag and the listener's skip count, and this class never
 * clears that flag. The delete icon opens a popup menu whose item click asks the listener to
 * confirm deletion instead of deleting directly.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.BookmarkEntity;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class PdfBookmarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context mContext;
    private ArrayList<BookmarkEntity> mDataList;
    private GlideRequests mGlideRequests;
    private ApplicationLevel mApp;
    /**
     * Static, so one flag is shared by every instance of this adapter class; while it is true,
     * reaching the end requests no more pages.
     */
    public static boolean isLoading;
    private final PdfBookmarkListener listener;

    public PdfBookmarksAdapter(Context context, ArrayList<BookmarkEntity> list,
                               PdfBookmarkListener mListener) {
        mContext = context;
        this.listener = mListener;
        mDataList = list;
        mApp = ApplicationLevel.getInstance();
        mGlideRequests = GlideApp.with(mContext);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.pdf_bookmark_item, parent, false);
        return new BookmarkViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        BookmarkViewHolder bookmarkViewHolder = (BookmarkViewHolder) holder;
        // The entity is looked up here and passed in, so the click lambdas in bind capture the
        // item belonging to this position.
        bookmarkViewHolder.bind(mDataList.get(position), position);
    }

    @Override
    public int getItemCount() {
        return mDataList.size();
    }

    private boolean closeToEnd(int position) {
        return mDataList.size() - 1 == position;
    }

    private void loadMoreData() {
        // fewer items than a full page means there is nothing more to load
        if (mDataList.size() < (listener.getSkipCount() + 12)) {
            return;
        }
        isLoading = true;
        listener.loadMoreData(true);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    private class BookmarkViewHolder extends RecyclerView.ViewHolder {

        private TextView mTitleTextView;
        private TextView mNote;
        private TextView mDate;
        private TextView mPageNumber;
        private ImageView mThumbnail;
        private ImageView mDeleteButton;

        public BookmarkViewHolder(@NonNull View view) {
            super(view);
            mTitleTextView = view.findViewById(R.id.course_item_title);
            mNote = view.findViewById(R.id.note);
            mDate = view.findViewById(R.id.note_date);
            mPageNumber = view.findViewById(R.id.page_number);
            mThumbnail = view.findViewById(R.id.course_item_thumnail);
            mDeleteButton = view.findViewById(R.id.drop_down_icon);
        }

        public void bind(BookmarkEntity entity, int position) {
            // Running this before the row is filled starts the next page as soon as the final row
            // is bound.
            if (closeToEnd(position) && !isLoading) {
                loadMoreData();
            }
            mTitleTextView.setText(entity.getItemTitle());
            mNote.setText(entity.getNotes());
            // The page number is formatted into a localized string fetched through the application
            // object, with "bookmarked_page" passed alongside the resource id.
            mPageNumber.setText(mApp.getSpString(R.string.bookmarked_page, "bookmarked_page", entity.getPageNumber()));

            mDate.setText(entity.getCreatedDate());
            // The error placeholder covers load failures, and the cross-fade smooths the swap when
            // a recycled row gets a new image.
            mGlideRequests.load(entity.getThumbnailUrl()).error(R.drawable.bg_course_cover)
                    .transition(DrawableTransitionOptions.withCrossFade()).into(mThumbnail);
            mDeleteButton.setOnClickListener(view -> {
                PopupMenu popupMenu = new PopupMenu(mContext, view);
                popupMenu.getMenuInflater().inflate(R.menu.delete_bookmark_menu, popupMenu.getMenu());
                // A click on any menu item asks the listener to show its delete confirmation for
                // this entity. Returning false reports the click as not consumed.
                popupMenu.setOnMenuItemClickListener(item -> {
                    listener.showDeleteBookMarkPopup(entity);
                    return false;
                });

                popupMenu.show();
            });
            // Replaced on every bind, so a recycled row always reports its current bookmark.
            itemView.setOnClickListener(view -> {
                listener.onItemClick(entity);
            });
        }
    }

    /**
     * Implemented by the owning screen: delete requests and item taps go back to it, and it
     * supplies the skip count and page loading used by the paging check.
     */
    public interface PdfBookmarkListener {
        void showDeleteBookMarkPopup(BookmarkEntity obj);
        void onItemClick(BookmarkEntity obj);
        int getSkipCount();
        void loadMoreData(boolean loadMoreData);
    }
}
