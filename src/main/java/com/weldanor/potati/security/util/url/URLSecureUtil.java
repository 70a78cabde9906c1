package com.weldanor.potati.security.util.url;

import android.content.Context;
import android.text.TextUtils;
import android.webkit.URLUtil;

import com.weldanor.potati.security.R;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class URLSecureUtil {
    public static final String POTATI_CHARSET = "UTF-8";

    public static final String[] POTATI_TYPES = {"html", "youtube", "videourl", "none"};

    public static final String POTATI_PREFIX = "/potati|";
    /**
     * Regex-escaped "|" for String.split.
     */
    public static final String POTATI_SEPARATOR = "\\|";

    public static final String[] ASSETS_SUFFIX = {".css", ".js", ".jpg", ".jpeg", ".png", ".gif", ".ttf"};

    public static final String[] PROTOCOLS = {"http://", "https://", "ftp://", "rtmp://"};

    /*
    The code below is used to retrieve youtube video id from url.
    */
    private static final String YOUTUBE_PATTERN = "(?<=watch\\?v=|/videos/|embed\\/)[^#\\&\\?]*";
    private static final int YOUTUBE_LENGTH = 11;

    public static String urlDecode(String url) {
        try {
            // "+" decodes to a space. If the charset is rejected, or a "%" is not followed by two
            // hex digits, the input is returned unchanged.
            url = URLDecoder.decode(url, POTATI_CHARSET);
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            e.printStackTrace();
        }

        return url;
    }

    public static String stripHashTagFromUrl(String url) {
        // A URL without "#" comes back whole.
        return url.indexOf("#") < 0 ? url : url.substring(0, url.indexOf("#"));
    }

    public static boolean isPotatiUrl(String url) {
        return url.contains(POTATI_PREFIX);
    }

    public static boolean isVideoUrl(String url) {
        return (url.contains("youtube") ||
                url.contains("dailymotion")) &&
                url.contains("embed");
    }

    public static boolean isVideoYoutubeUrl(String url) {
        return url.contains("youtube") &&
                url.contains("embed");
    }

    public static String getYoutubeID(String url) {
        if (!TextUtils.isEmpty(url)) {
            Pattern compiledPattern = Pattern.compile(YOUTUBE_PATTERN);
            Matcher matcher = compiledPattern.matcher(url);
            //If url includes the pattern, retrieve the Youtube code, and set it
            if(matcher.find()) {
                String id  = matcher.group();
                if (!TextUtils.isEmpty(id) && id.length() == YOUTUBE_LENGTH) {
                    return  id;
                }
            }
        }
        return null;
    }

    /**
     * The expected form is "/potati|type|value". Non-potati URLs come back unchanged. An unknown
     * type or fewer than three parts gives null.
     */
    public static String urlFromPotati(Context context, String url) {
        String result = null;

        if (isPotatiUrl(url)) {
            // The limit of 3 keeps any "|" inside the value intact. parts[0] holds everything
            // before the first "|".
            String[] parts = url.split(URLSecureUtil.POTATI_SEPARATOR, 3);

            if (parts.length > 2) {
                for (int i = 0; i < POTATI_TYPES.length; i++) {
                    if (parts[1].equals(POTATI_TYPES[i])) {
                        // Index 1 ("youtube") builds the URL from the resource template at the
                        // same index. The other types return the value as is.
                        return (i == 1) ? context.getResources().getStringArray(R.array.app_types_url)[i].replace("{value}", parts[2]) : parts[2]; // Youtube case
                    }
                }
            }
        } else {
            result = url;
        }

        return result;
    }

    /**
     * This method allows to remove any usual protocol from string
     * @param url
     * @return
     */
    public static String stringFromUrl(String url) {
        String result = url;
        for (int i = 0, nb = PROTOCOLS.length; i < nb; i++) {
            // Removes each protocol wherever it appears, not only at the start.
            result = result.replace(PROTOCOLS[i], "");
        }
        return result;
    }

    /**
     * This method allows to guess if an url is a real url or a research query.
     * The method assume that any query cannot contain suffix '.' for extension
     * in case there are no space in the query
     * @param url
     * @return
     */
    public static boolean guessIsSearchQuery(String url) {
        // "cats" and "a b.com" count as queries, while "example.com" does not.
        return url.contains(" ") || !url.contains(".");
    }

    public static boolean isAssetUrl(String url) {
        if (URLUtil.isDataUrl(url)) {
           return true;
        }

        Locale l = Locale.getDefault();

        boolean isAsset = false;

        // The query string is cut before the suffix check, so "x.PNG?v=2" is an asset.
        String urlb = url.toLowerCase(l);

        if (urlb.contains("?")) {
            urlb = urlb.substring(0, urlb.indexOf("?"));
        }

        for (String suffix: ASSETS_SUFFIX) {
            if (urlb.endsWith(suffix)) {
                return true;
            }
        }

        return isAsset;
    }


    /**
     * Provides a string that represents the host of the return an empty
     * string if the url is null or a blank string.
     * example : getHost(url) of http://www.google.com.hk
     * should return "www.google.com.hk"
     * @param url raw url given by user input
     * @return host of the url, return "" if url is null or length = 0
     */
    public static String getHost(String url) {
        if (url == null || url.length() == 0) {
            return "";
        }

        int doubleslash = url.indexOf("//");
        if (doubleslash == -1) {
            doubleslash = 0;
        } else {
            doubleslash += 2;
        }
        int end = url.indexOf('/', doubleslash);
        end = end >= 0 ? end : url.length();

        return url.substring(doubleslash, end);
    }

    /**
     * get the domain of a url, made of the last two labels of its host,
     * for example, return : facebook.com for https://www.facebook.com/props/home.php#iMonkey
     * @param url
     * @return domain of the url
     */
    public static String getDomain(String url){
        String host = getHost(url);
        int index = 0;
        int pre = host.indexOf('.');
        int cur = host.lastIndexOf('.');
        while(pre < cur){
            index = pre + 1;
            pre = host.indexOf('.', index);
        }
        if(index > 0){
            host = host.substring(index);
        }
        return host;
    }


    /**
     * subdomain is the host without url. For example the subdomain "www" is given for "https://www.facebook.com/props/home.php#iMonkey"
     * @param url url
     * @return return String of subdomain, could be empty String if there is no subdomain
     */
    public static String getSubDomain(String url) {
        String domain = getDomain(url);
		String host = getHost(url);
        return domain.equals(host) ? "" : host.replace("." + domain, "");
    }

    /**
     * get the page of the url
     * @param path : url
     * @return page of the url, return "" if the url has no path
     */
    public static String getPage(String path) {
        int length = path.length();

        int doubleslash = path.indexOf("//");
        if (doubleslash == -1) {
            doubleslash = 0;
        } else {
            doubleslash += 2;
        }

        int begin = path.indexOf('/', doubleslash);
        // A path starting with "/" and no scheme also gives "", because its first slash is at 0.
        if (begin <= 0 || begin >= length) {
            return "";
        }
        begin += 1;
        int end = path.indexOf('?', begin);
        end = end >= 0 ? end : path.length();
        return path.substring(begin, end);
    }
}
