/*
 * Stand-in for the app's own JSON server, which can't be had: the small plain pages the app opens
 * in its WebViews (/admin/, /portal/, /cgu/, /html/<x>) and the thumbnail robot's PNG (a plain
 * solid image of the asked size: a robot that renders pages is not rebuilt here).
 */
package com.weldanor.potati.server;

import com.weldanor.potati.server.State.Account;
import com.weldanor.potati.server.State.Bookmark;
import com.weldanor.potati.server.State.Child;
import com.weldanor.potati.server.State.Content;
import com.weldanor.potati.server.State.Parent;
import com.weldanor.potati.server.State.Rule;
import com.weldanor.potati.server.State.Session;
import com.weldanor.potati.server.State.Software;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;

import javax.imageio.ImageIO;

final class Pages {

    private final State state;

    Pages(State state) {
        this.state = state;
    }

    /** The parents' pages: the account, its children, rules and contents; with page=account the licence. */
    String admin(Map<String, String> q) {
        synchronized (state) {
            Session s = state.session(q.get("sid"));
            if (s == null) {
                return page("Administration", "<p>No live session: sign in from the app.</p>");
            }
            Account a = s.account;
            StringBuilder b = new StringBuilder("<p>Locale: " + esc(q.containsKey("locale") ? q.get("locale") : s.locale) + "</p><h2>Parents</h2><ul>");
            for (Parent p : a.parents) {
                b.append("<li>").append(esc((p.prefix + " " + p.firstname + " " + p.lastname).trim())).append(" &lt;").append(esc(p.email)).append("&gt;</li>");
            }
            b.append("</ul><h2>Children</h2><ul>");
            for (Child c : a.children) {
                b.append("<li>").append(esc(c.firstname + " " + c.lastname)).append(", born ").append(esc(c.birthdate)).append("</li>");
            }
            b.append("</ul>");
            if ("account".equals(q.get("page"))) {
                b.append("<h2>Licence</h2><p>Freemium account: use refused. ").append(esc(Gateway.WHY_CANNOT)).append("</p><ul>");
                for (Software sw : a.softwares.values()) {
                    b.append("<li>").append(esc(sw.code)).append(", recorded ").append(Gateway.format(sw.created, "yyyy-MM-dd HH:mm:ss")).append("</li>");
                }
                b.append("</ul>");
            } else {
                b.append("<h2>Rules</h2><ul>");
                for (Rule r : state.rules) {
                    if (r.account == a && r.active) {
                        b.append("<li>").append(r.action == 1 ? "allowed: " : "forbidden: ").append(esc(r.host + "/" + r.path)).append("</li>");
                    }
                }
                b.append("</ul><h2>Contents</h2><ul>");
                for (Content c : a.contents) {
                    b.append("<li>").append(link(c.source, c.name.isEmpty() ? c.source : c.name)).append("</li>");
                }
                b.append("</ul>");
            }
            return page("Account " + a.name, b.toString());
        }
    }

    /** A child's portal: the contents for the child as /potati| links, bookmarks, and search results for q. */
    String portal(Map<String, String> q) {
        synchronized (state) {
            Session s = state.session(q.get("sid"));
            Child child = null;
            try {
                child = s == null ? null : s.account.child(Integer.parseInt(q.get("child")));
            } catch (NumberFormatException e) {
                child = null;
            }
            if (child == null) {
                return page("Portal", "<p>No live session, or no such child.</p>");
            }
            String query = q.containsKey("q") ? q.get("q").toLowerCase(Locale.ROOT) : null;
            StringBuilder b = new StringBuilder("<form action=\"/portal/\" method=\"get\">"
                    + "<input type=\"hidden\" name=\"sid\" value=\"" + esc(s.id) + "\">"
                    + "<input type=\"hidden\" name=\"child\" value=\"" + child.id + "\">"
                    + "<input type=\"hidden\" name=\"label\" value=\"search\">"
                    + "<input name=\"q\" value=\"" + esc(q.containsKey("q") ? q.get("q") : "") + "\"><button>Search</button></form>");
            b.append(query == null ? "<h2>For you</h2><ul>" : "<h2>Results for " + esc(q.get("q")) + "</h2><ul>");
            if (query == null) {
                b.append("<li>").append(link("/potati|html|" + state.baseUrl + "/html/welcome", "Welcome")).append("</li>");
            }
            for (Content c : s.account.contents) {
                boolean forChild = c.childId.equals("0") || Arrays.asList(c.childId.split(",")).contains(String.valueOf(child.id));
                if (forChild && (query == null || (c.name + " " + c.description + " " + c.source).toLowerCase(Locale.ROOT).contains(query))) {
                    Matcher id = Gateway.YOUTUBE_ID.matcher(c.source);
                    String href = Gateway.isYoutube(c.source) && id.find() ? "/potati|youtube|" + id.group() : "/potati|html|" + c.source;
                    b.append("<li>").append(link(href, c.name.isEmpty() ? c.source : c.name)).append("</li>");
                }
            }
            for (Bookmark bm : s.account.bookmarks) {
                if (bm.childId == child.id && (query == null || (bm.title + " " + bm.url).toLowerCase(Locale.ROOT).contains(query))) {
                    b.append("<li>").append(link(bm.url, bm.title.isEmpty() ? bm.url : bm.title)).append("</li>");
                }
            }
            b.append("</ul>");
            return page("Portal of " + child.firstname, b.toString());
        }
    }

    String cgu() {
        return page("Terms of use", "<p>These terms govern the use of the application and of this server. "
                + "The account holder supervises the children who use it. The licence server refuses use to "
                + "freemium accounts.</p>");
    }

    /** A plain page for any name, with a title and a meta description (what scrapUrl reads). */
    String html(String name) {
        String title = name.isEmpty() ? "Index" : name.replace('-', ' ').replace('_', ' ');
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title>"
                + "<meta name=\"description\" content=\"" + esc("The page " + title + ", served by the stand-in server.") + "\"></head>"
                + "<body><h1>" + esc(title) + "</h1><p>" + link(state.baseUrl + "/html/welcome", "Welcome") + "</p></body></html>";
    }

    /** A solid PNG of size WxH (default 320x240, each side 1..1024), its colour taken from the url. */
    byte[] thumbnail(String size, String url) throws IOException {
        int width = 320;
        int height = 240;
        if (size != null && size.matches("\\d{1,4}x\\d{1,4}")) {
            width = Math.max(1, Math.min(1024, Integer.parseInt(size.split("x")[0])));
            height = Math.max(1, Math.min(1024, Integer.parseInt(size.split("x")[1])));
        }
        int[] pixels = new int[width * height];
        Arrays.fill(pixels, 0x404040 | (url == null ? 0 : url.hashCode() & 0xbfbfbf));
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, pixels, 0, width);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    static String page(String title, String body) {
        return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head><body><h1>"
                + esc(title) + "</h1>" + body + "</body></html>";
    }

    private static String link(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private static String esc(String s) {
        return s == null ? "" : s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
