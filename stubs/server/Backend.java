// Stands in for the product's RPC server, which can't be had: the XMPP external component
// rcp.chat.example (XEP-0114) that answers the app's jabber:iq:rpc requests (api/RpcStanza:
// methodName = command, one <string> param = JSON text) with a result IQ whose <string> holds
// {"type":"response","response":{"command":...}} or {"type":"error","error":"<code>"}.
// All state (accounts, profiles, invitations, contacts, blocks, comments, votes, messages,
// settings) lives in memory and every answer is computed from it; it is gone when this stops.
// Run by start.sh: java -cp <org.json jar> Backend.java <component> <port>, with
// BELTAVEL_RCP_SECRET (the component secret) and BELTAVEL_SERVER_RUN (run dir) in the environment.

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class Backend {

    public static void main(String[] args) throws Exception {
        String component = args.length > 0 ? args[0] : "rcp.chat.example";
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 5347;
        String secret = System.getenv("BELTAVEL_RCP_SECRET");
        if (secret == null || secret.isEmpty()) {
            System.err.println("BELTAVEL_RCP_SECRET is not set");
            System.exit(2);
        }
        String run = System.getenv("BELTAVEL_SERVER_RUN");
        Path upFile = run == null ? null : Paths.get(run, "component.up");
        Service service = new Service();
        // The state outlives a lost component connection: reconnect until stopped.
        while (true) {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), port)) {
                new ComponentConnection(socket, component, secret, service, upFile).run();
            } catch (IOException e) {
                log("component connection: " + e.getMessage());
            }
            if (upFile != null) Files.deleteIfExists(upFile);
            Thread.sleep(1000);
        }
    }

    static void log(String line) {
        System.out.println(utcNow("yyyy-MM-dd HH:mm:ss") + " " + line);
        System.out.flush();
    }

    static String utcNow(String pattern) {
        SimpleDateFormat f = new SimpleDateFormat(pattern, Locale.US);
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(new Date());
    }

    // ------------------------------------------------------------------------------------------
    // XEP-0114 connection

    static class ComponentConnection {
        private final Socket socket;
        private final String component, secret;
        private final Service service;
        private final Path upFile;
        private final BufferedReader in;
        private final Writer out;
        private int depth = 0;
        private String streamHeader;

        ComponentConnection(Socket socket, String component, String secret, Service service, Path upFile) throws IOException {
            this.socket = socket;
            this.component = component;
            this.secret = secret;
            this.service = service;
            this.upFile = upFile;
            in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            out = new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8);
        }

        void run() throws IOException {
            send("<?xml version='1.0'?><stream:stream xmlns='jabber:component:accept'"
                    + " xmlns:stream='http://etherx.jabber.org/streams' to='" + esc(component) + "'>");
            // The first element read is the server's stream header (kept in streamHeader).
            if (nextStanza() != null || streamHeader == null) throw new IOException("no stream header");
            Matcher m = Pattern.compile("\\sid=['\"]([^'\"]+)['\"]").matcher(streamHeader);
            if (!m.find()) throw new IOException("no stream id in " + streamHeader);
            // Handshake: hex SHA-1 of stream id + secret.
            send("<handshake>" + sha1Hex(m.group(1) + secret) + "</handshake>");
            String reply = nextStanza();
            if (reply == null || !reply.startsWith("<handshake")) throw new IOException("handshake refused: " + reply);
            log("component " + component + " connected");
            if (upFile != null) Files.write(upFile, "up\n".getBytes(StandardCharsets.UTF_8));
            Thread keepAlive = new Thread(() -> {
                try {
                    while (!socket.isClosed()) {
                        Thread.sleep(60000);
                        send(" ");
                    }
                } catch (Exception ignored) {
                }
            });
            keepAlive.setDaemon(true);
            keepAlive.start();
            while (true) {
                String stanza = nextStanza();
                if (stanza == null) throw new IOException("stream closed");
                handleStanza(stanza);
            }
        }

        /**
         * Splits the endless stream into top-level elements. Returns null for the header itself (it
         * is kept in streamHeader), the text of each element below the stream root otherwise.
         */
        private String nextStanza() throws IOException {
            StringBuilder cur = new StringBuilder();
            while (true) {
                int c = in.read();
                if (c < 0) throw new IOException("end of stream");
                if (c != '<') {
                    if (depth >= 2) cur.append((char) c);
                    continue;
                }
                StringBuilder tag = new StringBuilder("<");
                char quote = 0;
                while (true) {
                    int d = in.read();
                    if (d < 0) throw new IOException("end of stream");
                    tag.append((char) d);
                    if (quote != 0) {
                        if (d == quote) quote = 0;
                    } else if (d == '"' || d == '\'') {
                        quote = (char) d;
                    } else if (d == '>') {
                        break;
                    }
                }
                String t = tag.toString();
                if (t.startsWith("<?") || t.startsWith("<!")) continue;
                if (t.startsWith("</")) {
                    depth--;
                    if (depth <= 0) return null;
                    cur.append(t);
                    if (depth == 1) return cur.toString();
                } else if (depth == 0) {
                    streamHeader = t;
                    depth = 1;
                    return null;
                } else {
                    cur.append(t);
                    if (!t.endsWith("/>")) depth++;
                    else if (depth == 1) return cur.toString();
                }
            }
        }

        private void handleStanza(String xml) throws IOException {
            Element root;
            try {
                DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
                f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                Document doc = f.newDocumentBuilder().parse(new InputSource(new StringReader(xml)));
                root = doc.getDocumentElement();
            } catch (Exception e) {
                log("unparsable stanza dropped: " + e.getMessage());
                return;
            }
            String name = root.getTagName();
            if (name.endsWith("error")) {
                throw new IOException("stream error: " + root.getTextContent());
            }
            if (!name.equals("iq")) return;
            String type = root.getAttribute("type"), id = root.getAttribute("id"), from = root.getAttribute("from");
            if (!type.equals("get") && !type.equals("set")) return;
            Element query = firstChild(root, "query");
            if (query == null || !"jabber:iq:rpc".equals(query.getAttribute("xmlns")) || !type.equals("set")) {
                send("<iq type='error' id='" + esc(id) + "' from='" + esc(component) + "' to='" + esc(from) + "'>"
                        + "<error type='cancel'><service-unavailable xmlns='urn:ietf:params:xml:ns:xmpp-stanzas'/>"
                        + "</error></iq>");
                return;
            }
            Element methodName = firstChild(query, "methodName"), string = firstChild(query, "string");
            String method = methodName == null ? "" : methodName.getTextContent().trim();
            String resource = from.contains("/") ? from.substring(from.indexOf('/') + 1) : "";
            JSONObject reply;
            try {
                JSONObject params = new JSONObject(string == null ? "" : string.getTextContent());
                reply = service.handle(method, params, resource);
            } catch (org.json.JSONException e) {
                reply = Service.error("bad_request");
            } catch (RuntimeException e) {
                e.printStackTrace(System.out);
                reply = Service.error("server_error");
            }
            log(method + " from " + from + " -> " + (reply.optString("type").equals("error")
                    ? "error " + reply.optString("error") : "response"));
            send("<iq type='result' id='" + esc(id) + "' from='" + esc(component) + "' to='" + esc(from) + "'>"
                    + "<query xmlns='jabber:iq:rpc'><methodResponse><params><param><value><string>"
                    + esc(reply.toString()) + "</string></value></param></params></methodResponse></query></iq>");
        }

        private synchronized void send(String xml) throws IOException {
            out.write(xml);
            out.flush();
        }
    }

    static Element firstChild(Element e, String tag) {
        NodeList list = e.getElementsByTagName(tag);
        return list.getLength() == 0 ? null : (Element) list.item(0);
    }

    static String esc(String s) {
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (char c : s.toCharArray()) {
            switch (c) {
                case '&': b.append("&amp;"); break;
                case '<': b.append("&lt;"); break;
                case '>': b.append("&gt;"); break;
                case '"': b.append("&quot;"); break;
                case '\'': b.append("&apos;"); break;
                default: b.append(c);
            }
        }
        return b.toString();
    }

    static String sha1Hex(String s) {
        try {
            byte[] d = MessageDigest.getInstance("SHA-1").digest(s.getBytes(StandardCharsets.UTF_8));
            StringBuilder b = new StringBuilder();
            for (byte x : d) b.append(String.format("%02x", x));
            return b.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    // ------------------------------------------------------------------------------------------
    // State

    static class User {
        int id;
        String username, salt, passwordHash, email = "", deviceId = "", fcmToken = "";
        int versionCode;
        // Text fields are kept decoded; the replies base64-encode them as the app expects.
        String name = "", picture = "", pictureThumb = "", video = "", country = "Unknown", city = "Unknown",
                status = "", gender = "", birthdate = "", timeZone = "";
        List<String> topics = new ArrayList<>();
        boolean deleted, banned, disableInv, notBadRepRequests;
        long created, lastConnection;
    }

    /** One side of a contact: owner's entry for other, in owner's "contact" or "friend" list. */
    static class Relation {
        User owner, other;
        String list = "contact";
        Chat chat;
        boolean unread;
        long lastUpdate;
    }

    static class Chat {
        String id;
        User a, b;
        List<Msg> messages = new ArrayList<>();
    }

    static class Msg {
        int id;
        User sender;
        int type;
        String text, date;
        boolean removed;
    }

    static class Invitation {
        User from, to;
        long time;
    }

    static class Comment {
        User author, owner;
        String text;
        long time;
    }

    static final int PAGE_PEOPLE = 20, PAGE_COMMENTS = 10, PAGE_MESSAGES = 30;

    static class Service {
        private final Map<String, User> users = new HashMap<>();          // active, by username
        private final Map<Integer, User> usersById = new HashMap<>();     // every account ever made
        private final Set<String> deletedNames = new HashSet<>();
        private final Map<Integer, Map<Integer, Relation>> relations = new HashMap<>();
        private final Map<String, Chat> chats = new HashMap<>();
        private final List<Invitation> invitations = new ArrayList<>();
        private final Set<String> blocks = new HashSet<>();               // "blockerId:blockedId"
        private final Map<String, Boolean> votes = new HashMap<>();       // "voterId:votedId" -> positive
        private final List<Comment> comments = new ArrayList<>();
        private final List<JSONObject> adminInbox = new ArrayList<>();
        private final SecureRandom random = new SecureRandom();
        private int nextUserId = 1, nextChatId = 1, nextMsgId = 1;
        private long clock = 0;

        /** Strictly increasing milliseconds, so orderings by time are total. */
        private long now() {
            clock = Math.max(clock + 1, System.currentTimeMillis());
            return clock;
        }

        static JSONObject error(String code) {
            return new JSONObject().put("type", "error").put("error", code);
        }

        static JSONObject response(String command, JSONObject payload) {
            payload.put("command", command);
            return new JSONObject().put("type", "response").put("response", payload);
        }

        /** Thrown to answer with {"type":"error","error":code}. */
        static class Fail extends RuntimeException {
            final String code;
            Fail(String code) {
                super(code, null, false, false);
                this.code = code;
            }
        }

        synchronized JSONObject handle(String method, JSONObject p, String resource) {
            try {
                return dispatch(method, p, resource);
            } catch (Fail f) {
                return error(f.code);
            }
        }

        private JSONObject dispatch(String m, JSONObject p, String resource) {
            switch (m) {
                case "register": return register(p, false);
                case "registerAndDelete": return register(p, true);
                case "check_login": return checkLogin(p);
                case "refreshToken": return refreshToken(p);
                case "get_info_account": return infoAccount(p, "get_info_account");
                case "update_profile": return updateProfile(p);
                case "get_info_profile": return infoProfile(p);
                case "noAllowBadRepRequests": return setting(p, "notBadRepRequests");
                case "disableInvitations": return setting(p, "disableInv");
                case "update_vote": return updateVote(p);
                case "get_comments": return getComments(p);
                case "save_comment": return saveComment(p);
                case "remove_comment": return removeComment(p);
                case "sendRequest": return sendRequest(p);
                case "getRequests": return getRequests(p, false);
                case "filter_requests": return getRequests(p, true);
                case "update_list_requests": return updateListRequests(p);
                case "decline_invitations": return declineInvitations(p);
                case "getContacts": return getContacts(p, false);
                case "filter_contacts": return getContacts(p, true);
                case "change_list": return changeList(p);
                case "block_list_people": return blockListPeople(p);
                case "delete_all_relationships": return deleteAllRelationships(p);
                case "unblockPerson": return unblockPerson(p);
                case "getBlockedPeople": return getBlocked(p, "getBlockedPeople");
                case "filter_blocked_users": return getBlocked(p, "filter_blocked_users");
                case "getMembers": return getMembers(p);
                case "get_messages_chat": return getMessages(p);
                case "send_msg": return sendMsg(p);
                case "remove_messages": return removeMessages(p);
                case "notifyToAdmin": return notifyToAdmin(p, resource);
                case "delete_account": return deleteAccount(p);
                case "ban_account": return banAccount(p, resource);
                default: return error("unknown_command");
            }
        }

        // ---- helpers -----------------------------------------------------------------------

        /** The account named by key that makes the request; it must be active. */
        private User caller(JSONObject p, String key) {
            String name = p.optString(key, "");
            User u = users.get(name);
            if (u == null) throw new Fail(deletedNames.contains(name) ? "deleted_account" : "not_registered");
            if (u.banned) throw new Fail("banned");
            u.lastConnection = now();
            return u;
        }

        /** Another active account, or user_doesnt_exist. */
        private User target(JSONObject p, String key) {
            User u = users.get(p.optString(key, ""));
            if (u == null || u.banned) throw new Fail("user_doesnt_exist");
            return u;
        }

        private User byId(Object id) {
            try {
                User u = usersById.get(Integer.parseInt(String.valueOf(id).trim()));
                return u == null || u.deleted || u.banned ? null : u;
            } catch (NumberFormatException e) {
                return null;
            }
        }

        static String b64(String plain) {
            return Base64.getEncoder().encodeToString(plain.getBytes(StandardCharsets.UTF_8));
        }

        /** The app sends Base64.DEFAULT text (line-wrapped); anything that is not base64 stays as is. */
        static String unb64(String enc) {
            if (enc == null) return "";
            try {
                return new String(Base64.getMimeDecoder().decode(enc.trim()), StandardCharsets.UTF_8);
            } catch (IllegalArgumentException e) {
                return enc;
            }
        }

        private static JSONArray array(JSONObject p, String key) {
            JSONArray a = p.optJSONArray(key);
            if (a != null) return a;
            String s = p.optString(key, "").trim();
            if (s.startsWith("[")) return new JSONArray(s);
            JSONArray one = new JSONArray();
            if (!s.isEmpty()) one.put(s);
            return one;
        }

        private String hash(String salt, String password) {
            try {
                byte[] d = MessageDigest.getInstance("SHA-256").digest((salt + password).getBytes(StandardCharsets.UTF_8));
                return Base64.getEncoder().encodeToString(d);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        private Relation relation(User owner, User other) {
            Map<Integer, Relation> m = relations.get(owner.id);
            return m == null ? null : m.get(other.id);
        }

        private List<Relation> relationsOf(User owner) {
            Map<Integer, Relation> m = relations.get(owner.id);
            return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
        }

        private void dropRelation(User a, User b) {
            if (relations.containsKey(a.id)) relations.get(a.id).remove(b.id);
            if (relations.containsKey(b.id)) relations.get(b.id).remove(a.id);
        }

        private void dropInvitations(User a, User b) {
            invitations.removeIf(i -> (i.from == a && i.to == b) || (i.from == b && i.to == a));
        }

        private boolean blocked(User blocker, User blocked) {
            return blocks.contains(blocker.id + ":" + blocked.id);
        }

        private Invitation invitation(User from, User to) {
            for (Invitation i : invitations) if (i.from == from && i.to == to) return i;
            return null;
        }

        private int likes(User u, boolean positive) {
            int n = 0;
            for (Map.Entry<String, Boolean> e : votes.entrySet())
                if (e.getKey().endsWith(":" + u.id) && e.getValue() == positive) n++;
            return n;
        }

        private int reputation(User u) {
            return likes(u, true) - likes(u, false);
        }

        private int commentCount(User owner) {
            int n = 0;
            for (Comment c : comments) if (c.owner == owner) n++;
            return n;
        }

        private Comment comment(User author, User owner) {
            for (Comment c : comments) if (c.author == author && c.owner == owner) return c;
            return null;
        }

        private String thumb(User u) {
            return u.pictureThumb.isEmpty() ? u.picture : u.pictureThumb;
        }

        private String topicsJson(User u) {
            JSONArray a = new JSONArray();
            for (String t : u.topics) a.put(new JSONObject().put("name", b64(t)));
            return a.toString();
        }

        private boolean matches(User u, String query) {
            String q = query.trim().toLowerCase(Locale.ROOT);
            if (q.isEmpty()) return true;
            if (u.username.toLowerCase(Locale.ROOT).contains(q) || u.name.toLowerCase(Locale.ROOT).contains(q)) return true;
            for (String t : u.topics) if (t.toLowerCase(Locale.ROOT).contains(q)) return true;
            return false;
        }

        /** Fills the paging fields the lists read and the rows of the requested (1-based) page. */
        private static JSONObject page(List<JSONObject> rows, int page, int size, String totalKey) {
            int total = rows.size();
            int pages = (total + size - 1) / size;
            int from = Math.min(Math.max(page - 1, 0) * size, total), to = Math.min(from + size, total);
            JSONObject o = new JSONObject();
            o.put("totalPages", pages).put("sizePage", size).put(totalKey, total).put("page", Math.max(page, 1));
            o.put("data", new JSONArray(rows.subList(from, to)));
            return o;
        }

        /** Profile fields shared by the own-account and the other-profile replies. */
        private JSONObject profileFields(User u) {
            JSONObject o = new JSONObject();
            o.put("id", u.id).put("username", u.username).put("name", b64(u.name))
                    .put("picture", u.picture).put("pictureThumb", thumb(u)).put("video", u.video)
                    .put("topics", topicsJson(u)).put("country", b64(u.country)).put("city", b64(u.city))
                    .put("gender", u.gender).put("birthdate", u.birthdate).put("status", b64(u.status))
                    .put("idTimeZone", b64(u.timeZone)).put("numLikes", likes(u, true))
                    .put("numDislikes", likes(u, false)).put("reputation", reputation(u))
                    .put("totalComments", String.valueOf(commentCount(u)));
            return o;
        }

        private JSONObject accountFields(User u) {
            return profileFields(u).put("email", u.email).put("disableInv", u.disableInv)
                    .put("notBadRepRequests", u.notBadRepRequests)
                    .put("totalInvitations", invitationsTo(u).size());
        }

        private User newUser(String username, String password, String email, String device, int versionCode) {
            User u = new User();
            u.id = nextUserId++;
            u.username = username;
            byte[] salt = new byte[12];
            random.nextBytes(salt);
            u.salt = Base64.getEncoder().encodeToString(salt);
            u.passwordHash = hash(u.salt, password);
            u.email = email;
            u.deviceId = device;
            u.versionCode = versionCode;
            u.created = u.lastConnection = now();
            users.put(username, u);
            usersById.put(u.id, u);
            deletedNames.remove(username);
            return u;
        }

        /** Ends every tie of the account; deleted accounts free their username. */
        private void removeAccount(User u, boolean ban) {
            for (Relation r : relationsOf(u)) dropRelation(u, r.other);
            invitations.removeIf(i -> i.from == u || i.to == u);
            comments.removeIf(c -> c.author == u);
            votes.keySet().removeIf(k -> k.startsWith(u.id + ":"));
            if (ban) {
                u.banned = true;
            } else {
                u.deleted = true;
                users.remove(u.username);
                deletedNames.add(u.username);
            }
        }

        // ---- accounts ----------------------------------------------------------------------

        private JSONObject register(JSONObject p, boolean deleteOld) {
            String username = p.optString("username", "").trim(), password = p.optString("passw", "");
            String email = p.optString("email", "").trim(), device = p.optString("idAndroid", "");
            if (username.isEmpty() || password.isEmpty()) throw new Fail("invalid_data");
            List<User> onDevice = new ArrayList<>();
            for (User u : users.values()) if (!device.isEmpty() && device.equals(u.deviceId)) onDevice.add(u);
            User taken = users.get(username);
            if (taken != null && !(deleteOld && onDevice.contains(taken))) throw new Fail("username_repeated");
            if (!deleteOld && !onDevice.isEmpty()) {
                // The app asks whether to replace the device's account, then sends registerAndDelete
                // with these three values.
                return response("device_repeated", new JSONObject().put("username", username)
                        .put("password", password).put("email", email));
            }
            for (User old : onDevice) removeAccount(old, false);
            User u = newUser(username, password, email, device, p.optInt("versionCode", 0));
            return response(deleteOld ? "registerAndDelete" : "register", accountFields(u));
        }

        private JSONObject checkLogin(JSONObject p) {
            String username = p.optString("username", "").trim();
            User u = users.get(username);
            if (u == null) throw new Fail(deletedNames.contains(username) ? "deleted_account" : "not_registered");
            if (!u.passwordHash.equals(hash(u.salt, p.optString("passw", "")))) throw new Fail("not_registered");
            if (u.banned) throw new Fail("banned");
            if (!p.optString("idAndroid", "").isEmpty()) u.deviceId = p.optString("idAndroid");
            if (p.has("versionCode")) u.versionCode = p.optInt("versionCode", u.versionCode);
            u.lastConnection = now();
            return response("check_login", accountFields(u));
        }

        private JSONObject refreshToken(JSONObject p) {
            User u = caller(p, "username");
            u.fcmToken = p.optString("refreshedToken", "");
            return response("refreshToken", new JSONObject().put("username", u.username));
        }

        private JSONObject infoAccount(JSONObject p, String command) {
            return response(command, accountFields(caller(p, "username")));
        }

        private JSONObject updateProfile(JSONObject p) {
            User u = caller(p, "username");
            if (p.has("name")) u.name = unb64(p.optString("name")).trim();
            if (p.has("birthdate")) u.birthdate = p.optString("birthdate").trim();
            if (p.has("gender")) u.gender = p.optString("gender").trim();
            if (p.has("city")) u.city = orUnknown(unb64(p.optString("city")));
            if (p.has("country")) u.country = orUnknown(unb64(p.optString("country")));
            if (p.has("status")) u.status = unb64(p.optString("status")).trim();
            if (p.has("idTimeZone")) u.timeZone = unb64(p.optString("idTimeZone")).trim();
            if (p.has("email")) u.email = p.optString("email").trim();
            if (p.has("picture")) u.picture = p.optString("picture").trim();
            if (p.has("pictureThumb")) u.pictureThumb = p.optString("pictureThumb").trim();
            if (p.has("video")) u.video = p.optString("video").trim();
            if (p.has("topics")) {
                JSONArray a = array(p, "topics");
                List<String> topics = new ArrayList<>();
                for (int i = 0; i < a.length(); i++) {
                    Object t = a.get(i);
                    String s = unb64(t instanceof JSONObject ? ((JSONObject) t).optString("name") : String.valueOf(t)).trim();
                    if (!s.isEmpty() && !topics.contains(s)) topics.add(s);
                }
                u.topics = topics;
            }
            return response("update_profile", accountFields(u));
        }

        private static String orUnknown(String s) {
            return s.trim().isEmpty() ? "Unknown" : s.trim();
        }

        private JSONObject setting(JSONObject p, String key) {
            User u = caller(p, "username");
            boolean value = p.optBoolean(key, false);
            if (key.equals("disableInv")) u.disableInv = value;
            else u.notBadRepRequests = value;
            return response(key.equals("disableInv") ? "disableInvitations" : "noAllowBadRepRequests",
                    new JSONObject().put("username", u.username).put(key, value));
        }

        private JSONObject notifyToAdmin(JSONObject p, String resource) {
            JSONObject note = new JSONObject().put("msg", unb64(p.optString("msg", "")))
                    .put("from", p.optString("username", resource)).put("time", utcNow("yyyy-MM-dd HH:mm:ss"));
            adminInbox.add(note);
            return response("notifyToAdmin", new JSONObject().put("received", adminInbox.size()));
        }

        private JSONObject deleteAccount(JSONObject p) {
            User u = caller(p, "username");
            removeAccount(u, false);
            return response("delete_account", new JSONObject().put("username", u.username));
        }

        /** Only the account "admin" may ban: named by from_username or by the XMPP resource. */
        private JSONObject banAccount(JSONObject p, String resource) {
            User admin = users.get(p.optString("from_username", resource));
            if (admin == null || !admin.username.equals("admin") || admin.banned) throw new Fail("not_allowed");
            User u = target(p, "username");
            if (u == admin) throw new Fail("not_allowed");
            removeAccount(u, true);
            return response("ban_account", new JSONObject().put("username", u.username));
        }

        // ---- profiles, votes, comments -------------------------------------------------------

        private boolean canVote(User voter, User votee) {
            return voter != votee && (relation(voter, votee) != null || relation(votee, voter) != null);
        }

        private JSONObject infoProfile(JSONObject p) {
            User viewer = caller(p, "from_username");
            User u = target(p, "to_username");
            JSONObject o = profileFields(u);
            Boolean vote = votes.get(viewer.id + ":" + u.id);
            Relation mine = relation(viewer, u), theirs = relation(u, viewer);
            Comment c = comment(viewer, u);
            o.put("liked", Boolean.TRUE.equals(vote)).put("disliked", Boolean.FALSE.equals(vote))
                    .put("canVote", canVote(viewer, u)).put("posList", p.optInt("pos_list", -1))
                    .put("hasRelationship", mine != null).put("isInvisible", u.disableInv)
                    .put("isBlocked", blocked(viewer, u)).put("hasBlockedYou", blocked(u, viewer))
                    .put("hasInvited", invitation(viewer, u) != null).put("wasInvited", invitation(u, viewer) != null)
                    .put("isAFriend", theirs != null && theirs.list.equals("friend"))
                    .put("comment", c == null ? "" : b64(c.text));
            if (mine != null) o.put("idChat", mine.chat.id).put("typeList", mine.list);
            return response("get_info_profile", o);
        }

        private static Boolean voteValue(Object v) {
            String s = String.valueOf(v).trim().toLowerCase(Locale.ROOT);
            switch (s) {
                case "true": case "1": case "like": case "positive": case "yes": return Boolean.TRUE;
                case "false": case "0": case "-1": case "dislike": case "negative": case "no": return Boolean.FALSE;
                default: return null;   // "", "none", "null": the vote is withdrawn
            }
        }

        private JSONObject updateVote(JSONObject p) {
            User voter = caller(p, "from_username");
            User u = target(p, "to_username");
            if (!canVote(voter, u)) throw new Fail("not_longer_friends");
            Boolean value = voteValue(p.opt("is_positive_vote"));
            String key = voter.id + ":" + u.id;
            if (value == null) votes.remove(key);
            else votes.put(key, value);
            return response("update_vote", new JSONObject().put("to_username", u.username)
                    .put("liked", Boolean.TRUE.equals(value)).put("disliked", Boolean.FALSE.equals(value))
                    .put("numLikes", likes(u, true)).put("numDislikes", likes(u, false)));
        }

        private JSONObject getComments(JSONObject p) {
            caller(p, "ownerAccount");
            User owner = target(p, "friendUsername");
            List<Comment> list = new ArrayList<>();
            for (Comment c : comments) if (c.owner == owner) list.add(c);
            list.sort(Comparator.comparingLong((Comment c) -> c.time).reversed());
            SimpleDateFormat day = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
            day.setTimeZone(TimeZone.getTimeZone("UTC"));
            List<JSONObject> rows = new ArrayList<>();
            for (Comment c : list) {
                rows.add(new JSONObject().put("fromP__profile_picture", thumb(c.author))
                        .put("time_str", day.format(new Date(c.time))).put("fromP__name", b64(c.author.name))
                        .put("content", b64(c.text)).put("fromP__user__username", c.author.username));
            }
            JSONObject o = page(rows, p.optInt("page", 1), PAGE_COMMENTS, "totalItems");
            return response("get_comments", o.put("friendUsername", owner.username));
        }

        /** Only someone the owner keeps in the "friend" list may comment (isAFriend). */
        private JSONObject saveComment(JSONObject p) {
            User author = caller(p, "username");
            User owner = target(p, "friendUsername");
            Relation r = relation(owner, author);
            if (r == null || !r.list.equals("friend")) throw new Fail("not_a_friend");
            // The app sends the comment as plain text; it is stored as such and sent back base64.
            String text = p.optString("comment", "").trim();
            if (text.isEmpty()) throw new Fail("invalid_data");
            Comment c = comment(author, owner);
            if (c == null) {
                c = new Comment();
                c.author = author;
                c.owner = owner;
                comments.add(c);
            }
            c.text = text;
            c.time = now();
            return response("save_comment", new JSONObject().put("friendUsername", owner.username)
                    .put("totalComments", String.valueOf(commentCount(owner))));
        }

        private JSONObject removeComment(JSONObject p) {
            User author = caller(p, "username");
            User owner = target(p, "friendUsername");
            boolean removed = comments.removeIf(c -> c.author == author && c.owner == owner);
            return response("remove_comment", new JSONObject().put("friendUsername", owner.username)
                    .put("removed", removed).put("totalComments", String.valueOf(commentCount(owner))));
        }

        // ---- invitations ---------------------------------------------------------------------

        private JSONObject sendRequest(JSONObject p) {
            User from = caller(p, "from_username");
            User to = target(p, "to_username");
            String status;
            if (to == from) status = "self";
            else if (relation(from, to) != null) status = "already_related";
            else if (blocked(to, from) || blocked(from, to)) status = "blocked";
            else if (to.disableInv) status = "invitations_disabled";
            else if (to.notBadRepRequests && reputation(from) < 0) status = "bad_reputation";
            else if (invitation(from, to) != null) status = "already_sent";
            else {
                Invitation i = new Invitation();
                i.from = from;
                i.to = to;
                i.time = now();
                invitations.add(i);
                status = "sent";
            }
            return response("sendRequest", new JSONObject().put("to_username", to.username).put("status", status));
        }

        private List<Invitation> invitationsTo(User u) {
            List<Invitation> list = new ArrayList<>();
            for (Invitation i : invitations) if (i.to == u) list.add(i);
            return list;
        }

        /** filter_requests is answered under getRequests, the command the app routes to the list. */
        private JSONObject getRequests(JSONObject p, boolean filter) {
            User u = caller(p, "username");
            String query = filter ? p.optString("query", "") : "";
            List<Invitation> list = new ArrayList<>();
            for (Invitation i : invitationsTo(u)) if (matches(i.from, query)) list.add(i);
            Comparator<Invitation> newest = Comparator.comparingLong((Invitation i) -> i.time).reversed();
            String order = p.optString("orderBy", "by_reputation");
            if (order.equals("by_last_conn"))
                list.sort(Comparator.comparingLong((Invitation i) -> i.from.lastConnection).reversed().thenComparing(newest));
            else
                list.sort(Comparator.comparingInt((Invitation i) -> reputation(i.from)).reversed().thenComparing(newest));
            List<JSONObject> rows = new ArrayList<>();
            for (Invitation i : list) {
                User f = i.from;
                rows.add(new JSONObject().put("fromp__id", f.id).put("fromp__name", b64(f.name))
                        .put("fromp__user__username", f.username).put("fromp__country", b64(f.country))
                        .put("fromp__city", b64(f.city)).put("fromp__profile_picture_thumb", thumb(f))
                        .put("reputation", reputation(f)));
            }
            int pageNum = p.optInt("page", 1);
            JSONObject o = page(rows, pageNum, PAGE_PEOPLE, "totalInvitations");
            o.put("withPostReset", filter ? pageNum <= 1 : p.optBoolean("withPostReset", false));
            if (filter) o.put("query", query);
            return response("getRequests", o);
        }

        /** to_username invited from_username; accepted true makes them contacts, false blocks. */
        private JSONObject updateListRequests(JSONObject p) {
            User me = caller(p, "from_username");
            User inviter = target(p, "to_username");
            boolean accepted = p.optBoolean("accepted", false);
            Invitation i = invitation(inviter, me);
            JSONObject o = new JSONObject().put("to_username", inviter.username).put("accepted", accepted);
            if (!accepted) {
                dropInvitations(me, inviter);
                dropRelation(me, inviter);
                blocks.add(me.id + ":" + inviter.id);
                return response("update_list_requests", o.put("status", "blocked"));
            }
            if (i == null) return response("update_list_requests", o.put("status", "no_invitation"));
            dropInvitations(me, inviter);
            Chat chat = new Chat();
            chat.id = String.valueOf(nextChatId++);
            chat.a = inviter;
            chat.b = me;
            chats.put(chat.id, chat);
            long t = now();
            for (User[] pair : new User[][]{{me, inviter}, {inviter, me}}) {
                Relation r = new Relation();
                r.owner = pair[0];
                r.other = pair[1];
                r.chat = chat;
                r.lastUpdate = t;
                relations.computeIfAbsent(pair[0].id, k -> new LinkedHashMap<>()).put(pair[1].id, r);
            }
            return response("update_list_requests", o.put("status", "accepted").put("idChat", chat.id));
        }

        private JSONObject declineInvitations(JSONObject p) {
            User me = caller(p, "from_username");
            int before = invitations.size();
            invitations.removeIf(i -> i.to == me);
            return response("decline_invitations", new JSONObject().put("declined", before - invitations.size()));
        }

        // ---- contacts and blocks ---------------------------------------------------------------

        private String lastMessageDate(Chat chat) {
            for (int i = chat.messages.size() - 1; i >= 0; i--)
                if (!chat.messages.get(i).removed) return chat.messages.get(i).date;
            return "";
        }

        /** filter_contacts is answered under getContacts, the command the app routes to the list. */
        private JSONObject getContacts(JSONObject p, boolean filter) {
            User u = caller(p, "username");
            String typeList = p.optString("typeList", "contact");
            String query = filter ? p.optString("query", "") : "";
            List<Relation> list = new ArrayList<>();
            for (Relation r : relationsOf(u)) if (r.list.equals(typeList) && matches(r.other, query)) list.add(r);
            Comparator<Relation> recent = Comparator.comparingLong((Relation r) -> r.lastUpdate).reversed();
            if (p.optString("orderBy", "by_unread_msgs").equals("by_unread_msgs"))
                list.sort(Comparator.comparing((Relation r) -> !r.unread).thenComparing(recent));
            else
                list.sort(recent);
            List<JSONObject> rows = new ArrayList<>();
            for (Relation r : list) {
                Boolean vote = votes.get(u.id + ":" + r.other.id);
                rows.add(new JSONObject().put("person2__id", r.other.id).put("person2__name", b64(r.other.name))
                        .put("person2__user__username", r.other.username)
                        .put("person2__profile_picture_thumb", thumb(r.other)).put("friend_chat", r.chat.id)
                        .put("friend_chat__info_last_msg", lastMessageDate(r.chat)).put("is_new_message", r.unread)
                        .put("wasLiked", Boolean.TRUE.equals(vote)).put("wasDisliked", Boolean.FALSE.equals(vote))
                        .put("reputation", reputation(r.other)));
            }
            int pageNum = p.optInt("page", 1);
            JSONObject o = page(rows, pageNum, PAGE_PEOPLE, "totalItems");
            o.put("withPostReset", filter ? pageNum <= 1 : p.optBoolean("withPostReset", false)).put("typeList", typeList);
            if (filter) o.put("query", query);
            return response("getContacts", o);
        }

        private JSONObject changeList(JSONObject p) {
            User u = caller(p, "username");
            String newList = p.optString("newList", "");
            if (!newList.equals("contact") && !newList.equals("friend")) throw new Fail("invalid_data");
            JSONArray ids = array(p, "idsContacts"), moved = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                User other = byId(ids.get(i));
                Relation r = other == null ? null : relation(u, other);
                if (r != null) {
                    r.list = newList;
                    moved.put(String.valueOf(other.id));
                }
            }
            return response("change_list", new JSONObject().put("newList", newList).put("idsContacts", moved));
        }

        private JSONObject blockListPeople(JSONObject p) {
            User u = caller(p, "username");
            JSONArray ids = array(p, "idsPeople"), done = new JSONArray();
            for (int i = 0; i < ids.length(); i++) {
                User other = byId(ids.get(i));
                if (other == null || other == u) continue;
                dropRelation(u, other);
                dropInvitations(u, other);
                blocks.add(u.id + ":" + other.id);
                done.put(String.valueOf(other.id));
            }
            return response("block_list_people", new JSONObject().put("idsPeople", done));
        }

        /** Ends every relationship of the given list, for both people. */
        private JSONObject deleteAllRelationships(JSONObject p) {
            User u = caller(p, "from_username");
            String type = p.optString("type_relationship", "contact");
            int n = 0;
            for (Relation r : relationsOf(u)) {
                if (r.list.equals(type)) {
                    dropRelation(u, r.other);
                    n++;
                }
            }
            return response("delete_all_relationships", new JSONObject().put("type_relationship", type).put("deleted", n));
        }

        private JSONObject unblockPerson(JSONObject p) {
            User u = caller(p, "from_username");
            User other = target(p, "to_username");
            boolean was = blocks.remove(u.id + ":" + other.id);
            return response("unblockPerson", new JSONObject().put("to_username", other.username).put("unblocked", was));
        }

        private JSONObject personRow(User o) {
            return new JSONObject().put("id", o.id).put("username", o.username).put("name", b64(o.name))
                    .put("picture", thumb(o)).put("country", b64(o.country)).put("city", b64(o.city))
                    .put("gender", o.gender).put("birthdate", o.birthdate).put("status", b64(o.status))
                    .put("reputation", reputation(o));
        }

        private JSONObject getBlocked(JSONObject p, String command) {
            User u = caller(p, "username");
            String query = p.optString("query", "");
            List<User> list = new ArrayList<>();
            for (String b : blocks) {
                if (!b.startsWith(u.id + ":")) continue;
                User o = byId(b.substring(b.indexOf(':') + 1));
                if (o != null && matches(o, query)) list.add(o);
            }
            list.sort(Comparator.comparing((User o) -> o.username));
            List<JSONObject> rows = new ArrayList<>();
            for (User o : list) rows.add(personRow(o));
            JSONObject o = page(rows, p.optInt("page", 1), PAGE_PEOPLE, "totalItems");
            return response(command, o.put("withPostReset", p.optInt("page", 1) <= 1));
        }

        /**
         * The people to discover: active accounts other than the caller that are neither contacts
         * nor blocked either way nor invisible (invitations disabled); best reputation first.
         */
        private JSONObject getMembers(JSONObject p) {
            User u = caller(p, "username");
            String query = p.optString("query", "");
            Predicate<User> shown = o -> o != u && relation(u, o) == null && !blocked(u, o) && !blocked(o, u)
                    && !o.disableInv && matches(o, query);
            List<User> list = new ArrayList<>();
            for (User o : users.values()) if (!o.banned && shown.test(o)) list.add(o);
            list.sort(Comparator.comparingInt((User o) -> reputation(o)).reversed()
                    .thenComparing(Comparator.comparingLong((User o) -> o.lastConnection).reversed()));
            List<JSONObject> rows = new ArrayList<>();
            for (User o : list) {
                rows.add(personRow(o).put("hasInvited", invitation(u, o) != null).put("wasInvited", invitation(o, u) != null));
            }
            JSONObject o = page(rows, p.optInt("page", 1), PAGE_PEOPLE, "totalItems");
            return response("getMembers", o.put("withPostReset", p.optInt("page", 1) <= 1));
        }

        // ---- messages ------------------------------------------------------------------------

        /** The caller's side of the chat; not_longer_friends once the relationship has ended. */
        private Relation chatRelation(User u, JSONObject p) {
            Chat chat = chats.get(p.optString("idChat", ""));
            if (chat == null || (chat.a != u && chat.b != u)) throw new Fail("not_longer_friends");
            User other = chat.a == u ? chat.b : chat.a;
            Relation mine = relation(u, other), theirs = relation(other, u);
            if (mine == null || theirs == null || mine.chat != chat || other.deleted || other.banned)
                throw new Fail("not_longer_friends");
            return mine;
        }

        private JSONObject messageRow(Msg m, Chat chat) {
            return new JSONObject().put("id", m.id).put("idChat", chat.id).put("username", m.sender.username)
                    .put("type_message", m.type).put("text_msg", m.removed ? "" : m.text)
                    .put("info_date_str", m.date).put("removed", m.removed);
        }

        /** Newest first: page 1 holds the latest PAGE_MESSAGES messages. Reading clears the unread mark. */
        private JSONObject getMessages(JSONObject p) {
            User u = caller(p, "username");
            Relation r = chatRelation(u, p);
            r.unread = false;
            List<JSONObject> rows = new ArrayList<>();
            for (int i = r.chat.messages.size() - 1; i >= 0; i--) rows.add(messageRow(r.chat.messages.get(i), r.chat));
            JSONObject o = page(rows, p.optInt("page", 1), PAGE_MESSAGES, "totalItems");
            return response("get_messages_chat", o.put("idChat", r.chat.id));
        }

        private JSONObject sendMsg(JSONObject p) {
            User u = caller(p, "username");
            Relation r = chatRelation(u, p);
            Msg m = new Msg();
            m.id = nextMsgId++;
            m.sender = u;
            m.type = p.optInt("type_message", 1);
            m.text = p.optString("text_msg", "");
            // Text (type 1) is base64 of the message: kept re-encoded without the app's line breaks.
            if (m.type == 1) m.text = b64(unb64(m.text));
            String date = p.optString("info_date_str", "").trim();
            // The same UTC key form the app makes for its own messages (Message.dateKey).
            m.date = date.isEmpty() ? utcNow("yyyy-MM-dd HH:mm:ss.SSSSSSS") : date;
            r.chat.messages.add(m);
            long t = now();
            r.lastUpdate = t;
            r.unread = false;
            Relation theirs = relation(r.other, u);
            theirs.lastUpdate = t;
            theirs.unread = true;
            return response("send_msg", messageRow(m, r.chat));
        }

        /** The caller's own messages whose info_date_str is listed in timestampMgs become removed. */
        private JSONObject removeMessages(JSONObject p) {
            User u = caller(p, "username");
            Relation r = chatRelation(u, p);
            JSONArray keys = array(p, "timestampMgs"), done = new JSONArray();
            Set<String> wanted = new HashSet<>();
            for (int i = 0; i < keys.length(); i++) wanted.add(String.valueOf(keys.get(i)));
            for (Msg m : r.chat.messages) {
                if (m.sender == u && !m.removed && wanted.contains(m.date)) {
                    m.removed = true;
                    done.put(m.date);
                }
            }
            return response("remove_messages", new JSONObject().put("idChat", r.chat.id).put("timestampMgs", done));
        }
    }
}
