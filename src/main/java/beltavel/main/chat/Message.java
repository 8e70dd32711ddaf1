/*
 * Base chat message: id defaults to -1, and construction stamps a locale-formatted display time
 * and a UTC dateKey string; outgoing and removed flags complete it.
 */
package beltavel.main.chat;

import java.text.DateFormat;
import java.util.Date;

import app.util.AppUtils;

public class Message {
    protected int id = -1;
    protected boolean outgoing;
    protected String timestamp;
    protected boolean removed;
    protected String dateKey;

    public Message() {
        timestamp = DateFormat.getDateTimeInstance().format(new Date());
        dateKey = AppUtils.formatCurrentTime("UTC", "yyyy-MM-dd HH:mm:ss.SSS'0000'");
    }

}
