/*
 * App-wide constants: the server root, the ids that mark the private team, the bookmark root
 * folder and the add entry, login provider names, request parameter keys, Open Graph meta names
 * and a package name. API_URL and SITE are the only fields that can be reassigned.
 */
package io.lanrilix.tm.browser.common;

public final class Common {

    /**
     * Server root of both network layers, always ending in one "/". Read once when this class
     * loads; assign it to point at another server later.
     */
    public static String API_URL = System.getProperty("tm.api.url", "https://api.service.example/").replaceFirst("/?$", "/");

    /**
     * Also the id that DBController.getMyInfo looks up and that TeamActivity falls back to after
     * leaving a team.
     */
    public static final String TMBR_PRIVATE_TEAM_ID = "private";
    public static final String TMBR_BOOKMARK_FOLDER_ROOT_ID = "0";
    public static final String TMBR_BOOKMAKR_ADD_ID = "add";

    public static final String PROVIDER_TM = "tm";
    public static final String PROVIDER_fb = "facebook";
    public static final String PROVIDER_g = "google";

    public static final String PARAM_PROVIDER = "provider";
    public static final String PARAM_DATA = "data";
    public static final String PARAM_U_NAME = "name";
    public static final String PARAM_U_EMAIL = "email";
    public static final String PARAM_U_ID = "id";
    public static final String PARAM_ACCESS_TOKEN = "access_token";

    /**
     * Property names of page meta tags in the Open Graph form.
     */
    public static final String META_NAME_NAME = "og:title";
    public static final String META_NAME_URL = "og:url";
    public static final String META_NAME_DESCRIPTION = "og:description";
    public static final String META_NAME_IMAGE = "og:image";
    public static final String META_NAME_TAG = "article:tag";

    public static final String PACKAGE_TM_FILEMANAGER = "io.lanrilix.tm.filemanager";

    public static String SITE = "";

    private Common() {
    }
}
