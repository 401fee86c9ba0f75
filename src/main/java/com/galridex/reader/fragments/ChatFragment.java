/*
 * Runs a live chat room for one item on Cloud Firestore. init signs in with the custom token from
 * the arguments and merges a room document into the chats collection; once that write completes,
 * onInitResponse registers the user, builds the message list and attaches three snapshot
 * listeners: messages ordered by date, the user's own member document for a blocked flag, and the
 * room document for an admin chat-enabled flag. Blocked and enabled states go to the host through
 * ChatListener, which must be set before the room starts, since the callbacks call it directly.
 * mDocRef stays null until sign-in succeeds, and insertNewMessage calls init again while it is.
 * onDestroy removes the listeners.
 */
package com.galridex.reader.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.FieldValue;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.MetadataChanges;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.SetOptions;
import com.galridex.applicationlevel.ApplicationLevel;
import com.galridex.learn.reader.R;
import com.galridex.reader.adapters.ChatMessageRecyclerAdapter;
import com.galridex.reader.entities.ChatMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Objects;

public class ChatFragment extends Fragment {
    private String mItemId;
    private String mItemTitle;
    private String userName;
    private String token;
    private RecyclerView mChatMessageRecyclerView;
    private ProgressBar mProgressBar;
    private ChatMessageRecyclerAdapter mChatMessageRecyclerAdapter;
    private ListenerRegistration mChatMessageEventListener;
    private DocumentReference mDocRef;
    private ListenerRegistration mBlockedUserEventListener;
    private ApplicationLevel mApp;
    private ListenerRegistration mDisableChatListener;
    /**
     * Shared by reference with the adapter; the messages listener edits it in place and then
     * notifies the adapter.
     */
    private ArrayList<ChatMessage> mMessages = new ArrayList<>();
    private Boolean isBlocked = false;
    private Boolean isLiveChat = true;
    /**
     * Stays false until onInitResponse, so updateChatUser writes nothing before the room exists;
     * with the retained instance it keeps its value across configuration changes.
     */
    private boolean updateChatUserFlag = false;
    private ChatListener mListener;

    public void setChatListener(ChatListener listener) {
        mListener = listener;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.chat_fragment, container, false);
        mChatMessageRecyclerView = (RecyclerView) view.findViewById(R.id.chat_message_recycler_view);
        mProgressBar = view.findViewById(R.id.chat_progress_bar);
        return view;
    }


    // get the last completely visible item in chat recycler view
    public int getLastVisibleItemPosition() {
        // Returns RecyclerView.NO_POSITION (-1) until initChatroomRecyclerView has set the layout
        // manager.
        LinearLayoutManager llm = (LinearLayoutManager) mChatMessageRecyclerView.getLayoutManager();
        if (llm != null) {
            return llm.findLastCompletelyVisibleItemPosition();
        }
        return (RecyclerView.NO_POSITION);
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Fields survive configuration changes, which is what lets the else branch below reuse
        // mDocRef instead of signing in again.
        setRetainInstance(true);
        Bundle bundle = getArguments();
        // Arguments must be present and must contain FNAME, because isEmpty is called on it; an
        // empty name becomes "Learner".
        mItemId = bundle.getString("ITEM_ID");
        mItemTitle = bundle.getString("ITEM_TITLE");
        this.userName = bundle.getString("FNAME");
        if (this.userName.isEmpty()) this.userName = "Learner";
        token = bundle.getString("CHAT_TOKEN");


        mApp= ApplicationLevel.getInstance();
        // A fresh start, or a restore without mDocRef, signs in and creates the room; otherwise the
        // retained state already holds mDocRef, so only the user record and views are refreshed.
        if (savedInstanceState == null || mDocRef == null) {
            init(token);
        } else {
            updateChatUser();
            initChatroomRecyclerView();
            updateBlockedUserView();
        }
    }

    private void init(String token) {

        Map<String, Object> initialRoomDetails = new HashMap<>();
        initialRoomDetails.put("name", mItemTitle);
        // The server fills in the timestamp, and the merge below writes only these two fields,
        // keeping others such as chatEnabled that the room already holds.
        initialRoomDetails.put("created", FieldValue.serverTimestamp());


        mProgressBar.setVisibility(View.VISIBLE);

        // Registering with the activity scopes this callback to the activity's lifecycle.
        FirebaseAuth.getInstance().signInWithCustomToken(token)
                .addOnCompleteListener(getActivity(), tasks -> {
                    if (tasks.isSuccessful()) {
                        FirebaseFirestore firestore = FirebaseFirestore.getInstance();
                        mDocRef = firestore.collection("chats").document(mItemId);
                        mDocRef.set(initialRoomDetails, SetOptions.merge())
                                // Create chat room if not already exist
                                .addOnCompleteListener(task -> {
                                    onInitResponse();
                                })

                                .addOnFailureListener(e -> {
                                    mProgressBar.setVisibility(View.GONE);
                                    e.printStackTrace();
                                })
                                .addOnCanceledListener(() -> mProgressBar.setVisibility(View.GONE));
                    } else {
                        mProgressBar.setVisibility(View.GONE);
                        Toast.makeText(getActivity(), "Chat not supported", Toast.LENGTH_SHORT).show();
                    }
                });
    }


    /**
     * The flag must be set before updateChatUser, which returns early otherwise, and the recycler
     * view must exist before getChatMessages, whose callback notifies its adapter.
     */
    private void onInitResponse() {
        mProgressBar.setVisibility(View.GONE);
        updateChatUserFlag = true;
        updateChatUser();
        initChatroomRecyclerView();
        updateBlockedUserView();
        checkForBlockedUsers();
        checkIfChatIsDisabledByAdmin();
        getChatMessages();
    }


    public void updateChatUser() {
        // mDocRef will be set after firestore init method success
        if (mDocRef == null) return;

        // At this point, all default chat threads are created and the import chat token is verified
        if (!updateChatUserFlag) return;

        Map<String, Object> userDetails = new HashMap<>();
        userDetails.put("name", this.userName);
        userDetails.put("lastSeenTime", FieldValue.serverTimestamp());
        // Uses the same user document that checkForBlockedUsers listens to, and merge keeps any
        // isBlocked field already on it.
        mDocRef.collection("users").document(ApplicationLevel.getInstance().getUserId_2()).set(userDetails, SetOptions.merge());
    }


    private void getChatMessages() {
        Query query = mDocRef.collection("messages").orderBy("date");

        // A new listener's first snapshot reports every stored message as ADDED, so the list is
        // emptied whenever an older listener is replaced, otherwise messages would appear twice.
        if (mChatMessageEventListener != null) {
            mChatMessageEventListener.remove();
            mMessages.clear();
        }

        mChatMessageEventListener = query.addSnapshotListener((queryDocumentSnapshots, e) -> {
            if (e != null) {
                return;
            }


            for (DocumentChange doc : queryDocumentSnapshots.getDocumentChanges()) {
                switch (doc.getType()) {
                    case ADDED:
                        ChatMessage chatMessage = doc.getDocument().toObject(ChatMessage.class);
                        chatMessage.setId(doc.getDocument().getId());
                        mMessages.add(chatMessage);

                        // Auto-scrolls only when the user was already at the bottom: with 10
                        // messages after this add, a last fully visible position of 8 (the
                        // previous last message) scrolls to 9; if the user has scrolled up,
                        // nothing moves.
                        if (mMessages.size() > 2) {
                            //if message added then we are checking is the last item is visible if yes then scroll down
                            if (this.getLastVisibleItemPosition() > 0 &&
                                    this.getLastVisibleItemPosition() == mMessages.size() - 2) {
                                mChatMessageRecyclerView.smoothScrollToPosition(mMessages.size() - 1);
                            }

                        }
                        break;

                    case REMOVED:
                        String removedMessageId = doc.getDocument().getId();

                        // Remove the removed message from the list
                        Iterator<ChatMessage> iterator = mMessages.iterator();
                        while (iterator.hasNext()) {
                            // Stops at the first message with the matching id.
                            if (iterator.next().getId().equals(removedMessageId)) {
                                iterator.remove();
                                break;
                            }
                        }
                        //scroll down
                        if (!mMessages.isEmpty()) {
                            mChatMessageRecyclerView.smoothScrollToPosition(mMessages.size() - 1);
                        }
                        break;

                    case MODIFIED:

                        break;

                }
            }
            // Redraws the whole list once per snapshot batch rather than per change.
            mChatMessageRecyclerAdapter.notifyDataSetChanged();
        });
    }


    // checks if chat is disabled by admin
    private void checkIfChatIsDisabledByAdmin() {
      if (mDisableChatListener != null) {
          mDisableChatListener.remove();
      }
      mDisableChatListener=  mDocRef.addSnapshotListener(MetadataChanges.INCLUDE, (documentSnapshot, e) -> {
            if (e != null) {
                return;
            }

            // Snapshots with pending writes reflect local changes not yet confirmed, so only
            // server-confirmed states are acted on.
            String source = documentSnapshot != null && documentSnapshot.getMetadata().hasPendingWrites()
                    ? "Local" : "Server";

            if (source.equalsIgnoreCase("Server") && documentSnapshot.exists()) {
                Map<String, Object> map = documentSnapshot.getData();
                if (map.containsKey("chatEnabled")) {
                    // A room without chatEnabled counts as enabled.
                    isLiveChat = (Boolean) map.get("chatEnabled");
                } else isLiveChat=true;

                mListener.disableChatByAdmin(isLiveChat);
            }
        });
    }

    /**
     * Check whether current user is blocked by admin to chat in this room
     */
    private void checkForBlockedUsers() {
        if (mBlockedUserEventListener != null) {
            mBlockedUserEventListener.remove();
        }
        mBlockedUserEventListener = mDocRef.collection("users").document(mApp.getUserId_2()).addSnapshotListener(MetadataChanges.INCLUDE, (documentSnapshot, e) -> {
            if (e != null) {
                return;
            }

            String source = documentSnapshot != null && documentSnapshot.getMetadata().hasPendingWrites()
                    ? "Local" : "Server";

            if (source.equalsIgnoreCase("Server") && documentSnapshot.exists()) {
                Map<String, Object> map = documentSnapshot.getData();
                if (map.containsKey("isBlocked")) {
                    // A user document without isBlocked counts as not blocked.
                    isBlocked = (Boolean) map.get("isBlocked");
                } else {
                    isBlocked = false;
                }
                updateBlockedUserView();
            }
        });
    }


    /**
     * Update the view in case user is blocked
     */
    private void updateBlockedUserView() {
        mListener.updateBlockedUserView(isBlocked);

    }


    private void initChatroomRecyclerView() {
        mChatMessageRecyclerAdapter = new ChatMessageRecyclerAdapter(mMessages, mApp.getUserId_2(), getContext());
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        // Stacking from the end keeps the newest messages in view when the list first fills.
        linearLayoutManager.setStackFromEnd(true);
        mChatMessageRecyclerView.setLayoutManager(linearLayoutManager);
        mChatMessageRecyclerView.setAdapter(mChatMessageRecyclerAdapter);
        mChatMessageRecyclerView.addOnLayoutChangeListener((View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) -> {
            // A shrinking bottom edge, as when the soft keyboard opens, scrolls to the last
            // message after 100 ms so it stays visible.
            if (bottom < oldBottom) {
                mChatMessageRecyclerView.postDelayed(() -> {
                    if (mMessages.size() > 0) {
                        mChatMessageRecyclerView.smoothScrollToPosition(Objects.requireNonNull(mChatMessageRecyclerView.getAdapter()).getItemCount() - 1);
                    }
                }, 100);
            }
        });
    }


    /**
     * Inserts a new message in chat
     *
     * @param msg Message that goes as chat
     */
    public void insertNewMessage(String msg) {
        // Messages from a blocked user are dropped without any notice.
        if (isBlocked)
            return;

        if (mDocRef == null) {
            // FireStore could not be instantiated yet, so lets try to initialize it
            // whenever a new message arrives.
            init(token);
            return;
        }

        // An empty message is ignored.
        if (!msg.equals("")) {
            // Remove any line breaks caused by (return key)
            msg = msg.replaceAll(System.getProperty("line.separator"), "");

            CollectionReference messageRef = mDocRef.collection("messages");
            Map<String, Object> messageMap = new HashMap<>();
            // The server timestamp fills the date field that the messages query orders by; the new
            // message reaches mMessages through that listener, not through this method.
            messageMap.put("date", FieldValue.serverTimestamp());
            messageMap.put("txt", msg);
            messageMap.put("uname", this.userName);
            messageMap.put("uid", mApp.getUserId_2());

            messageRef.add(messageMap).addOnSuccessListener(documentReference -> {
                // message inserted successfully
            }).addOnFailureListener(e -> {
                // message could not be inserted
            });
        }
    }

    @Override
    public void onDestroy() {
        // Because the instance is retained, this runs only when the fragment is finally destroyed,
        // so the listeners stay attached across rotations.
        super.onDestroy();

        if (mChatMessageEventListener != null) {
            mChatMessageEventListener.remove();
        }

        if (mBlockedUserEventListener != null) {
            mBlockedUserEventListener.remove();
        }

        if (mDisableChatListener != null) {
            mDisableChatListener.remove();
        }

    }


    /**
     * Implemented by the host screen; disableChatByAdmin receives true when chat is enabled and
     * false when an admin has turned it off.
     */
    public interface ChatListener {
        void updateBlockedUserView(boolean isBlocked);

        void disableChatByAdmin(boolean enableChat);
    }
}
