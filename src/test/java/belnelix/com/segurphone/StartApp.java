package belnelix.com.segurphone;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import belnelix.com.segurphone.remote.BLEOpenDoorCommand;

import java.io.FileOutputStream;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import stubs.DoorStub;

/**
 * The start command (README), not a test: runs MainActivity under Robolectric with the
 * web-service stand-in and door 1 in range, lets the clock pass the splash, saves the screen as
 * target/screen.png and prints the page shown. The test command leaves it out.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {
    @Test
    public void start() throws Exception {
        givePhoneBluetooth();
        new DoorStub(1, new int[]{1, 2, 3, 4}, BLEOpenDoorCommand.MK1, BLEOpenDoorCommand.MK2).putInRange();
        launch();
        idle(Long.getLong("start.millis", 3000));
        View screen = app.getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(shot));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Page shown: " + page() + " (screen saved to target/screen.png)");
    }
}
