/*
 * Holds app-wide constants and the static MainActivity reference through which other classes reach
 * resources, theme, preferences and page navigation.
 */
package belnelix.com.segurphone;

public class SegurPhone
{
    public static final String APP_WS_NAMESPACE = "http://tempuri.org/";

    public static final String APP_WS_URL = "https://ws.service.example/WebService/Service.asmx";

    public static int VERSION_SENTINEL = 1;

    public static boolean DEBUG_MODE = false;

    /**
     * PageTour dereferences this without a null check, so it must be assigned before any page
     * runs.
     */
    public static MainActivity theApp = null;

    public static final String USER_PREFERENCES = "MyPreferences";
}
