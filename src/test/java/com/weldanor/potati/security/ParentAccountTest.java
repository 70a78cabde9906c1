/*
 * Covers the parent flows: sign-in, account creation, routing on restart, a lost password,
 * quitting through the gate, each gated action, and the default-home offer. Helpers fill login
 * forms and wait either for the progress view to go away or for a new dialog. restart resets
 * ApplicationManager and launches MainActivity again, as a new process would. The tests read the
 * JSON server's list of call names to tell which requests went out. In two places `synchronized
 * (server)` surrounds pausing a screen while its server answer is pending.
 */
package com.weldanor.potati.security;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.weldanor.potati.security.data.model.PotatiUserVO;
import com.weldanor.potati.security.data.provider.InfoProvider;
import com.weldanor.potati.security.manager.ApplicationManager;
import com.weldanor.potati.server.JsonServer;
import com.weldanor.potati.server.State;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

public class ParentAccountTest extends AppTest {

    private static final String ANNE = "anne@example.com";
    /**
     * The gate reads its request code from this extra; the tests put it there or read it back.
     */
    private static final String GATE_ACTION = "com.weldanor.potati.security.login.extra.ACTION";

    /**
     * The account has no children unless a test adds them.
     */
    private State.Account anne() {
        return server.createAccount(ANNE, "secret1", "Anne", "Martin", 2, "Rex");
    }

    /**
     * The list holds the names of the requests the server received. Tests clear it before a step
     * so that contains checks only that step.
     */
    private static List<String> calls() {
        return JsonServer.ensureStarted().calls;
    }

    private String text(int id) {
        return app.getString(id);
    }

    private static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /**
     * Null when the view has no error set.
     */
    private static String error(Activity screen, int id) {
        CharSequence e = ((TextView) screen.findViewById(id)).getError();
        return e == null ? null : e.toString();
    }

    /** Fills a login form (the parent login or the parent gate), presses sign in. */
    private static void submitLogin(Activity form, String email, String password) {
        type(form, R.id.email, email);
        type(form, R.id.password, password);
        form.findViewById(R.id.sign_in_button).performClick();
    }

    /** Waits for the login form's answer: its progress view gone. */
    private static void settled(final Activity form) throws Exception {
        // A request is over once the progress view is no longer visible, whether it ended in
        // success or in an error.
        waitFor("answer", () -> form.findViewById(R.id.progress_view).getVisibility() != View.VISIBLE);
    }

    /** The next dialog that comes up. */
    private static AlertDialog dialog() throws Exception {
        // Remembers the dialog already showing, so only a different dialog ends the wait. An
        // earlier dialog is never returned again.
        final AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != shown);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private AccountLoginActivity loginForm() throws Exception {
        Robolectric.buildActivity(MainActivity.class).setup();
        return next(AccountLoginActivity.class);
    }

    /** A new process starts the app. */
    private static void restart() {
        ApplicationManager.reset();
        Robolectric.buildActivity(MainActivity.class).setup();
    }

    @Test
    public void parentSignsInToAccountHome() throws Exception {
        anne();
        AccountLoginActivity login = loginForm();

        // Empty fields are refused before any call, a wrong password by the server.
        submitLogin(login, "", "");
        assertEquals(text(R.string.error_field_required), error(login, R.id.email));
        assertEquals(text(R.string.error_field_required), error(login, R.id.password));
        // Empty fields stop the form before any request, so the server never sees signIn.
        assertFalse(calls().contains("signIn"));
        submitLogin(login, ANNE, "wrong12");
        settled(login);
        assertEquals(text(R.string.error_incorrect_password), error(login, R.id.password));
        assertEquals(text(R.string.toast_error_login), toast());
        // After a refusal the form shows its content again rather than the progress view.
        assertTrue(showsContent(login));

        submitLogin(login, ANNE, "secret1");
        AccountHomeActivity home = next(AccountHomeActivity.class);
        assertEquals(ANNE, ApplicationManager.getLogin().login);
        // The account read back from the device keeps the server's terms validation.
        assertTrue(((PotatiUserVO) home.getIntent().getParcelableExtra(AccountHomeActivity.EXTRA_USER)).lastCguValidation);
    }

    @Test
    public void parentCreatesAccount() throws Exception {
        // The create-account menu of the login form opens the account form.
        menu(loginForm(), R.id.action_account_login_create);
        final AccountUserActivity form;
        // A pause (the screen turned off) while the questions or the terms load loses neither.
        synchronized (server) { // the server answers after the pause
            form = next(AccountUserActivity.class);
            leaveAndComeBack(form);
        }
        // The secret-question spinner gets its adapter only once the questions have loaded.
        waitFor("questions", () -> ((Spinner) form.findViewById(R.id.account_user_secretquestion)).getAdapter() != null);

        // An empty form is refused, each field showing its error.
        menu(form, R.id.action_account_user_submit);
        assertEquals(text(R.string.toast_account_user_error_form), toast());
        // Fields and values line up by index. On the empty form the first seven fields show the
        // required-field error and the confirmation shows none.
        int[] fields = {R.id.account_name, R.id.account_user_lastName, R.id.account_user_firstName, R.id.account_user_nickName,
                R.id.account_user_email, R.id.account_user_password, R.id.account_user_answer, R.id.account_user_password_confirm};
        // The email is malformed and the confirmation does not match on purpose, so the next
        // submit tests those two checks.
        String[] values = {"Martin family", "Martin", "Anne", "Nan", "anne.example.com", "secret1", "Rex", "secret2"};
        for (int i = 0; i < fields.length; i++) {
            assertEquals(i < 7 ? text(R.string.error_field_required) : null, error(form, fields[i]));
            type(form, fields[i], values[i]);
        }
        // So are a bad email and an unmatched confirmation, the other fields being right.
        menu(form, R.id.action_account_user_submit);
        assertEquals(text(R.string.error_invalid_email), error(form, R.id.account_user_email));
        assertEquals(text(R.string.error_incorrect_password_match), error(form, R.id.account_user_password_confirm));
        shadowOf(Looper.getMainLooper()).idle();
        // A form refused locally opens no terms dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // The good form offers the legal terms; their first row opens the terms page (getCguUrl).
        type(form, R.id.account_user_email, ANNE);
        type(form, R.id.account_user_password_confirm, "secret1");
        menu(form, R.id.action_account_user_submit);
        synchronized (server) {
            // Item 0 of the terms dialog opens the legal terms page while the form is paused.
            shadowOf(dialog()).clickOnItem(0);
            leaveAndComeBack(form);
        }
        WebView terms = (WebView) next(AccountLegalsActivity.class).findViewById(R.id.webView);
        // The terms page loads the server's /cgu/ address.
        assertEquals(server.baseUrl + "/cgu/", shadowOf(terms).getLastLoadedUrl());
        assertTrue(showsContent(form));

        // Accepting sends the account; the session and account load land on the account home.
        menu(form, R.id.action_account_user_submit);
        // Confirming the dialog sends the account; the server then holds it under the form's
        // account name.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(AccountHomeActivity.class);
        assertEquals("Martin family", server.findParent(ANNE).account.name);
        assertEquals(ANNE, ApplicationManager.getParent().email);
    }

    @Test
    public void restartRoutesByAccountAgeAndNetwork() throws Exception {
        anne();
        submitLogin(loginForm(), ANNE, "secret1");
        next(AccountHomeActivity.class);

        // Account loaded less than 4 hours ago (111): the session chain runs again, no account load.
        calls().clear();
        // Only the process state is reset; the stored login and info row survive.
        restart();
        next(AccountHomeActivity.class);
        assertTrue(calls().contains("setLocale"));
        assertFalse(calls().contains("getUserInfo"));
        // The session the device holds is known to the server.
        assertNotNull(server.session(ApplicationManager.getLogin().getSessionId()));

        // Loaded 5 hours ago (112): the account is loaded again.
        ContentValues info = new ContentValues();
        // Row id 1 is overwritten with dateAccount set 5 × 3600 × 1000 = 18,000,000 ms in the
        // past.
        info.put("id", 1);
        info.put("dateAccount", System.currentTimeMillis() - 5 * 3600 * 1000L);
        app.getContentResolver().insert(InfoProvider.CONTENT_URI, info);
        restart();
        next(AccountHomeActivity.class);
        assertTrue(calls().contains("getUserInfo"));

        // Offline (111), with no login held, the parent login form checks the stored login.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        restart();
        AccountLoginActivity login = next(AccountLoginActivity.class);
        // Offline, a wrong password and an unknown email are both refused from the stored login,
        // and the right password opens the account home.
        submitLogin(login, ANNE, "wrong12");
        settled(login);
        assertEquals(text(R.string.error_incorrect_password), error(login, R.id.password));
        assertTrue(showsContent(login));
        submitLogin(login, "bob@example.com", "secret1");
        settled(login);
        assertEquals(text(R.string.error_unknown_email), error(login, R.id.email));
        submitLogin(login, ANNE, "secret1");
        next(AccountHomeActivity.class);
    }

    @Test
    public void lostPasswordSetsNewOne() throws Exception {
        anne();
        AccountLoginActivity login = loginForm();
        // An unknown email is refused on the login form itself, and the password screen never
        // opens.
        type(login, R.id.email, "bob@example.com");
        login.findViewById(R.id.password_button).performClick();
        settled(login);
        assertEquals(text(R.string.error_unknown_email), error(login, R.id.email));
        assertTrue(showsContent(login));

        type(login, R.id.email, ANNE);
        login.findViewById(R.id.password_button).performClick();
        final AccountUserPasswordActivity form = next(AccountUserPasswordActivity.class);
        // The question text fills in once it has loaded.
        waitFor("question", () -> ((TextView) form.findViewById(R.id.account_user_password_secretquestion)).length() > 0);

        // Unmatched new passwords, then a wrong answer, are refused.
        type(form, R.id.account_user_answer, "Rex");
        type(form, R.id.account_user_password, "newpass1");
        type(form, R.id.account_user_password_confirm, "newpass2");
        menu(form, R.id.action_account_user_password_submit);
        assertEquals(text(R.string.error_incorrect_password_match), error(form, R.id.account_user_password_confirm));
        TextView status = (TextView) form.findViewById(R.id.progress_view_message);
        // The status message is not the check message, so the mismatch was refused before any
        // check began.
        assertNotEquals(text(R.string.status_account_user_password_check), status.getText().toString());
        // Max is the wrong answer, since the account was created with Rex.
        type(form, R.id.account_user_answer, "Max");
        type(form, R.id.account_user_password_confirm, "newpass1");
        menu(form, R.id.action_account_user_password_submit);
        waitFor("answer", () -> error(form, R.id.account_user_answer) != null);
        assertEquals(text(R.string.error_answer_test), error(form, R.id.account_user_answer));
        assertTrue(showsContent(form));

        // The right answer sets the new password and signs in with it.
        type(form, R.id.account_user_answer, "rex");
        menu(form, R.id.action_account_user_password_submit);
        waitFor("done", form::isFinishing);
        assertEquals("newpass1", server.findParent(ANNE).password);
        // The form's result is handed to the login screen explicitly, and the login screen then
        // signs in with the new password.
        shadowOf(login).receiveResult(form.getIntent(), shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        next(AccountHomeActivity.class);
        assertEquals("newpass1", ApplicationManager.getLogin().password);
    }

    /** A parent whose account has a child signs in: the children home comes up, no parent held. */
    private HomeActivity childrenHome() throws Exception {
        // Adding a child to the account makes sign-in lead to the children home instead of the
        // account home.
        server.addChild(anne(), "Lea", "Martin", 2, "2015-03-07");
        submitLogin(loginForm(), ANNE, "secret1");
        HomeActivity home = next(HomeActivity.class);
        assertNull(ApplicationManager.getParent());
        return home;
    }

    /** Opens the parent gate for an action, as its callers do. */
    private LoginActivity gate(int action, Intent extras) {
        // Any extras are merged onto the intent that carries the request code.
        Intent intent = new Intent(app, LoginActivity.class).putExtra(GATE_ACTION, action);
        return Robolectric.buildActivity(LoginActivity.class, extras == null ? intent : intent.putExtras(extras)).setup().get();
    }

    @Test
    public void parentQuitsThroughGate() throws Exception {
        HomeActivity home = childrenHome();

        // Close from the home menu and a long back press open the gate for closing.
        menu(home, R.id.action_home_close);
        // Both the close menu and a long press of back open the gate with code 12.
        assertEquals(12, shadowOf(app).getNextStartedActivity().getIntExtra(GATE_ACTION, 0));
        home.onKeyLongPress(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        LoginActivity gate = next(LoginActivity.class);
        assertEquals(12, gate.getIntent().getIntExtra(GATE_ACTION, 0));

        submitLogin(gate, ANNE, "secret1");
        final MainActivity main = next(MainActivity.class);
        // Each poll runs 100 ms of handlers, so delayed work runs until MainActivity finishes.
        waitFor("finish", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return main.isFinishing();
        });
        assertTrue(calls().contains("signOut"));
        // Both launcher aliases end up disabled.
        for (int alias : new int[] {R.string.app_alias, R.string.app_alias_bis}) {
            assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
                    app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, text(alias))));
        }
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        // The last broadcast is the service stop action.
        assertEquals("com.weldanor.potati.security.event.action.STOP", sent.get(sent.size() - 1).getAction());
        assertNull(ApplicationManager.getLogin());
        assertFalse(ApplicationManager.isQuit());
        // Quitting ends by starting a HOME intent.
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void parentGateOpensEachActionScreen() throws Exception {
        HomeActivity home = childrenHome();
        server.createAccount("bob@example.com", "secret2", "Bob", "Durand", 1, "Max");

        // A parent of another account is refused.
        LoginActivity refused = gate(LoginActivity.REQUEST_LOGIN_FOR_ACCOUNT_HOME, null);
        submitLogin(refused, "bob@example.com", "secret2");
        waitFor("refusal", () -> text(R.string.toast_error_incorrect_parent).equals(toast()));
        assertEquals(text(R.string.error_incorrect_login), error(refused, R.id.password));
        assertTrue(showsContent(refused));
        assertNull(ApplicationManager.getParent());

        PotatiUserVO user = home.getIntent().getParcelableExtra(HomeActivity.EXTRA_USER);
        Intent web = new Intent().putExtra("com.weldanor.potati.security.browser.extra.URL", "http://example.com/page")
                .putExtra("com.weldanor.potati.security.account.user.web.extra.CHILD", user.children.get(0));
        // Each row holds a request code, the screen it must open and optional extras; only code 19
        // needs the web extras.
        Object[][] walk = {{14, AccountHomeActivity.class, null}, {13, HomeActivity.class, null}, {15, AccountWebActivity.class, null},
                {16, AccountChildActivity.class, null}, {17, AccountTimeActivity.class, null}, {18, HomeActivity.class, null},
                {19, AccountUserWebActivity.class, web}};
        // Set to 600 before the walk; by the end it must be 0.
        ApplicationManager.setChildSessionTime(600);
        for (Object[] step : walk) {
            LoginActivity gate = gate((Integer) step[0], (Intent) step[2]);
            submitLogin(gate, ANNE, "secret1");
            // next must return the expected class, and that screen must not be finishing.
            Activity screen = next(((Class<?>) step[1]).asSubclass(Activity.class));
            assertFalse(step[0] + " opened", screen.isFinishing());
            // The account home must finish loading and show its content.
            if (screen instanceof AccountHomeActivity) {
                assertTrue(showsContent(loaded((AccountHomeActivity) screen)));
            }
            // The parent is loaded once (key 16), then held; browsing for a child holds the child instead.
            assertNotNull(step[0] + " parent", step[0].equals(19) ? ApplicationManager.getChild() : ApplicationManager.getParent());
        }
        assertEquals(0, ApplicationManager.getChildSessionTime());
    }

    @Test
    public void defaultHomeIsOffered() throws Exception {
        anne();
        // Another launcher answers HOME, as on a device.
        ComponentName launcher = new ComponentName("com.example.launcher", "com.example.launcher.Home");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter home = new IntentFilter(Intent.ACTION_MAIN);
        home.addCategory(Intent.CATEGORY_HOME);
        home.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, home);

        // Refusing logs out.
        submitLogin(loginForm(), ANNE, "secret1");
        next(MainActivity.class);
        // Cancelling the offer signs out, clears the login and shows the alias-rejected toast.
        dialog().cancel();
        waitFor("logout", () -> calls().contains("signOut") && ApplicationManager.getLogin() == null);
        assertEquals(text(R.string.toast_main_alias_rejected), toast());

        // Accepting keeps the alias enabled and goes home.
        Robolectric.buildActivity(MainActivity.class).setup();
        // Accepting the offer starts HOME and leaves app_alias enabled.
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(app).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, text(R.string.app_alias))));
    }
}
