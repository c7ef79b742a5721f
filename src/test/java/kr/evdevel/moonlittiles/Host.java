package kr.evdevel.moonlittiles;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The host's part: Android starts MainActivity; here Robolectric does, with media info for the app's sounds. */
final class Host {
    private Host() {}

    static MainActivity launch() {
        // Robolectric decodes no audio: the device would report each sound as playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
