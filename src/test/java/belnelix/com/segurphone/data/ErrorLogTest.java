/*
 * Checks the error log's cap and order: newest entry first, oldest dropped once MAX_ITEMS is
 * exceeded.
 */
package belnelix.com.segurphone.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class ErrorLogTest {
    @Test
    public void keepsTheNewestErrorsFirst() {
        for (int i = 1; i <= ErrorLog.MAX_ITEMS + 2; i++) ErrorLog.addError(-i, "error " + i);
        String[] lines = ErrorLog.getErrorLog().split("\n");
        assertEquals(ErrorLog.MAX_ITEMS, lines.length);
        // The expected lines pin MAX_ITEMS at 6: of 8 errors the newest, -8, comes first, and
        // errors 1 and 2 are dropped, leaving -8 down to -3.
        assertTrue(lines[0], lines[0].matches("\\* \\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d: -8 \\(error 8\\)"));
        assertTrue(lines[ErrorLog.MAX_ITEMS - 1].endsWith(": -3 (error 3)"));
    }
}
