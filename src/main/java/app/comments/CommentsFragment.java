/*
 * Shows a profile's comments as a paged list and lets the viewer write, save or remove their own
 * comment, with an emoji popup on the input. onCreate reads the profile from the arguments and
 * preferences, and onCreateView builds the cards, buttons and list, then requests the first page.
 * Requests go out through ServiceLauncher.sendRpc; list pages come back as a local
 * "getListComments" broadcast to commentsReceiver, which merges each page into the adapter.
 * Binding the last loaded row asks for the next page, and the adapter's footer row holds the
 * progress bar until every comment is loaded.
 */
package app.comments;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatButton;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.vanniktech.emoji.EmojiEditText;
import com.vanniktech.emoji.EmojiImageView;

import de.hdodenhof.circleimageview.CircleImageView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.emoji.Emoji;
import com.vanniktech.emoji.listeners.OnEmojiBackspaceClickListener;
import com.vanniktech.emoji.listeners.OnEmojiClickListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupDismissListener;
import com.vanniktech.emoji.listeners.OnEmojiPopupShownListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardCloseListener;
import com.vanniktech.emoji.listeners.OnSoftKeyboardOpenListener;

import api.ServiceLauncher;

import app.util.AppUtils;
import app.util.ZoomPageTransformer;

import beltavel.main.R;
import beltavel.main.profile.ProfileDetailActivity;

public class CommentsFragment extends Fragment {

    /**
     * The viewer's own comment editor, found in setupCommentInput and also the view the emoji
     * popup is built on.
     */
    private EmojiEditText commentInput;
    private AppCompatButton emojiButton;
    private EmojiPopup emojiPopup;
    private NestedScrollView rootView;
    /**
     * Not part of the fragment layout: it is the adapter's footer row, so it stays null until that
     * row is created, and showProgress/hideProgress check for that.
     */
    private ProgressBar progressBar;
    /**
     * Set from each list broadcast and compared with page to decide whether binding the last row
     * fetches more.
     */
    private int totalPages;
    private CommentAdapter adapter;
    private RecyclerView commentsList;
    /**
     * Layout manager state kept in this field, not in the Bundle, so it is only restored while
     * this fragment instance survives.
     */
    private Parcelable listState;
    /**
     * True while the viewer has a saved comment; it lets save raise commentsCount only once and
     * lets remove lower it only when there was something to remove.
     */
    private boolean hasOwnComment = false;

    /**
     * Existing comment from the arguments, already base64-decoded, used to prefill the input.
     */
    private String comment;
    /**
     * Set by the TextWatcher on any text change, so save only sends text changed since the last
     * save.
     */
    private boolean commentEdited;
    private String friendUsername;
    private String currentUsername;
    private String friendName;
    private Boolean isAccountProfile;
    /**
     * Page number sent with the next get_comments request, starting at 1 and raised by
     * onBindViewHolder.
     */
    private int page = 1;
    /**
     * Total comment count shown in the tab title; it starts from the arguments or preferences and
     * is then adjusted locally on save and remove.
     */
    private int commentsCount;
    private boolean isAFriend;

    /**
     * Shows the footer progress (if it exists yet) and asks for the current page; the answer
     * arrives only as a broadcast to commentsReceiver.
     */
    private void requestComments (){
        showProgress();
        Map<String, Object> params = new HashMap<>();
        params.put("ownerAccount", currentUsername);
        params.put("friendUsername", friendUsername);
        params.put("page", page);
        ServiceLauncher.sendRpc(getContext(), params, "get_comments");
    }

    private void hideProgress () {
        if (progressBar != null){
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Asks the service to delete the viewer's comment on friendUsername's profile; the local count
     * is already adjusted by the caller.
     */
    private void requestRemoveComment() {
        Map<String, Object> params = new HashMap<>();
        params.put("username", currentUsername);
        params.put("friendUsername", friendUsername);
        ServiceLauncher.sendRpc(getContext(), params, "remove_comment");
    }

    /**
     * Sends the trimmed text as the viewer's comment on friendUsername's profile, used both for
     * new comments and edits.
     */
    private void saveComment (String comment) {
        Map<String, Object> params = new HashMap<>();
        params.put("username", currentUsername);
        params.put("friendUsername", friendUsername);
        params.put("comment", comment);
        ServiceLauncher.sendRpc(getContext(), params, "save_comment");
    }

    /**
     * Builds the popup over rootView and attaches it to commentInput, so setupCommentInput must
     * have run first; the shown and dismiss listeners swap emojiButton's background between
     * ic_smiley and ic_smiley_white.
     */
    private void setupEmojiPopup() {
        emojiPopup =
                EmojiPopup.Builder.fromRootView(rootView)
                        .setPageTransformer(new ZoomPageTransformer())
                        .setOnEmojiBackspaceClickListener(new OnEmojiBackspaceClickListener() {
                            @Override
                            public void onEmojiBackspaceClick(View view) {

                            }
                        })
                        .setOnEmojiClickListener(new OnEmojiClickListener() {
                            @Override
                            public void onEmojiClick(EmojiImageView emojiImageView, Emoji emoji) {

                            }
                        })
                        .setOnEmojiPopupShownListener(new OnEmojiPopupShownListener() {
                            @Override
                            public void onEmojiPopupShown() {
                                emojiButton.setBackground(AppCompatResources.getDrawable(CommentsFragment.this.getContext(), R.drawable.ic_smiley));
                            }
                        })
                        .setOnSoftKeyboardOpenListener(new OnSoftKeyboardOpenListener() {
                            @Override
                            public void onKeyboardOpen(int size) {
                            }
                        })
                        .setOnEmojiPopupDismissListener(new OnEmojiPopupDismissListener() {
                            @Override
                            public void onEmojiPopupDismiss() {
                                emojiButton.setBackground(AppCompatResources.getDrawable(CommentsFragment.this.getContext(), R.drawable.ic_smiley_white));
                            }
                        })
                        .setOnSoftKeyboardCloseListener(new OnSoftKeyboardCloseListener() {
                            @Override
                            public void onKeyboardClose() {
                                // Closing the soft keyboard closes the popup here.
                                CommentsFragment.this.emojiPopup.dismiss();
                            }
                        })
                        .build(commentInput);
    }

    /**
     * Wires the input, the emoji toggle button and the prefilled comment; emojiPopup is still null
     * here but is only used when a click happens.
     */
    private void setupCommentInput() {
        commentInput = rootView.findViewById(R.id.comment);
        commentInput.clearFocus();
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                commentEdited = true;
            }
        });

        // Tapping the text field while the emoji popup is open closes the popup so typing goes
        // back to the keyboard.
        commentInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (emojiPopup.isShowing()) {
                    emojiPopup.dismiss();
                }
            }
        });

        emojiButton = rootView.findViewById(R.id.emoji_btn);
        emojiButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                emojiPopup.toggle();
            }
        });

        // A non-empty prefilled comment means the viewer already has one, so a later save must not
        // count it again.
        if (!TextUtils.isEmpty(comment)){
            hasOwnComment = true;
        }
        // setText fires afterTextChanged and sets commentEdited to true; onCreateView resets it
        // after this call.
        commentInput.setText(comment);
    }

    /**
     * The list sits inside the NestedScrollView root, so its own nested scrolling is turned off
     * and the outer view scrolls it.
     */
    private void setupRecyclerView() {
        commentsList.setNestedScrollingEnabled(false);
        commentsList.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new CommentAdapter(new JSONArray());
        commentsList.setAdapter(adapter);
        // A rebuilt view starts empty, so paging starts again from the first page.
        page = 1;
    }


    /**
     * Shows comments from a JSON array plus one optional footer row; footerState is 1 while the
     * footer (progress bar) is shown and 0 once every comment is loaded, and loadingMore stops
     * that switch from being posted again.
     */
    public class CommentAdapter extends RecyclerView.Adapter<CommentAdapter.CommentViewHolder> {
        private JSONArray comments;
        private int footerState = 1;
        private boolean loadingMore = false;

        public class CommentViewHolder extends RecyclerView.ViewHolder
        {
            public CircleImageView avatar;
            public TextView usernameText,
                            dateText,
                            commentText;
            public View row;

            /**
             * Footer holders (viewType -1) leave the avatar and text fields null; only comment
             * rows look them up.
             */
            public CommentViewHolder(final View row, int viewType)
            {
                super(row);
                this.row = row;
                if (viewType != -1) {
                    avatar = row.findViewById(R.id.img);
                    usernameText = row.findViewById(R.id.username);
                    dateText = row.findViewById(R.id.datetime);
                    commentText = row.findViewById(R.id.comment);
                }
            }
        }

        public CommentAdapter(JSONArray comments)
        {
            this.comments = comments;
        }

        /**
         * The footer layout is stored in the fragment's progressBar so requestComments and the
         * receiver can show or hide it.
         */
        @Override
        public CommentViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            CommentViewHolder commentViewHolder = null;
            View view;

            if (viewType == -1) {
                progressBar = (ProgressBar)LayoutInflater.from(parent.getContext()).inflate(R.layout.dialog_progress, parent, false);
                commentViewHolder = new CommentViewHolder(progressBar, viewType);
            } else {
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_comments, parent, false);
                commentViewHolder = new CommentViewHolder(view, viewType);
            }
            return commentViewHolder;
        }

        @Override
        public void onBindViewHolder(CommentAdapter.CommentViewHolder holder, int position) {

            // The footer row has no data, so only comment rows are bound.
            if (getItemViewType(position) != -1) {
            try {

                // The name and content fields arrive base64-encoded and are decoded before
                // display; any missing key throws JSONException and leaves the row unbound.
                final String profile_picture = comments.getJSONObject(position).getString("fromP__profile_picture"),
                        time_str = comments.getJSONObject(position).getString("time_str"),
                        commentName = AppUtils.base64Decode(comments.getJSONObject(position).getString("fromP__name")),
                        commentText = AppUtils.base64Decode(comments.getJSONObject(position).getString("content")),
                        username = comments.getJSONObject(position).getString("fromP__user__username");
                String date = time_str;

                // Converts "yyyy/MM/dd" into "MMM dd, yyyy"; if parsing fails, date keeps the raw
                // time_str.
                try{
                    SimpleDateFormat originalFormat = new SimpleDateFormat("yyyy/MM/dd");
                    SimpleDateFormat targetFormat = new SimpleDateFormat("MMM dd, yyyy");
                    date = targetFormat.format(originalFormat.parse(time_str));
                }catch (ParseException e){
                    e.printStackTrace();
                }

                holder.dateText.setText(date);
                holder.usernameText.setText(commentName);
                holder.avatar.setDisableCircularTransformation(true);
                holder.commentText.setText(commentText);
                AppUtils.loadProfileImage(profile_picture, getActivity(), holder.avatar, false);
                // A row tap opens that commenter's profile and stops list broadcasts to this
                // fragment; onStart or the next page request registers the receiver again.
                holder.row.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AppUtils.requestProfile(username, currentUsername, getActivity());
                        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
                    }
                });

                // Fetches the next page when the last loaded comment is bound: with totalPages 3
                // and page 1, binding the last row sets page to 2 and requests it. The receiver
                // unregisters itself after every broadcast, so it must be registered again before
                // the request.
                if (position == comments.length() - 1){
                    if (page < totalPages){
                        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
                        page++;
                        requestComments();
                    }
                }

                // Once the loaded count reaches commentsCount (for example 12 of 12), the footer
                // is removed, so getItemCount drops from 13 to 12. The change is posted because
                // RecyclerView rejects notifyDataSetChanged while it is binding or laying out.
                if (position == comments.length() - 1 && comments.length() == commentsCount && !loadingMore) {
                    commentsList.post(new Runnable() {
                        public void run() {
                            footerState = 0;
                            loadingMore = true;
                            adapter.notifyDataSetChanged();
                        }
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        }

        /**
         * Comments plus the footer slot: 10 comments with footerState 1 gives 11 rows.
         */
        @Override
        public int getItemCount() {
            return comments.length() + footerState;
        }

        @Override
        public int getItemViewType(int position) {
            // The footer slot is always the last position and exists only while footerState is 1;
            // with it, position getItemCount()-1 returns -1 and is built as the progress row, every other
            // position returns itself as its view type.
            return position == getItemCount() -1 && footerState == 1 ? -1 : position;
        }
    }

    //get list comments data from service local broadcast
    private BroadcastReceiver commentsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Unregisters first, so each registration handles one broadcast. The "list" extra
            // holds totalPages and a data array, which AppUtils.copyJsonObjects combines with the
            // current comments. On a JSON error the list is still refreshed with the unchanged
            // data.
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
            String data = intent.getStringExtra("list");
            hideProgress();

            try {
                totalPages = new JSONObject(data).getInt("totalPages");
                adapter.comments = AppUtils.copyJsonObjects(new JSONObject(data).getJSONArray("data"),adapter.comments);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            commentsList.getAdapter().notifyDataSetChanged();
        }
    };

    private void showProgress () {
        if (progressBar != null){
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Writes commentsCount into the second tab (index 1) of the host activity, which must be a
     * ProfileDetailActivity or the cast fails.
     */
    private void updateCommentsTab() {
        TabLayout tabLayout = ((ProfileDetailActivity) getActivity()).tabLayout;
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        if (tab != null){
            tab.setText(getString(R.string.comments_count, commentsCount));
        }
    }

    /**
     * On the viewer's own profile the "friend" is the viewer, with the name and count taken from
     * preferences; otherwise both come from the "data" argument. isAFriend and the prefilled
     * comment are read from "data" in both cases.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            isAccountProfile = getArguments().getBoolean("isAccountProfile");
            JSONObject data = null;
            try {
                data = new JSONObject(getArguments().getString("data"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getActivity());
            currentUsername = sp.getString("usernameUser", "");
            try {
                if (isAccountProfile) {
                    friendName = sp.getString("nameUser","");
                    friendUsername = currentUsername;
                    try {
                        // A stored count that is not a number, such as "abc", is treated as 0.
                        commentsCount = Integer.parseInt(sp.getString("tCommentsUser", "0"));
                    } catch (NumberFormatException e) {
                        commentsCount = 0;
                    }
                } else {
                    friendUsername = data.getString("username");
                    friendName = AppUtils.base64Decode(data.getString("name"));
                    commentsCount = Integer.parseInt(data.optString("totalComments", "0"));
                }
                isAFriend = data.optBoolean("isAFriend", false);
                comment = AppUtils.base64Decode(data.optString("comment", ""));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Card visibility: on the viewer's own profile only the no-comments card can appear. For
     * anyone else but "admin", the leave-comment card shows for friends and the should-be-friend
     * card shows otherwise. For "admin" every card stays hidden.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        rootView = (NestedScrollView) inflater.inflate(R.layout.fragment_comments, container, false);
        TextView leaveComment = rootView.findViewById(R.id.leaveComment);
        leaveComment.setText(getString(R.string.leaveComment, friendName));

        TextView tvNoComments = rootView.findViewById(R.id.tvNoComments),
                tvShouldBeFriend = rootView.findViewById(R.id.tvShouldBeAFriend);
        CardView cardNoComments = rootView.findViewById(R.id.cardNoComments),
                cardLeaveComment = rootView.findViewById(R.id.cardLeaveComment),
                cardShouldBeFriend = rootView.findViewById(R.id.cardYouShouldBeFriend);
        Button removeBtn = rootView.findViewById(R.id.b_remove);
        if (isAccountProfile) {
            if (commentsCount == 0){
                tvNoComments.setText(getString(R.string.noCommentsOwner));
                cardNoComments.setVisibility(View.VISIBLE);
            }
        } else {
            //partially disables comments
            if (!friendUsername.equals("admin")) {
                if (commentsCount == 0){
                    cardNoComments.setVisibility(View.VISIBLE);
                    tvNoComments.setText(getString(R.string.noComments, friendName));
                }
                if (isAFriend) {
                    cardLeaveComment.setVisibility(View.VISIBLE);
                } else {
                    cardShouldBeFriend.setVisibility(View.VISIBLE);
                    tvShouldBeFriend.setText(getString(R.string.shouldBeFriend, friendName));
                }
            }
        }
        Button saveBtn = rootView.findViewById(R.id.b_save);

        // Saves only non-blank text that changed since the last save; the first save of a comment
        // raises commentsCount and the tab title, and later edits do not. Anything else shows the
        // blank-comment toast.
        saveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast;
                String comentario = commentInput.getText().toString().trim();

                if (!TextUtils.isEmpty(comentario) && commentEdited && comentario.length() > 0) {
                    toast = Toast.makeText(view.getContext(), R.string.savedComment, Toast.LENGTH_LONG);
                    saveComment(comentario);
                    commentEdited = false;
                    if (!hasOwnComment){
                        commentsCount++;
                        updateCommentsTab();
                    }
                    hasOwnComment = true;
                } else {
                    toast = Toast.makeText(view.getContext(), R.string.blankComment, Toast.LENGTH_LONG);
                }

                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
            }
        });

        // Clearing the input always happens, and it sets commentEdited through the watcher. The
        // count, tab, remove request and toast happen only if the viewer had a comment.
        removeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Toast toast;
                commentInput.getText().clear();

                if (hasOwnComment) {
                    commentsCount--;
                    updateCommentsTab();
                    requestRemoveComment();
                    hasOwnComment = false;
                    toast = Toast.makeText(view.getContext(), R.string.deletedComment, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }

            }
        });

        // Must run before setupEmojiPopup, which builds the popup on commentInput and changes
        // emojiButton in its listeners.
        setupCommentInput();
        setupEmojiPopup();
        // Undoes the commentEdited flag set by the prefill setText, so an unchanged prefilled
        // comment is not saved again.
        commentEdited = false;

        commentsList = rootView.findViewById(R.id.recyclerview);
        setupRecyclerView();
        // Restores the scroll position saved before the view was last destroyed; the adapter is
        // new and empty, so the position applies once pages arrive.
        if (listState != null){
            commentsList.getLayoutManager().onRestoreInstanceState(listState);
        }
        updateCommentsTab();
        // Each new view starts over from page 1 with an empty adapter.
        requestComments();
        return rootView;
    }

    @Override
    public void onDestroy() {
        // Last chance to detach the receiver so broadcasts no longer reach a destroyed fragment.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(commentsReceiver);
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (commentsList != null){
            // Only the layout manager state is kept, in a field; outState itself gets nothing
            // extra.
            listState = commentsList.getLayoutManager().onSaveInstanceState();
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        // Registers the list receiver each time the fragment becomes visible; it stays registered
        // until one broadcast is handled, a row is tapped or the fragment is destroyed.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(commentsReceiver, new IntentFilter("getListComments"));
        super.onStart();
    }
}
