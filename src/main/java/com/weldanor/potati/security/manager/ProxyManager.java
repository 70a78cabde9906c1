/*
 * Builds the server URLs the app opens or calls from string resources that hold one URL per mode.
 * initialize must run before any URL method, because each one reads resources through the saved
 * context. The mode picks the array row, and sessionId fills {sessionID} placeholders. Other
 * placeholders are filled from the child, the locale, a search query or a JSON package and method.
 */
package com.weldanor.potati.security.manager;

import android.content.Context;
import android.text.TextUtils;

import com.weldanor.potati.security.R;
import com.weldanor.potati.security.data.model.ChildUserVO;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

/**
 * Controller to manage Proxy URLs rendering of the application
 */
public class ProxyManager {
    /**
     * DEV and PROD also serve as indexes into each URL string array.
     */
    public static final int DEV = 0;
    public static final int PROD = 1;

    private static Context context;
    private static int mode = PROD;
    private static String sessionId = "";

    public static void initialize(Context context) {
        ProxyManager.context = context;
    }

    public static void initialize(Context context, int mode) {
        ProxyManager.context = context;
        ProxyManager.setMode(mode);
    }

    public static int getMode() {
        return mode;
    }

    public static void setMode(int mode) {
        // Any value other than PROD becomes DEV, so mode is always a valid index, 0 or 1.
        ProxyManager.mode = mode == PROD ? PROD : DEV;
    }

    public static String getSessionId() {
        return TextUtils.isEmpty(sessionId) ? "" : sessionId;
    }

    public static void setSessionId(String sessionId) {
        // Both null and empty become "", so the placeholder replacement never receives null.
        ProxyManager.sessionId = TextUtils.isEmpty(sessionId) ? "" : sessionId;
    }

    public static String getAdminUrl() {
        String[] urls = context.getResources().getStringArray(R.array.app_admin_url);
        String result = urls[mode];
        result = result.replace("{sessionID}", sessionId);
        // The locale goes in using its Locale.toString form, such as "en_US".
        result = result.replace("{locale}", Locale.getDefault().toString());
        return result;
    }

    public static String getAdminAccountUrl() {
        return new StringBuilder(getAdminUrl()).append(context.getString(R.string.app_admin_account_suffix)).toString();
    }

    public static String getChildPortalUrl(ChildUserVO child) {
        String result;
        String[] urls = context.getResources().getStringArray(R.array.app_child_home_url);
        result = urls[mode];

        result = result.replace("{sessionID}", sessionId);
        result = result.replace("{childId}", String.valueOf(child.id));
        return result;
    }

    public static String getPortalDomain() {
        String result;
        String[] urls = context.getResources().getStringArray(R.array.app_child_home_url);
        result = urls[mode];

        // Keeps the text up to and including "portal" and drops "/?" and what follows; for
        // example, "a/portal/?id=1" becomes "a/portal". The resource must contain "portal/?".
        return result.substring(0, result.indexOf("portal/?")+6);
    }

    public static String getChildSearchUrl(ChildUserVO child, String query) {
        String encodedQuery = "";
        // Underscores in the query stand for spaces, so "cat_videos" becomes "cat videos", which
        // is encoded as "cat+videos".
        String decodedQuery = query.replaceAll("_", " ");
        try {
            encodedQuery = URLEncoder.encode(decodedQuery, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String protectorLabel = "";
        try {
            // The label is the search action string with the decoded query inserted, then
            // URL-encoded as a whole.
            protectorLabel = URLEncoder.encode(context.getString(R.string.action_child_web_search).replace("{query}", decodedQuery), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        String result;
        String[] urls = context.getResources().getStringArray(R.array.app_child_search_url);
        result = urls[mode];

        result = result.replace("{sessionID}", sessionId);
        result =  result.replace("{childId}", String.valueOf(child.id));
        result =  result.replace("{label}", protectorLabel);
        result =  result.replace("{query}", encodedQuery);
        return result;
    }

    public static String getJsonUrl(String jsonPckg, String jsonMethod) {
        return getJsonUrl(jsonPckg, jsonMethod, false);
    }

    public static String getJsonUrl(String jsonPckg, String jsonMethod, boolean secure) {
        String result;
        // Only account/session methods use the secure endpoint
        secure = jsonMethod.equals("signIn") || jsonMethod.equals("signOut") || jsonMethod.equals("saveAccount");

        String[] urls = context.getResources().getStringArray(secure ? R.array.app_json_secure : R.array.app_json_normal);
        result = urls[mode];
        // The JSON parameter template is appended before {package} and {method} are filled, so
        // those placeholders may sit in either the base URL or the template.
        result = new StringBuilder(result).append(context.getString(R.string.app_json_param)).toString();
        result = result.replace("{package}", jsonPckg);
        result = result.replace("{method}", jsonMethod);

        return result;
    }
}
