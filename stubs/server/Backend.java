// Part of the replacement for the app's own servers (see ReplacementServer): the data of the run and
// the work of every endpoint, per host.
package server;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Requests are served one at a time (every entry point is synchronized). Users have numeric ids
 * (the support contact is "28"); each user's events wait in a list until that user deletes them.
 */
final class Backend {

    static final String STORAGE = "https://on.quillo.example";

    static final class User {
        final String id;
        String phone;
        String firstName;
        String lastName;
        String token;
        String pushToken;
        Blob chatPhoto;
        Blob coverPhoto;
        /** Phone numbers this user looked up or uploaded from the address book, as sent. */
        final List<String> watched = new ArrayList<>();
        /** Users this user exchanged one-to-one messages with. */
        final Set<String> peers = new LinkedHashSet<>();
        final List<Map<String, Object>> events = new ArrayList<>();

        User(String id) {
            this.id = id;
        }
    }

    static final class Blob {
        final String type;
        final byte[] data;

        Blob(String type, byte[] data) {
            this.type = type;
            this.data = data;
        }
    }

    /** A pre-signed upload URL: what it is for, who asked and the MD5 the file must have. */
    static final class Ticket {
        final String owner;
        final String target;
        final String md5;
        Blob blob;

        Ticket(String owner, String target, String md5) {
            this.owner = owner;
            this.target = target;
            this.md5 = md5;
        }
    }

    static final class Group {
        final int id;
        String name;
        final String owner;
        final Set<String> members = new LinkedHashSet<>();
        final Set<String> invited = new LinkedHashSet<>();
        Blob cover;
        boolean closed;

        Group(int id, String name, String owner) {
            this.id = id;
            this.name = name;
            this.owner = owner;
        }
    }

    private final SecureRandom random = new SecureRandom();

    private Map<String, User> users;
    private Map<Integer, Group> groups;
    /** Registrations waiting for their code, by phone digits: {phone, firstName, lastName, code}. */
    private Map<String, Map<String, String>> pending;
    private Map<String, List<String>> sms;
    private Map<String, Ticket> tickets;
    /** The last uploaded ticket of each photo target, until its upload is confirmed. */
    private Map<String, Ticket> uploaded;
    private Map<String, Blob> attachments;
    private Map<String, String> attachmentKeys;
    /** Previews by id: {owner, type, content}. */
    private Map<String, Map<String, String>> previews;
    private long nextEventId;
    private long nextMessageId;
    private int nextUserId;
    private int nextGroupId;

    Backend() {
        reset();
    }

    synchronized void reset() {
        users = new LinkedHashMap<>();
        groups = new LinkedHashMap<>();
        pending = new HashMap<>();
        sms = new HashMap<>();
        tickets = new HashMap<>();
        uploaded = new HashMap<>();
        attachments = new HashMap<>();
        attachmentKeys = new HashMap<>();
        previews = new HashMap<>();
        nextEventId = 1;
        nextMessageId = 1;
        nextUserId = 100;
        nextGroupId = 1;
        User support = new User("28");
        support.firstName = "Sam from Support";
        support.lastName = "";
        users.put(support.id, support);
    }

    synchronized List<String> heldSms(String phone) {
        List<String> texts = sms.get(digits(phone));
        return texts == null ? Collections.<String>emptyList() : new ArrayList<>(texts);
    }

    synchronized Call.Reply serve(Call c) throws Call.Fail {
        authenticate(c);
        switch (c.host) {
            case "account-api.example":
                return account(c);
            case "contacts-api.example":
            case "contacts-api.parlo.example":
                return contacts(c);
            case "messages-api.example":
                return messages(c);
            case "events-api.parlo.example":
                return events(c);
            case "groups-api.example":
            case "groups-api.messenger.example":
                return groups(c);
            case "sessions-api.chat-service.example":
                return sessions(c);
            case "on.quillo.example":
                return storage(c);
            case "pics.example":
            case "pics.gallerex.com":
            case "covers.gallerex.com":
                return pictures(c);
            default:
                throw new Call.Fail(404, "unknown host " + c.host);
        }
    }

    // ---- signature -----------------------------------------------------------------------------

    /**
     * Checks "Authorization: <userId>:<Base64 HMAC-SHA1>" keyed by the user's token, over the string
     * the client signs: METHOD "\n" Content-Type "\n" path, then the Content-MD5 if sent. The path
     * is the decoded path, or in the client's raw-path mode (no content type) the path and query as
     * sent, with or without the scheme and host. Also checks a sent Content-MD5 against the body.
     */
    private void authenticate(Call c) throws Call.Fail {
        String md5 = c.header("Content-MD5");
        if (md5 != null && !md5.equals(md5(c.body)))
            throw new Call.Fail(400, "Content-MD5 does not match the body");
        String authorization = c.header("Authorization");
        if (authorization == null)
            return;
        int colon = authorization.indexOf(':');
        User user = colon < 0 ? null : users.get(authorization.substring(0, colon));
        if (user == null || user.token == null)
            throw new Call.Fail(401, "unknown user in " + authorization);
        String signature = authorization.substring(colon + 1);
        String contentType = c.header("Content-Type") == null ? "" : c.header("Content-Type");
        String tail = md5 == null ? "" : md5;
        String[] signed = {
                c.method + "\n" + contentType + "\n" + c.path + tail,
                c.method + "\n\n" + c.rawTarget + tail,
                c.method + "\n\n" + "https://" + c.host + c.rawTarget + tail,
                c.method + "\n\n" + "http://" + c.host + c.rawTarget + tail,
        };
        for (String text : signed) {
            if (MessageDigest.isEqual(hmacSha1(user.token, text).getBytes(StandardCharsets.UTF_8),
                    signature.getBytes(StandardCharsets.UTF_8))) {
                c.user = user;
                return;
            }
        }
        throw new Call.Fail(401, "bad signature for user " + user.id);
    }

    static String hmacSha1(String key, String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static String md5(byte[] data) {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("MD5").digest(data));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    // ---- account-api.example: registration and account photos ----------------------------------

    private Call.Reply account(Call c) throws Call.Fail {
        if (c.is("POST", "v3", "account")) {
            // Registration: a code goes by SMS to the phone, held here until the device reads it.
            Map<String, Object> body = c.jsonObject();
            String phone = string(body, "phoneNumber");
            if (digits(phone).isEmpty())
                throw new Call.Fail(400, "phoneNumber is missing");
            Map<String, String> registration = new HashMap<>();
            registration.put("phone", phone);
            registration.put("firstName", string(body, "firstName"));
            registration.put("lastName", string(body, "lastName"));
            registration.put("code", String.format("%04d", random.nextInt(10000)));
            pending.put(digits(phone), registration);
            String text = "Invi code: " + registration.get("code");
            sms.computeIfAbsent(digits(phone), k -> new ArrayList<>()).add(text);
            if (ReplacementServer.log)
                System.out.println("[server] SMS to " + phone + ": " + text);
            return Call.Reply.json(map("phoneNumber", phone));
        }
        if (c.is("POST", "v3", "account", "confirmation")) {
            Map<String, Object> body = c.jsonObject();
            Map<String, String> registration = pending.get(digits(string(body, "phoneNumber")));
            if (registration == null || !registration.get("code").equals(string(body, "code").trim()))
                throw new Call.Fail(403, "wrong or expired code");
            pending.remove(digits(registration.get("phone")));
            User user = findByPhone(registration.get("phone"));
            boolean created = user == null;
            if (created) {
                user = new User(String.valueOf(nextUserId++));
                users.put(user.id, user);
            }
            user.phone = registration.get("phone");
            if (!registration.get("firstName").isEmpty() || !registration.get("lastName").isEmpty()) {
                user.firstName = registration.get("firstName");
                user.lastName = registration.get("lastName");
            }
            user.token = randomId(32);
            if (created) {
                // Users who had this number in their address book learn that it joined.
                for (User other : users.values()) {
                    for (String watched : other.watched) {
                        if (other != user && samePhone(watched, user.phone)) {
                            event(other, "UserRegistration", map("userId", user.id, "phoneNumber", watched));
                            break;
                        }
                    }
                }
            }
            Map<String, Object> account = profile(user);
            account.put("phoneNumber", user.phone);
            account.put("token", user.token);
            return Call.Reply.json(account);
        }
        if (c.is("GET", "v3", "account", "chatPhoto") || c.is("GET", "v3", "account", "coverPhoto"))
            return photoTicket(c, c.segments[2] + ":" + c.requireUser().id);
        if (c.is("PUT", "v3", "account", "chatPhoto") || c.is("PUT", "v3", "account", "coverPhoto")) {
            User me = c.requireUser();
            Blob photo = confirmUpload(c, c.segments[2] + ":" + me.id);
            boolean chat = c.segments[2].equals("chatPhoto");
            if (chat)
                me.chatPhoto = photo;
            else
                me.coverPhoto = photo;
            for (User other : related(me))
                event(other, chat ? "UserChatPhotoEdition" : "UserCoverPhotoEdition", map("by", me.id));
            return Call.Reply.json(map());
        }
        throw new Call.Fail(404, "no such account endpoint");
    }

    // ---- contacts-api: who is an app user ------------------------------------------------------

    private Call.Reply contacts(Call c) throws Call.Fail {
        if (c.is("POST", "v3", "contacts")) {
            User me = c.requireUser();
            String phone = string(c.jsonObject(), "phoneNumber");
            if (digits(phone).isEmpty())
                throw new Call.Fail(400, "phoneNumber is missing");
            watch(me, phone);
            User found = findByPhone(phone);
            if (found == null)
                throw new Call.Fail(404, "no user with " + phone);
            return Call.Reply.json(map("userId", found.id));
        }
        if (c.is("POST", "v3", "contacts", "bulk")) {
            User me = c.requireUser();
            Object body;
            try {
                body = Json.parse(c.text());
            } catch (IllegalArgumentException e) {
                throw new Call.Fail(400, e.getMessage());
            }
            if (!(body instanceof List))
                throw new Call.Fail(400, "a JSON array was expected");
            Map<String, Object> userIds = new LinkedHashMap<>();
            List<?> entries = (List<?>) body;
            for (int i = 0; i < entries.size(); i++) {
                if (!(entries.get(i) instanceof Map))
                    continue;
                String phone = string(asMap(entries.get(i)), "phoneNumber");
                if (digits(phone).isEmpty())
                    continue;
                watch(me, phone);
                User found = findByPhone(phone);
                if (found != null)
                    userIds.put(String.valueOf(i), found.id);
            }
            return Call.Reply.json(map("userIds", userIds));
        }
        if (c.is("GET", "v3", "users", "*")) {
            c.requireUser();
            User user = users.get(c.segments[2]);
            if (user == null)
                throw new Call.Fail(404, "no user " + c.segments[2]);
            Map<String, Object> profile = profile(user);
            profile.put("phoneNumber", user.phone == null ? "" : digits(user.phone));
            return Call.Reply.json(profile);
        }
        throw new Call.Fail(404, "no such contacts endpoint");
    }

    // ---- messages-api.example: messages, presence, receipts ------------------------------------

    private Call.Reply messages(Call c) throws Call.Fail {
        User me = c.requireUser();
        String[] s = c.segments;
        if (c.is("POST", "v3", "users", "*", "messages") || c.is("POST", "v3", "groups", "*", "messages")) {
            Map<String, Object> content = c.jsonObject();
            if (!content.containsKey("content") && content.containsKey("text"))
                content.put("content", content.get("text"));
            long id = nextMessageId++;
            content.put("id", id);
            content.put("by", me.id);
            Group group = s[1].equals("groups") ? memberGroup(me, s[2]) : s[2].startsWith("group_")
                    ? memberGroup(me, s[2].substring("group_".length())) : null;
            if (group != null) {
                content.put("groupId", String.valueOf(group.id));
                for (String member : group.members) {
                    if (!member.equals(me.id))
                        event(users.get(member), "NewGroupMessage", content);
                }
            } else {
                User to = user(s[2]);
                event(to, "NewMessage", content);
                me.peers.add(to.id);
                to.peers.add(me.id);
            }
            return Call.Reply.json(map("id", id));
        }
        if (c.is("POST", "v3", "users", "*", "presence") || c.is("DELETE", "v3", "users", "*", "presence")
                || c.is("POST", "v3", "groups", "*", "presence") || c.is("DELETE", "v3", "groups", "*", "presence")) {
            boolean ends = c.method.equals("DELETE");
            Map<String, Object> content = map("by", me.id);
            if (!ends) {
                Map<String, Object> body = c.jsonObject();
                if (body.get("writing") instanceof Boolean)
                    content.put("writing", body.get("writing"));
            }
            if (s[1].equals("groups") || s[2].startsWith("group_")) {
                Group group = memberGroup(me, s[1].equals("groups") ? s[2] : s[2].substring("group_".length()));
                content.put("groupId", String.valueOf(group.id));
                for (String member : group.members) {
                    if (!member.equals(me.id))
                        event(users.get(member), ends ? "GroupPresenceEnd" : "GroupPresence", content);
                }
            } else {
                event(user(s[2]), ends ? "PresenceEnd" : "Presence", content);
            }
            return Call.Reply.json(map());
        }
        if (c.is("POST", "v3", "users", "*", "messages", "*", "received")
                || c.is("POST", "v3", "users", "*", "messages", "*", "read")) {
            if (!s[4].matches("\\d+"))
                throw new Call.Fail(400, "message id " + s[4] + " is not a number");
            event(user(s[2]), s[5].equals("read") ? "ReadOneToOneMessage" : "DeliveredOneToOneMessage",
                    map("id", s[4], "by", me.id));
            return Call.Reply.json(map("id", Long.valueOf(s[4])));
        }
        throw new Call.Fail(404, "no such messages endpoint");
    }

    // ---- events-api.parlo.example: what other users' requests left for this user ---------------

    private Call.Reply events(Call c) throws Call.Fail {
        User me = c.requireUser();
        if (c.is("GET", "v3", "events")) {
            // Newest first: the client walks the array from its end.
            List<Object> list = new ArrayList<>(me.events);
            Collections.reverse(list);
            return Call.Reply.json(list);
        }
        if (c.is("DELETE", "v3", "events")) {
            me.events.clear();
            return Call.Reply.json(map());
        }
        throw new Call.Fail(404, "no such events endpoint");
    }

    // ---- groups-api: groups, members, cover photo ----------------------------------------------

    private Call.Reply groups(Call c) throws Call.Fail {
        User me = c.requireUser();
        String[] s = c.segments;
        if (c.is("POST", "v3", "groups")) {
            Map<String, Object> body = c.jsonObject();
            Group group = new Group(nextGroupId++, body.get("name") instanceof String ? (String) body.get("name") : null, me.id);
            group.members.add(me.id);
            groups.put(group.id, group);
            if (body.get("members") instanceof List) {
                for (Object member : (List<?>) body.get("members")) {
                    User invitee = member == null ? null : users.get(member.toString());
                    if (invitee != null && invitee != me)
                        invite(group, me, invitee);
                }
            }
            return Call.Reply.json(info(group));
        }
        if (s.length < 3 || !s[0].equals("v3") || !s[1].equals("groups"))
            throw new Call.Fail(404, "no such groups endpoint");
        Group group = group(s[2]);
        if (c.is("GET", "v3", "groups", "*")) {
            if (!group.members.contains(me.id) && !group.invited.contains(me.id))
                throw new Call.Fail(403, "not in group " + group.id);
            return Call.Reply.json(info(group));
        }
        if (c.is("PUT", "v3", "groups", "*")) {
            memberGroup(me, s[2]);
            Map<String, Object> body = c.jsonObject();
            group.name = body.get("name") instanceof String ? (String) body.get("name") : null;
            tellMembers(group, me, "GroupEdition", map("groupId", String.valueOf(group.id), "name", group.name, "by", person(me)));
            return Call.Reply.json(info(group));
        }
        if (c.is("DELETE", "v3", "groups", "*")) {
            memberGroup(me, s[2]);
            if (!group.owner.equals(me.id))
                throw new Call.Fail(403, "only the owner closes a group");
            tellMembers(group, me, "GroupRemoval", map("groupId", String.valueOf(group.id), "by", person(me)));
            group.closed = true;
            return Call.Reply.json(map());
        }
        if ((c.is("POST", "v3", "groups", "*", "members", "*") || c.is("PUT", "v3", "groups", "*", "members", "*"))) {
            if (s[4].equals("me") || s[4].equals(me.id)) {
                // Joining: only an invited user (or a member already) may.
                if (group.closed || (!group.invited.contains(me.id) && !group.members.contains(me.id)))
                    throw new Call.Fail(403, "not invited to group " + group.id);
                if (group.invited.remove(me.id)) {
                    group.members.add(me.id);
                    tellMembers(group, me, "GroupMemberJoining",
                            map("groupId", String.valueOf(group.id), "by", person(me), "member", person(me)));
                }
            } else {
                memberGroup(me, s[2]);
                User invitee = user(s[4]);
                if (!group.members.contains(invitee.id))
                    invite(group, me, invitee);
            }
            return Call.Reply.json(info(group));
        }
        if (c.is("DELETE", "v3", "groups", "*", "members", "*")) {
            memberGroup(me, s[2]);
            User member = s[4].equals("me") ? me : user(s[4]);
            if (!group.members.contains(member.id) && !group.invited.remove(member.id))
                throw new Call.Fail(404, member.id + " is not in group " + group.id);
            boolean leaving = member == me;
            Map<String, Object> content = map("groupId", String.valueOf(group.id), "by", person(me), "member", person(member));
            tellMembers(group, me, leaving ? "GroupMemberLeaving" : "GroupMemberRemoval", content);
            group.members.remove(member.id);
            return Call.Reply.json(info(group));
        }
        if (c.is("GET", "v3", "groups", "*", "coverPhoto")) {
            memberGroup(me, s[2]);
            return photoTicket(c, "group:" + group.id);
        }
        if (c.is("PUT", "v3", "groups", "*", "coverPhoto")) {
            memberGroup(me, s[2]);
            group.cover = confirmUpload(c, "group:" + group.id);
            tellMembers(group, me, "GroupCoverEdition", map("groupId", String.valueOf(group.id), "by", person(me)));
            return Call.Reply.json(map());
        }
        throw new Call.Fail(404, "no such groups endpoint");
    }

    private void invite(Group group, User by, User invitee) {
        group.invited.add(invitee.id);
        event(invitee, "GroupInvitation", map("groupId", String.valueOf(group.id), "name", group.name, "by", person(by)));
    }

    /** An event to every member of the group but the one who acted. */
    private void tellMembers(Group group, User actor, String type, Map<String, Object> content) {
        for (String member : group.members) {
            if (!member.equals(actor.id))
                event(users.get(member), type, content);
        }
    }

    /** ownerId, name, members (joined ids) and invited (every member and invitee by id, with "joined"). */
    private Map<String, Object> info(Group group) {
        Map<String, Object> invited = new LinkedHashMap<>();
        for (Set<String> ids : List.of(group.members, group.invited)) {
            for (String id : ids) {
                Map<String, Object> member = person(users.get(id));
                member.put("joined", group.members.contains(id));
                invited.put(id, member);
            }
        }
        Map<String, Object> info = map("id", group.id, "groupId", String.valueOf(group.id), "name", group.name,
                "ownerId", Long.valueOf(group.owner));
        info.put("members", new ArrayList<Object>(group.members));
        info.put("invited", invited);
        return info;
    }

    // ---- sessions-api: the push token ----------------------------------------------------------

    private Call.Reply sessions(Call c) throws Call.Fail {
        if (c.is("POST", "v3", "session") || c.is("PUT", "v3", "session")) {
            User me = c.requireUser();
            String token = string(c.jsonObject(), "pushToken");
            if (token.isEmpty())
                throw new Call.Fail(400, "pushToken is missing");
            me.pushToken = token;
            return Call.Reply.json(map());
        }
        throw new Call.Fail(404, "no such sessions endpoint");
    }

    // ---- on.quillo.example: uploads, attachments, previews -------------------------------------

    private Call.Reply storage(Call c) throws Call.Fail {
        String[] s = c.segments;
        if (c.is("GET", "v3", "phoneNumbers", "*", "attachments", "new")) {
            User me = c.requireUser();
            if (c.query.getOrDefault("type", "").isEmpty())
                throw new Call.Fail(400, "type is missing");
            String id = randomId(16);
            String key = randomId(16);
            attachmentKeys.put(id, key);
            String ticket = randomId(24);
            tickets.put(ticket, new Ticket(me.id, "attachment:" + id, c.query.get("md5")));
            return Call.Reply.json(map("upload", STORAGE + "/v3/uploads/" + ticket,
                    "read", STORAGE + "/v3/attachments/" + id + "?key=" + key));
        }
        if (c.is("PUT", "v3", "uploads", "*")) {
            // A pre-signed URL: the ticket is the permission, so no signature is needed.
            Ticket ticket = tickets.get(s[2]);
            if (ticket == null)
                throw new Call.Fail(404, "no such upload");
            if (ticket.md5 != null && !ticket.md5.isEmpty() && !ticket.md5.equals(md5(c.body)))
                throw new Call.Fail(400, "the file's MD5 is not the one announced");
            String type = c.header("Content-Type") == null ? "application/octet-stream" : c.header("Content-Type");
            ticket.blob = new Blob(type, c.body);
            if (ticket.target.startsWith("attachment:"))
                attachments.put(ticket.target.substring("attachment:".length()), ticket.blob);
            else
                uploaded.put(ticket.target, ticket);
            return Call.Reply.json(map());
        }
        if (c.is("GET", "v3", "attachments", "*")) {
            Blob blob = attachments.get(s[2]);
            if (blob == null || !attachmentKeys.get(s[2]).equals(c.query.get("key")))
                throw new Call.Fail(404, "no such attachment");
            return new Call.Reply(200, blob.type, blob.data);
        }
        if (c.is("POST", "v3", "previews")) {
            User me = c.requireUser();
            Map<String, Object> body = c.jsonObject();
            if (string(body, "content").isEmpty())
                throw new Call.Fail(400, "content is missing");
            String id = randomId(8);
            Map<String, String> preview = new HashMap<>();
            preview.put("owner", me.id);
            preview.put("type", string(body, "type"));
            preview.put("content", string(body, "content"));
            previews.put(id, preview);
            return Call.Reply.json(map("id", id));
        }
        if (c.is("GET", "p", "*")) {
            // The page an SMS recipient opens; its owner learns that it was opened.
            Map<String, String> preview = previews.get(s[1]);
            if (preview == null)
                throw new Call.Fail(404, "no such preview");
            event(users.get(preview.get("owner")), "PreviewOpened", map("key", s[1]));
            String url = preview.get("content").replaceAll("&orientation=[a-z]*", "").replace("&", "&amp;").replace("\"", "&quot;");
            String type = preview.get("type");
            String element = type.startsWith("image/") ? "<img src=\"" + url + "\" style=\"max-width:100%\">"
                    : type.startsWith("video/") ? "<video src=\"" + url + "\" controls></video>"
                    : type.startsWith("audio/") ? "<audio src=\"" + url + "\" controls></audio>"
                    : "<a href=\"" + url + "\">" + url + "</a>";
            String page = "<!DOCTYPE html><html><head><meta charset=\"utf-8\"></head><body>" + element + "</body></html>";
            return new Call.Reply(200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
        }
        throw new Call.Fail(404, "no such storage endpoint");
    }

    // ---- picture hosts: users' chat photos and covers, group covers ----------------------------

    private Call.Reply pictures(Call c) throws Call.Fail {
        if (c.segments.length != 2 || !(c.method.equals("GET") || c.method.equals("HEAD")))
            throw new Call.Fail(404, "no such picture");
        String id = c.segments[1].replaceAll("\\.[A-Za-z]+$", "");
        Blob blob = null;
        if (c.segments[0].equals("users") && users.containsKey(id))
            blob = c.host.startsWith("covers.") ? users.get(id).coverPhoto : users.get(id).chatPhoto;
        else if (c.segments[0].equals("groups") && c.host.startsWith("covers.") && id.matches("\\d+") && groups.containsKey(Integer.valueOf(id)))
            blob = groups.get(Integer.valueOf(id)).cover;
        if (blob == null)
            throw new Call.Fail(404, "no picture for " + c.path);
        return new Call.Reply(200, blob.type, blob.data);
    }

    // ---- photo uploads (account and group): ask for a URL, PUT the file there, then confirm ----

    private Call.Reply photoTicket(Call c, String target) throws Call.Fail {
        String ticket = randomId(24);
        tickets.put(ticket, new Ticket(c.requireUser().id, target, c.query.get("md5")));
        return Call.Reply.json(map("url", STORAGE + "/v3/uploads/" + ticket));
    }

    private Blob confirmUpload(Call c, String target) throws Call.Fail {
        Ticket ticket = uploaded.get(target);
        if (ticket == null || !ticket.owner.equals(c.requireUser().id))
            throw new Call.Fail(409, "nothing was uploaded for " + target);
        uploaded.remove(target);
        return ticket.blob;
    }

    // ---- helpers -------------------------------------------------------------------------------

    private void event(User to, String type, Map<String, Object> content) {
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("id", nextEventId++);
        event.put("time", Instant.now().toString());
        event.put("type", type);
        event.put("content", Base64.getEncoder().encodeToString(Json.write(content).getBytes(StandardCharsets.UTF_8)));
        to.events.add(event);
    }

    private User user(String id) throws Call.Fail {
        User user = users.get(id);
        if (user == null)
            throw new Call.Fail(404, "no user " + id);
        return user;
    }

    private Group group(String id) throws Call.Fail {
        Group group = id.matches("\\d{1,9}") ? groups.get(Integer.valueOf(id)) : null;
        if (group == null)
            throw new Call.Fail(404, "no group " + id);
        return group;
    }

    /** The group, when this user is one of its members and it is still open. */
    private Group memberGroup(User me, String id) throws Call.Fail {
        Group group = group(id);
        if (group.closed)
            throw new Call.Fail(410, "group " + id + " is closed");
        if (!group.members.contains(me.id))
            throw new Call.Fail(403, me.id + " is not a member of group " + id);
        return group;
    }

    /** The users who know this one: by address book, by one-to-one messages or by a group. */
    private List<User> related(User me) {
        Set<String> ids = new LinkedHashSet<>(me.peers);
        for (User other : users.values()) {
            for (String watched : other.watched) {
                if (me.phone != null && samePhone(watched, me.phone))
                    ids.add(other.id);
            }
        }
        for (Group group : groups.values()) {
            if (group.members.contains(me.id))
                ids.addAll(group.members);
        }
        ids.remove(me.id);
        List<User> list = new ArrayList<>();
        for (String id : ids)
            list.add(users.get(id));
        return list;
    }

    private void watch(User me, String phone) {
        for (String watched : me.watched) {
            if (digits(watched).equals(digits(phone)))
                return;
        }
        me.watched.add(phone);
    }

    private User findByPhone(String phone) {
        for (User user : users.values()) {
            if (user.phone != null && user.token != null && samePhone(user.phone, phone))
                return user;
        }
        return null;
    }

    /** {userId, firstName, lastName}. */
    private static Map<String, Object> profile(User user) {
        return map("userId", user.id, "firstName", user.firstName == null ? "" : user.firstName,
                "lastName", user.lastName == null ? "" : user.lastName);
    }

    /** {userId, phoneNumber, firstName, lastName}, as group events carry their users. */
    private static Map<String, Object> person(User user) {
        Map<String, Object> person = profile(user);
        person.put("phoneNumber", user.phone == null ? "" : user.phone);
        return person;
    }

    static String digits(String phone) {
        return phone == null ? "" : phone.replaceAll("\\D", "");
    }

    /** The same digits, or one ends with the other when the shorter has at least 7 (no country code). */
    static boolean samePhone(String a, String b) {
        String x = digits(a);
        String y = digits(b);
        if (x.isEmpty() || y.isEmpty())
            return false;
        if (x.equals(y))
            return true;
        String shorter = x.length() < y.length() ? x : y;
        String longer = shorter == x ? y : x;
        return shorter.length() >= 7 && longer.endsWith(shorter);
    }

    private String randomId(int length) {
        StringBuilder sb = new StringBuilder();
        while (sb.length() < length)
            sb.append(Character.forDigit(random.nextInt(16), 16));
        return sb.toString();
    }

    private static String string(Map<String, Object> map, String name) {
        Object value = map.get(name);
        return value == null ? "" : value.toString();
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Object> asMap(Object value) {
        return (Map<String, Object>) value;
    }

    private static Map<String, Object> map(Object... pairs) {
        Map<String, Object> map = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            map.put((String) pairs[i], pairs[i + 1]);
        return map;
    }
}
