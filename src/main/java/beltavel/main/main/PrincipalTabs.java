package beltavel.main.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import beltavel.main.R;

import api.ServiceLauncher;

import app.dialog.OrderInvitationsDialog;
import app.people.ContactsFragment;
import app.people.InvitationsFragment;
import app.util.AppUtils;
import app.util.EmptyStateFragment;
import beltavel.main.profile.ProfileDetailActivity;

/**
 * The logged-in home: a toolbar and three tabs, 0 = people, 1 = contacts/friends
 * (ContactsFragment), 2 = invitations (InvitationsFragment). A page whose list came back empty is
 * swapped for an EmptyStateFragment until it is refreshed.
 */
public class PrincipalTabs extends AppCompatActivity {
    /** True while an instance is alive. */
    public static boolean running = false;

    public boolean contactsEmpty = false;
    public boolean friendsEmpty = false;
    public boolean peopleHidden = false;

    public Toolbar toolbar;
    public TabLayout tabLayout;
    public TabsPagerAdapter pagerAdapter;
    private ViewPager viewPager;
    private SharedPreferences prefs;

    /** A profile's accept/block of an invitation (ProfileDetailActivity) changes the contacts. */
    private final BroadcastReceiver contactsChangedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshLists(false, true);
        }
    };

    /**
     * The get_info_account reply: the user's own profile, kept in the prefs the profile screens
     * read; then the profile must be complete to stay on the tabs.
     */
    private final BroadcastReceiver accountReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                JSONObject info = new JSONObject(intent.getStringExtra("info"));
                List<String> topics = AppUtils.base64DecodeAll(AppUtils.extractStringField(new JSONArray(info.optString("topics", "[]")), "name"));
                prefs.edit().putString("nameUser", AppUtils.base64Decode(info.optString("name")))
                        .putString("birthdayUser", info.optString("birthdate"))
                        .putString("genderUser", info.optString("gender"))
                        .putString("cityUser", AppUtils.base64Decode(info.optString("city")))
                        .putString("countryUser", AppUtils.base64Decode(info.optString("country")))
                        .putString("statusUser", AppUtils.base64Decode(info.optString("status")))
                        .putString("localTimeZone", AppUtils.base64Decode(info.optString("idTimeZone")))
                        .putString("pictureUser", info.optString("picture"))
                        .putString("videoUser", info.optString("video"))
                        .putStringSet("topicsUser", new HashSet<>(topics))
                        .putInt("likesUser", info.optInt("numLikes"))
                        .putInt("dislikesUser", info.optInt("numDislikes"))
                        .putString("tCommentsUser", info.optString("totalComments")).apply();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            AppUtils.checkProfileComplete(prefs.getString("birthdayUser", ""), PrincipalTabs.this);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        running = true;
        setContentView(R.layout.activity_principal_tabs);
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        viewPager = findViewById(R.id.pager);
        pagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // All three pages keep their views, so a page can be refreshed from another one.
        viewPager.setOffscreenPageLimit(2);

        tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);

        viewPager.setCurrentItem(getIntent().getIntExtra("mCurPosition", 0));
        LocalBroadcastManager.getInstance(this).registerReceiver(contactsChangedReceiver, new IntentFilter("updateListContacts"));
        LocalBroadcastManager.getInstance(this).registerReceiver(accountReceiver, new IntentFilter("getInfoAccount"));
        Map<String, Object> params = new HashMap<>();
        params.put("username", prefs.getString("usernameUser", ""));
        ServiceLauncher.sendRpc(this, params, "get_info_account");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        viewPager.setCurrentItem(intent.getIntExtra("mCurPosition", viewPager.getCurrentItem()));
        // The SearchView's query comes back here (singleTop): the page on show runs the search.
        Fragment page = currentPage();
        if (page instanceof ContactsFragment)
            ((ContactsFragment) page).handleSearchIntent(intent);
        else if (page instanceof InvitationsFragment)
            ((InvitationsFragment) page).handleSearchIntent(intent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_principal, menu);
        return true;
    }

    /** The pages' menu items (menu_contacts, menu_invitations) and the account items. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.changeList) {
            prefs.edit().putString("current_list", isContactList() ? "friend" : "contact").apply();
            refreshLists(false, true);
        } else if (id == R.id.byUnreadMsgs || id == R.id.byLastUpdate) {
            prefs.edit().putString("order_chats", id == R.id.byUnreadMsgs ? "by_unread_msgs" : "by_last_update").apply();
            item.setChecked(true);
            refreshLists(false, true);
        } else if (id == R.id.removeAll) {
            ((ContactsFragment) findFragment(ContactsFragment.class)).confirmDelete();
        } else if (id == R.id.filterInvitations) {
            new OrderInvitationsDialog().show(getSupportFragmentManager(), "orderInvitations");
        } else if (id == R.id.declineInvitations) {
            ((InvitationsFragment) findFragment(InvitationsFragment.class)).showDeleteConfirm();
        } else if (id == R.id.myProfile) {
            startActivity(new Intent(this, ProfileDetailActivity.class).putExtra("isAccountProfile", true));
        } else if (id == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
        } else if (id == R.id.logout) {
            AppUtils.logout(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /** Selection bar (contacts_selection_actionbar): moves the selected people to the other list. */
    public void moveSelected(View button) {
        ((ContactsFragment) findFragment(ContactsFragment.class)).changeList();
    }

    /** Selection bar: blocks the selected people. */
    public void blockSelected(View button) {
        ((ContactsFragment) findFragment(ContactsFragment.class)).blockSelected();
    }

    /** Back first leaves the selection, then the search of the page on show. */
    @Override
    public void onBackPressed() {
        Fragment page = currentPage();
        ContactsFragment contacts = page instanceof ContactsFragment ? (ContactsFragment) page : null;
        InvitationsFragment invitations = page instanceof InvitationsFragment ? (InvitationsFragment) page : null;
        if (contacts != null && contacts.hasSelection())
            contacts.exitSelectionMode();
        else if (contacts != null && !contacts.query.isEmpty())
            contacts.clearSearch();
        else if (contacts != null && contacts.isSearchExpanded())
            contacts.clearQuery();
        else if (invitations != null && !invitations.searchQuery.isEmpty())
            invitations.clearSearchAndReload();
        else if (invitations != null && invitations.isSearchExpanded())
            invitations.clearSearch();
        else
            super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        running = false;
        LocalBroadcastManager.getInstance(this).unregisterReceiver(contactsChangedReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(accountReceiver);
        super.onDestroy();
    }

    /** The live (attached) fragment of the given class, or null. */
    public Fragment findFragment(Class<?> fragmentClass) {
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragmentClass.isInstance(fragment) && !fragment.isDetached())
                return fragment;
        }
        return null;
    }

    /**
     * Reloads the people list and/or the contacts list. An empty page is swapped back to its list,
     * which loads itself when its view is created.
     */
    public void refreshLists(boolean people, boolean contacts) {
        if (people)
            refreshPeopleList();
        if (contacts) {
            if (contactsEmpty || friendsEmpty) {
                contactsEmpty = false;
                friendsEmpty = false;
                pagerAdapter.notifyDataSetChanged();
            } else {
                ContactsFragment contactsFragment = (ContactsFragment) findFragment(ContactsFragment.class);
                if (contactsFragment != null)
                    contactsFragment.reloadContacts();
            }
        }
    }

    /** Shows the people list again (if it was swapped for the empty page) and reloads it. */
    public void refreshPeopleList() {
        PeopleFragment peopleFragment = (PeopleFragment) findFragment(PeopleFragment.class);
        if (peopleFragment != null && !peopleHidden)
            peopleFragment.loadPeople();
        pagerAdapter.notifyDataSetChanged();
    }

    private Fragment currentPage() {
        int position = viewPager.getCurrentItem();
        return findFragment(position == 0 ? PeopleFragment.class : position == 1 ? ContactsFragment.class : InvitationsFragment.class);
    }

    private boolean isContactList() {
        return prefs.getString("current_list", "contact").equals("contact");
    }

    private boolean isContactsPageEmpty() {
        return isContactList() ? contactsEmpty : friendsEmpty;
    }

    public class TabsPagerAdapter extends FragmentPagerAdapter {
        TabsPagerAdapter(FragmentManager fm) {
            super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return peopleHidden
                            ? EmptyStateFragment.newInstance(getString(R.string.empty_people), "peopleEmpty")
                            : new PeopleFragment();
                case 1:
                    if (!isContactsPageEmpty())
                        return new ContactsFragment();
                    return isContactList()
                            ? EmptyStateFragment.newInstance(getString(R.string.empty_contacts), "contactsEmpty")
                            : EmptyStateFragment.newInstance(getString(R.string.empty_friends), "friendsEmpty");
                default:
                    return new InvitationsFragment();
            }
        }

        /** Each list/empty variant of a page gets its own id, so the pager keeps them apart. */
        @Override
        public long getItemId(int position) {
            switch (position) {
                case 0:
                    return peopleHidden ? 3 : 0;
                case 1:
                    if (!isContactsPageEmpty())
                        return 1;
                    return isContactList() ? 4 : 5;
                default:
                    return 2;
            }
        }

        /** A page whose variant no longer matches its flags is replaced. */
        @Override
        public int getItemPosition(Object object) {
            if (object instanceof PeopleFragment)
                return peopleHidden ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
            if (object instanceof ContactsFragment)
                return isContactsPageEmpty() ? PagerAdapter.POSITION_NONE : PagerAdapter.POSITION_UNCHANGED;
            if (object instanceof EmptyStateFragment) {
                String type = ((EmptyStateFragment) object).getArguments().getString("type", "");
                boolean stillEmpty = type.equals("peopleEmpty") ? peopleHidden
                        : isContactsPageEmpty() && type.equals(isContactList() ? "contactsEmpty" : "friendsEmpty");
                return stillEmpty ? PagerAdapter.POSITION_UNCHANGED : PagerAdapter.POSITION_NONE;
            }
            return PagerAdapter.POSITION_UNCHANGED;
        }

        @Override
        public int getCount() {
            return 3;
        }

        /** TabLayout rebuilds its tabs from getPageTitle: the counts the lists set on them stay. */
        @Override
        public void notifyDataSetChanged() {
            CharSequence[] shown = new CharSequence[getCount()];
            for (int i = 0; i < shown.length; i++)
                shown[i] = tabLayout.getTabAt(i).getText();
            super.notifyDataSetChanged();
            for (int i = 0; i < shown.length; i++)
                if (shown[i].toString().startsWith(getPageTitle(i).toString()))
                    tabLayout.getTabAt(i).setText(shown[i]);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.tab_people);
                case 1:
                    return getString(isContactList() ? R.string.tab_contacts : R.string.tab_friends);
                default:
                    return getString(R.string.tab_invitations);
            }
        }
    }

    /**
     * Tab 0: the people list. It asks for the members (RPC getMembers) and lists the usernames
     * of the "getListPeople" reply; an empty reply swaps the page for the empty state.
     */
    public static class PeopleFragment extends Fragment {
        private final List<String> usernames = new ArrayList<>();
        private ArrayAdapter<String> adapter;

        private final BroadcastReceiver peopleReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    JSONArray data = new JSONObject(intent.getStringExtra("list")).getJSONArray("data");
                    usernames.clear();
                    for (int i = 0; i < data.length(); i++)
                        usernames.add(data.getJSONObject(i).optString("username"));
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                    PrincipalTabs host = (PrincipalTabs) getActivity();
                    if (usernames.isEmpty() && host != null) {
                        host.peopleHidden = true;
                        host.pagerAdapter.notifyDataSetChanged();
                    }
                } catch (JSONException e) {
                    // Not a list (e.g. "error_banned_user"): the shown list stays as it is.
                    e.printStackTrace();
                }
            }
        };

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            LocalBroadcastManager.getInstance(requireContext()).registerReceiver(peopleReceiver, new IntentFilter("getListPeople"));
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            ListView listView = new ListView(requireContext());
            adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1, usernames);
            listView.setAdapter(adapter);
            listView.setOnItemClickListener((parent, view, position, id) -> AppUtils.requestProfileInfo(usernames.get(position),
                    PreferenceManager.getDefaultSharedPreferences(requireContext()).getString("usernameUser", ""), position, requireActivity()));
            loadPeople();
            return listView;
        }

        public void loadPeople() {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(requireContext());
            Map<String, Object> params = new HashMap<>();
            params.put("username", prefs.getString("usernameUser", ""));
            params.put("page", 1);
            ServiceLauncher.sendRpc(requireContext(), params, "getMembers");
        }

        @Override
        public void onDestroy() {
            LocalBroadcastManager.getInstance(requireContext()).unregisterReceiver(peopleReceiver);
            super.onDestroy();
        }
    }
}
