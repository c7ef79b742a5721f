/*
 * Plays one looping background track and stores its on/off flag and volume in private preferences.
 * The volume is divided by 100 to give player gain. Every change goes through update, which plays
 * only while the activity is in the foreground, music is enabled and volume is above zero.
 * foreground starts false, so nothing plays until onResume.
 */
package kr.evdevel.moonlittiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

final class Music {
    private final SharedPreferences preferences;
    private final MediaPlayer player;
    private boolean enabled;
    private int volume;
    private boolean foreground;

    Music(Context context) {
        preferences = context.getSharedPreferences("moonlit-local", Context.MODE_PRIVATE);
        enabled = preferences.getBoolean("music", true);
        volume = preferences.getInt("musicVolume", 35);
        player = MediaPlayer.create(context, R.raw.bgm_moonlit_garden);
        // MediaPlayer.create returns null when the track cannot be opened, and construction fails
        // instead of keeping a null player.
        if (player == null) throw new IllegalStateException("Background music could not be opened");
        player.setLooping(true);
        player.setVolume(volume / 100f, volume / 100f);
    }

    boolean enabled() { return enabled; }
    int volume() { return volume; }
    boolean playing() { return player.isPlaying(); }
    void toggle() { enabled = !enabled; preferences.edit().putBoolean("music", enabled).apply(); update(); }
    /**
     * A value of 35 gives gain 0.35 on both channels; 0 makes update pause playback.
     */
    void setVolume(int value) { volume = value; preferences.edit().putInt("musicVolume", volume).apply(); player.setVolume(volume / 100f, volume / 100f); update(); }
    void onResume() { foreground = true; update(); }
    void onPause() { foreground = false; update(); }

    private void update() {
        if (foreground && enabled && volume > 0) {
            if (!player.isPlaying()) player.start();
        } else if (player.isPlaying()) player.pause();
    }

    void release() { player.release(); }
}
