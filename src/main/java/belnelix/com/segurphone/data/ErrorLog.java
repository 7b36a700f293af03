/*
 * Keeps an in-memory, process-wide list of the most recent errors, newest first and capped at
 * MAX_ITEMS, and renders it as text with one line per entry.
 */
package belnelix.com.segurphone.data;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class ErrorLog {
    public static final int MAX_ITEMS = 6;

    public static class Item {
        Date  date;
        int errorCode;
        String errorMessage;
    }

    private static ArrayList<Item> items = new ArrayList<Item>();

    public static void addError(int errorCode, String errorMessage) {
        Item item = new Item();
        item.date = new Date();
        item.errorCode = errorCode;
        item.errorMessage = errorMessage;
        // Once six entries are held, the oldest one, which sits at the end, is dropped so that
        // inserting at index 0 keeps the size at six.
        if (items.size() >= MAX_ITEMS) // Remove last
            items.remove(items.size()-1);
        items.add(0, item);
    }

    public static String getErrorLog() {
        String error_log = "";

        SimpleDateFormat sd = new SimpleDateFormat ("dd/MM HH:mm:ss");
        for (int i=0; i<items.size(); i++) {
            Item item = items.get(i);
            String line = "* " + sd.format(item.date) + ": " + item.errorCode + " (" + item.errorMessage + ")\n";
            error_log += line;
        }

        return error_log;
    }
}
