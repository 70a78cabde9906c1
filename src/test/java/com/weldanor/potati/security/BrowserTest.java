/*
 * Drives the child's browser screen end to end. Each test creates an account with two children on
 * the server and signs in. It waits until the home screen shows the children and has set the
 * browser licence lock, then opens the browser for the first child. Finally it runs the service's
 * domain rule sync on its own thread. Links are handed to the WebView's client as the WebView
 * would hand them, and follow reads the result as either the title of a newly shown dialog or the
 * current view's URL. The tests compare what the screens show, and what the server stored, for
 * portal and page views, bookmarks, the video screen, the parent gate and its rule editing,
 * approved content and load errors.
 */
package com.weldanor.potati.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.youtube.player.YouTubePlayerView;
import com.weldanor.potati.security.adapter.pager.HomePagerAdapter;
import com.weldanor.potati.security.data.model.ChildUserVO;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.security.manager.ProxyManager;
import com.weldanor.potati.security.runnable.session.domain.DomainSystemRunnable;
import com.weldanor.potati.security.service.SecurityService;
import com.weldanor.potati.server.State;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

public class BrowserTest extends AppTest {

    /**
     * The screen's two WebViews, the page view and the portal; follow takes either one as the view
     * the link is followed in.
     */
    private static final int PAGE = R.id.webView, PORTAL = R.id.webView_portal;
    /**
     * The expected URLs are built on this base, so the server must answer on port 8089 of
     * localhost.
     */
    private static final String SITE = "http://localhost:8089/";

    /**
     * Kept as a controller so tests can pause, stop and restart the screen around the parent gate.
     */
    private ActivityController<ChildWebActivity> browser;
    /**
     * Taken from the home pager's adapter, in its order. Index 0 is the child whose browser is
     * opened, and both ids name the content form's checkboxes.
     */
    private ChildUserVO[] children;
    /**
     * Dialog titles read from resources before each test; follow's result is compared with them.
     */
    private String forbidden, unknown;

    @Before
    public void titles() {
        forbidden = app.getString(R.string.dialog_child_web_forbidden_title);
        unknown = app.getString(R.string.dialog_child_web_unknown_title);
    }

    /** App start to the children's home (the licence locks the browser), then Lea's browser opened as ChildHomeActivity does. */
    private ChildWebActivity browser() throws Exception {
        State.Account anne = server.createAccount("anne@example.com", "secret1", "Anne", "Martin", 1, "Rex");
        server.addChild(anne, "Lea", "Martin", 2, "2008-03-01");
        server.addChild(anne, "Tom", "Martin", 1, "2010-05-02");
        signIn("anne@example.com", "secret1");
        // After sign-in the app reaches HomeActivity, whose content view is a ViewPager whose
        // adapter holds the children.
        final ViewPager pager = (ViewPager) next(HomeActivity.class).findViewById(R.id.content_view);
        // Both the pager's adapter and the lock are set asynchronously, so the wait needs both
        // before the browser is built.
        waitFor("the licence lock", () -> pager.getAdapter() != null && ApplicationManager.getUserLocked() == ApplicationManager.LOCK_BROWSER);
        children = ((HomePagerAdapter) pager.getAdapter()).getChildren();
        // An explicit component in the app's package, with the child as a parcelable extra.
        Intent intent = new Intent().setClassName(app.getPackageName(), ChildWebActivity.class.getName());
        intent.putExtra("com.weldanor.potati.security.child.web.extra.CHILD", children[0]);
        // setup brings the screen to resumed; sync comes after it so the rules are in the database
        // before any link is followed.
        browser = Robolectric.buildActivity(ChildWebActivity.class, intent).setup();
        sync();
        return browser.get();
    }

    /** The service's rule sync: DomainSystemRunnable, then by its chain DomainUserRunnable when due (first time). */
    private static void sync() throws Exception {
        // The time is taken before the thread starts, so any date this sync writes is at or after
        // it.
        final long since = System.currentTimeMillis();
        // A user-rules date of 0 means the user rules were never fetched. Then the chain runs
        // DomainUserRunnable, and its date marks the end; on later syncs only the system date is
        // awaited.
        final boolean first = ApplicationManager.getDbInfo().getDateDomainsUser() == 0;
        // The runnable needs a created service, so a fresh one is built each time. It runs on a
        // plain thread, which backgroundWorkEnds later waits for.
        new Thread(new DomainSystemRunnable(Robolectric.buildService(SecurityService.class).create().get(), ApplicationManager.getDbInfo())).start();
        waitFor("the rules", () -> (first ? ApplicationManager.getDbInfo().getDateDomainsUser() : ApplicationManager.getDbInfo().getDateDomainsSystem()) >= since);
    }

    /** The child follows a link, as the WebView asks its client: the dialog shown, or the page. */
    private String follow(int view, String url) throws Exception {
        WebView webView = (WebView) browser.get().findViewById(view);
        // The latest dialog is kept first, so a dialog left from an earlier link is not taken as
        // this link's result.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        // Called directly, as the WebView calls its client on navigation; the app's client decides
        // what happens to the link.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Compared by identity, so only a new dialog counts. Otherwise the result is the URL of
        // whichever view is now current, which need not be the view the link was followed in.
        return dialog != before ? shadowOf(dialog).getTitle().toString() : browser.get().getCurrentWebView().getUrl();
    }

    /** Lets the views' animations run. */
    private static void idle() {
        // One second of looper time, the same span showsContent allows for fades.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    private String string(int id) {
        return app.getString(id);
    }

    private static void tap(android.app.Activity screen, int id) {
        // The buttons live in the action bar's custom view, not in the options menu, so they are
        // looked up there.
        screen.getActionBar().getCustomView().findViewById(id).performClick();
        idle();
    }

    private static void omnibar(android.app.Activity screen, String text, int action) {
        EditText omnibar = (EditText) screen.getActionBar().getCustomView().findViewById(R.id.omnibar_view);
        omnibar.setText(text);
        // The tests pass IME_ACTION_DONE for a search from the portal and IME_NULL for an address
        // typed in the parent's browser.
        omnibar.onEditorAction(action);
    }

    private void assertStored(String url) {
        // A screenshot counts as stored when its URL points under the server's /files/ path.
        assertTrue(url, url.startsWith(server.baseUrl + "/files/"));
    }

    private static void click(int button) {
        // Acts on the latest dialog, so callers must have just opened the one they mean.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
    }

    /** The child asks a parent about the page: the parent gate (LoginActivity, action 19). */
    private LoginActivity askParent() throws Exception {
        // The positive button of the refusal dialog asks for a parent. The browser is then paused
        // and stopped, as when the gate comes up over it.
        click(DialogInterface.BUTTON_POSITIVE);
        browser.pause().stop();
        LoginActivity gate = next(LoginActivity.class);
        // The gate must carry 19 in its ACTION extra; 0 is what a missing extra gives, so a
        // missing extra fails here.
        assertEquals(19, gate.getIntent().getIntExtra("com.weldanor.potati.security.login.extra.ACTION", 0));
        return gate;
    }

    private static void signInAt(LoginActivity gate, String password) {
        ((EditText) gate.findViewById(R.id.email)).setText("anne@example.com");
        ((EditText) gate.findViewById(R.id.password)).setText(password);
        // The click only starts the sign-in; callers wait for its outcome.
        gate.findViewById(R.id.sign_in_button).performClick();
    }

    /** The parent forbids the page (positive) or the domain (neutral). */
    private void forbid(AccountUserWebActivity parent, int button) throws Exception {
        // Toasts are cleared first so the success toast from an earlier forbid cannot end this
        // wait at once.
        ShadowToast.reset();
        menu(parent, R.id.action_account_user_web_forbidden);
        click(button);
        // Both buttons end with this same success toast.
        waitFor("the rule", () -> toast().equals(string(R.string.toast_account_user_web_success_domain)));
    }

    private static void leave(AccountUserWebActivity parent) throws Exception {
        menu(parent, R.id.action_account_user_web_close);
        click(DialogInterface.BUTTON_POSITIVE);
        // The close is confirmed in a dialog; the wait ends when the screen is finishing, however
        // long its closing work takes.
        waitFor("the user rules", parent::isFinishing);
    }

    @Test
    public void childBrowsesFromPortalUnderTheRules() throws Exception {
        ChildWebActivity web = browser();
        WebView portal = (WebView) web.findViewById(PORTAL);
        // The portal URL carries the session id from ProxyManager and the first child's id as
        // query parameters.
        assertEquals(SITE + "portal/?sid=" + ProxyManager.getSessionId() + "&child=" + children[0].id, portal.getUrl());

        omnibar(web, "red cars", EditorInfo.IME_ACTION_DONE);
        // The search goes through the portal: a space becomes +, the query follows the child
        // parameter, and more parameters come after it.
        assertTrue(portal.getUrl(), portal.getUrl().contains("&child=" + children[0].id + "&q=red+cars&"));

        // A link in the portal to the server's own page opens that page, so follow returns its
        // URL.
        assertEquals(SITE + "html/games", follow(PORTAL, SITE + "html/games"));
        // A link of the form potati|html|url, with each | percent-encoded as %7C, opens the URL it
        // carries in the page view.
        assertEquals(SITE + "html/stories", follow(PAGE, SITE + "potati%7Chtml%7C" + SITE + "html/stories"));
        // These two hosts give the two dialogs, so follow returns their titles instead of a URL.
        assertEquals(forbidden, follow(PAGE, "http://www.example.com/"));
        assertEquals(unknown, follow(PAGE, "http://www.arcade.test/"));
        // The unknown dialog is closed with its negative button before the toolbar is used.
        click(DialogInterface.BUTTON_NEGATIVE);

        // home shows the portal again; foreward then goes back to the page view and the last page
        // loaded there.
        tap(web, R.id.home);
        assertEquals(portal, web.getCurrentWebView());
        tap(web, R.id.foreward);
        assertEquals(SITE + "html/stories", web.getCurrentWebView().getUrl());
        // From the portal, a link to the page the hidden browser view holds shows that view again.
        tap(web, R.id.home);
        assertEquals(SITE + "html/stories", follow(PORTAL, SITE + "potati%7Chtml%7C" + SITE + "html/stories"));
    }

    @Test
    public void childBookmarksPageOnceWithItsThumbnail() throws Exception {
        // Bookmarks the page just opened from the portal.
        ChildWebActivity web = browser();
        follow(PORTAL, SITE + "html/games");
        // The same page is bookmarked twice: the first time succeeds, the second gets the
        // already-exists toast.
        for (final int toast : new int[] {R.string.toast_child_web_success_bookmark, R.string.toast_child_web_error_bookmark_exists}) {
            menu(web, R.id.action_child_web_bookmark);
            click(DialogInterface.BUTTON_POSITIVE);
            waitFor("the bookmark", () -> toast().equals(string(toast)));
        }
        // Lea is no longer on the account: the server's refusal is shown and the bookmark ends.
        server.accounts.get(0).children.removeIf(child -> child.id == children[0].id);
        menu(web, R.id.action_child_web_bookmark);
        click(DialogInterface.BUTTON_POSITIVE);
        // The wait also needs the dialog closed, so the refusal ends the bookmark rather than
        // leaving it pending.
        waitFor("the refusal", () -> toast().equals("No child " + children[0].id + " in this account.") && !ShadowDialog.getLatestDialog().isShowing());
        tap(web, R.id.home);
        // Going home after the refusal leaves javascript:location.reload() as the current view's
        // URL.
        assertEquals("javascript:location.reload()", web.getCurrentWebView().getUrl());
        // Only the first bookmark was stored; the duplicate and the refused one added nothing.
        assertEquals(1, server.accounts.get(0).bookmarks.size());
        State.Bookmark bookmark = server.accounts.get(0).bookmarks.get(0);
        assertEquals(SITE + "html/games", bookmark.url);
        assertEquals(children[0].id, bookmark.childId);
        assertStored(bookmark.screenshot);
    }

    @Test
    public void youtubeScreenPlaysEnlargesBookmarksAndGoesBack() throws Exception {
        browser();
        // A potati|youtube|id link starts ChildYoutubeActivity with that id instead of loading a
        // page.
        follow(PORTAL, SITE + "potati%7Cyoutube%7CabcdefghijK");
        ChildYoutubeActivity youtube = next(ChildYoutubeActivity.class);
        // The player view's player reports the video id the screen gave it.
        assertEquals("abcdefghijK", ((YouTubePlayerView.Player) ((YouTubePlayerView) youtube.findViewById(R.id.player)).getPlayer()).videoId);

        // Enlarging hides the action bar; the first back press only brings it back and leaves the
        // screen open.
        menu(youtube, R.id.action_child_youtube_enlarge);
        assertFalse(youtube.getActionBar().isShowing());
        youtube.onBackPressed();
        idle();
        assertTrue(youtube.getActionBar().isShowing() && !youtube.isFinishing());

        menu(youtube, R.id.action_child_youtube_bookmark);
        click(DialogInterface.BUTTON_POSITIVE);
        waitFor("the bookmark", () -> toast().equals(string(R.string.toast_child_web_success_bookmark)));
        // The bookmark stores the embed URL built from the video id, not the link that was
        // followed.
        assertEquals("http://www.youtube.com/embed/abcdefghijK", server.accounts.get(0).bookmarks.get(0).url);

        // backward in the action bar finishes the video screen.
        tap(youtube, R.id.backward);
        assertTrue(youtube.isFinishing());

        // A bad video id: the screen closes at once.
        follow(PORTAL, SITE + "potati%7Cyoutube%7Cbad");
        assertTrue(next(ChildYoutubeActivity.class).isFinishing());
    }

    @Test
    public void parentForbidsPageAndDomainForChild() throws Exception {
        browser();
        // The host is not under any rule, so the unknown dialog shows, and askParent answers it.
        assertEquals(unknown, follow(PAGE, "http://www.arcade.test/play"));
        final LoginActivity gate = askParent();
        // A wrong password keeps the gate open and sets an error on the password field.
        signInAt(gate, "wrong1");
        waitFor("the refusal", () -> ((EditText) gate.findViewById(R.id.password)).getError() != null);
        signInAt(gate, "secret1");
        AccountUserWebActivity parent = next(AccountUserWebActivity.class);
        // The parent's web screen opens at the page the child was refused.
        assertEquals("http://www.arcade.test/play", parent.getCurrentWebView().getUrl());
        // The last broadcast is the START event sent on the parent's sign-in; it must carry both
        // the parent and the child.
        Intent start = shadowOf(app).getBroadcastIntents().get(shadowOf(app).getBroadcastIntents().size() - 1);
        assertTrue(start.hasExtra("com.weldanor.potati.security.event.extra.PARENT") && start.hasExtra("com.weldanor.potati.security.event.extra.CHILD"));

        // First forbids the exact page, then types another address and forbids that address's
        // whole domain.
        forbid(parent, DialogInterface.BUTTON_POSITIVE);
        omnibar(parent, "shop.casino.test/cart", EditorInfo.IME_NULL);
        forbid(parent, DialogInterface.BUTTON_NEUTRAL);
        leave(parent);
        // The child's browser comes back to the front after the parent leaves, as it would from
        // the back stack.
        browser.restart().start().resume();

        // The page rule still matches play with a query added, but not another path on the same
        // host. The domain rule, made from shop.casino.test, also covers news.casino.test.
        assertEquals(forbidden, follow(PAGE, "http://www.arcade.test/play?level=2"));
        assertEquals(unknown, follow(PAGE, "http://www.arcade.test/about"));
        assertEquals(forbidden, follow(PAGE, "http://news.casino.test/"));
    }

    @Test
    public void parentApprovesContentThatOpensInChildBrowser() throws Exception {
        browser();
        String page = "http://127.0.0.1:8089/html/animals";
        follow(PAGE, page);
        signInAt(askParent(), "secret1");
        AccountUserWebActivity parent = next(AccountUserWebActivity.class);

        // The authorization item, once confirmed, opens the content form for the page the parent
        // is viewing.
        menu(parent, R.id.action_account_user_web_authorization);
        click(DialogInterface.BUTTON_POSITIVE);
        final AccountUserContentActivity form = next(AccountUserContentActivity.class);
        final EditText title = (EditText) form.findViewById(R.id.account_user_content_title);
        // The form fills its title in the background from the page's details, so the test waits
        // for non-empty text.
        waitFor("the page's details", () -> title.getText().length() > 0);
        assertEquals("animals", title.getText().toString());
        // An emptied title is refused, nothing sent.
        title.setText("");
        menu(form, R.id.action_account_user_content_submit);
        assertEquals(string(R.string.error_field_required), String.valueOf(title.getError()));
        assertEquals(string(R.string.toast_account_user_content_error_form), toast());
        title.setText("animals");
        ((CheckBox) form.findViewById(children[0].id)).setChecked(false);
        ((CheckBox) form.findViewById(children[1].id)).setChecked(false);
        // With both children unchecked, saving is refused with a toast and the form stays open;
        // the checkbox ids are the children's ids.
        menu(form, R.id.action_account_user_content_submit);
        assertTrue(ShadowToast.showedToast(string(R.string.toast_account_user_content_error_children)));

        ((CheckBox) form.findViewById(children[0].id)).setChecked(true);
        // With one child checked, the form saves and finishes.
        menu(form, R.id.action_account_user_content_submit);
        waitFor("the content", form::isFinishing);
        assertEquals(string(R.string.toast_account_user_content_success_save), toast());
        State.Content content = server.accounts.get(0).contents.get(0);
        assertEquals(page, content.source);
        // The child ids go to the server as a string; one checked child gives just its id.
        assertEquals(String.valueOf(children[0].id), content.childId);
        // The prefilled activity, left as the form shows it, goes back as it came.
        assertEquals(1, content.activityId);
        assertStored(content.screenshot);

        // The form's result is handed to the parent's screen by hand, with its request code, as
        // the system would, before the parent leaves.
        shadowOf(parent).callOnActivityResult(AccountUserContentActivity.REQUEST_USER_CONTENT, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        leave(parent);
        // The next time the child opens the browser, the approved page opens.
        ChildWebActivity reopened = Robolectric.buildActivity(ChildWebActivity.class, browser.get().getIntent()).setup().get();
        idle();
        assertEquals(page, reopened.getCurrentWebView().getUrl());
    }

    @Test
    public void rulesMatchHostsAndPathsAndTheStrictestWins() throws Exception {
        server.addRule("system", null, "fun.test", "*.fun.test", "*", 1, "");
        server.addRule("system", null, "fun.test", "www.fun.test", "casino/*", 0, "");
        int old = server.addRule("system", null, "old.test", "*.old.test", "*", 0, "").id;
        browser();
        assertEquals("http://www.fun.test/puzzles", follow(PORTAL, "http://www.fun.test/puzzles"));
        assertEquals(forbidden, follow(PORTAL, "http://www.fun.test/casino/poker"));
        assertEquals("http://www.fun.test/casinos", follow(PORTAL, "http://www.fun.test/casinos"));
        assertEquals(forbidden, follow(PORTAL, "http://www.old.test/a"));

        // Deactivating the rule on the server and syncing again removes it, so the old.test host
        // becomes unknown.
        server.deactivateRule(old);
        // The user rules are already dated, so this sync waits for the system date alone.
        sync();
        assertEquals(unknown, follow(PORTAL, "http://www.old.test/b"));
    }

    @Test
    public void loadErrorsAndBadLinksAreReported() throws Exception {
        browser();
        WebView page = (WebView) browser.get().findViewById(PAGE);
        // A potati|game|name link whose content is not available gives the unavailable toast.
        follow(PAGE, SITE + "potati%7Cgame%7Cchess");
        assertEquals(string(R.string.toast_error_content_unavailable), toast());
        // The host-lookup error gives the URL toast while a network is active. The first pass then
        // removes the active network, so the second pass gives the no-internet toast.
        for (int toast : new int[] {R.string.toast_error_internet_url, R.string.toast_error_internet}) {
            shadowOf(page).getWebViewClient().onReceivedError(page, WebViewClient.ERROR_HOST_LOOKUP, "host lookup", "http://www.wikipedia.org/");
            assertEquals(string(toast), toast());
            shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        }
    }
}
