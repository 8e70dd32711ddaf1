/*
 * Smack IQ provider that turns an incoming jabber:iq:rpc query into an RpcStanza, keeping only the
 * text of the first string element it meets.
 */
package api;

import java.io.IOException;

import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.provider.IQProvider;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class RpcProvider extends IQProvider {
    @Override
    public IQ parse(XmlPullParser parser, int initialDepth) throws IOException, XmlPullParserException {
        RpcStanza rpcStanza = new RpcStanza();
        boolean endTag = false;
        while (!endTag) {
            int eventType = parser.next();
            String name = parser.getName();
            if (eventType == XmlPullParser.START_TAG) {
                // Events are skipped until a string start tag; its text becomes the stanza's
                // parameter, and parsing stops there without reading the rest of the element.
                if (name.equals("string")) {
                    String stringParamValue = parser.nextText();
                    rpcStanza.setParamValue(stringParamValue);
                    endTag = true;
                }
            }
        }
        return rpcStanza;
    }
}
