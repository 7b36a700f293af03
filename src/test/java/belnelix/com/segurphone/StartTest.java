/*
 * Checks the two ways the app starts. With no stored account it goes from SPLASH to PORTADA once
 * the clock moves on, and with a stored account it goes straight to DOORS.
 */
package belnelix.com.segurphone;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest extends AppTest {
    @Test
    public void freshStartShowsSplashThenCoverPage() throws Exception {
        launch();
        assertEquals("SPLASH", page());
        idle(2100);
        waitForPage("PORTADA");
    }

    @Test
    public void registeredPhoneOpensDoorsWithCoverPageBeneath() throws Exception {
        storeAccount("+34600000003", "1", "2", "3", "4");
        launch();
        assertEquals("DOORS", page());
        // The single history entry is the cover page beneath DOORS, so back leads there and leaves
        // the history empty.
        assertEquals(1, app.pages.historyCount());
        pressBack();
        waitForPage("PORTADA");
        assertEquals(0, app.pages.historyCount());
    }
}
