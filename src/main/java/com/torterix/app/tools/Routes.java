/*
 * Central constants for the server's base address and its relative endpoint paths. The base
 * address is read once, when the class is first initialised, from the api.base.url system
 * property, with a built-in fallback. Each path is written without a leading slash.
 * SOCKET_BASE_URL already ends with one, so appending a path to it gives exactly one separator,
 * e.g. SOCKET_BASE_URL + LOGIN ends in "/users/login".
 */
package com.torterix.app.tools;

public class Routes {
    /**
     * Captured during class initialisation, so setting the system property after this class has
     * loaded has no effect on the value.
     */
    public static final String BASE_URL = System.getProperty("api.base.url", "https://203.0.113.10:3300");
    public static final int ADMIN = 3;
    /**
     * The trailing slash is what lets the slash-free paths below be concatenated directly.
     */
    public static final String SOCKET_BASE_URL = BASE_URL + "/";
    public static final String LOGIN_WITH_GOOGLE = "users/google-login";
    public static final String LOGIN = "users/login";
    public static final String REGISTER = "users/register";
    public static final String SEND_OTP = "users/send-otp";
    public static final String GET_PROFILE = "users/me";
    public static final String UPDATE_PROFILE = "users/update-profile";
    public static final String CHANGE_PASSWORD = "users/change-password";
    public static final String USER_LIST = "users/list";
    public static final String LIST_PROFILES = "users/profiles";
    public static final String UPLOAD_IMAGE = "images/upload";
    //Gift
    public static final String LIST_GIFTS = "gifts/list";

    //Slider
    public static final String LIST_SLIDER = "sliders/list";

    //INTERESTS
    public static final String LIST_HOBBY = "hobbies/list";

    //Subscription
    public static final String LIST_PACKAGE = "packages/list";
    /**
     * Subscription paths share the packages/ and subscribe/ prefixes.
     */
    public static final String BUY_PACKAGE = "packages/buy";
    public static final String SUBSCRIBE_CONNECT = "subscribe/connect";
    public static final String EVENT_SUBSCRIBE_CALLBACK = "subscribe/callback";

    //Messages
    public static final String EVENT_MESSAGES = "dialog/messages";
    public static final String EVENT_START_DIALOG = "dialog/start";
    public static final String UPDATE_MESSAGE = "messages/update";
    public static final String EVENT_NEW_MESSAGE = "dialog/new-message";
    public static final String EVENT_DIALOGS = "dialog/list";
    public static final String EVENT_READ = "dialog/read";
    public static final String EVENT_ONLINE = "dialog/online";

    public static final String LIST_MESSAGES = "messages/list";
    public static final String LIST_MESSAGE_DIALOGS = "messages/dialogs";
    public static final String UN_READ_COUNT = "messages/unReadCount";
    public static final String SEND_MESSAGE = "messages/add";

}
