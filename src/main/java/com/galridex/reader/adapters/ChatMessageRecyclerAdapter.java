/*
 * Binds a list of chat messages into RecyclerView rows, each showing the sender name, the message
 * text, a verified badge for admin senders and a circular avatar fetched by user id from the API.
 * The adapter holds the caller's list by reference, so any change to that list only shows after
 * the caller notifies the adapter.
 */
package com.galridex.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestOptions;
import com.galridex.learn.reader.R;
import com.galridex.reader.entities.ChatMessage;
import com.galridex.reader.network.ApiClient;
import com.galridex.reader.utility.GlideApp;
import com.galridex.reader.utility.GlideRequests;

import java.util.ArrayList;

public class ChatMessageRecyclerAdapter extends RecyclerView.Adapter<ChatMessageRecyclerAdapter.ViewHolder> {

    private ArrayList<ChatMessage> mMessages;
    private Context mContext;
    private GlideRequests mGlideRequests;
    String ownerId;

    public ChatMessageRecyclerAdapter(ArrayList<ChatMessage> messages, String ownerId, Context context) {
        this.mMessages = messages;
        this.ownerId = ownerId;
        mContext = context;
        // Glide requests are bound to the given context, so image loads follow that context's
        // lifecycle.
        mGlideRequests = GlideApp.with(mContext);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_chat_message_list_item,
                parent,
                false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        ChatMessage msg = mMessages.get(position);
        holder.userName.setText(msg.getUname());
        holder.message.setText(msg.getTxt());
        // Rows are recycled, so the else branch must clear a badge that an earlier admin message
        // left on this view.
        if (msg.isIsadmin()) {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0,
                    0,
                    R.drawable.ic_verified_account,
                    0);
        } else {
            holder.userName.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        }
        // The avatar URL is BASE_URL + "profile/" + uid + "/thumb", so uid 42 gives BASE_URL +
        // "profile/42/thumb"; if the load fails, the default avatar drawable is shown instead.
        mGlideRequests.load(ApiClient.BASE_URL + "profile/" + mMessages.get(position).getUid() + "/thumb")
                .apply(RequestOptions.circleCropTransform())
                .error(R.drawable.avatar)
                .transition(DrawableTransitionOptions.withCrossFade())
                .into(holder.profilePic);
    }

    @Override
    public int getItemCount() {
        return mMessages.size();

    }

    /**
     * Caches the three row views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        TextView userName, message;
        ImageView profilePic;

        public ViewHolder(View itemView) {
            super(itemView);
            userName = (TextView) itemView.findViewById(R.id.user_name_textView);
            message = (TextView) itemView.findViewById(R.id.chat_message_message);
            profilePic = (ImageView) itemView.findViewById(R.id.item_profile_pic);
        }

    }

}
