package app.selection;

import androidx.recyclerview.selection.ItemDetailsLookup;

/**
 * Position and contact id of one row of the contacts list, for the selection tracker.
 */
public class ContactItemDetails extends ItemDetailsLookup.ItemDetails<String> {
    private final int position;
    private final String key;

    public ContactItemDetails(int position, String key) {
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
