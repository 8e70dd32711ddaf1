package app.util;

public class PrefKeys {
    // The following constants are keys to some share preferences used through the client
    public static String lastMsgKey = "PREFERENCE_LAST_MSG";
    // Same file as lastMsgKey: the notification service writes the previews the chat list reads.
    public static String PREF_LAST_MSG_KEY = lastMsgKey;
    /**
     * These strings are persisted keys; changing them loses previously stored values.
     */
    public static String lastChatsKey = "beltavel.main.PREFERENCE_LAST_CHATS_KEY";
    public static String msgToSendKey = "beltavel.main.PREFERENCE_MSG_TO_SEND";
}
