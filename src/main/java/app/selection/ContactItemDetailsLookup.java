package app.selection;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import app.people.ContactsFragment;

/**
 * Finds the contact row under a touch; the footer and empty space give null, so they can't be selected.
 */
public class ContactItemDetailsLookup extends ItemDetailsLookup<String> {
    private final RecyclerView recyclerView;

    public ContactItemDetailsLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<String> getItemDetails(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof ContactsFragment.ContactsAdapter.ContactViewHolder)
                return ((ContactsFragment.ContactsAdapter.ContactViewHolder) holder).getItemDetails();
        }
        return null;
    }
}
