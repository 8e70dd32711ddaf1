/*
 * Shows one user's profile in a collapsing header with an info tab and a comments tab, plus
 * floating buttons for acting on the relationship between the viewer and that user. onCreate reads
 * the intent extras and the "data" JSON, decides whether the profile is the viewer's own, then
 * populateProfile fills the header and picks which buttons to show; the pager adapter hands the
 * same JSON to both fragments. The public View-taking methods for invite, unblock, accept and
 * block only show hint toasts, while the long-press listeners set in onCreate send the actual RPC
 * through ServiceLauncher and update the buttons. On back or up, the flags changed here are
 * reported in a "profileResult" local broadcast, and a "closeActivity" local broadcast finishes
 * the screen.
 */
package beltavel.main.profile;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import api.ServiceLauncher;
import api.XmppConnectionManager;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.appbar.CollapsingToolbarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.tabs.TabLayout;

import app.comments.CommentsFragment;
import app.comments.ProfileInfoFragment;

import androidx.appcompat.app.AppCompatActivity;

import java.util.HashMap;
import java.util.Map;

import app.media.PushForwarder;

import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;

import com.bumptech.glide.request.RequestOptions;

import app.util.AppUtils;

public class ProfileDetailActivity extends AppCompatActivity {
    private ProfileDetailActivity.ProfilePagerAdapter pagerAdapter;
    /**
     * Position of this profile in the caller's list, read from "posList" with -1 when absent; it
     * is echoed back unchanged by sendResultBroadcast.
     */
    private int posList;
    public TabLayout tabLayout;
    /**
     * username is the profile being viewed, or the stored user for the viewer's own profile;
     * currentUsername is always the stored "usernameUser" and must be set before populateProfile
     * runs.
     */
    private String username, name, picture, currentUsername;
    private SharedPreferences preferences;
    /**
     * Starts from the intent extra, but onCreate overrides it whenever the "data" JSON parses and
     * its username equals currentUsername.
     */
    public boolean isAccountProfile;
    /**
     * Set from the JSON or by sendInvite; it decides whether an invite long press sends a request
     * or only shows a toast, and is reported in the result broadcast.
     */
    boolean hasInvited = false;
    /**
     * Only unblockPerson sets this; it is reported as "unBlocked".
     */
    boolean unblocked = false;
    private boolean hasRelationship, isInvisible, isBlocked, hasBlockedYou;
    /**
     * Read only for other users' profiles and reported as "wasDisliked".
     */
    private boolean disliked;
    /**
     * Stays null until the asynchronous load succeeds, and is reset to null on failure, so
     * showInterstitialAd checks it first.
     */
    private InterstitialAd mInterstitialAd;
    /**
     * Both dialog buttons share this listener, so it must filter on the positive button before
     * banning.
     */
    DialogInterface.OnClickListener banConfirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
               banAccount();
            }
        }
    };

    DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE) {
               sendInvite();
            }
        }
    };
    /**
     * Seeded from the "mCurPosition" extra (default 0) and then kept current by the adapter's
     * setPrimaryItem.
     */
    private int currentPage;
    /**
     * Forwards a ban command for the viewed username; nothing on this screen changes afterwards.
     */
    private void banAccount() {
        Bundle msg = new Bundle();
        msg.putString("username", username);
        msg.putString("command", "ban_account");
        PushForwarder.forward(msg, getApplicationContext());
    }

    /**
     * For another user's profile, getString, getBoolean and getInt throw on a missing key, so
     * "name", "picture", "username", "disliked", "liked", "numDislikes", "numLikes" and "canVote"
     * must all be present; otherwise control jumps to the catch and the title and ban button are
     * skipped.
     */
    private void populateProfile(JSONObject data) {
        try {
            final CollapsingToolbarLayout collapsingToolbarLayout = findViewById(R.id.collapsing_toolbar);
            final FloatingActionButton btn = findViewById(R.id.btnEdit);

            // optBoolean with a false default, so a JSON without these keys, such as the empty
            // object onCreate falls back to, shows no blocking state.
            hasRelationship = data.optBoolean("hasRelationship", false);
            isInvisible = data.optBoolean("isInvisible", false);
            isBlocked = data.optBoolean("isBlocked", false);
            hasBlockedYou = data.optBoolean("hasBlockedYou", false);

            String title = null;
            ImageView backdrop = findViewById(R.id.backdrop);
                // The viewer's own profile comes from preferences, not from the JSON; the picture
                // is resolved to a URL first, and Glide shows the default profile drawable until
                // it loads.
                if (isAccountProfile) {
                    username = preferences.getString("usernameUser", "");
                    name = preferences.getString("nameUser", "");
                    picture = preferences.getString("pictureUser", "");
                    picture = AppUtils.resolvePictureUrl(picture, this);

                    RequestOptions options = new RequestOptions()
                            .placeholder(AppUtils.getDefaultProfileDrawable(this));
                    Glide.with(this).load(picture).apply(options).into(backdrop);

                    title = name;
                } else {
                    name = data.getString("name");
                    picture = data.getString("picture");
                    username = data.getString("username");
                    disliked = data.getBoolean("disliked");
                    data.getBoolean("liked");
                    data.getInt("numDislikes");
                    data.getInt("numLikes");
                    data.getBoolean("canVote");
                    posList = data.optInt("posList", -1);
                    // The edit button is hidden for every profile but the viewer's own.
                    btn.hide();
                    // The name is decoded through AppUtils.base64Decode before it becomes the
                    // title, unlike the own-profile name, which is used as stored.
                    title = AppUtils.base64Decode(name);

                    AppUtils.loadProfileImage(picture, this, backdrop, false);
                    // Relationship buttons appear only when the viewer is not "admin" and no
                    // relationship exists; the else-if order sets priority, so with hasInvited and
                    // isBlocked both true only btnHasInvited is shown, and an invisible user with
                    // no other flag gets no button.
                    if (!currentUsername.equals("admin") && !hasRelationship) {

                        FloatingActionButton button;
                        hasInvited = data.optBoolean("hasInvited", false);
                        boolean wasInvited = data.optBoolean("wasInvited", false);
                        if (hasInvited) {
                            button = findViewById(R.id.btnHasInvited);
                            button.show();
                        } else if(wasInvited) {
                            // A pending request from this user shows accept (green) and block
                            // (red) together, both handled by long presses set in onCreate.
                            button = findViewById(R.id.btnAcceptRequest);
                            button.show();
                            button.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.gnt_ad_green)));
                            FloatingActionButton btnBlock = findViewById(R.id.btnBlock);
                            btnBlock.show();
                            btnBlock.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.red)));
                        } else if (isBlocked) {
                            button = findViewById(R.id.btnUnblock);
                            button.show();
                        } else if (hasBlockedYou) {
                                button = findViewById(R.id.btnBlockedYou);
                                button.show();
                        } else if (!isInvisible) {
                            button = findViewById(R.id.btnInvite);
                            button.show();
                        }
                    }
                }

            collapsingToolbarLayout.setTitle(title);

            // An admin viewer sees the ban button on every profile except the "admin" account
            // itself.
            if (!username.equals("admin") && currentUsername.equals("admin")) {
                FloatingActionButton btnBan = findViewById(R.id.btnBan);
                btnBan.show();
            }
        } catch (JSONException ignored) {
        }
    }

    /**
     * The RPC goes from the viewer to the viewed user; the result of the call is not read here.
     */
    private void sendFriendRequest() {

        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("to_username", username);
        dataMap.put("from_username", currentUsername);

        ServiceLauncher.sendRpc(this, dataMap, "sendRequest");

    }
    private ProfileInfoFragment infoFragment;
    private CommentsFragment commentsFragment;
    /**
     * Loads asynchronously; mInterstitialAd is filled only when the callback fires, so an early
     * back press shows no ad.
     */
    private void loadInterstitialAd() {
        AdRequest adRequest = new AdRequest.Builder().build();

        InterstitialAd.load(this,getString(R.string.interstitial_ad_profile), adRequest,
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Setting hasInvited last makes the next long press on the invite button show a toast instead
     * of sending a second request.
     */
    private void sendInvite() {
        Toast.makeText(getApplicationContext(), R.string.requestSent, Toast.LENGTH_LONG).show();
        sendFriendRequest();
        ((FloatingActionButton) findViewById(R.id.btnInvite)).setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.ic_invited));
        hasInvited = true;
    }

    /**
     * The ad is shown only when it has loaded and AppUtils.showSubscriptionDialog(false, this)
     * returns false.
     */
    private void showInterstitialAd() {
        if (mInterstitialAd != null) {
            if (!AppUtils.showSubscriptionDialog(false, this)) {
                mInterstitialAd.show(this);
            }
        }
    }

    /**
     * The confirmation opens as a separate Alert activity with FLAG_ACTIVITY_NEW_TASK, then the
     * unblock button is hidden, the flag is set for the result broadcast, and the RPC is sent.
     */
    private void unblockPerson() {
        Intent intent = new Intent(this, Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("message", getString(R.string.unblockedFriend));
        startActivity(intent);
        FloatingActionButton btnUnblock = findViewById(R.id.btnUnblock);
        btnUnblock.setVisibility(View.GONE);
        btnUnblock.hide();
        unblocked = true;
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("to_username", username);
        dataMap.put("from_username", currentUsername);
        ServiceLauncher.sendRpc(this, dataMap, "unblockPerson");
    }

    /**
     * true accepts and false rejects the pending request; the same "update_list_requests" RPC
     * carries either value in "accepted".
     */
    private void updateRequestStatus(Boolean status) {
        Map<String, Object> dataMap = new HashMap<>();
        dataMap.put("to_username", username);
        dataMap.put("from_username", currentUsername);
        dataMap.put("accepted", status);
        ServiceLauncher.sendRpc(this, dataMap, "update_list_requests");
    }

    public void acceptRequest(View view) {
        Toast toast = Toast.makeText(this, getString(R.string.infoAcceptRequest), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void alertWasBlocked(View view) {
        Toast toast  = Toast.makeText(view.getContext(), R.string.alertWasBlocked, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void alerthasInvited(View view) {
        showHasInvitedToast();
    }

    public void showHasInvitedToast() {
        Toast toast =  Toast.makeText(getApplicationContext(), R.string.alerthasInvited, Toast.LENGTH_SHORT);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    public void banUser(View view) {
        new AlertDialog.Builder(this)
                .setMessage(getString(R.string.areYouSureBanAccount))
                .setPositiveButton(getString(R.string.yes), banConfirmListener)
                 .setNegativeButton("No", banConfirmListener)
                .show();
    }

    public void blockPerson(View view) {
        Toast toast = Toast.makeText(this, getString(R.string.infoBlockRequest), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }

    /**
     * The broadcast is sent before finish so receivers get the flags as they stand when the screen
     * closes.
     */
    public void finishWithResult() {
            sendResultBroadcast();
        finish();
    }

    public void invite(View view) {
        if (!hasInvited) {
        Toast toast =  Toast.makeText(this, getString(R.string.infoSendRequest), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        } else {
            showHasInvitedToast();
        }
    }
    /**
     * Local broadcast only, so only receivers in this app see it; note the extra keys "unBlocked"
     * and "wasDisliked" differ from the field names.
     */
    public void sendResultBroadcast() {
        Intent intentResult = new Intent("profileResult");
        intentResult.putExtra("posList", posList);
        intentResult.putExtra("hasInvited", hasInvited);
        intentResult.putExtra("unBlocked", unblocked);
        intentResult.putExtra("wasDisliked", disliked);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intentResult);
    }
    /**
     * The constructor builds both fragments once and stores them in activity fields; getItem
     * returns these same instances, and both share one bundle holding the JSON as a string and the
     * isAccountProfile flag.
     */
    public class ProfilePagerAdapter extends FragmentPagerAdapter {
        public ProfilePagerAdapter(FragmentManager fm, JSONObject data) {
            super(fm);
            infoFragment = new ProfileInfoFragment();
            commentsFragment = new CommentsFragment();
            Bundle bundle = new Bundle();
            bundle.putString("data", data.toString());
            bundle.putBoolean("isAccountProfile", isAccountProfile);
            commentsFragment.setArguments(bundle);
            infoFragment.setArguments(bundle);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return "Info";
                case 1:
                    return getString(R.string.comments_count, 0);
            }
            return null;
        }

        @Override
        public void setPrimaryItem(ViewGroup container, int position, @NonNull Object object) {
            currentPage = position;
            super.setPrimaryItem(container, position, object);
        }

        @Override
        public int getCount() {
            return 2;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return infoFragment;
                case 1:
                    return commentsFragment;
            }
            return null;
        }
    }

    @Override
    public void onCreate(Bundle savedInstance) {
        super.onCreate(savedInstance);
        preferences = PreferenceManager.getDefaultSharedPreferences(getApplication());
        isAccountProfile = getIntent().getExtras().getBoolean("isAccountProfile");
        currentPage = getIntent().getExtras().getInt("mCurPosition", 0);
        // An empty object is the fallback when no "data" extra is given or it fails to parse; the
        // own-profile path still works with it, since it reads only preferences.
        JSONObject data = new JSONObject();

        setContentView(R.layout.profile_detail);

        Toolbar toolbar = findViewById(R.id.toolbarProfile);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        AppBarLayout appBar = findViewById(R.id.appbar);
        appBar.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                    // Status bar is hidden while the header is expanded
                    if (verticalOffset <= -350) {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
                    } else {
                        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
                    }
                }
        });
            currentUsername = preferences.getString("usernameUser", "");
            if (getIntent().hasExtra("data")) {
                try {
                    data = new JSONObject(getIntent().getExtras().getString("data"));
                    // If parsing throws, data stays empty and isAccountProfile keeps the value
                    // from the extra.
                    isAccountProfile = data.getString("username").equals(currentUsername);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            populateProfile(data);

        // The adapter is built after populateProfile, with the same JSON object, so the fragments
        // see what the header used.
        pagerAdapter = new ProfilePagerAdapter(getSupportFragmentManager(), data);
        ViewPager viewPager =  findViewById(R.id.pager);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.sliding_tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Opening the comments tab on the viewer's own profile cancels notification 4.
                if (tab.getPosition() == 1 && isAccountProfile) {
                    AppUtils.cancelNotification(getApplication(), 4);
                }
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }
        });
        // Restores the tab from "mCurPosition"; for example, 1 opens on the comments tab.
        viewPager.setCurrentItem(currentPage);
        loadInterstitialAd();

        FloatingActionButton btnInvite = findViewById(R.id.btnInvite);
        btnInvite.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // An invite already sent is not sent again.
                if (hasInvited)
                    showHasInvitedToast();
                else
                    sendInvite();
                return true;
            }
        });
        // Long press unblocks at once; a short tap only explains this through unblock().
        FloatingActionButton btnUnblock = findViewById(R.id.btnUnblock);
        btnUnblock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                unblockPerson();
                return true;
            }
        });
        // Accepting disables both the accept and block buttons so the request cannot be answered
        // twice, sends "newInvAdded" at once, and posts "updateListContacts" 800 ms later on the
        // main thread's Handler.
        FloatingActionButton btnAcceptRequest = findViewById(R.id.btnAcceptRequest);
        btnAcceptRequest.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                updateRequestStatus(true);
                Toast toast = Toast.makeText(getApplicationContext(), R.string.acceptedFriend, Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                btnAcceptRequest.setEnabled(false);
                btnAcceptRequest.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.blue_light)));
                FloatingActionButton btnBlock = findViewById(R.id.btnBlock);
                btnBlock.setEnabled(false);
                Intent intent = new Intent("newInvAdded");
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intent);
                Intent intent2 = new Intent("updateListContacts");
                new Handler().postDelayed(() -> {
                    LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intent2);
                }, 800);
                return true;
            }
        });
        // Mirror of the accept handler with false: it rejects the request, disables both buttons
        // and sends the same two broadcasts with the same 800 ms gap.
        FloatingActionButton btnBlock = findViewById(R.id.btnBlock);
        btnBlock.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                updateRequestStatus(false);
                Toast toast = Toast.makeText(getApplicationContext(), getResources().getQuantityText(R.plurals.usersWasBlocked, 1), Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                btnBlock.setEnabled(false);
                btnBlock.setBackgroundTintList(ColorStateList.valueOf(ContextCompat.getColor(getApplicationContext(), R.color.blue_light)));
                FloatingActionButton btnAcceptRequest = findViewById(R.id.btnAcceptRequest);
                btnAcceptRequest.setEnabled(false);
                Intent intent = new Intent("newInvAdded");
                LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intent);
                Intent intent2 = new Intent("updateListContacts");
                new Handler().postDelayed(() -> {
                    LocalBroadcastManager.getInstance(ProfileDetailActivity.this).sendBroadcast(intent2);
                }, 800);
                return true;
            }
        });

        // Registered last in onCreate and unregistered in onDestroy; the two calls must stay
        // paired.
        LocalBroadcastManager.getInstance(this).registerReceiver(closeReceiver, new IntentFilter("closeActivity"));
    }

    /**
     * Finishes without sendResultBroadcast, so a close requested this way reports no result.
     */
    private BroadcastReceiver closeReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent) {
           finish();
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears XmppConnectionManager.lastUsername to an empty string whenever this screen is
        // destroyed.
        XmppConnectionManager.lastUsername = "";
        LocalBroadcastManager.getInstance(this).unregisterReceiver(closeReceiver);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // When PrincipalTabs is not running and no chat is open, up navigation restarts
            // PrincipalTabs with CLEAR_TOP and SINGLE_TOP and finishes without a result broadcast;
            // otherwise it finishes with the broadcast.
            case android.R.id.home:
                showInterstitialAd();
                if (!PrincipalTabs.running && ChatActivity.currentChatId.isEmpty()) {
                    Intent intent = new Intent(getApplicationContext(), PrincipalTabs.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    finish();
                } else {
                    finishWithResult();
                }
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        // The result is broadcast and the activity finished before the default back handling runs.
        showInterstitialAd();
        finishWithResult();
        super.onBackPressed();
    }

    public void openEdit(View view) {
        // This screen finishes once the editor starts, so leaving the editor does not return here.
        Intent intent = new Intent(this, EditProfileActivity.class);
        intent.putExtra("isFirstEdit", false);
        startActivity(intent);
        finish();
    }
    public void unblock(View view) {
        Toast toast = Toast.makeText(this, getString(R.string.infoUnblockPerson), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
    }
}
