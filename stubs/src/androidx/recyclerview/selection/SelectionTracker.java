// Stand-in for androidx.recyclerview:recyclerview-selection SelectionTracker (the library is not served by
// any registry here). It keeps the set of selected keys of a RecyclerView: a long-press on an item selects
// it, and while anything is selected a tap toggles the item under it (the tap is then kept from the row, so
// its click listener does not run). Changed rows are rebound and observers told; the selection survives
// through onSaveInstanceState/onRestoreInstanceState, and keys that left the list are dropped when the
// adapter reports a data set change.
package androidx.recyclerview.selection;

import android.os.Bundle;
import android.view.GestureDetector;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

public class SelectionTracker<K> {
    private static final String STATE_PREFIX = "androidx.recyclerview.selection:";

    private final Selection<K> selection = new Selection<>();
    private final List<SelectionObserver<K>> observers = new ArrayList<>();
    private final String selectionId;
    private final RecyclerView.Adapter<?> adapter;
    private final ItemKeyProvider<K> keyProvider;
    private final StorageStrategy<K> storage;
    private final SelectionPredicate<K> predicate;

    private SelectionTracker(String selectionId, RecyclerView.Adapter<?> adapter, ItemKeyProvider<K> keyProvider,
                             StorageStrategy<K> storage, SelectionPredicate<K> predicate) {
        this.selectionId = selectionId;
        this.adapter = adapter;
        this.keyProvider = keyProvider;
        this.storage = storage;
        this.predicate = predicate;
        // Only onChanged is heard, so keys of rows removed with notifyItemRangeRemoved stay
        // selected until a full change, while the library also revalidates on removals.
        adapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                onDataSetChanged();
            }
        });
    }

    public void addObserver(SelectionObserver<K> observer) {
        observers.add(observer);
    }

    public boolean hasSelection() {
        return !selection.keys.isEmpty();
    }

    /** The live selection. */
    public Selection<K> getSelection() {
        return selection;
    }

    public boolean isSelected(K key) {
        return key != null && selection.keys.contains(key);
    }

    /** Deselects everything; observers hear of it only when something was selected. */
    public boolean clearSelection() {
        if (!hasSelection()) return false;
        List<K> cleared = new ArrayList<>(selection.keys);
        selection.keys.clear();
        for (K key : cleared) notifyItemStateChanged(key, false);
        notifySelectionChanged();
        return true;
    }

    public void onSaveInstanceState(Bundle state) {
        if (!hasSelection()) return;
        state.putBundle(STATE_PREFIX + selectionId, storage.asBundle(selection));
    }

    public void onRestoreInstanceState(Bundle state) {
        if (state == null) return;
        Bundle bundle = state.getBundle(STATE_PREFIX + selectionId);
        Selection<K> restored = bundle == null ? null : storage.asSelection(bundle);
        if (restored == null) return;
        for (K key : restored) {
            if (predicate.canSetStateForKey(key, true) && selection.keys.add(key)) notifyItemStateChanged(key, true);
        }
        for (SelectionObserver<K> observer : observers) observer.onSelectionRestored();
    }

    private boolean setItemState(K key, int position, boolean selected) {
        if (selection.keys.contains(key) == selected
                || !predicate.canSetStateForKey(key, selected)
                || !predicate.canSetStateAtPosition(position, selected)) return false;
        if (selected && !predicate.canSelectMultiple()) {
            for (K other : new ArrayList<>(selection.keys)) {
                selection.keys.remove(other);
                notifyItemStateChanged(other, false);
            }
        }
        if (selected) selection.keys.add(key);
        else selection.keys.remove(key);
        notifyItemStateChanged(key, selected);
        notifySelectionChanged();
        return true;
    }

    private void onDataSetChanged() {
        for (SelectionObserver<K> observer : observers) observer.onSelectionRefresh();
        boolean changed = false;
        for (K key : new ArrayList<>(selection.keys)) {
            if (keyProvider.getPosition(key) == RecyclerView.NO_POSITION || !predicate.canSetStateForKey(key, true)) {
                selection.keys.remove(key);
                for (SelectionObserver<K> observer : observers) observer.onItemStateChanged(key, false);
                changed = true;
            }
        }
        if (changed) notifySelectionChanged();
    }

    /** Rebinds the key's row (its holder reads isSelected) and tells the observers. */
    private void notifyItemStateChanged(K key, boolean selected) {
        int position = keyProvider.getPosition(key);
        if (position != RecyclerView.NO_POSITION && position < adapter.getItemCount())
            adapter.notifyItemChanged(position);
        for (SelectionObserver<K> observer : observers) observer.onItemStateChanged(key, selected);
    }

    private void notifySelectionChanged() {
        for (SelectionObserver<K> observer : observers) observer.onSelectionChanged();
    }

    /** Turns long-presses and taps on the RecyclerView's items into selection changes. */
    private final class TouchHandler extends GestureDetector.SimpleOnGestureListener
            implements RecyclerView.OnItemTouchListener {
        private final RecyclerView recyclerView;
        private final ItemDetailsLookup<K> detailsLookup;
        private final GestureDetector detector;
        // Set when the current gesture changed the selection: the rest of it is then intercepted, so
        // the row gets a cancel instead of a click.
        private boolean consumed;

        TouchHandler(RecyclerView recyclerView, ItemDetailsLookup<K> detailsLookup) {
            this.recyclerView = recyclerView;
            this.detailsLookup = detailsLookup;
            this.detector = new GestureDetector(recyclerView.getContext(), this);
        }

        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (e.getActionMasked() == MotionEvent.ACTION_DOWN) consumed = false;
            detector.onTouchEvent(e);
            return consumed;
        }

        @Override
        public void onTouchEvent(RecyclerView rv, MotionEvent e) {
            detector.onTouchEvent(e);
        }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {
        }

        @Override
        public void onLongPress(MotionEvent e) {
            ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
            if (item == null || item.getSelectionKey() == null) return;
            consumed = true;
            if (setItemState(item.getSelectionKey(), item.getPosition(), true))
                recyclerView.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (!hasSelection()) return false;
            ItemDetailsLookup.ItemDetails<K> item = detailsLookup.getItemDetails(e);
            if (item == null || item.getSelectionKey() == null) return false;
            consumed = true;
            K key = item.getSelectionKey();
            setItemState(key, item.getPosition(), !isSelected(key));
            return true;
        }
    }

    public static final class Builder<K> {
        private final String selectionId;
        private final RecyclerView recyclerView;
        private final ItemKeyProvider<K> keyProvider;
        private final ItemDetailsLookup<K> detailsLookup;
        private final StorageStrategy<K> storage;
        private SelectionPredicate<K> predicate = SelectionPredicates.createSelectAnything();

        /** The RecyclerView must already have its adapter. */
        public Builder(String selectionId, RecyclerView recyclerView, ItemKeyProvider<K> keyProvider,
                       ItemDetailsLookup<K> detailsLookup, StorageStrategy<K> storage) {
            this.selectionId = selectionId;
            this.recyclerView = recyclerView;
            this.keyProvider = keyProvider;
            this.detailsLookup = detailsLookup;
            this.storage = storage;
        }

        public Builder<K> withSelectionPredicate(SelectionPredicate<K> predicate) {
            this.predicate = predicate;
            return this;
        }

        public SelectionTracker<K> build() {
            // No adapter check: without one, build() throws a NullPointerException, where the
            // library's Builder constructor throws IllegalArgumentException.
            SelectionTracker<K> tracker = new SelectionTracker<>(selectionId, recyclerView.getAdapter(), keyProvider,
                    storage, predicate);
            recyclerView.addOnItemTouchListener(tracker.new TouchHandler(recyclerView, detailsLookup));
            return tracker;
        }
    }

    /** Told of selection changes; every method does nothing unless overridden. */
    public abstract static class SelectionObserver<K> {
        public void onItemStateChanged(K key, boolean selected) {
        }

        public void onSelectionRefresh() {
        }

        public void onSelectionChanged() {
        }

        public void onSelectionRestored() {
        }
    }

    /** Decides which keys and positions may change state, and whether several may be selected. */
    public abstract static class SelectionPredicate<K> {
        public abstract boolean canSetStateForKey(K key, boolean nextState);

        public abstract boolean canSetStateAtPosition(int position, boolean nextState);

        public abstract boolean canSelectMultiple();
    }
}
