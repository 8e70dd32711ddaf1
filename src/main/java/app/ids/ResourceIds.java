package app.ids;

/**
 * Holds a raw resource id.
 */
public final class ResourceIds {
    /**
     * Raw integer value; it is not tied to a generated R field.
     */
    public static final int resourceId = 2131296977;
}
