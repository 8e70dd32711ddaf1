// Stand-in for androidx.recyclerview:recyclerview-selection StorageStrategy (the library is not served by
// any registry here): writes a Selection into a Bundle and reads it back.
package androidx.recyclerview.selection;

import android.os.Bundle;

import java.util.ArrayList;

/**
 * Saves a Selection's string keys as one ArrayList entry of a Bundle and reads them back, giving
 * null when that entry is absent.
 */
public abstract class StorageStrategy<K> {
    private static final String ENTRIES = "androidx.recyclerview.selection.entries";

    abstract Bundle asBundle(Selection<K> selection);

    abstract Selection<K> asSelection(Bundle state);

    public static StorageStrategy<String> createStringStorage() {
        return new StorageStrategy<String>() {
            @Override
            Bundle asBundle(Selection<String> selection) {
                Bundle bundle = new Bundle();
                bundle.putStringArrayList(ENTRIES, new ArrayList<>(selection.keys));
                return bundle;
            }

            @Override
            Selection<String> asSelection(Bundle state) {
                ArrayList<String> entries = state.getStringArrayList(ENTRIES);
                if (entries == null) return null;
                Selection<String> selection = new Selection<>();
                selection.keys.addAll(entries);
                return selection;
            }
        };
    }
}
