/*
 * Holds mutable static strings for book images. The PNG root is built by appending a fixed path to
 * the static server root that KRClient.serverURL gives at class load, so the base must be declared
 * first.
 */
package co.velvovex.klassroom.sdk.klassbook;

import co.velvovex.klassroom.sdk.klassroom.KRClient;

public class KRBookConstants {

    public static String BASE_SERVER_ROOT_URL = KRClient.serverURL("/static", "https://static.photobook.example");
    public static String PNG_EXTENSION = ".png";
    public static String SVG_EXTENSION = ".svg";
    public static String PNG_SERVER_ROOT_URL = BASE_SERVER_ROOT_URL + "/klassbook/photobook-img/";
    public static String SVG_BASE_64_EXTENSION = "data:image/svg+xml;base64,";

}
