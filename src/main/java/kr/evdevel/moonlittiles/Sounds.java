/*
 * Loads eleven effect clips into a four-stream SoundPool and plays them by Effect, storing on/off
 * and volume in the same preferences file as the music. The load listener marks sample IDs ready.
 * play skips any effect that is not ready, is disabled, or has zero volume. played and lastEffect
 * record only plays that started a stream.
 */
package kr.evdevel.moonlittiles;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.util.SparseBooleanArray;

final class Sounds {
    enum Effect { UI, SELECT, DESELECT, MATCH, MISMATCH, BLOCKED, TIMEOUT, HINT, SHUFFLE, WIN, LOSE }
    private final SoundPool pool;
    /**
     * Sample IDs returned by load, indexed by Effect ordinal.
     */
    private final int[] ids = new int[Effect.values().length];
    private final SparseBooleanArray ready = new SparseBooleanArray();
    private final SharedPreferences preferences;
    private boolean enabled;
    private int volume;
    int played;
    Effect lastEffect;

    Sounds(Context context) {
        preferences = context.getSharedPreferences("moonlit-local", Context.MODE_PRIVATE);
        enabled = preferences.getBoolean("sound", true);
        volume = preferences.getInt("soundVolume", 75);
        pool = new SoundPool.Builder()
                .setMaxStreams(4)
                .setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_GAME)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
                .build();
        // Only status 0 marks a sample ready, so a clip that fails to load is never played.
        pool.setOnLoadCompleteListener((sound, id, status) -> {
            if (status == 0) ready.put(id, true);
        });
        // Load order matches the Effect ordinals
        int[] resources = {R.raw.sfx_ui, R.raw.sfx_select, R.raw.sfx_deselect, R.raw.sfx_match,
                R.raw.sfx_mismatch, R.raw.sfx_blocked, R.raw.sfx_timeout, R.raw.sfx_hint,
                R.raw.sfx_shuffle, R.raw.sfx_win, R.raw.sfx_lose};
        for (int i = 0; i < ids.length; i++) ids[i] = pool.load(context, resources[i], 1);
    }

    boolean enabled() { return enabled; }
    int volume() { return volume; }

    void setVolume(int value) {
        volume = value;
        preferences.edit().putInt("soundVolume", volume).apply();
        // The new volume applies only to later plays; autoPause stops streams that are already
        // playing.
        pool.autoPause();
    }
    /**
     * True only once every clip has loaded successfully.
     */
    boolean loaded() { return ready.size() == ids.length; }
    void toggle() { enabled = !enabled; preferences.edit().putBoolean("sound", enabled).apply(); if (!enabled) pool.autoPause(); }

    int play(Effect effect) {
        int id = ids[effect.ordinal()];
        if (!enabled || volume == 0 || !ready.get(id)) return 0;
        // Volume 75 gives gain 0.75 on both channels, with priority 1, no looping and normal rate.
        // SoundPool returns 0 when no stream starts.
        int stream = pool.play(id, volume / 100f, volume / 100f, 1, 0, 1f);
        if (stream != 0) { played++; lastEffect = effect; }
        return stream;
    }

    void pause() { pool.autoPause(); }
    void release() { pool.release(); }
}
