package kr.evdevel.moonlittiles;

import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app as its host would (Robolectric stands in for Android) and saves what the screen
 * shows to target/moonlit-tiles.png. Run: mvn test -Dtest=Launcher
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi")
public class Launcher {
    /**
     * Saves whatever the decor view draws, so the picture shows the full window, not one view.
     */
    @Test public void start() throws Exception {
        Bitmap picture = new Host.Frame(Host.launch().getWindow().getDecorView()).bitmap;
        File file = new File("target/moonlit-tiles.png");
        // PNG is lossless, so Android ignores the quality argument of 100 here.
        try (FileOutputStream out = new FileOutputStream(file)) { picture.compress(Bitmap.CompressFormat.PNG, 100, out); }
        System.out.println("Screen saved to " + file.getAbsolutePath());
    }
}
