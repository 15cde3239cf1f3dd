/*
 * Part of the service stand-in: the user centre's commands (preferences, messages, tickets,
 * rewards, invitations, account deletion) and the notification inbox. Each account's entry in
 * db "events" holds its browsing events, its chat notices and the ids of the notices it has read.
 */
package stubs;

import java.util.Iterator;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Runs the user-centre commands against the shared db. It builds an account's inbox anew on each
 * request from the announcements, its chat notices and the enabled, unexpired posters whose
 * name|address is among its favourite stores, marking as read each notice whose id is in its read
 * list. Sending a message stores it in db messages and adds a chat notice for the recipient.
 * resolve marks a notice read and returns the fields for its kind. load must run after the
 * accounts exist, because it writes into them.
 */
final class UserCentre {
    private static JSONArray announcements = new JSONArray();

    private UserCentre() {}

    /** Takes the announcements, and from "userCentre" favourite stores, browsing events and messages. */
    static void load(JSONObject seed) throws Exception {
        announcements = seed.optJSONArray("announcements") == null ? new JSONArray() : seed.getJSONArray("announcements");
        JSONObject centre = seed.optJSONObject("userCentre") == null ? new JSONObject() : seed.getJSONObject("userCentre");
        JSONObject favorites = centre.optJSONObject("storeFavorites") == null ? new JSONObject() : centre.getJSONObject("storeFavorites");
        for (Iterator<String> ids = favorites.keys(); ids.hasNext(); ) {
            String id = ids.next();
            StubService.account(id).getJSONObject("userState").put("storeFavorites", new JSONArray(favorites.getJSONArray(id).toString()));
        }
        JSONObject browsing = centre.optJSONObject("browsing") == null ? new JSONObject() : centre.getJSONObject("browsing");
        for (Iterator<String> ids = browsing.keys(); ids.hasNext(); ) {
            String id = ids.next();
            events(id).put("browsing", new JSONArray(browsing.getJSONArray(id).toString()));
        }
        JSONArray messages = centre.optJSONArray("messages") == null ? new JSONArray() : centre.getJSONArray("messages");
        for (int i = 0; i < messages.length(); i++) {
            JSONObject message = messages.getJSONObject(i);
            send(message.getString("sender"), message.getString("ad"), message.getString("recipient"), message.getString("content"));
        }
    }

    private static JSONObject events(String accountID) throws Exception {
        JSONObject all = StubService.db.getJSONObject("events");
        if (!all.has(accountID)) all.put(accountID, new JSONObject().put("browsing", new JSONArray())
                .put("chat", new JSONArray()).put("read", new JSONArray()));
        return all.getJSONObject(accountID);
    }

    static void command(String accountID, String action, JSONObject payload) throws Exception {
        JSONObject account = StubService.account(accountID);
        switch (action) {
            case "preferences" -> {
                boolean consent = payload.optBoolean("consent");
                String age = payload.optString("declaredAge", "未填写");
                // No personalisation without consent or under 18; withdrawing consent also clears browsing.
                account.put("profile", new JSONObject().put("consent", consent)
                        .put("personalization", consent && payload.optBoolean("personalization") && !age.equals("未满18岁"))
                        .put("declaredRole", payload.optString("declaredRole", "未填写")).put("declaredAge", age));
                if (payload.optBoolean("clear") || !consent) events(accountID).put("browsing", new JSONArray());
            }
            case "message.send" -> {
                String content = payload.optString("content").trim(), recipient = payload.optString("recipient");
                JSONObject other = StubService.account(recipient);
                if (content.isEmpty() || content.length() > 2000 || payload.optString("ad").isEmpty()
                        || other == null || other.optBoolean("deleted") || recipient.equals(accountID))
                    throw new StubService.Fail(400, "invalid_message");
                send(accountID, payload.getString("ad"), recipient, content);
            }
            case "ticket.submit" -> {
                String subject = payload.optString("subject").trim(), message = payload.optString("message").trim();
                if (subject.isEmpty() || subject.length() > 160 || message.length() < 5 || message.length() > 5000)
                    throw new StubService.Fail(400, "invalid_ticket");
                JSONObject tickets = StubService.db.getJSONObject("tickets");
                if (!tickets.has(accountID)) tickets.put(accountID, new JSONArray());
                tickets.getJSONArray(accountID).put(new JSONObject().put("id", "ticket-" + StubService.hex(6))
                        .put("subject", subject).put("message", message).put("status", "open").put("response", "")
                        .put("createdAt", StubService.now2001()));
            }
            case "reward.redeem" -> {
                StubService.points(accountID, -600, "兑换30天免广告");
                JSONObject state = account.getJSONObject("userState");
                // A running ad-free period is extended; an ended one starts again from now.
                state.put("adFreeUntil", Math.max(StubService.now2001(), state.optDouble("adFreeUntil", 0)) + 30 * 86400);
            }
            case "invitation.create" -> {
                JSONObject invitations = StubService.db.getJSONObject("invitations");
                if (invitations.has(accountID)) return;
                String code;
                do code = StubService.hex(6).toUpperCase(Locale.ROOT); while (invitationTaken(code));
                invitations.put(accountID, new JSONObject().put("code", code).put("url", "https://app-api.example/invite/" + code)
                        .put("successfulInvites", 0).put("earnedPoints", 0));
            }
            case "account.delete" -> {
                account.put("deleted", true).put("profile", new JSONObject());
                Classifieds.withdraw(accountID);
                JSONArray messages = StubService.db.getJSONArray("messages");
                for (int i = messages.length() - 1; i >= 0; i--) {
                    JSONObject message = messages.getJSONObject(i);
                    if (message.optString("sender").equals(accountID) || message.optString("recipient").equals(accountID)) messages.remove(i);
                }
                JSONObject events = StubService.db.getJSONObject("events");
                events.remove(accountID);
                for (Iterator<String> ids = events.keys(); ids.hasNext(); ) {
                    JSONArray chat = events.getJSONObject(ids.next()).getJSONArray("chat");
                    for (int i = chat.length() - 1; i >= 0; i--) if (chat.getJSONObject(i).optString("participant").equals(accountID)) chat.remove(i);
                }
                StubService.revoke(accountID);
            }
            default -> throw new StubService.Fail(400, "unsupported");
        }
    }

    private static boolean invitationTaken(String code) throws Exception {
        JSONObject invitations = StubService.db.getJSONObject("invitations");
        for (Iterator<String> ids = invitations.keys(); ids.hasNext(); )
            if (invitations.getJSONObject(ids.next()).optString("code").equals(code)) return true;
        return false;
    }

    private static boolean contains(JSONArray values, String value) {
        for (int i = 0; i < values.length(); i++) if (values.optString(i).equals(value)) return true;
        return false;
    }

    /** Stores a message and gives its recipient a chat notice. */
    private static void send(String sender, String ad, String recipient, String content) throws Exception {
        String id = "msg-" + StubService.hex(6);
        StubService.db.getJSONArray("messages").put(new JSONObject().put("id", id).put("ad", ad).put("sender", sender)
                .put("recipient", recipient).put("content", content).put("sentAt", StubService.now2001()).put("read", false));
        events(recipient).getJSONArray("chat").put(new JSONObject().put("id", "chat-" + id).put("kind", "chat")
                .put("title", "新消息：" + (content.length() > 20 ? content.substring(0, 20) + "…" : content))
                .put("ad", ad).put("participant", sender));
    }

    /** The account's notices: announcements, chat notices, then live posters of its favourite stores. */
    private static JSONArray inbox(String accountID) throws Exception {
        JSONObject mine = events(accountID);
        JSONArray out = new JSONArray();
        for (int i = 0; i < announcements.length(); i++) {
            JSONObject notice = announcements.getJSONObject(i);
            out.put(new JSONObject().put("id", notice.getString("id")).put("kind", "announcement")
                    .put("title", notice.getString("title")).put("body", notice.optString("body")));
        }
        JSONArray chat = mine.getJSONArray("chat");
        for (int i = 0; i < chat.length(); i++) out.put(new JSONObject(chat.getJSONObject(i).toString()));
        JSONArray favorites = StubService.account(accountID).getJSONObject("userState").optJSONArray("storeFavorites");
        JSONArray posters = Posters.all();
        for (int i = 0; favorites != null && i < posters.length(); i++) {
            JSONObject poster = posters.getJSONObject(i);
            String identity = poster.optString("name") + "|" + poster.optString("address");
            if (!poster.optBoolean("enabled") || poster.optBoolean("isExpired")
                    || !contains(favorites, identity)) continue;
            out.put(new JSONObject().put("id", "poster-" + poster.getInt("id") + "-r" + poster.optInt("revision"))
                    .put("kind", "flyers").put("title", "收藏超市新海报：" + poster.optString("name")).put("poster", poster.getInt("id")));
        }
        JSONArray read = mine.getJSONArray("read");
        for (int i = 0; i < out.length(); i++) out.getJSONObject(i).put("read", contains(read, out.getJSONObject(i).getString("id")));
        return out;
    }

    static JSONObject notification(String operation, String accountID, JSONObject body) throws Exception {
        switch (operation) {
            case "inbox":
                return new JSONObject().put("events", inbox(accountID));
            case "resolve": {
                JSONArray events = inbox(accountID);
                for (int i = 0; i < events.length(); i++) {
                    JSONObject event = events.getJSONObject(i);
                    if (!event.getString("id").equals(body.optString("event"))) continue;
                    if (!event.getBoolean("read")) events(accountID).getJSONArray("read").put(event.getString("id"));
                    String kind = event.getString("kind");
                    JSONObject reply = new JSONObject().put("kind", kind);
                    for (String key : kind.equals("flyers") ? new String[] {"poster"} : kind.equals("chat")
                            ? new String[] {"ad", "participant"} : new String[] {"title", "body"}) reply.put(key, event.get(key));
                    return reply;
                }
                throw new StubService.Fail(404, "not_found");
            }
            default: {
                // "read": marks the listed messages that this account received as read.
                JSONArray ids = body.optJSONArray("messages") == null ? new JSONArray() : body.getJSONArray("messages");
                JSONArray messages = StubService.db.getJSONArray("messages");
                int marked = 0;
                for (int i = 0; i < messages.length(); i++) {
                    JSONObject message = messages.getJSONObject(i);
                    if (message.optString("recipient").equals(accountID) && contains(ids, message.optString("id"))
                            && !message.optBoolean("read")) { message.put("read", true); marked++; }
                }
                return new JSONObject().put("marked", marked);
            }
        }
    }
}
