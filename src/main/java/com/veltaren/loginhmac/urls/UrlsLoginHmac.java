/*
 * Holds the server endpoints used by the login and profile requests. The full URLs join one host
 * with the /api/v1/ prefix, and the bare paths are meant to be appended to that prefix.
 */
package com.veltaren.loginhmac.urls;

public class UrlsLoginHmac {
    /**
     * Ends with an exact-match query on id, so callers append the user id straight to this string.
     */
    public static final String SERVER_USER_INFO_URL = "https://rides.example" + "/api/v1/userprofile/?id__exact=";
    public static final String SIGNUP_URL = "https://rides.example" + "/api/v1/cadastro/";
    public static final String LOGIN_URL = "https://rides.example" + "/api/v1/login/";
    public static final String LOGOUT_URL = "https://rides.example" + "/api/v1/logout/";
    public static final String USER_PROFILE_PATH = "userprofile/";
    public static final String SIGNUP_PATH = "cadastro/";
    public static final String LOGIN_PATH = "login/";
    public static final String LOGOUT_PATH = "logout/";
    public static final String CHANGE_PASSWORD_PATH = "user/change_password/";
    public static final String RECOVER_PASSWORD_PATH = "user/reset_password/";
    public static final String FACEBOOK_PROFILE_PATH = "cadastro/facebook_import_data/";
    /**
     * Built from the path constants above, so changing a path also changes its full URL.
     */
    public static final String RECOVER_PASSWORD_URL = "https://rides.example" + "/api/v1/" + RECOVER_PASSWORD_PATH;
    public static final String CHANGE_PASSWORD_URL = "https://rides.example" + "/api/v1/" + CHANGE_PASSWORD_PATH;
    public static final String FACEBOOK_PROFILE_URL = "https://rides.example" + "/api/v1/" + FACEBOOK_PROFILE_PATH;
    /**
     * Query fragment that asks for JSON; it has no leading separator, so callers add it.
     */
    public static final String LOGIN_DEFAULT_FORMAT = "format=json";
}
