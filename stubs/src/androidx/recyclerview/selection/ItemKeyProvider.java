// Stand-in for androidx.recyclerview:recyclerview-selection ItemKeyProvider (the library is not served by
// any registry here): maps adapter positions to stable selection keys and back.
package androidx.recyclerview.selection;

public abstract class ItemKeyProvider<K> {

    /**
     * @param scope SCOPE_MAPPED (0) or SCOPE_CACHED (1) in the library; this tracker always asks the
     *              provider directly, so both behave as mapped.
     */
    protected ItemKeyProvider(int scope) {
    }

    public abstract K getKey(int position);

    /** Adapter position of the key, or RecyclerView.NO_POSITION (-1) when it is not in the list. */
    public abstract int getPosition(K key);
}
