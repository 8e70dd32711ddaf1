package selection;

import android.view.MotionEvent;
import android.view.View;

import androidx.recyclerview.selection.ItemDetailsLookup;
import androidx.recyclerview.widget.RecyclerView;

import beltavel.main.chat.MessageAdapter;

/**
 * Finds the chat row under a touch; the header row and empty space give null, so they can't be
 * selected.
 */
public class MessageDetailsLookup extends ItemDetailsLookup<String> {
    private final RecyclerView recyclerView;

    public MessageDetailsLookup(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    @Override
    public ItemDetails<String> getItemDetails(MotionEvent e) {
        View view = recyclerView.findChildViewUnder(e.getX(), e.getY());
        if (view != null) {
            RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(view);
            if (holder instanceof MessageAdapter.MessageViewHolder)
                return ((MessageAdapter.MessageViewHolder) holder).getItemDetails();
        }
        return null;
    }
}
