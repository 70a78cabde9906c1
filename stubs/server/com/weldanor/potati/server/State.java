/*
 * Stand-in for the app's own JSON server, which can't be had: its in-memory state (accounts,
 * parents, children, sessions, usage sessions, domain rules, bookmarks, user contents, saved files,
 * software records). Tests reach it through JsonServer.ensureStarted().state(); its methods hold the
 * state's lock, which the gateway also holds while it answers a call.
 */
package com.weldanor.potati.server;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class State {

    /** The server's own address, e.g. http://localhost:8089 */
    public final String baseUrl;
    public final List<Account> accounts = new ArrayList<Account>();
    public final Map<String, Session> sessions = new HashMap<String, Session>();
    public final List<Usage> usages = new ArrayList<Usage>();
    /** System and user rules, one id space. */
    public final List<Rule> rules = new ArrayList<Rule>();
    public final Map<String, StoredFile> files = new HashMap<String, StoredFile>();

    private final SecureRandom random = new SecureRandom();
    private int lastId;

    State(String baseUrl) {
        this.baseUrl = baseUrl;
        reset();
    }

    /** Forgets everything and seeds the system rules again (ids start over). */
    public synchronized void reset() {
        accounts.clear();
        sessions.clear();
        usages.clear();
        rules.clear();
        files.clear();
        lastId = 0;
        String host = baseUrl.substring(baseUrl.indexOf("//") + 2);
        for (String[] r : Seed.RULES) {
            String domain = r[0].replace("{host}", host);
            addRule("system", null, domain, "*." + domain, r[1], Integer.parseInt(r[2]), domain);
        }
    }

    /** Creates an account with its one parent, as saveAccount does. */
    public synchronized Account createAccount(String email, String password, String firstname, String lastname,
                                              int secretquestionId, String secretAnswer) {
        Account a = new Account();
        a.id = newId();
        a.name = (firstname + " " + lastname).trim().isEmpty() ? email : (firstname + " " + lastname).trim();
        a.modified = System.currentTimeMillis();
        Parent p = new Parent();
        p.id = newId();
        p.account = a;
        p.email = email;
        p.password = password;
        p.firstname = firstname;
        p.lastname = lastname;
        p.secretquestionId = secretquestionId;
        p.secretAnswer = secretAnswer;
        a.parents.add(p);
        accounts.add(a);
        return a;
    }

    public synchronized Child addChild(Account a, String firstname, String lastname, int gender, String birthdate) {
        Child c = new Child();
        c.id = newId();
        c.firstname = firstname;
        c.lastname = lastname;
        c.gender = gender;
        c.birthdate = birthdate;
        c.modified = System.currentTimeMillis();
        a.children.add(c);
        a.modified = c.modified;
        return c;
    }

    /** Opens a session for the account: its id is the PHPSESSID the app sends. */
    public synchronized Session openSession(Account a, String locale) {
        Session s = new Session();
        s.id = token();
        s.account = a;
        s.locale = locale;
        s.opened = System.currentTimeMillis();
        sessions.put(s.id, s);
        return s;
    }

    public synchronized Session session(String id) {
        return id == null ? null : sessions.get(id);
    }

    public synchronized void closeSession(String id) {
        Session s = sessions.remove(id);
        if (s != null) {
            stopUsages(s, null);
        }
    }

    public synchronized Parent findParent(String email) {
        for (Account a : accounts) {
            for (Parent p : a.parents) {
                if (email != null && p.email.equalsIgnoreCase(email.trim())) {
                    return p;
                }
            }
        }
        return null;
    }

    public synchronized Rule addRule(String owner, Account account, String domain, String host, String path,
                                     int action, String title) {
        Rule r = new Rule();
        r.id = newId();
        r.owner = owner;
        r.account = account;
        r.domain = domain;
        r.host = host;
        r.path = path;
        r.action = action;
        r.priority = account == null ? 1 : 2;
        r.title = title;
        r.changed = System.currentTimeMillis();
        r.active = true;
        rules.add(r);
        return r;
    }

    /** Deactivates a rule: it then shows in the inactive ids since any earlier date. */
    public synchronized void deactivateRule(int id) {
        for (Rule r : rules) {
            if (r.id == id) {
                r.active = false;
                r.changed = System.currentTimeMillis();
            }
        }
    }

    synchronized Usage startUsage(Session s, String kind, Child child, String software) {
        Usage u = new Usage();
        u.id = token();
        u.kind = kind;
        u.account = s.account;
        u.childId = child.id;
        u.software = software;
        u.started = System.currentTimeMillis();
        usages.add(u);
        return u;
    }

    /** Stops the session's open usages (of that software only, when given). */
    synchronized void stopUsages(Session s, String software) {
        for (Usage u : new Usage[] {s.childUsage, s.softwareUsage}) {
            if (u != null && u.stopped == 0 && (software == null || software.equals(u.software))) {
                u.stopped = System.currentTimeMillis();
            }
        }
    }

    synchronized StoredFile saveFile(byte[] data, String contentType, String extension, String elementType,
                                     int elementId, String sourceUrl) {
        StoredFile f = new StoredFile();
        f.name = (files.size() + 1) + "." + extension;
        f.url = baseUrl + "/files/" + f.name;
        f.data = data;
        f.contentType = contentType;
        f.elementType = elementType;
        f.elementId = elementId;
        f.sourceUrl = sourceUrl;
        files.put(f.name, f);
        return f;
    }

    synchronized int newId() {
        return ++lastId;
    }

    /** A URL-safe random id. */
    private String token() {
        byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        StringBuilder b = new StringBuilder();
        for (byte x : bytes) {
            b.append(String.format("%02x", x & 0xff));
        }
        return b.toString();
    }

    // - Model ----------------------------------------------------------------------------------------

    public static class Account {
        public int id;
        public String name = "";
        public String serial = "";
        public String locale = "";
        public long modified;
        public final List<Parent> parents = new ArrayList<Parent>();
        public final List<Child> children = new ArrayList<Child>();
        public final List<Bookmark> bookmarks = new ArrayList<Bookmark>();
        public final List<Content> contents = new ArrayList<Content>();
        /** Software records by app code (register / getSoftwareStatus). */
        public final Map<String, Software> softwares = new LinkedHashMap<String, Software>();

        public Child child(int id) {
            for (Child c : children) {
                if (c.id == id) {
                    return c;
                }
            }
            return null;
        }
    }

    public static class Parent {
        public int id;
        public Account account;
        public String email = "";
        public String password = "";
        public String firstname = "";
        public String lastname = "";
        public String nickname = "";
        public String prefix = "";
        public int secretquestionId;
        public String secretAnswer = "";
    }

    public static class Child {
        public int id;
        public String firstname = "";
        public String lastname = "";
        public int gender;
        public String birthdate = "";
        public String username = "";
        public String email = "";
        /** 0 for none, else an id of Seed.AVATARS. */
        public int avatarId;
        public long modified;
    }

    public static class Session {
        public String id;
        public Account account;
        public String locale = "";
        public long opened;
        public Usage childUsage;
        public Usage softwareUsage;
    }

    /** A child or software usage session (startBothSessions / stopBothSessions). */
    public static class Usage {
        public String id;
        public String kind;
        public Account account;
        public int childId;
        public String software;
        public long started;
        /** 0 while open. */
        public long stopped;
    }

    public static class Rule {
        public int id;
        /** "system" or "user" */
        public String owner;
        /** null for system rules */
        public Account account;
        public String domain;
        public String host;
        public String path;
        /** 0 forbid, 1 allow */
        public int action;
        public int priority;
        public String title = "";
        public long changed;
        public boolean active;
    }

    public static class Bookmark {
        public int id;
        public int childId;
        public String url = "";
        public String title = "";
        public String screenshot = "";
        public int contentId;
        public int activityId;
    }

    public static class Content {
        public int id;
        public String name = "";
        public String description = "";
        public String source = "";
        public int sourcetypeId;
        public int activityId;
        public int languageId;
        public String languageCode = "";
        public int rating;
        /** "0" for every child, else ids joined by commas */
        public String childId = "0";
        public int savedomain;
        public int savedomainId;
        public String savedomainMessage = "";
        public String screenshot = "";
    }

    public static class Software {
        public String code;
        public long created;
    }

    public static class StoredFile {
        public String name;
        public String url;
        public byte[] data;
        public String contentType;
        public String elementType;
        public int elementId;
        public String sourceUrl;
    }
}
