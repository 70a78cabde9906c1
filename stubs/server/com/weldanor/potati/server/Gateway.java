/*
 * Stand-in for the app's own JSON server, which can't be had: its AMFPHP-style JSON gateway.
 * call() decodes amfphp_params as the app's AbstractJsonAsyncTask encodes them, answers
 * com.weldanor.potati.services.<Service>/<method> from State, and returns the JSON body; errors are
 * ErrorVO objects. It is the licence server too, and it always refuses: accounts are freemium with
 * canUse false, and register / getSoftwareStatus record the software without ever granting use.
 */
package com.weldanor.potati.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.weldanor.potati.server.State.Account;
import com.weldanor.potati.server.State.Bookmark;
import com.weldanor.potati.server.State.Child;
import com.weldanor.potati.server.State.Content;
import com.weldanor.potati.server.State.Parent;
import com.weldanor.potati.server.State.Rule;
import com.weldanor.potati.server.State.Session;
import com.weldanor.potati.server.State.Software;
import com.weldanor.potati.server.State.StoredFile;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One Gateway serves every request against the one State it was built with. call is the entry
 * point, and all reading and changing of State happens in dispatch while call holds the State's
 * monitor, so concurrent requests see each other's changes whole.
 */
final class Gateway {

    /**
     * Stripped from the service name when present, so "com.weldanor.potati.services.User" and
     * plain "User" both dispatch as User.<method>.
     */
    static final String PACKAGE = "com.weldanor.potati.services.";
    static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
    /**
     * The lookbehind leaves only the id: for ".../watch?v=abc&t=5" the match is "abc", which stops
     * at the first #, & or ?.
     */
    static final Pattern YOUTUBE_ID = Pattern.compile("(?<=watch\\?v=|/videos/|embed/)[^#&?]*");
    /**
     * Strict parsing makes anything that is not plain JSON throw, so decode falls through to its
     * backslash handling instead of reading the text leniently.
     */
    private static final Gson STRICT = new GsonBuilder().setStrictness(Strictness.STRICT).create();
    /**
     * The match is non-greedy and DOTALL: the first title wins, even when it spans lines.
     */
    private static final Pattern TITLE = Pattern.compile("<title[^>]*>(.*?)</title>", Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    private static final Pattern META = Pattern.compile("<meta\\s[^>]*>", Pattern.CASE_INSENSITIVE);
    /**
     * Only quoted values match. Group 2 keeps its quotes, which scrapUrl strips, and unquoted
     * attributes are not seen at all.
     */
    private static final Pattern ATTRIBUTE = Pattern.compile("([\\w:-]+)\\s*=\\s*(\"[^\"]*\"|'[^']*')");
    private static final JsonPrimitive TRUE = new JsonPrimitive(true);
    /**
     * Only reported as baseTrial by softwareStatus; no code grants a trial.
     */
    private static final int TRIAL_DAYS = 30;
    static final String WHY_CANNOT = "This server grants no licence: the account is freemium and may not use the browser.";

    private final State state;

    Gateway(State state) {
        this.state = state;
    }

    /** Answers one gateway call: the reply body, always JSON. */
    String call(String pkg, String method, String params, String sessionId) {
        JsonElement reply;
        try {
            // For pkg "com.weldanor.potati.services.Session" and method "signIn" the name is
            // "Session.signIn". A null pkg throws here and comes back as GATEWAY_BAD_REQUEST.
            String name = (pkg.startsWith(PACKAGE) ? pkg.substring(PACKAGE.length()) : pkg) + "." + method;
            // Decoded before the lock; a Fault raised here becomes the reply like any other.
            JsonArray p = decode(params);
            // Fetches run outside the lock: the URL may point back at this server.
            Fetched fetched = null;
            // The session is checked again inside dispatch through need. If it was closed in
            // between, the call gets SESSION_REQUIRED and the fetch result is dropped. Without a
            // session nothing is fetched, and need throws before fetched is read.
            if ((name.equals("Util.scrapUrl") || name.equals("Util.saveUserFileFromUrl")) && state.session(sessionId) != null) {
                fetched = fetch(str(p, 0));
            }
            synchronized (state) {
                reply = dispatch(name, p, sessionId, fetched);
            }
        } catch (Fault f) {
            // Fault is caught first because it is itself a RuntimeException; the next clause would
            // otherwise turn its ErrorVO into a generic bad request.
            reply = f.error;
        } catch (RuntimeException e) {
            // This covers failures in the parameter helpers, such as getAsInt on non-numeric text
            // or a non-number child id, so the client still gets an ErrorVO.
            reply = error("Bad request", "The server could not read the call: " + e, "GATEWAY_BAD_REQUEST");
        }
        // A string reply such as a session id is written as a quoted JSON string.
        return GSON.toJson(reply);
    }

    private JsonElement dispatch(String name, JsonArray p, String sid, Fetched fetched) {
        // s is null when sid names no live session. Methods that require a session pass s through
        // need; the others work without it.
        Session s = state.session(sid);
        switch (name) {
            case "Util.getServerInfo": return serverInfo();
            case "Util.getCguUrl": return new JsonPrimitive(state.baseUrl + "/cgu/");
            case "Util.scrapUrl": return scrapUrl(need(s), str(p, 0), fetched);
            // Parameters 0, 1 and 3 are read as the image URL, the element type and the element
            // id.
            case "Util.saveUserFileFromUrl": return saveFile(need(s), str(p, 0), str(p, 1), num(p, 3), fetched);
            case "User.getSecretquestions": return secretQuestions(str(p, 0));
            case "User.saveAccount": return saveAccount(vo(p, 0));
            case "User.getUserSecretQuestionId": return secretQuestionId(str(p, 0));
            case "User.isRightAnswer": return new JsonPrimitive(isRightAnswer(vo(p, 0)));
            case "User.changeUserPassword": return changePassword(vo(p, 0), str(p, 1));
            // Answers false rather than a fault when there is no session.
            case "User.isUserLogged": return new JsonPrimitive(s != null);
            case "User.getUserInfo": return userInfo(need(s));
            case "User.saveChild": return saveChild(need(s), vo(p, 0));
            case "User.saveBookmark": return saveBookmark(need(s), vo(p, 0));
            case "Session.signIn": return signIn(vo(p, 0));
            // The locale is kept on the session and is what getUserInfo reports as accountLocale.
            case "Session.setLocale": need(s).locale = str(p, 0); return TRUE;
            case "Session.signOut": state.closeSession(sid); return TRUE;
            case "Session.startBothSessions": return startSessions(need(s), str(p, 0), num(p, 1));
            case "Session.stopBothSessions": state.stopUsages(need(s), str(p, 0)); return TRUE;
            case "Othersoftware.register": return register(need(s), str(p, 0));
            case "Othersoftware.getSoftwareStatus": return softwareStatus(need(s), str(p, 0));
            case "Database.dbHasUpdate": return new JsonPrimitive(hasUpdate(need(s), str(p, 0), str(p, 1)));
            case "Domain.getSystemDomainRules": return rulePage(need(s), "system", num(p, 0), num(p, 1), str(p, 2));
            case "Domain.getUserDomainRules": return rulePage(need(s), "user", num(p, 0), num(p, 1), str(p, 2));
            case "Domain.getInactiveSystemDomainRuleIds": return inactiveIds(need(s), "system", str(p, 0));
            case "Domain.getInactiveUserDomainRuleIds": return inactiveIds(need(s), "user", str(p, 0));
            case "Domain.saveUserDomain": return saveUserDomain(need(s), vo(p, 0));
            // need is called only to require a session; the avatar list is the same for every
            // account.
            case "Avatar.getAvatarList": need(s); return avatars();
            case "Content.saveUsercontent": return saveContent(need(s), vo(p, 0));
            default: throw fault("Unknown method", "The server has no method " + name + ".", "GATEWAY_UNKNOWN_METHOD");
        }
    }

    // - Util -----------------------------------------------------------------------------------------

    private JsonElement serverInfo() {
        // Date and time are formatted in the JVM's default time zone; timestamp is whole seconds,
        // so 12345 ms gives 12.
        long now = System.currentTimeMillis();
        JsonObject o = new JsonObject();
        o.addProperty("date", format(now, "yyyy-MM-dd"));
        o.addProperty("time", format(now, "HH:mm:ss"));
        o.addProperty("timestamp", now / 1000);
        return o;
    }

    /** ScrappedUrlVO; sourcetypeId indexes content_types: 0 html page, 1 YouTube video. */
    private JsonElement scrapUrl(Session s, String url, Fetched page) {
        // page is never null here, since call fetches whenever a session exists and need has
        // already thrown otherwise. A failed or non-200 fetch has no data, and the reply then has
        // an empty name and description.
        String html = page.data == null ? "" : new String(page.data, charset(page.type));
        Matcher title = TITLE.matcher(html);
        String description = "";
        Matcher meta = META.matcher(html);
        // Stops at the first meta tag named description, in any case, whose content is not empty.
        // A tag with empty content leaves description empty, so the search goes on.
        while (meta.find() && description.isEmpty()) {
            Map<String, String> attributes = new HashMap<String, String>();
            Matcher a = ATTRIBUTE.matcher(meta.group());
            while (a.find()) {
                // Attribute names are lower-cased so NAME and Name both match; a repeated
                // attribute keeps its last value.
                attributes.put(a.group(1).toLowerCase(Locale.US), a.group(2).substring(1, a.group(2).length() - 1));
            }
            if ("description".equalsIgnoreCase(attributes.get("name")) && attributes.containsKey("content")) {
                description = text(attributes.get("content"));
            }
        }
        // The type comes from the URL's host alone: 1 and youtube for youtube.com or youtu.be
        // hosts, else 0 and html.
        boolean youtube = isYoutube(url);
        JsonObject o = new JsonObject();
        o.addProperty("source", url);
        o.addProperty("sourcetypeId", youtube ? 1 : 0);
        o.addProperty("sourcetypeCode", youtube ? "youtube" : "html");
        o.addProperty("name", title.find() ? text(title.group(1)) : "");
        o.addProperty("description", description);
        return o;
    }

    /** Stores the downloaded image under /files/, attaches it to the bookmark or content, replies its URL. */
    private JsonElement saveFile(Session s, String imageUrl, String elementType, int elementId, Fetched image) {
        Bookmark bookmark = null;
        Content content = null;
        // Both loops keep the last match. An elementType other than bookmark or content matches
        // nothing and ends in UTIL_UNKNOWN_ELEMENT.
        for (Bookmark b : s.account.bookmarks) {
            bookmark = "bookmark".equals(elementType) && b.id == elementId ? b : bookmark;
        }
        for (Content c : s.account.contents) {
            content = "content".equals(elementType) && c.id == elementId ? c : content;
        }
        if (bookmark == null && content == null) {
            throw fault("Unknown element", "No " + elementType + " " + elementId + " in this account.", "UTIL_UNKNOWN_ELEMENT");
        }
        if (image.data == null || image.type == null || !image.type.startsWith("image/")) {
            throw fault("Download failed", "No image at " + imageUrl + " (" + (image.failure != null ? image.failure
                    : "HTTP " + image.status + ", " + image.type) + ").", "UTIL_DOWNLOAD_FAILED");
        }
        // substring(6) drops "image/": "image/jpeg; q=1" gives subtype jpeg and extension jpg, and
        // "image/png" gives png and png.
        String subtype = image.type.substring(6).split(";")[0].trim();
        String extension = subtype.equals("jpeg") ? "jpg" : subtype;
        StoredFile f = state.saveFile(image.data, "image/" + subtype, extension, elementType, elementId, imageUrl);
        // At most one of the two can be non-null, as both searches test elementType.
        if (bookmark != null) {
            bookmark.screenshot = f.url;
        } else {
            content.screenshot = f.url;
        }
        return new JsonPrimitive(f.url);
    }

    // - User -----------------------------------------------------------------------------------------

    private JsonElement secretQuestions(String locale) {
        // Each Seed.QUESTIONS row is read as id, status, label and French label; a null locale, or
        // any that does not start with fr, gets the first label.
        boolean french = locale != null && locale.startsWith("fr");
        JsonArray array = new JsonArray();
        for (String[] q : Seed.QUESTIONS) {
            JsonObject o = new JsonObject();
            o.addProperty("id", Integer.parseInt(q[0]));
            o.addProperty("status", Integer.parseInt(q[1]));
            o.addProperty("label", french ? q[3] : q[2]);
            array.add(o);
        }
        return collection(array);
    }

    /** Creates parent and account, opens a session, replies its id. */
    private JsonElement saveAccount(JsonObject o) {
        // The e-mail is trimmed but the password is not, so a password of spaces passes the check
        // and is stored as typed.
        String email = s(o, "userEmail").trim();
        if (email.isEmpty() || s(o, "userPass").isEmpty()) {
            throw fault("Incomplete account", "An e-mail and a password are required.", "USER_INCOMPLETE");
        }
        // An e-mail already used by a parent is refused before anything is created.
        if (state.findParent(email) != null) {
            throw fault("E-mail taken", "An account already uses " + email + ".", "USER_EMAIL_TAKEN");
        }
        Account a = state.createAccount(email, s(o, "userPass"), s(o, "userFirstname"), s(o, "userLastname"),
                n(o, "secretquestionId"), s(o, "secretquestionAnswer"));
        // The parent that createAccount made is taken as the account's first, and its nickname and
        // prefix are set afterwards.
        Parent p = a.parents.get(0);
        p.nickname = s(o, "userNickname");
        p.prefix = s(o, "userPrefix");
        // An empty accountName keeps whatever name createAccount gave.
        a.name = s(o, "accountName").isEmpty() ? a.name : s(o, "accountName");
        a.serial = s(o, "serial");
        a.locale = s(o, "localeCode");
        // Signing up also signs in: the reply is the new session's id.
        return new JsonPrimitive(state.openSession(a, a.locale).id);
    }

    private JsonElement secretQuestionId(String email) {
        Parent p = state.findParent(email);
        // An unknown e-mail gets false rather than a fault, so the reply is either a boolean or a
        // number.
        return p == null ? new JsonPrimitive(false) : new JsonPrimitive(p.secretquestionId);
    }

    private boolean isRightAnswer(JsonObject question) {
        Parent p = state.findParent(s(question, "email"));
        // The question id must match and the stored answer must not be blank; the comparison trims
        // both and ignores case. A stored "Rex " matches a typed " rex", while a blank stored
        // answer matches nothing, not even a blank reply.
        return p != null && p.secretquestionId == n(question, "id") && !p.secretAnswer.trim().isEmpty()
                && p.secretAnswer.trim().equalsIgnoreCase(s(question, "value").trim());
    }

    private JsonElement changePassword(JsonObject question, String password) {
        // The checks run in order: unknown e-mail, wrong answer, empty password. The password
        // changes only after all three pass, and it is stored untrimmed.
        if (state.findParent(s(question, "email")) == null) {
            throw fault("Unknown e-mail", "No account uses " + s(question, "email") + ".", "USER_UNKNOWN_EMAIL");
        }
        if (!isRightAnswer(question)) {
            throw fault("Wrong answer", "The answer to the secret question is wrong.", "USER_WRONG_ANSWER");
        }
        if (password == null || password.isEmpty()) {
            throw fault("Incomplete password", "The new password is empty.", "USER_INCOMPLETE");
        }
        state.findParent(s(question, "email")).password = password;
        return TRUE;
    }

    /** PotatiUserVO of the session's account. */
    private JsonElement userInfo(Session s) {
        Account a = s.account;
        JsonArray children = new JsonArray();
        for (Child c : a.children) {
            children.add(child(c));
        }
        JsonArray parents = new JsonArray();
        for (Parent p : a.parents) {
            JsonObject o = new JsonObject();
            o.addProperty("id", p.id);
            o.addProperty("email", p.email);
            o.addProperty("firstname", p.firstname);
            o.addProperty("lastname", p.lastname);
            o.addProperty("nickName", p.nickname);
            o.addProperty("prefix", p.prefix);
            o.addProperty("userrole", "parent");
            o.addProperty("secretquestionId", p.secretquestionId);
            parents.add(o);
        }
        // The licence part is fixed: every account is freemium, off trial and barred from use,
        // whatever software it has registered.
        JsonObject licence = new JsonObject();
        licence.addProperty("type", "freemium");
        licence.addProperty("isFreemium", true);
        licence.addProperty("isOffTrial", true);
        licence.addProperty("canUse", false);
        licence.addProperty("whyCannot", WHY_CANNOT);
        licence.addProperty("showOffers", true);
        // The redirect carries the session id, and GSON leaves its & unescaped.
        licence.addProperty("redirect", state.baseUrl + "/admin/?sid=" + s.id + "&page=account");
        JsonObject o = new JsonObject();
        o.addProperty("id", a.id);
        o.addProperty("name", a.name);
        o.addProperty("lastCguValidation", true);
        o.add("children", children);
        o.add("parents", parents);
        o.addProperty("accountTypeCode", "freemium");
        o.addProperty("accountLocale", s.locale);
        // This is the running child usage's id while it is not stopped, else an empty string, so
        // the field's JSON type varies.
        o.addProperty("sessionStatsId", s.childUsage != null && s.childUsage.stopped == 0 ? s.childUsage.id : "");
        o.add("licenceUseStatus", licence);
        return o;
    }

    /** id 0 creates a child in the account, id > 0 updates it; replies the child. */
    private JsonElement saveChild(Session s, JsonObject o) {
        // Id 0 means a new child. Any other id, negative ones included, must belong to this
        // account, or the call fails before the name is checked.
        Child c = n(o, "id") == 0 ? null : s.account.child(n(o, "id"));
        if (n(o, "id") != 0 && c == null) {
            throw fault("Unknown child", "No child " + n(o, "id") + " in this account.", "USER_UNKNOWN_CHILD");
        }
        if (s(o, "name").trim().isEmpty()) {
            throw fault("Incomplete child", "A child needs a first name.", "USER_INCOMPLETE");
        }
        if (c == null) {
            // addChild is given the main fields, and they are set again below together with
            // username and e-mail, so creation and update end the same way.
            c = state.addChild(s.account, s(o, "name"), s(o, "lastname"), n(o, "gender"), s(o, "birthdate"));
        }
        c.firstname = s(o, "name");
        c.lastname = s(o, "lastname");
        c.gender = n(o, "gender");
        c.birthdate = s(o, "birthdate");
        c.username = s(o, "username");
        c.email = s(o, "email");
        // The avatar changes only when an avatar object is sent; an id outside 1 to
        // Seed.AVATARS.length becomes 0, which is shown as none.
        if (o.get("avatar") != null && o.get("avatar").isJsonObject()) {
            int avatarId = n(o.getAsJsonObject("avatar"), "id");
            c.avatarId = avatarId > 0 && avatarId <= Seed.AVATARS.length ? avatarId : 0;
        }
        // The account's modified time follows the child's, so a change to any child marks the
        // account as changed.
        c.modified = System.currentTimeMillis();
        s.account.modified = c.modified;
        return child(c);
    }

    /** Replies the new bookmark, or true when the child already has that URL. */
    private JsonElement saveBookmark(Session s, JsonObject o) {
        // The child must belong to this account; a missing childId reads as 0.
        if (s.account.child(n(o, "childId")) == null) {
            throw fault("Unknown child", "No child " + n(o, "childId") + " in this account.", "USER_UNKNOWN_CHILD");
        }
        if (s(o, "url").isEmpty()) {
            throw fault("Incomplete bookmark", "A bookmark needs a URL.", "USER_INCOMPLETE");
        }
        // The same child with the exact same URL counts as a duplicate: the reply is then true
        // instead of a bookmark object, and nothing is added. The same URL for another child makes
        // a new bookmark.
        for (Bookmark b : s.account.bookmarks) {
            if (b.childId == n(o, "childId") && b.url.equals(s(o, "url"))) {
                return TRUE;
            }
        }
        Bookmark b = new Bookmark();
        // Ids come from State.newId, the same source that contents use.
        b.id = state.newId();
        b.childId = n(o, "childId");
        b.url = s(o, "url");
        b.title = s(o, "title");
        b.screenshot = s(o, "screenshot");
        b.contentId = n(o, "contentId");
        b.activityId = n(o, "activityId");
        s.account.bookmarks.add(b);
        JsonObject r = new JsonObject();
        r.addProperty("id", b.id);
        r.addProperty("childId", b.childId);
        r.addProperty("url", b.url);
        r.addProperty("title", b.title);
        r.addProperty("screenshot", b.screenshot);
        r.addProperty("contentId", b.contentId);
        r.addProperty("activityId", b.activityId);
        return r;
    }

    // - Session --------------------------------------------------------------------------------------

    private JsonElement signIn(JsonObject login) {
        // The login field holds the e-mail, and the password must match exactly, case included.
        Parent p = state.findParent(s(login, "login"));
        if (p == null) {
            throw fault("Unknown e-mail", "No account uses " + s(login, "login") + ".", "USER_UNKNOWN_EMAIL");
        }
        if (!p.password.equals(s(login, "password"))) {
            throw fault("Wrong password", "The password is wrong for " + p.email + ".", "USER_WRONG_PASSWORD");
        }
        // Each successful sign-in opens a new session in the account's locale.
        return new JsonPrimitive(state.openSession(p.account, p.account.locale).id);
    }

    private JsonElement startSessions(Session s, String software, int childId) {
        Child c = s.account.child(childId);
        if (c == null) {
            throw fault("Unknown child", "No child " + childId + " in this account.", "USER_UNKNOWN_CHILD");
        }
        // Any usages still running for this session are stopped first, by passing a null software,
        // so at most one pair runs at a time.
        state.stopUsages(s, null);
        s.childUsage = state.startUsage(s, "child", c, software);
        // Both usages are for the same child and software, and the reply pairs their ids.
        s.softwareUsage = state.startUsage(s, "software", c, software);
        JsonObject o = new JsonObject();
        o.addProperty("softwareSession", s.softwareUsage.id);
        o.addProperty("childSession", s.childUsage.id);
        return o;
    }

    // - Othersoftware (licence: always refused) ------------------------------------------------------

    private JsonElement register(Session s, String code) {
        // A null or empty code is refused; any other code is recorded once per account.
        if (code == null || code.isEmpty()) {
            throw fault("Unknown software", "No software code given.", "SOFTWARE_UNKNOWN");
        }
        Software sw = s.account.softwares.get(code);
        boolean known = sw != null;
        // A known code keeps its first creation time, so registering it again changes nothing but
        // the message.
        if (!known) {
            sw = new Software();
            sw.code = code;
            sw.created = System.currentTimeMillis();
            s.account.softwares.put(code, sw);
        }
        JsonObject o = new JsonObject();
        o.addProperty("message", known ? "Software " + code + " was already recorded." : "Software " + code + " recorded.");
        o.addProperty("created", format(sw.created, "yyyy-MM-dd HH:mm:ss"));
        return o;
    }

    private JsonElement softwareStatus(Session s, String code) {
        // A null code reads as not recorded, and whyCannot then says "Software null is not
        // recorded.".
        Software sw = code == null ? null : s.account.softwares.get(code);
        JsonObject o = new JsonObject();
        o.addProperty("recorded", sw != null);
        o.addProperty("created", sw != null ? format(sw.created, "yyyy-MM-dd HH:mm:ss") : "");
        o.addProperty("canUse", false);
        // Counts whole days since recording, truncated: 36 hours gives 1.
        o.addProperty("daysUsed", sw != null ? (int) ((System.currentTimeMillis() - sw.created) / 86400000L) : 0);
        o.addProperty("baseTrial", TRIAL_DAYS);
        o.addProperty("whyCannot", sw != null ? WHY_CANNOT : "Software " + code + " is not recorded.");
        return o;
    }

    // - Database / Domain ----------------------------------------------------------------------------

    /** The number of active rules of the set changed since the date (all when null). */
    private int hasUpdate(Session s, String date, String set) {
        // Only the set names domainrules and userdomainrules are known, and any other gives 0. The
        // reply is a count rather than a boolean, so 0 means no update.
        String owner = "domainrules".equals(set) ? "system" : "userdomainrules".equals(set) ? "user" : null;
        return owner == null ? 0 : rules(s, owner, date, true).size();
    }

    private JsonElement rulePage(Session s, String owner, int start, int limit, String date) {
        List<Rule> all = rules(s, owner, date, true);
        JsonArray array = new JsonArray();
        // start and limit are clamped to the list. With 5 rules, start 3 and limit 10 give rules 3
        // and 4; a negative start counts as 0, and a start past the end gives an empty page.
        for (Rule r : all.subList(Math.min(Math.max(start, 0), all.size()), Math.min(Math.max(start, 0) + Math.max(limit, 0), all.size()))) {
            JsonObject o = new JsonObject();
            o.addProperty("id", r.id);
            o.addProperty("owner", r.owner);
            o.addProperty("domain", r.domain);
            o.addProperty("host", r.host);
            o.addProperty("path", r.path);
            o.addProperty("action", r.action);
            o.addProperty("priority", r.priority);
            array.add(o);
        }
        return collection(array);
    }

    private JsonElement inactiveIds(Session s, String owner, String date) {
        JsonArray array = new JsonArray();
        // Only the ids are sent, for rules that were switched off since the date.
        for (Rule r : rules(s, owner, date, false)) {
            array.add(r.id);
        }
        return collection(array);
    }

    /** Rules of the owner (user rules: the session's account only), active or not, changed since the date. */
    private List<Rule> rules(Session s, String owner, String date, boolean active) {
        // since faults on an unreadable date before any rule is read; a null or empty date
        // includes every rule.
        long since = since(date);
        List<Rule> list = new ArrayList<Rule>();
        for (Rule r : state.rules) {
            // A rule with no account is seen by every account, an owned rule only by its own. The
            // test changed >= since makes the date inclusive.
            if (r.owner.equals(owner) && (r.account == null || r.account == s.account) && r.active == active && r.changed >= since) {
                list.add(r);
            }
        }
        return list;
    }

    /** A user rule: allowing when authorize, else forbidding; the page's path, or the whole domain. */
    private JsonElement saveUserDomain(Session s, JsonObject o) {
        // authorize true becomes action 1; anything else, a missing value included, becomes action
        // 0.
        userRule(s.account, s(o, "url"), b(o, "pageOnly"), b(o, "authorize") ? 1 : 0, s(o, "title"));
        return TRUE;
    }

    private Rule userRule(Account a, String url, boolean pageOnly, int action, String title) {
        String host = hostOf(url);
        // A null or empty URL, or one with nothing between "//" and the next '/', has no host and
        // is refused.
        if (host.isEmpty()) {
            throw fault("Bad address", "No host in \"" + url + "\".", "DOMAIN_BAD_URL");
        }
        String domain = domainOf(host);
        // The app matches "www.<domain>" for pages without a subdomain, "<sub>.<domain>" otherwise.
        String ruleHost = !pageOnly ? "*." + domain : host.equals(domain) ? "www." + domain : host;
        String path = pageOnly ? pageOf(url) : "*";
        // An existing rule of this account with the same host and path is updated and reactivated
        // rather than duplicated. Its new changed time makes it appear in later update queries,
        // and its stored domain is left as it was.
        for (Rule r : state.rules) {
            if (r.account == a && r.host.equals(ruleHost) && r.path.equals(path)) {
                r.action = action;
                r.title = title;
                r.active = true;
                r.changed = System.currentTimeMillis();
                return r;
            }
        }
        return state.addRule("user", a, domain, ruleHost, path, action, title);
    }

    // - Avatar / Content -----------------------------------------------------------------------------

    private JsonElement avatars() {
        JsonArray array = new JsonArray();
        // Ids are 1-based positions in Seed.AVATARS, the same mapping avatar uses.
        for (int id = 1; id <= Seed.AVATARS.length; id++) {
            array.add(avatar(id));
        }
        return collection(array);
    }

    /** Stores the content for its children; with savedomain 1 also an allowing rule for its domain. */
    private JsonElement saveContent(Session s, JsonObject o) {
        if (s(o, "source").isEmpty()) {
            throw fault("Incomplete content", "A content needs a source URL.", "CONTENT_INCOMPLETE");
        }
        // childId is a comma list, with empty meaning "0". Entries are trimmed and 0 is not
        // checked; a non-numeric entry throws NumberFormatException, which call turns into
        // GATEWAY_BAD_REQUEST. The list itself is stored as sent.
        String childIds = s(o, "childId").isEmpty() ? "0" : s(o, "childId");
        for (String id : childIds.split(",")) {
            if (!id.trim().equals("0") && s.account.child(Integer.parseInt(id.trim())) == null) {
                throw fault("Unknown child", "No child " + id + " in this account.", "USER_UNKNOWN_CHILD");
            }
        }
        Content c = new Content();
        c.id = state.newId();
        c.name = s(o, "name");
        c.description = s(o, "description");
        c.source = s(o, "source");
        c.sourcetypeId = n(o, "sourcetypeId");
        c.activityId = n(o, "activityId");
        c.languageId = n(o, "languageId");
        c.languageCode = s(o, "languageCode");
        c.rating = n(o, "rating");
        c.childId = childIds;
        c.savedomain = n(o, "savedomain");
        // The rule is made before the content is stored, so a source without a host fails with
        // DOMAIN_BAD_URL and nothing is saved. The rule covers the whole domain and is titled with
        // the content's name.
        if (c.savedomain == 1) {
            Rule r = userRule(s.account, c.source, false, 1, c.name);
            c.savedomainId = r.id;
            c.savedomainMessage = "Domain " + r.domain + " allowed.";
        }
        s.account.contents.add(c);
        JsonObject r = new JsonObject();
        r.addProperty("id", c.id);
        r.addProperty("name", c.name);
        r.addProperty("description", c.description);
        r.addProperty("source", c.source);
        r.addProperty("sourcetypeId", c.sourcetypeId);
        r.addProperty("activityId", c.activityId);
        r.addProperty("languageId", c.languageId);
        r.addProperty("languageCode", c.languageCode);
        r.addProperty("rating", c.rating);
        r.addProperty("childId", c.childId);
        r.addProperty("savedomain", c.savedomain);
        r.addProperty("savedomainId", c.savedomainId);
        // Without savedomain 1 the message is null, and GSON, built without serializeNulls, leaves
        // it out of the reply.
        r.addProperty("savedomainMessage", c.savedomainMessage);
        return r;
    }

    // - Shapes ---------------------------------------------------------------------------------------

    private JsonObject child(Child c) {
        JsonObject o = new JsonObject();
        o.addProperty("id", c.id);
        o.addProperty("name", c.firstname);
        o.addProperty("lastname", c.lastname);
        o.addProperty("gender", c.gender);
        o.addProperty("birthdate", c.birthdate);
        o.addProperty("username", c.username);
        o.addProperty("email", c.email);
        o.addProperty("modified", format(c.modified, "yyyy-MM-dd HH:mm:ss"));
        // Always an avatar: the app's avatar grid needs the child's current one (id 0, code "none" for none).
        JsonObject none = new JsonObject();
        none.addProperty("id", 0);
        none.addProperty("code", "none");
        o.add("avatar", c.avatarId > 0 ? avatar(c.avatarId) : none);
        return o;
    }

    /** AvatarVO; its medium picture is a plain image of this server's thumbnail page. */
    private JsonObject avatar(int id) {
        // id is 1-based, reading Seed.AVATARS[id - 1], so callers must keep it between 1 and the
        // array length.
        String code = Seed.AVATARS[id - 1];
        // Whether the code is in Seed.TEEN picks the age pair, where index 0 is ageover and index
        // 1 is ageunder.
        int[] ages = Seed.TEEN.contains(code) ? Seed.TEEN_AGES : Seed.KID_AGES;
        JsonObject media = new JsonObject();
        media.addProperty("key", "avatar.picture.medium");
        media.addProperty("url", state.baseUrl + "/thumbnail/?size=128x128&url=" + code);
        JsonArray medias = new JsonArray();
        medias.add(media);
        JsonObject o = new JsonObject();
        o.addProperty("id", id);
        o.addProperty("code", code);
        // The code with its first letter upper-cased: a code "owl" gets the name "Owl".
        o.addProperty("name", Character.toUpperCase(code.charAt(0)) + code.substring(1));
        o.addProperty("ageover", ages[0]);
        o.addProperty("ageunder", ages[1]);
        o.add("medias", medias);
        return o;
    }

    /**
     * Lists are wrapped as {"array": [...]}, the shape shared by rule pages, questions and
     * avatars.
     */
    private static JsonObject collection(JsonArray array) {
        JsonObject o = new JsonObject();
        o.add("array", array);
        return o;
    }

    /**
     * Package-visible, so other code can reply errors in the same ErrorVO shape that faults use.
     */
    static JsonObject error(String title, String description, String code) {
        JsonObject o = new JsonObject();
        o.addProperty("_type", "ErrorVO");
        o.addProperty("title", title);
        o.addProperty("description", description);
        o.addProperty("code", code);
        return o;
    }

    private static Fault fault(String title, String description, String code) {
        return new Fault(error(title, description, code));
    }

    private static Session need(Session s) {
        if (s == null) {
            throw fault("Session required", "No live session for this PHPSESSID: sign in first.", "SESSION_REQUIRED");
        }
        return s;
    }

    /** An ErrorVO reply, thrown from wherever the call fails. */
    private static final class Fault extends RuntimeException {
        final JsonObject error;

        Fault(JsonObject error) {
            // No suppression and no stack trace: a Fault only carries the reply out of dispatch,
            // so filling in a trace would be wasted work. Its message is the description.
            super(error.get("description").getAsString(), null, false, false);
            this.error = error;
        }
    }

    // - amfphp_params --------------------------------------------------------------------------------

    /**
     * Decodes amfphp_params: "" is no parameter; strict JSON as is (strings, numbers, booleans,
     * nulls); else VOs arrived backslashed ([{\"id\":0,...}]) and are un-backslashed, and with a
     * string after the VO (changeUserPassword) the VO ends at the first '}' followed by ',"'.
     */
    static JsonArray decode(String raw) {
        // No parameter at all: str and num then give null and 0, and vo faults.
        if (raw == null || raw.isEmpty()) {
            return new JsonArray();
        }
        try {
            try {
                // Plain JSON such as ["fr",3] is taken as is.
                return STRICT.fromJson(raw, JsonArray.class);
            } catch (JsonParseException e) {
                // The cut is searched in the still-backslashed text, where a quote inside the VO
                // reads \", so only the real end of the VO is followed by a comma and a quote. For
                // [{\"email\":\"a\"},"pw"] the VO part becomes [{"email":"a"}] and the rest
                // ["pw"], giving two parameters.
                int cut = raw.indexOf("},\"");
                if (cut < 0) {
                    return STRICT.fromJson(unslash(raw), JsonArray.class);
                }
                // Failures here, inside the catch block, reach the outer catch and become
                // GATEWAY_BAD_PARAMS. The tail after the cut is parsed without un-backslashing.
                JsonArray p = STRICT.fromJson(unslash(raw.substring(0, cut + 1)) + "]", JsonArray.class);
                p.addAll(STRICT.fromJson("[" + raw.substring(cut + 2), JsonArray.class));
                return p;
            }
        } catch (JsonParseException e) {
            throw fault("Bad parameters", "amfphp_params could not be read: " + e.getMessage(), "GATEWAY_BAD_PARAMS");
        }
    }

    private static String unslash(String s) {
        StringBuilder b = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            // Each backslash is dropped and the character after it kept, so \" becomes " and \\
            // becomes \; a backslash at the very end stays.
            b.append(s.charAt(i) == '\\' && i + 1 < s.length() ? s.charAt(++i) : s.charAt(i));
        }
        return b.toString();
    }

    private static JsonElement param(JsonArray p, int i) {
        // An index past the end and a JSON null both read as absent.
        return i < p.size() && !p.get(i).isJsonNull() ? p.get(i) : null;
    }

    private static String str(JsonArray p, int i) {
        // Numbers and booleans come back as their text; an object or array throws, which call
        // reports as a bad request.
        return param(p, i) == null ? null : param(p, i).getAsString();
    }

    private static int num(JsonArray p, int i) {
        // An absent parameter is 0; a numeric string such as "12" also reads as 12.
        return param(p, i) == null ? 0 : param(p, i).getAsInt();
    }

    private static JsonObject vo(JsonArray p, int i) {
        if (param(p, i) == null || !param(p, i).isJsonObject()) {
            // The message counts from 1, so index 0 is parameter 1.
            throw fault("Bad parameters", "Parameter " + (i + 1) + " should be an object.", "GATEWAY_BAD_PARAMS");
        }
        return param(p, i).getAsJsonObject();
    }

    private static String s(JsonObject o, String key) {
        // Missing and null fields both read as "", so callers can test isEmpty without null
        // checks.
        return o.get(key) == null || o.get(key).isJsonNull() ? "" : o.get(key).getAsString();
    }

    private static int n(JsonObject o, String key) {
        return o.get(key) == null || o.get(key).isJsonNull() ? 0 : o.get(key).getAsInt();
    }

    private static boolean b(JsonObject o, String key) {
        // A missing or null field is false; the string "true" also counts as true.
        return o.get(key) != null && !o.get(key).isJsonNull() && o.get(key).getAsBoolean();
    }

    // - URLs, dates, fetching ------------------------------------------------------------------------

    /** The host as the app's URLSecureUtil.getHost reads it (with the port). */
    static String hostOf(String url) {
        if (url == null) {
            return "";
        }
        int start = url.indexOf("//") < 0 ? 0 : url.indexOf("//") + 2;
        int end = url.indexOf('/', start);
        return url.substring(start, end < 0 ? url.length() : end);
    }

    /** The last two labels of the host, as URLSecureUtil.getDomain. */
    static String domainOf(String host) {
        // "a.b.c.d" gives "c.d"; a host with one dot or none comes back whole.
        int last = host.lastIndexOf('.');
        int before = last < 0 ? -1 : host.lastIndexOf('.', last - 1);
        return before < 0 ? host : host.substring(before + 1);
    }

    /** The path after the host, without '/' and query, as URLSecureUtil.getPage. */
    static String pageOf(String url) {
        int start = url.indexOf("//") < 0 ? 0 : url.indexOf("//") + 2;
        int begin = url.indexOf('/', start);
        if (begin <= 0 || begin >= url.length()) {
            return "";
        }
        int end = url.indexOf('?', begin + 1);
        return url.substring(begin + 1, end < 0 ? url.length() : end);
    }

    static boolean isYoutube(String url) {
        // Decided by how the host ends, ignoring case, so m.youtube.com counts.
        String host = hostOf(url).toLowerCase(Locale.US);
        return host.endsWith("youtube.com") || host.endsWith("youtu.be");
    }

    static String format(long time, String pattern) {
        // A new SimpleDateFormat is made on each call, as instances are not thread-safe; the JVM's
        // default time zone applies.
        return new SimpleDateFormat(pattern, Locale.US).format(new Date(time));
    }

    private static long since(String date) {
        if (date == null || date.isEmpty()) {
            // Long.MIN_VALUE keeps every rule, however old.
            return Long.MIN_VALUE;
        }
        try {
            // A date of up to 10 characters is read as a date alone, anything longer as date and
            // time; both use the default time zone.
            return new SimpleDateFormat(date.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd", Locale.US).parse(date).getTime();
        } catch (ParseException e) {
            throw fault("Bad parameters", "Unreadable date \"" + date + "\".", "GATEWAY_BAD_PARAMS");
        }
    }

    private static String text(String html) {
        // &amp; is replaced last, so "&amp;lt;" becomes the text "&lt;" and not "<".
        return html.replaceAll("\\s+", " ").trim().replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&#39;", "'").replace("&amp;", "&");
    }

    private static Charset charset(String contentType) {
        int i = contentType == null ? -1 : contentType.toLowerCase(Locale.US).indexOf("charset=");
        try {
            // Takes the value after charset= up to ';', without quotes: "text/html;
            // charset=\"ISO-8859-1\"" gives ISO-8859-1. An unknown or illegal name falls back to
            // UTF-8.
            return i < 0 ? Charset.forName("UTF-8") : Charset.forName(contentType.substring(i + 8).split(";")[0].trim().replace("\"", ""));
        } catch (RuntimeException e) {
            return Charset.forName("UTF-8");
        }
    }

    /** A GET through java.net.HttpURLConnection; http(s) only. */
    static Fetched fetch(String url) {
        Fetched f = new Fetched();
        try {
            // Never throws: a bad URL, a non-http scheme (the cast fails), a timeout or a refused
            // connection is kept as failure text.
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            // Allows up to 10 s to connect and 20 s per read, which call waits out before taking
            // the State lock.
            c.setConnectTimeout(10000);
            c.setReadTimeout(20000);
            c.setRequestProperty("User-Agent", "Mozilla/5.0 (compatible; stand-in server)");
            f.status = c.getResponseCode();
            f.type = c.getContentType();
            // Only a 200 body is kept. Other statuses leave data null, with status and type set
            // for the caller's message.
            if (f.status == HttpURLConnection.HTTP_OK) {
                f.data = read(c.getInputStream());
            }
            c.disconnect();
        } catch (IOException | RuntimeException e) {
            f.failure = e.toString();
        }
        return f;
    }

    static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        try {
            // Reading stops at end of stream or once 4 MiB (4 << 20 = 4194304 bytes) are held. The
            // check comes before each write, so up to 8191 bytes more may be kept.
            for (int n; (n = in.read(buffer)) > 0 && out.size() < (4 << 20); ) {
                out.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    static final class Fetched {
        /**
         * Stays 0 when no response was received.
         */
        int status;
        String type;
        byte[] data;
        String failure;
    }
}
