package selection;

import androidx.recyclerview.selection.ItemDetailsLookup;

/**
 * Adapter position and selection key (the message's dateKey timestamp) of one chat row.
 */
public class MessageItemDetails extends ItemDetailsLookup.ItemDetails<String> {
    private final int position;
    private final String key;

    public MessageItemDetails(int position, String key) {
        this.position = position;
        this.key = key;
    }

    @Override
    public int getPosition() {
        return position;
    }

    @Override
    public String getSelectionKey() {
        return key;
    }
}
