/*
 * Shows the people list of the user stored under usernameUser, either the "contact" list or the
 * "friend" list as chosen by the current_list preference, as a paged RecyclerView with search,
 * multi-select and bulk actions. Requests go out through ServiceLauncher.sendRpc, and results come
 * back as local broadcasts. contactsReceiver adds each page of rows, and chatsUpdateReceiver
 * patches or moves one row when a chat changes. The inner ContactsAdapter draws the rows plus one
 * trailing progress footer, and asks for the next page when the last row is bound, using the page,
 * pageSize, totalContacts and query fields it shares with the fragment. A SelectionTracker keyed
 * by person2__id drives the options menu: each selection change invalidates the menu, and
 * onPrepareOptionsMenu switches the action bar between selection mode and its normal look.
 */
package app.people;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.selection.ItemKeyProvider;
import androidx.recyclerview.selection.SelectionPredicates;
import androidx.recyclerview.selection.SelectionTracker;
import androidx.recyclerview.selection.StorageStrategy;

import com.google.android.material.tabs.TabLayout;

import api.ServiceLauncher;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import beltavel.main.R;
import beltavel.main.alerts.Alert;
import beltavel.main.chat.ChatActivity;
import beltavel.main.main.PrincipalTabs;

import app.selection.ContactItemDetails;
import app.selection.ContactItemDetailsLookup;
import app.util.AppUtils;
import app.util.PrefKeys;

public class ContactsFragment extends Fragment {
    /**
     * Static, so one count is shared by every instance of this fragment. It feeds the tab title
     * and the paging limit in onBindViewHolder, and removals lower it locally without waiting for
     * the server.
     */
    public static int totalContacts;
    /**
     * One-based number of the page to request next. clearList and setupAdapter reset it to 1, and
     * the adapter advances it when the last row is bound.
     */
    public int page;
    /**
     * Current search text. When it is empty, loads, refreshes and paging use getContacts; when it
     * is not, they use filter_contacts.
     */
    public String query = "";
    private Menu menu;
    private SharedPreferences prefs;
    private String username;
    private ActionBar actionBar;
    private ContactsAdapter adapter;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefresh;
    private int totalPages;
    /**
     * Set from sizePage in each response and 0 until the first response arrives; the adapter
     * divides totalContacts by it to find the page count.
     */
    private int pageSize;
    /**
     * Passed to startActivityForResult when a row opens its chat.
     */
    private int requestCode = 1;
    private SearchView searchView;

    private Context context;
    /**
     * Keys are person2__id strings, so a selection follows a person rather than a row position
     * while rows are moved or removed.
     */
    public SelectionTracker<String> selection;
    /**
     * Menu item id for the clear-search action, which is added at runtime; findItem is checked
     * before each add so the item appears only once.
     */
    private int clearItemId = 1;


    /**
     * Handles updateChatsList broadcasts about one chat, found by comparing idChatFromNoti with
     * each row's friend_chat.
     */
    private BroadcastReceiver chatsUpdateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                String selectedOrder = prefs.getString("order_chats", "by_unread_msgs");
                String idChat = intent.getStringExtra("idChatFromNoti");

                boolean wasRemovedContact = intent.getBooleanExtra("wasRemovedContact", false);
                boolean wasUpdatedLastMsg = intent.getBooleanExtra("wasUpdatedLastMsg", false);
                for (int i = 0; i < adapter.contacts.length(); i++) {
                    JSONObject itemValue = adapter.contacts.getJSONObject(i);
                    if (itemValue.getString("friend_chat").equals(idChat)) {
                        itemValue.put("is_new_message", false);
                        // Only update wasLiked and wasDisliked locally - not in backend!
                        itemValue.put("wasLiked", intent.getBooleanExtra("wasLiked", itemValue.getBoolean("wasLiked")));
                        itemValue.put("wasDisliked", intent.getBooleanExtra("wasDisliked", itemValue.getBoolean("wasDisliked")));

                        // A removed contact leaves the list and lowers the shared count. Otherwise
                        // a new last message moves the row: with by_unread_msgs ordering it is
                        // reinserted through AppUtils.insertBeforeReadMessages, and with any other
                        // ordering it is prepended. itemValue was updated before removal, so the
                        // moved row keeps the new flags.
                        if (wasRemovedContact) {
                            adapter.contacts = AppUtils.removeAt(adapter.contacts, i);
                            --totalContacts;
                            updateTabTitle();
                        } else if (wasUpdatedLastMsg) {
                            adapter.contacts = AppUtils.removeAt(adapter.contacts, i);
                            if (selectedOrder.equals("by_unread_msgs"))
                                adapter.contacts = AppUtils.insertBeforeReadMessages(adapter.contacts, itemValue);
                            else
                                adapter.contacts = AppUtils.prependToArray(adapter.contacts, itemValue);
                        }
                        // Only the first row with that chat id is handled, and the loop must stop
                        // here anyway because a removal shifts the later indices.
                        break;
                    }
                }
                // Runs even when no row matched, so a broadcast about an unknown chat only causes
                // a redraw.
                recyclerView.getAdapter().notifyDataSetChanged();
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
    };

    /**
     * Handles getListContacts broadcasts, whose "list" extra is a JSON object with totalPages,
     * sizePage, totalItems, data and an optional withPostReset flag.
     */
    private BroadcastReceiver contactsReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String responseFromServer = intent.getStringExtra("list");
            try {
                JSONObject response = new JSONObject(responseFromServer);
                hideProgress();
                totalPages = response.getInt("totalPages");
                pageSize = response.getInt("sizePage");
                // A reset response empties the rows and sets page back to 1 before the new data is
                // added, so a refresh replaces the list instead of appending to it.
                if (response.optBoolean("withPostReset", false))
                    clearList();

                adapter.contacts = AppUtils.copyJsonObjects(response.getJSONArray("data"), adapter.contacts);
                recyclerView.getAdapter().notifyDataSetChanged();
                totalContacts = response.getInt("totalItems");
                updateTabTitle();
                // Only an empty result with no search marks the list as empty on PrincipalTabs; an
                // empty search result leaves those flags alone. current_list decides which flag is
                // set, and the pager adapter is notified so the activity can react.
                if (adapter.contacts.length() == 0 && query.isEmpty()) {
                    String currentList = prefs.getString("current_list", "contact");
                    if (currentList.equals("contact"))
                        ((PrincipalTabs) getActivity()).contactsEmpty = true;
                    else
                        ((PrincipalTabs) getActivity()).friendsEmpty = true;

                    ((PrincipalTabs) getActivity()).pagerAdapter.notifyDataSetChanged();
                }
            } catch (Exception e) {
                // Any failure, such as a missing list extra, malformed JSON or a missing key, is
                // only logged. Steps that already ran, such as hiding the progress bar or clearing
                // the list, are not undone.
                e.printStackTrace();
            }
        }
    };

    /**
     * Relies on the menu field, so it is called from onCreateOptionsMenu only after the menu has
     * been inflated.
     */
    private void setupSearch() {
        final SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        searchView.setQueryHint(getString(R.string.name_username_topic));
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        AppUtils.setSearchTextSize(searchView);

        // Touching the collapsed search view hides the change-list action and blanks the title,
        // and the close listener below brings both back with the app name. The change-list item is
        // null-checked because the selection-mode menu is cleared.
        AppUtils.setTouchListenerRecursive(menu.findItem(R.id.search).getActionView(), new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                if (searchView.isIconified() && menu.findItem(R.id.changeList) != null) {
                    menu.findItem(R.id.changeList).setVisible(false);
                    actionBar.setTitle("");
                }
                // Returning false lets the SearchView go on handling the touch, and in the close
                // listener below it lets the view collapse as usual.
                return false;
            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {
            @Override
            public boolean onClose() {
                if (menu.findItem(R.id.changeList) != null) {
                    menu.findItem(R.id.changeList).setVisible(true);
                }
                actionBar.setTitle(getResources().getString(R.string.app_name));
                return false;
            }
        });

    }

    /**
     * Clears the local rows and zeroes the count at once, before any server reply.
     * type_relationship tells the server which of the two lists, taken from current_list, to
     * empty.
     */
    private void deleteAllRelationships() {
        clearList();
        Map<String, Object> parameters = new HashMap<>();
        parameters.put("from_username", username);
        String typeRelationship = prefs.getString("current_list", "contact");
        parameters.put("type_relationship", typeRelationship);
        ServiceLauncher.sendRpc(context, parameters, "delete_all_relationships");

        totalContacts = 0;
        updateTabTitle();
    }

    /**
     * Picks the label resource by current_list and formats the count into it. For example, a count
     * of 12 on the friend list fills friends_count with 12.
     */
    private String getCountText() {
        String currentList = prefs.getString("current_list", "contact");
        if (currentList.equals("contact"))
            return getString(R.string.contacts_count, totalContacts);
        else
            return getString(R.string.friends_count, totalContacts);
    }

    /**
     * Both dialog buttons share this listener, and only the positive button deletes, so the "No"
     * button just dismisses the dialog.
     */
    private DialogInterface.OnClickListener confirmListener = new DialogInterface.OnClickListener() {

        public void onClick(DialogInterface dialog, int which) {
            if (which == DialogInterface.BUTTON_POSITIVE)
                deleteAllRelationships();
        }
    };

    /**
     * progressBar stays null until the footer row's holder has been created, so the null check is
     * needed.
     */
    private void hideProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.GONE);
    }


    /**
     * Scroll state is kept in a field rather than in the bundle, so it outlives a rebuilt view
     * only while this same fragment instance is kept; onCreateView applies it again.
     */
    private Parcelable listState;


    /**
     * The id list is rebuilt on every pass because each removal shifts the positions of later
     * rows. The selection itself is left intact for callers to clear afterwards.
     */
    private void removeSelectedFromList() {
        for (String idContact : selection.getSelection()) {
            int index = AppUtils.extractStringField(adapter.contacts, "person2__id").indexOf(idContact);
            adapter.contacts = AppUtils.removeAt(adapter.contacts, index);
        }
        recyclerView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Each new view gets an empty adapter, so rows come only from later responses. The tracker
     * must be built after the adapter, because its key provider reads adapter.contacts.
     */
    private void setupAdapter() {
        adapter = new ContactsAdapter(context, new JSONArray());
        recyclerView.setLayoutManager(new LinearLayoutManager(recyclerView.getContext()));
        recyclerView.setAdapter(adapter);
        // A rebuilt view starts empty, so paging starts again from the first page.
        page = 1;

        setupSelection();
    }

    private void setupSelection() {
        final String selectionId = "my-selection-id";

        // String keys are saved as strings in instance state, and the predicate lets any item be
        // selected.
        selection = new SelectionTracker.Builder<>(
                selectionId,
                recyclerView,

                new ItemKeyProvider<String>(0) {
                    // Rebuilds the full id list on each call, so the cost grows with the number of
                    // rows.
                    @Override
                    public String getKey(int position) {
                        ArrayList<String> ids = AppUtils.extractStringField(adapter.contacts, "person2__id");
                        return ids.get(position);
                    }

                    @Override
                    public int getPosition(String key) {
                        // indexOf gives -1 once the key is no longer in the list, for example
                        // after that person was removed.
                        ArrayList<String> ids = AppUtils.extractStringField(adapter.contacts, "person2__id");
                        return ids.indexOf(key);
                    }
                },
                new ContactItemDetailsLookup(recyclerView),
                StorageStrategy.createStringStorage())
                .withSelectionPredicate(SelectionPredicates.createSelectAnything())
                .build();

        // Each selection change invalidates the options menu, and onPrepareOptionsMenu then
        // chooses between selection mode and the normal bar. The other callbacks only defer to the
        // base class.
        selection.addObserver(new SelectionTracker.SelectionObserver<String>() {
            @Override
            public void onSelectionChanged() {
                super.onSelectionChanged();
                getActivity().invalidateOptionsMenu();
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
            public void onItemStateChanged(String key, boolean selected) {
                super.onItemStateChanged(key, selected);
            }
        });


    }

    private void showProgress() {
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
    }


    /**
     * Replaces the title with a custom view that shows how many people are selected. It tints the
     * toolbar, the tabs and, from Lollipop on, the status bar with the selection color.
     */
    private void enterSelectionMode() {
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setHomeAsUpIndicator(null);
        actionBar.setCustomView(R.layout.contacts_selection_actionbar);
        ((PrincipalTabs) getActivity()).toolbar.setBackgroundColor(getResources().getColor(R.color.selected_actionBar_nightTheme));
        ((PrincipalTabs) getActivity()).tabLayout.setBackgroundColor(getResources().getColor(R.color.selected_actionBar_nightTheme));
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.selected_actionBar_nightTheme));
        TextView counter = actionBar.getCustomView().findViewById(R.id.counterSelections);
        counter.setText(selection.getSelection().size() + "");

    }

    /**
     * The contacts or friends string, chosen by current_list, is lower-cased into the confirmation
     * question.
     */
    public void confirmDelete() {

        String currentList = prefs.getString("current_list", "contact");
        String listText = getString(currentList.equals("contact") ? R.string.contacts : R.string.friends);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setMessage(getString(R.string.areYouSureDeletePeople, listText.toLowerCase())).setPositiveButton(getString(R.string.yes), confirmListener)
                .setNegativeButton("No", confirmListener).show();
    }

    /**
     * withPostReset forces page 1 whatever the page field holds; otherwise the current page is
     * requested. The rows arrive only when a getListContacts broadcast reaches contactsReceiver,
     * so the swipe spinner stops at once, while the progress bar shown here stays until
     * hideProgress runs.
     */
    public void loadContacts(boolean calledFromSwipeRefresh, boolean withPostReset) {
        int pageNum = withPostReset ? 1 : page;
        if (calledFromSwipeRefresh) showProgress();

        // The same order_chats setting decides where chatsUpdateReceiver puts a moved row.
        String orderBy = prefs.getString("order_chats", "by_unread_msgs");
        String currentList = prefs.getString("current_list", "contact");

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("orderBy", orderBy);
        parameters.put("withPostReset", withPostReset);
        parameters.put("typeList", currentList);
        parameters.put("page", pageNum);
        ServiceLauncher.sendRpc(context, parameters, "getContacts");
        swipeRefresh.setRefreshing(false);

    }

    /**
     * Sends the current page, so callers reset page through clearList before a new search and it
     * starts at page 1; paging calls this again with the next page.
     */
    public void filterContacts() {
        showProgress();
        String currentList = prefs.getString("current_list", "contact");
        Map<String, Object> parameters = new HashMap<>();

        parameters.put("username", username);
        parameters.put("typeList", currentList);
        parameters.put("query", query);
        parameters.put("page", page);

        ServiceLauncher.sendRpc(context, parameters, "filter_contacts");
        swipeRefresh.setRefreshing(false);
    }

    /**
     * Only ACTION_SEARCH intents are handled. The list is cleared before filtering so old rows do
     * not mix with results, the clear action is added once, and the search view collapses while
     * keeping the query text.
     */
    public void handleSearchIntent(Intent intent) {
        if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            query = intent.getStringExtra(SearchManager.QUERY);

            getActivity().invalidateOptionsMenu();
            clearList();
            filterContacts();
            if (menu.findItem(clearItemId) == null) {
                MenuItem clear = menu.add(Menu.NONE, clearItemId, Menu.NONE, getString(R.string.clear));
                clear.setIcon(R.drawable.ic_close_grey_800_24px);
                clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            searchView.setIconified(true);
            searchView.setQuery(query, false);
        }
    }

    public boolean hasSelection() {
        return selection.hasSelection();
    }

    public boolean isSearchExpanded() {
        return !searchView.isIconified();
    }

    /**
     * The selected ids are copied first because restoreActionBar clears the selection, and
     * removeSelectedFromList must also run before it. The people move to the other list: contact
     * becomes friend and friend becomes contact.
     */
    public void changeList() {

        ArrayList idsContacts = AppUtils.toArrayList(selection.getSelection().iterator());

        String oldList = prefs.getString("current_list", "contact");
        String newList = oldList.equals("contact") ? "friend" : "contact";

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("newList", newList);
        parameters.put("idsContacts", idsContacts);

        ServiceLauncher.sendRpc(context, parameters, "change_list");

        removeSelectedFromList();
        restoreActionBar();
        Toast toast = Toast.makeText(getActivity(), R.string.peopleChangedList, Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();
        // The local count drops by the number moved; for example, 30 contacts with 4 moved shows
        // 26 until the next full load.
        totalContacts -= idsContacts.size();
        updateTabTitle();
    }

    /**
     * A full reload from page 1 with the reset flag, which ignores query.
     */
    public void reloadContacts() {
        clearList();
        loadContacts(true, true);
        updateTabTitle();
    }

    /**
     * Removes the first row once per original length, because the array shrinks as it goes. page
     * is reset so the next load starts at page 1.
     */
    public void clearList() {
        int length = adapter.contacts.length();
        for (int i = 0; i < length; i++)
            adapter.contacts.remove(0);

        page = 1;
        recyclerView.getAdapter().notifyDataSetChanged();
    }


    /**
     * Invalidating here rebuilds the menu in normal mode after the selection is emptied.
     */
    public void exitSelectionMode() {
        selection.clearSelection();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Also serves as the normal-state branch of onPrepareOptionsMenu. Missing resources or a null
     * activity or bar are swallowed, which leaves the bar only partly restored instead of failing.
     */
    public void restoreActionBar() {
        try {
            selection.clearSelection();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("TalkFi");
            actionBar.setDisplayShowCustomEnabled(false);
            actionBar.setDisplayShowTitleEnabled(true);
            ((PrincipalTabs) getActivity()).toolbar.setBackgroundColor(getResources().getColor(R.color.primary));
            ((PrincipalTabs) getActivity()).tabLayout.setBackgroundColor(getResources().getColor(R.color.primary));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.primary));
        } catch (Resources.NotFoundException ignored) {
        } catch (NullPointerException ignored) {
        }
    }

    /**
     * Posted so the scroll runs after any pending layout, such as one started by a fresh
     * notifyDataSetChanged.
     */
    public void scrollToTop() {
        recyclerView.post(new Runnable() {
            @Override
            public void run() {
                recyclerView.scrollToPosition(0);
            }
        });
    }

    /**
     * The tab at index 1 is taken to be this list's tab; if the layout has no such tab, nothing
     * changes.
     */
    public void updateTabTitle() {
        String title = getCountText();
        TabLayout.Tab tab = ((PrincipalTabs) getActivity()).tabLayout.getTabAt(1);
        if (tab != null) tab.setText(title);

    }

    /**
     * The receivers are registered here rather than in onCreateView, so broadcasts are still
     * handled while the view is gone. context is cached for the RPC calls and for unregistering.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = 1;
        context = getActivity();
        LocalBroadcastManager.getInstance(context).registerReceiver(contactsReceiver, new IntentFilter("getListContacts"));
        LocalBroadcastManager.getInstance(context).registerReceiver(chatsUpdateReceiver, new IntentFilter("updateChatsList"));
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        username = prefs.getString("usernameUser", "");
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Read before inflating. A non-empty query means the menu is being rebuilt during a
        // search, so the search view reopens with its text, drops focus and the keyboard, and
        // change-list stays hidden. Otherwise the ordering item that matches order_chats is
        // checked.
        boolean prevNoQuery = query.isEmpty();
        inflater.inflate(R.menu.menu_contacts, menu);
        this.menu = menu;
        setupSearch();
        if (prevNoQuery) {
            String orderChats = prefs.getString("order_chats", "by_unread_msgs");
            menu.findItem(orderChats.equals("by_unread_msgs") ? R.id.byUnreadMsgs : R.id.byLastUpdate).setChecked(true);
        } else {
            searchView.setIconified(false);
            searchView.setQuery(query, false);
            searchView.clearFocus();
            AppUtils.hideKeyboard(getActivity());
            menu.findItem(R.id.changeList).setVisible(false);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * The inflated root layout is itself the SwipeRefreshLayout, so it is cast and kept as
     * swipeRefresh.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_principal_list, container, false);
        this.swipeRefresh = (SwipeRefreshLayout) rootView;

        recyclerView = rootView.findViewById(R.id.recyclerview);


        setupAdapter();

        // A pull clears the rows, which sets page back to 1, then reloads with the reset flag, or
        // reruns the search when a query is active.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            public void onRefresh() {
                clearList();
                if (query.isEmpty())
                    loadContacts(true, true);
                else
                    filterContacts();
            }
        });

        final LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                // The list's own layout manager, set in setupAdapter, tells its scroll position.
                recyclerView.setEnabled(layoutManager.findFirstVisibleItemPosition() == 0);
            }

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }
        });

        // Applies the scroll state that onSaveInstanceState stored in listState.
        if (listState != null) {
            recyclerView.getLayoutManager().onRestoreInstanceState(listState);
        }

        // The first request uses page 1, which setupAdapter has just set.
        if (query.isEmpty())
            loadContacts(true, false);
        else
            filterContacts();

        // Selection state can be restored only now, because setupAdapter has just built the
        // tracker.
        if (savedInstanceState != null)
            selection.onRestoreInstanceState(savedInstanceState);

        // The action bar is fetched after the first request is sent; the search and selection
        // handlers that use it run only once the menu exists.
        actionBar = ((PrincipalTabs) getActivity()).getSupportActionBar();

        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Pairs with the registrations in onCreate and uses the same cached context.
     */
    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(context).unregisterReceiver(contactsReceiver);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(chatsUpdateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The clear item is recognised by its title, not by clearItemId. The home arrow shown in
        // selection mode leaves selection mode, and any other item returns false so other handlers
        // can take it.
        String title = (String) item.getTitle();
        int id = item.getItemId();
        if (title != null && title.equals(getString(R.string.clear))) {
            clearSearch();
            return true;
        } else if (id == android.R.id.home) {
            exitSelectionMode();
            return true;
        }
        return false;
    }

    /**
     * Runs after each invalidateOptionsMenu. With a selection, the whole menu is emptied and the
     * bar switches to selection mode; otherwise the clear action is added back during a search and
     * the normal bar is restored.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        if (selection.hasSelection()) {
            menu.clear();
            enterSelectionMode();
        } else {
            if (!query.isEmpty() && menu.findItem(clearItemId) == null) {
                MenuItem clear = menu.add(Menu.NONE, clearItemId, Menu.NONE, getString(R.string.clear));
                clear.setIcon(R.drawable.ic_close_grey_800_24px);
                clear.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            restoreActionBar();
        }


    }

    @Override
    public void onResume() {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        super.onResume();
    }

    /**
     * Scroll state goes into the listState field and the selection into the bundle. recyclerView
     * is null if no view was ever created.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (recyclerView != null)
            listState = recyclerView.getLayoutManager().onSaveInstanceState();

        selection.onSaveInstanceState(outState);
        super.onSaveInstanceState(outState);
    }


    /**
     * The toast's plural text uses the selection size before restoreActionBar clears the
     * selection, and the ids are copied first for the same reason. Rows leave the list and the
     * count drops at once.
     */
    public void blockSelected() {
        Toast toast = Toast.makeText(getActivity(), getResources().getQuantityText(R.plurals.usersWasBlocked, selection.getSelection().size()), Toast.LENGTH_LONG);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.show();

        ArrayList idsContacts = AppUtils.toArrayList(selection.getSelection().iterator());

        Map<String, Object> parameters = new HashMap<>();
        parameters.put("username", username);
        parameters.put("idsPeople", idsContacts);

        ServiceLauncher.sendRpc(context, parameters, "block_list_people");

        removeSelectedFromList();
        restoreActionBar();
        totalContacts -= idsContacts.size();
        updateTabTitle();
    }

    /**
     * Resets both the field and the visible text, then collapses the search view.
     */
    public void clearQuery() {
        query = "";
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    /**
     * The list is reloaded before the query is cleared, but reloadContacts ignores query, so the
     * order does not change what is requested.
     */
    public void clearSearch() {
        menu.removeItem(clearItemId);
        reloadContacts();
        clearQuery();
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Draws adapter.contacts, a JSONArray of rows with person2__* fields, plus one extra footer
     * row for the progress bar. It reads paging and selection state directly from the enclosing
     * fragment.
     */
    public class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactViewHolder> {
        public JSONArray contacts;
        /**
         * A separate preferences file named by PrefKeys.lastMsgKey, read with a row's friend_chat
         * as the key to get the last-message text shown under the name.
         */
        private SharedPreferences prefs;

        public class ContactViewHolder extends RecyclerView.ViewHolder {
            public TextView usernameText;
            public TextView msgText;
            public TextView newMsgBadge;
            public ImageView avatar;
            public View rootView;
            public TextView removedMsgText;
            public TextView beCarefulText;
            public TextView whatIsThisText;

            /**
             * View type -1 marks the footer: only its progress bar is looked up, and that bar
             * becomes the fragment's progressBar used by showProgress and hideProgress.
             */
            public ContactViewHolder(View v, int viewType) {
                super(v);
                rootView = v;
                if (viewType != -1) {

                    avatar = v.findViewById(R.id.img);
                    newMsgBadge = v.findViewById(R.id.newMsg);
                    usernameText = v.findViewById(R.id.username);
                    msgText = v.findViewById(R.id.msg);
                    removedMsgText = v.findViewById(R.id.wasRemovedMsg);
                    beCarefulText = v.findViewById(R.id.beCareful);
                    whatIsThisText = v.findViewById(R.id.whatIsThis);

                } else {
                    progressBar = v.findViewById(R.id.progressBarSmall);
                }
            }

            void applySelected(boolean isSelected) {
                rootView.setActivated(isSelected);
            }

            /**
             * Gives the selection library the row's position and person2__id. At the footer's
             * position, getJSONObject throws because that position is past the last contact, so
             * null is returned.
             */
            public ItemDetailsLookup.ItemDetails<String> getItemDetails() {
                try {
                    return new ContactItemDetails(getAdapterPosition(), contacts.getJSONObject(getAdapterPosition()).getString("person2__id"));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            public String toString() {
                return super.toString() + " '" + usernameText.getText();
            }
        }

        public ContactsAdapter(Context c, JSONArray contacts) {
            super();
            this.contacts = contacts;
            this.prefs = c.getSharedPreferences(PrefKeys.lastMsgKey, Context.MODE_PRIVATE);
        }

        /**
         * Type -1 inflates the progress footer, and any other type inflates a contact row.
         */
        @Override
        public ContactsAdapter.ContactViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            ContactViewHolder vh;
            if (viewType == -1) {
                RelativeLayout v = (RelativeLayout) LayoutInflater.from(parent.getContext()).inflate(R.layout.progressdialogs, parent, false);
                vh = new ContactViewHolder(v, viewType);
            } else {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_contacts, parent, false);
                vh = new ContactViewHolder(v, viewType);
            }

            return vh;
        }

        /**
         * Passes the row's ids, names and flags to ChatActivity and starts it for a result with
         * the fragment's requestCode.
         */
        private void openChat(int idFriend, final String username, String profilePictureThumb, String name, String idChat, boolean wasDisliked, boolean wasLiked) {
            Intent intent = new Intent(getActivity(), ChatActivity.class);
            intent.putExtra("id_friend", idFriend);
            intent.putExtra("usernameFriend", username);
            intent.putExtra("picture", profilePictureThumb);
            intent.putExtra("nameFriend", name);
            intent.putExtra("idChat", idChat);
            intent.putExtra("wasDisliked", wasDisliked);
            intent.putExtra("wasLiked", wasLiked);
            startActivityForResult(intent, requestCode);
        }

        @Override
        public void onBindViewHolder(final ContactsAdapter.ContactViewHolder holder, final int position) {
            // When the footer is the only item, meaning the list is empty, it gets a fixed height
            // of 325 dp; otherwise it wraps its content.
            if (getItemViewType(position) == -1) {
                ViewGroup.LayoutParams params = holder.rootView.getLayoutParams();
                if (getItemCount() == 1) {
                    params.height = (int) AppUtils.dpToPx(325, holder.rootView.getContext());
                } else {
                    params.height = RecyclerView.LayoutParams.WRAP_CONTENT;
                }
                holder.rootView.setLayoutParams(params);

            } else {
                try {
                    final boolean wasDisliked = contacts.getJSONObject(position).getBoolean("wasDisliked");
                    final boolean wasLiked = contacts.getJSONObject(position).getBoolean("wasLiked");
                    final String name = contacts.getJSONObject(position).getString("person2__name");
                    final String username = contacts.getJSONObject(position).getString("person2__user__username");
                    boolean isNewMessage = contacts.getJSONObject(position).getBoolean("is_new_message");
                    final int friendId = contacts.getJSONObject(position).getInt("person2__id");
                    String profilePictureThumb = contacts.getJSONObject(position).getString("person2__profile_picture_thumb");
                    AppUtils.loadProfileImage(profilePictureThumb, getActivity(), holder.avatar, true);
                    final String friendChat = contacts.getJSONObject(position).getString("friend_chat");
                    int reputation = contacts.getJSONObject(position).optInt("reputation", 0);
                    contacts.getJSONObject(position).getString("friend_chat__info_last_msg");

                    // Negative reputation shows a warning and a link that opens Alert with an
                    // explanation. Zero, positive or missing reputation hides both, and that
                    // branch matters because holders are reused.
                    if (reputation < 0) {
                        holder.beCarefulText.setVisibility(View.VISIBLE);
                        holder.whatIsThisText.setVisibility(View.VISIBLE);
                        holder.whatIsThisText.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {

                                Intent intent = new Intent(getActivity(), Alert.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                intent.putExtra("title", getString(R.string.whatIsThis));
                                intent.putExtra("message", getString(R.string.badReputation));

                                startActivity(intent);
                            }
                        });
                    } else {
                        holder.beCarefulText.setVisibility(View.GONE);
                        holder.whatIsThisText.setVisibility(View.GONE);
                    }

                    // A non-empty name is decoded with AppUtils.base64Decode for display;
                    // otherwise the username is shown.
                    final String usernameText = name.isEmpty() ? username : AppUtils.base64Decode(name);

                    holder.usernameText.setText(usernameText);
                    // The stored last message is compared with the two removed-message strings to
                    // show the removed label. A missing or empty entry hides both lines, and any
                    // other text is shown as the preview.
                    if (prefs.getString(friendChat, "").equals(getString(R.string.youRemovedMsg))) {
                        holder.removedMsgText.setVisibility(View.VISIBLE);
                        holder.msgText.setVisibility(View.GONE);
                        holder.removedMsgText.setText(getString(R.string.youRemovedMsg));

                    } else if (prefs.getString(friendChat, "").equals(getString(R.string.removedMsg))) {
                        holder.removedMsgText.setVisibility(View.VISIBLE);
                        holder.msgText.setVisibility(View.GONE);
                        holder.removedMsgText.setText(getString(R.string.removedMsg));
                    } else {
                        if (prefs.getString(friendChat, "").isEmpty()) {
                            holder.msgText.setVisibility(View.GONE);
                            holder.msgText.setText("");
                            holder.removedMsgText.setVisibility(View.GONE);
                        } else {
                            holder.removedMsgText.setVisibility(View.GONE);
                            holder.msgText.setVisibility(View.VISIBLE);
                            holder.msgText.setText(prefs.getString(friendChat, ""));
                        }
                    }


                    // Hidden first because a reused holder may still show another row's badge.
                    holder.newMsgBadge.setVisibility(View.GONE);
                    if (isNewMessage) {
                        holder.newMsgBadge.setVisibility(View.VISIBLE);
                    }

                    String idContact = contacts.getJSONObject(position).getString("person2__id");

                    // The activated state follows whether this person's id is selected, so the
                    // highlight comes back correctly when the row is bound again.
                    final boolean isSelected = selection.isSelected(idContact);
                    holder.applySelected(isSelected);
                    holder.rootView.setOnClickListener(

                            new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    try {
                                        openChat(friendId, username, contacts.getJSONObject(position).getString("person2__profile_picture_thumb"), name, friendChat, wasDisliked, wasLiked);


                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                            });

                    holder.avatar.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Requests profile info for this row's username, together with the
                            // fragment's own username and the row position.
                            AppUtils.requestProfileInfo(username, ContactsFragment.this.username, position, getActivity());

                        }
                    });

                    // Binding the last contact row loads the next page while more remain. For
                    // example, totalContacts 45 and pageSize 20 give ceil(2.25) = 3 pages, so page
                    // goes from 1 to 2 to 3 and then stops; the request follows the current query
                    // mode.
                    if (position == contacts.length() - 1) {
                        if (page < Math.ceil((double) totalContacts / pageSize)) {
                            page += 1;
                            if (query.isEmpty())
                                loadContacts(true, false);
                            else
                                filterContacts();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }


        /**
         * One more than the number of rows for the footer, so an empty list still shows the
         * footer.
         */
        @Override
        public int getItemCount() {
            return contacts.length() + 1;
        }

        /**
         * The last position is the footer (-1). Every other position returns itself as its view
         * type, so RecyclerView treats each contact position as a separate type.
         */
        @Override
        public int getItemViewType(int position) {
            return (position == getItemCount() - 1) ? -1 : position;
        }


    }
}
