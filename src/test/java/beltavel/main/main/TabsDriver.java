package beltavel.main.main;

import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.lang.reflect.Field;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import beltavel.main.R;

/** Test support: drives the main tabs as a user does. */
public final class TabsDriver {
    private TabsDriver() {
    }

    /** Starts the tabs on this page (0 people, 1 contacts, 2 invitations). */
    public static ActivityController<PrincipalTabs> open(int page) {
        return Robolectric.buildActivity(PrincipalTabs.class,
                new Intent(RuntimeEnvironment.getApplication(), PrincipalTabs.class).putExtra("mCurPosition", page)).setup();
    }

    public static RecyclerView list(PrincipalTabs tabs, Class<? extends Fragment> page) {
        return tabs.findFragment(page).getView().findViewById(R.id.recyclerview);
    }

    /** The names the list's rows show, top to bottom. */
    public static String names(RecyclerView list) {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = list.getChildAt(i).findViewById(R.id.username);
            if (name != null) b.append(name.getText()).append(' ');
        }
        return b.toString().trim();
    }

    /** Picks a toolbar menu item. */
    public static void menu(PrincipalTabs tabs, int id) {
        ShadowLooper.idleMainLooper();
        assertTrue(tabs.toolbar.getMenu().performIdentifierAction(id, 0));
        ShadowLooper.idleMainLooper();
    }

    /** Pull to refresh: what the SwipeRefreshLayout calls once the drag ends (its animation doesn't run here). */
    public static void pullToRefresh(PrincipalTabs tabs, Class<? extends Fragment> page) throws Exception {
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(tabs.findFragment(page).getView())).onRefresh();
    }
}
