/*
 * Shows a message in a pull-to-refresh layout and picks its options menu from the type argument
 * saved by newInstance. A type of "peopleEmpty" selects the people menu and hides its search item,
 * and a swipe asks the hosting PrincipalTabs to show and reload its people list. Any other type,
 * including a missing one, is treated as the empty contacts view, whose menu loses removeAll and
 * checks the chat ordering saved in preferences.
 */
package app.util;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import beltavel.main.R;
import beltavel.main.main.PrincipalTabs;

public class EmptyStateFragment extends Fragment{

    public static EmptyStateFragment newInstance(String textMsg, String type){
        EmptyStateFragment fragment = new EmptyStateFragment();
        Bundle args = new Bundle();
        args.putString("textMsg", textMsg);
        args.putString("type", type);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        Bundle args = getArguments();
        String type = args.getString("type", "");

        int menuId = (type.equals("peopleEmpty")) ? R.menu.menu_people : R.menu.menu_contacts;
        inflater.inflate(menuId, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,  ViewGroup parent,  Bundle savedInstanceState) {
        // Without this call, the fragment's onCreateOptionsMenu and onPrepareOptionsMenu are not
        // invoked.
        setHasOptionsMenu(true);

        // Defined in EmptyStateFragment.newInstance
        Bundle args = getArguments();
        String textMsg = args.getString("textMsg", "");
        String type = args.getString("type", "");
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout)inflater.inflate(R.layout.fragment_empty_with_msg, parent, false);
        TextView msg = swipeRefresh.findViewById(R.id.msg);
        msg.setText(textMsg);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // The spinner stops at once rather than when reloading finishes.
                swipeRefresh.setRefreshing(false);
                if (type.equals("peopleEmpty")) {
                    // Assumes the host activity is PrincipalTabs; any other host makes this cast
                    // throw ClassCastException.
                    PrincipalTabs activity = (PrincipalTabs) getActivity();
                    activity.peopleHidden = false;
                    activity.refreshPeopleList();
                }
            }
        });
        return swipeRefresh;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        String type = getArguments().getString("type", "");
        SharedPreferences main_prefs = PreferenceManager.getDefaultSharedPreferences(getContext());

        if (type.equals("peopleEmpty")) {
            menu.findItem(R.id.search).setVisible(false);
        } else { // Contacts empty
            menu.removeItem(R.id.removeAll);
            String orderSetting = main_prefs.getString("order_chats", "by_unread_msgs");
            // Any stored value other than "by_unread_msgs" falls back to last-update order, e.g.
            // "xyz" checks byLastUpdate.
            String selectedOption = orderSetting.equals("by_unread_msgs") ? "by_unread_msgs" : "by_last_update";
            menu.findItem(selectedOption.equals("by_unread_msgs") ?
                    R.id.byUnreadMsgs : R.id.byLastUpdate).setChecked(true);
        }
    }
}
