/*
 * Holds a single integer resource identifier for a dialog title.
 */
package app.resource.ids;

public final class StringIds {
    public static final int dialogTitleId = 2131821327;
}
