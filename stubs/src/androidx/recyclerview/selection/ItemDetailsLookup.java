// Stand-in for androidx.recyclerview:recyclerview-selection ItemDetailsLookup (the library is not served
// by any registry here): maps a touch on the RecyclerView to the item under it.
package androidx.recyclerview.selection;

import android.view.MotionEvent;

public abstract class ItemDetailsLookup<K> {

    /** Details of the item under the event, or null when there is none (or it is not selectable). */
    public abstract ItemDetails<K> getItemDetails(MotionEvent e);

    /** Position and selection key of one item. */
    public abstract static class ItemDetails<K> {
        public abstract int getPosition();

        public abstract K getSelectionKey();
    }
}
