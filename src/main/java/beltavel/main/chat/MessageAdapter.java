/*
 * Feeds a chat RecyclerView whose position 0 is a header row holding a progress bar; each message
 * sits at its list index plus one. Binding the header requests the next older page over RPC while
 * the page number is below the page count derived from the activity's message count.
 * addOlderMessages prepends a delivered page and replays live messages that arrived before the
 * first one. Selection uses the androidx selection library keyed by dateKey, and indexOfMessage
 * maps keys back to positions. Each view type fixes the layout, the holder's view lookups and
 * which message subtype's bind method runs.
 */
package beltavel.main.chat;

import android.os.AsyncTask;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;
import androidx.recyclerview.widget.RecyclerView;

import com.vanniktech.emoji.EmojiTextView;

import api.ServiceLauncher;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import beltavel.main.R;

import selection.MessageDetailsLookup;
import selection.MessageItemDetails;

import app.chat.views.AudioMessageView;
import app.chat.views.ImageMessageView;
import app.chat.views.MediaMessageView;
import app.chat.views.RemovedMessageView;
import app.chat.views.TextMessageView;

import app.util.AppUtils;

public class MessageAdapter extends RecyclerView.Adapter<MessageAdapter.MessageViewHolder> {

    /**
     * Backing list in display order, oldest first; index i shows at adapter position i +
     * headerOffset. reload replaces the whole list object, so don't keep a long-lived reference to
     * it.
     */
    public List<Message> messages;
    /**
     * Last page requested; starts at 1 and is bumped just before each loadPage call from
     * onBindViewHolder.
     */
    public int page;
    public int totalCount;
    /**
     * Messages per page, set from outside; while it is 0 (the default) binding the header never
     * triggers paging and pageCount is not evaluated.
     */
    public int pageSize;
    /**
     * Created by setupSelection; onBindViewHolder and noneRemoved read it, so setupSelection must
     * run before message rows bind.
     */
    public SelectionTracker<String> selectionTracker;
    private final ChatActivity activity;
    private final String username;
    private final String friendId;
    private final String chatId;
    /**
     * The header's progress bar, captured when a header holder is created; null until then, so
     * showProgress and hideProgress do nothing before that.
     */
    private ProgressBar progressBar;
    /**
     * Single header row at position 0; every position-to-index conversion subtracts this and
     * indexOfMessage adds it.
     */
    private int headerOffset = 1;
    /**
     * False until the first addOlderMessages; while false, messages with a real id passed to
     * addMessage are queued instead of shown.
     */
    private boolean initialLoadDone = false;
    /**
     * Messages held back by addMessage before the first page arrives; addOlderMessages replays
     * them.
     */
    private Queue<Message> pendingMessages = new LinkedList<>();
    /**
     * Set by reload; while set, binding the header hides the progress bar.
     */
    private boolean refreshing = false;


    public MessageAdapter(ChatActivity activity, String username, String friendId, String chatId, Message[] messages) {
        this.messages = new ArrayList<>(Arrays.asList(messages));
        this.activity = activity;
        this.page = 1;
        this.username = username;
        this.friendId = friendId;
        this.chatId = chatId;
    }

    /**
     * Rounds up so a partial last page counts: 45 messages with pageSize 20 give ceil(2.25) = 3.
     * The one caller checks pageSize > 0 first; with 0 the double division would give Infinity,
     * which casts to Integer.MAX_VALUE.
     */
    private int pageCount() {
        return (int) Math.ceil((double) activity.messageCount / pageSize);
    }

    /**
     * Frees the player of every audio message in the given list; reload runs it on a background
     * thread for the list it has just detached.
     */
    private void releaseMedia(List<Message> messages){
        for (Message message : messages) {
            if(message instanceof AudioMessageView){
                ((AudioMessageView) message).releasePlayer();
            }
        }
    }

    private void showProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    public void hideProgress() {
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Prepends the page, redraws, then replays the queued live messages with older = true, so each
     * is deduplicated by id against the page just loaded and appended at the end. initialLoadDone
     * is set only after that replay.
     */
    public void addOlderMessages(List<Message> messages) {
        this.messages.addAll(0, messages);
        notifyDataSetChanged();
        for (Message pendingMessage : pendingMessages) {
            addMessage(pendingMessage, true);
        }
        initialLoadDone = true;
    }

    /**
     * Three cases: id -1 (the Message default) is appended with no duplicate check; after the
     * first load, or for a replay, a message is appended unless one with the same id is already
     * listed; before the first load it waits in pendingMessages.
     */
    public void addMessage(Message message, boolean older) {
        if (message.id == -1) {
            messages.add(message);
            notifyDataSetChanged();
        } else if (initialLoadDone || older) {
            for (Message existing : messages) {
                if (existing.id == (message.id)) {
                    return;
                }
            }
            messages.add(message);
            notifyDataSetChanged();
        } else {
            // held back until the first page has been loaded
            pendingMessages.add(message);
        }
    }

    /**
     * Detaches the current list and shows an empty one (only the header row), resets paging to
     * page 1 and sets refreshing; the old list's audio players are released off the main thread.
     * It does not request a page itself.
     */
    public void reload() {
        final List<Message> oldMessages = this.messages;
        this.messages = new ArrayList<>(Arrays.asList(new Message[]{}));
        this.page = 1;
        this.refreshing = true;
        notifyDataSetChanged();
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                releaseMedia(oldMessages);
                return null;
            }
        }.execute(null, null, null);
    }

    /**
     * Linear scan by dateKey that returns the adapter position, i.e. index + 1: for keys [a, b,
     * c], b gives 2. 0 means not found; it cannot clash because 0 is the header row and never a
     * message position.
     */
    public int indexOfMessage(String key) {
        for (int i = 0; i < messages.size(); i++) {
            if (key.equals(messages.get(i).dateKey)) {
                return i + 1;
            }
        }
        return 0;
    }

    /**
     * Builds the tracker on activity.recyclerView, so that view must exist and use this adapter.
     * Scope 0 is ItemKeyProvider.SCOPE_MAPPED, so the tracker can map any position to a key, not
     * only bound rows; keys are kept as strings for state saving, and any item may be selected.
     */
    public void setupSelection() {
        selectionTracker = new SelectionTracker.Builder<>(
                "my-selection-chat-id",
                activity.recyclerView,
                new ItemKeyProvider<String>(0) {
                    @Override
                    @Nullable
                    public String getKey(int position) {
                        // Keys are the messages' dateKey timestamps, shifted by the header offset.
                        // Position 0 is never passed a message key.
                        return String.valueOf(messages.get(position - headerOffset).dateKey);
                    }

                    @Override
                    public int getPosition(@NonNull String key) {
                        // A key no longer in the list has no position, so the tracker drops it
                        // from the selection.
                        int position = indexOfMessage(key);
                        return position == 0 ? RecyclerView.NO_POSITION : position;
                    }
                },
                new MessageDetailsLookup(activity.recyclerView),
                StorageStrategy.createStringStorage()
        ).withSelectionPredicate(SelectionPredicates.createSelectAnything()).build();

        selectionTracker.addObserver(new SelectionTracker.SelectionObserver<String>() {

            private void refresh() {
                notifyDataSetChanged();
            }

            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                // Rebuilds the activity's options menu so it can reflect the new selection.
                activity.invalidateOptionsMenu();
            }

            @Override
            public void onSelectionRefresh() {
                super.onSelectionRefresh();
            }

            @Override
            public void onSelectionRestored() {
                super.onSelectionRestored();
            }

            @Override
            public void onItemStateChanged(@NonNull String key, boolean selected) {
                super.onItemStateChanged(key, selected);
                // When an item of view type 3 is deselected, the whole list is redrawn; the
                // Handler posts the refresh on the current thread's looper, so it runs after this
                // callback returns rather than inside it.
                int position = indexOfMessage(key);
                if (!selected && getItemViewType(position) == 3)
                    new Handler().postDelayed(() -> {
                        refresh();
                    }, 1);
            }

        });
    }

    /**
     * Expects a message position from 1 to size and converts it to a list index; it returns null
     * only when the list is null or empty, and position 0 maps to index -1.
     */
    public Message getMessage(int position) {
        if (messages != null && (messages.size() > 0)) {
            return messages.get(position - headerOffset);
        }
        return null;
    }

    /**
     * True when no selected message has its removed flag set; requires setupSelection to have run.
     */
    public boolean noneRemoved() {
        for (String i : selectionTracker.getSelection()) {
            // getMessageByKey resolves through indexOfMessage. Keys that no longer match any
            // message have left the selection (see getPosition in setupSelection).
            if (getMessageByKey(i).removed) {
                return false;
            }
        }
        return true;
    }

    /**
     * Key to adapter position through indexOfMessage, then position to message through getMessage.
     */
    public Message getMessageByKey(String key) {
        return getMessage(indexOfMessage(key));
    }


    @Override
    public int getItemViewType(int position) {
        // The header is type 0. Any removed message is 6, whatever its subtype; otherwise the code
        // comes from AppUtils.getChatType, which onCreateViewHolder maps to layouts (2, 3, 4 or 5,
        // and the text layout for the rest).
        if (position == 0) {
            return 0;
        } else {
            final Message message = getMessage(position);
            if (message == null) {
                return 0;
            } else {
                if (message.removed) {
                    return 6;
                }
                return AppUtils.getChatType(message);
            }
        }
    }

    @Override
    public int getItemCount() {
        // Size plus the header, so an empty list still shows the header row; a null list shows
        // nothing.
        return messages != null ? messages.size() + headerOffset : 0;
    }

    /**
     * Shows the header's progress bar and sends the get_messages_chat RPC for the current page
     * with chat, user and friend ids; the reply is not handled in this class.
     */
    public void loadPage() {
        showProgress();
        Map<String, Object> args = new HashMap<>();
        args.put("idChat", this.chatId);
        args.put("username", this.username);
        args.put("idFriend", this.friendId);
        args.put("page", this.page);
        ServiceLauncher.sendRpc(this.activity, args, "get_messages_chat");
    }


    @NonNull
    @Override
    public MessageViewHolder onCreateViewHolder(@NonNull ViewGroup viewGroup, int viewType) {
        // Types 4 and 5 share the image layout, and any type not listed, including 1, gets the
        // text layout. The holder constructor picks its view lookups by the same type.
        if (viewType == 0) {
            RelativeLayout v = (RelativeLayout) LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.progressdialogs, viewGroup, false);
            return new MessageViewHolder(v, viewType);
        } else if (viewType == 6) {
            View v = activity.getLayoutInflater().inflate(R.layout.list_removed_message, viewGroup, false);
            return new MessageViewHolder(v, viewType);
        } else if (viewType == 2) {
            View v = activity.getLayoutInflater().inflate(R.layout.list_vid_chat_message, viewGroup, false);
            return new MessageViewHolder(v, viewType);
        } else if (viewType == 3) {
            View v = activity.getLayoutInflater().inflate(R.layout.list_aud_chat_message, viewGroup, false);
            return new MessageViewHolder(v, viewType);
        } else if (viewType == 4) {
            View v = activity.getLayoutInflater().inflate(R.layout.list_img_chat_message, viewGroup, false);
            return new MessageViewHolder(v, viewType);
        } else if (viewType == 5) {
            View v = activity.getLayoutInflater().inflate(R.layout.list_img_chat_message, viewGroup, false);
            return new MessageViewHolder(v, viewType);
        } else {
            View v = activity.getLayoutInflater().inflate(R.layout.list_text_chat_message, viewGroup, false);
            return new MessageViewHolder(v, viewType);
        }
    }

    @Override
    public void onBindViewHolder(@NonNull MessageViewHolder viewHolder, int i) {

        int type = getItemViewType(i);
        // Header row: it fills the list height when it is the only row (no messages) and wraps its
        // content otherwise; the height is reset on every bind because holders are recycled.
        if (type == 0) {
            ViewGroup.LayoutParams params = viewHolder.rootView.getLayoutParams();
            params.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            if (refreshing) {
                hideProgress();
            }
            if (getItemCount() == 1) {
                params.height = LinearLayout.LayoutParams.MATCH_PARENT;
                viewHolder.rootView.setLayoutParams(params);
            }
            viewHolder.rootView.setLayoutParams(params);
        } else {

            Message message = getMessage(i);
            // The selected state is keyed by dateKey, matching the ItemKeyProvider in
            // setupSelection.
            viewHolder.setActivatedState(selectionTracker.isSelected(String.valueOf(messages.get(i - headerOffset).dateKey)));

            // Each branch casts the message to the subtype its layout expects, so a getChatType
            // code that does not match the object's class would throw ClassCastException here.
            if (type == 2)
                ((MediaMessageView) message).bindMedia(viewHolder.videoContainer, activity, viewHolder.infoText, viewHolder.contentWithBackground, viewHolder.content, viewHolder.contentWrap);
            else if (type == 3)
                ((AudioMessageView) message).bindView(activity, viewHolder.audioContainer, viewHolder.infoText, viewHolder.contentWithBackground, viewHolder.content, viewHolder.contentWrap);
            else if (type == 4 || type == 5)
                ((ImageMessageView) message).bindImage(viewHolder.imageView, activity, viewHolder.infoText, viewHolder.contentWithBackground, viewHolder.content, viewHolder.contentWrap);
            else if (type == 1)
                ((TextMessageView) message).bindText(activity, viewHolder.infoText, viewHolder.messageText, viewHolder.replyText, viewHolder.replyToContainer, viewHolder.rootView, viewHolder.contentWithBackground, viewHolder.content, viewHolder.contentWrap);
            else if (type == 6) {
                // A removed message of any subtype is drawn by copying its base fields into a
                // fresh RemovedMessageView on each bind, so the listed object keeps its own type.
                RemovedMessageView removedView = new RemovedMessageView();
                removedView.outgoing = message.outgoing;
                removedView.timestamp = message.timestamp;
                removedView.dateKey = message.dateKey;
                removedView.id = message.id;
                removedView.removed = message.removed;
                removedView.bindRemoved(activity, viewHolder.infoText, viewHolder.messageText, viewHolder.replyText, viewHolder.replyToContainer, viewHolder.rootView, viewHolder.contentWithBackground, viewHolder.content, viewHolder.contentWrap);
            }
        }
        // reaching the header row loads the next (older) page
        if (i == 0 && pageSize > 0 && (this.page < pageCount())) {
            // The page is bumped before the request, so a rebind of the header while that page
            // loads asks for the following page rather than repeating it. With 3 pages, binds at
            // page 1 and 2 request pages 2 and 3; at page 3 nothing is requested.
            this.page++;
            loadPage();
        }
    }

    public class MessageViewHolder extends RecyclerView.ViewHolder {

        public View rootView;
        LinearLayout contentWrap;
        FrameLayout videoContainer, audioContainer;
        ImageView imageView;
        LinearLayout content;
        LinearLayout contentWithBackground;
        EmojiTextView messageText, replyText;
        TextView infoText;
        LinearLayout replyToContainer;

        /**
         * Looks up only the views its type's binding uses, and the rest stay null. Type 0 instead
         * hands its progress bar to the adapter field, so the most recently created header holder
         * owns it.
         */
        public MessageViewHolder(@NonNull View itemView, int viewtype) {
            super(itemView);
            this.rootView = itemView;
            if (viewtype == 0) {
                progressBar = itemView.findViewById(R.id.progressBarSmall);
            } else if (viewtype == 2) {
                contentWrap = itemView.findViewById(R.id.contentWrap);
                contentWithBackground = itemView.findViewById(R.id.contentWithBackground);
                content = itemView.findViewById(R.id.content);
                infoText = itemView.findViewById(R.id.txtInfo);
                videoContainer = itemView.findViewById(R.id.msgVideoContainer);
            } else if (viewtype == 3) {
                contentWithBackground = itemView.findViewById(R.id.contentWithBackground);
                content = itemView.findViewById(R.id.content);
                contentWrap = itemView.findViewById(R.id.contentWrap);
                infoText = itemView.findViewById(R.id.txtInfo);
                audioContainer = itemView.findViewById(R.id.msgAudioContainer);
            } else if (viewtype == 4 || viewtype == 5) {
                contentWithBackground = itemView.findViewById(R.id.contentWithBackground);
                content = itemView.findViewById(R.id.content);
                contentWrap = itemView.findViewById(R.id.contentWrap);
                infoText = itemView.findViewById(R.id.txtInfo);
                imageView = itemView.findViewById(R.id.imageMsg);
            } else {
                contentWithBackground = itemView.findViewById(R.id.contentWithBackground);
                content = itemView.findViewById(R.id.content);
                contentWrap = itemView.findViewById(R.id.contentWrap);
                messageText = itemView.findViewById(R.id.txtMessage);
                replyText = itemView.findViewById(R.id.replyTo);
                replyToContainer = itemView.findViewById(R.id.contentReplyto);
                infoText = itemView.findViewById(R.id.txtInfo);
            }
        }

        /**
         * Marks the row activated when the tracker reports it selected.
         */
        void setActivatedState(boolean isActivated) {
            rootView.setActivated(isActivated);
        }

        /**
         * Tells the selection library which key sits under a touch. For the header, getMessage(0)
         * reads index -1 and throws; the catch turns that, and any other failure such as
         * NO_POSITION, into null, so the header is never selectable.
         */
        @Nullable
        public ItemDetailsLookup.ItemDetails<String> getItemDetails() {
            try {
                int position = getAdapterPosition();
                Message msg = getMessage(position);
                if (msg != null) {
                    String key = msg.dateKey;
                    return new MessageItemDetails(position, String.valueOf(key));
                } else {
                    return null;
                }
            } catch (Exception ignore) {
            }
            return null;
        }

    }

}
