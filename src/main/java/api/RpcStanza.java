/*
 * Carries an RPC method name and one JSON text parameter in an IQ of type set. The parameter is
 * written as methodCall/params/param/value/string, and toMap reads the same text back as a JSON
 * object.
 */
package api;

import java.util.Map;

import org.jivesoftware.smack.packet.IQ;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.AppUtils;

/**
 * jabber:iq:rpc query carrying an XML-RPC methodCall with a single string
 * parameter that holds a JSON document.
 */
public class RpcStanza extends IQ {
    private String methodName = "";
    private String paramValue = "";

    public RpcStanza() {
        // RpcProvider uses this form, then fills in the parameter from the parsed reply.
        this(null,"");
    }

    public RpcStanza(String param,String method) {
        super("query", "jabber:iq:rpc");
        super.setType(IQ.Type.set);
        paramValue = param;
        methodName = method;
    }

    public Map<String, Object> toMap() {
        try {
            // Returns null when the parameter is not valid JSON, so callers get no map instead of
            // an exception.
            return AppUtils.jsonObjectToMap(new JSONObject(paramValue));
        } catch (JSONException e) {
            return null;
        }
    }

    public void setParamValue(String paramValue) {
        this.paramValue = paramValue;
    }

    @Override
    protected IQ.IQChildElementXmlStringBuilder getIQChildElementBuilder(IQChildElementXmlStringBuilder xml) {
        // Closes the query start tag before the nested methodCall elements are appended.
        xml.rightAngleBracket();
        xml.openElement("methodCall");
        xml.element("methodName",methodName);
        xml.openElement("params");
        xml.openElement("param");
        xml.openElement("value");
        xml.element("string", paramValue);
        xml.closeElement("value");
        xml.closeElement("param");
        xml.closeElement("params");
        xml.closeElement("methodCall");
        return xml;
    }
}
