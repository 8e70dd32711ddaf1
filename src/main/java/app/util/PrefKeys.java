package app.util;

public class PrefKeys {
    // The following constants are keys to some share preferences used through the client
    public static String lastMsgKey = "PREFERENCE_LAST_MSG";
    /**
     * These strings are persisted keys; changing them loses previously stored values.
     */
    public static String lastChatsKey = "beltavel.main.PREFERENCE_LAST_CHATS_KEY";
    public static String msgToSendKey = "beltavel.main.PREFERENCE_MSG_TO_SEND";
}
