package kr.evdevel.moonlittiles;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The host's part: Android starts MainActivity; here Robolectric does, with media info for the
 * app's sounds. The rest is what a player does: look at the screen, tap, press back.
 */
final class Host {
    private Host() {}

    /** The last app started, to pause and resume it as the system would. */
    static ActivityController<MainActivity> running;

    static MainActivity launch() {
        // Robolectric decodes no audio: the device would report each sound as playable.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // Kept so tests can pause the activity as the system would.
        running = Robolectric.buildActivity(MainActivity.class).setup();
        idle();
        return running.get();
    }

    /**
     * 20 ms of main looper time runs posted work and pending frames.
     */
    static void idle() { pass(20); }

    static void pass(long ms) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms)); }

    /** One drawn frame of a view: its pixels and each text with the point it was drawn at. */
    static final class Frame {
        final Bitmap bitmap;
        final List<String> texts = new ArrayList<>();
        final List<float[]> points = new ArrayList<>();
        Frame(View view) {
            // Full-size ARGB bitmap so pixel probes read what the view drew.
            bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap) {
                @Override public void drawText(String text, float x, float y, Paint paint) {
                    // Only this drawText overload is recorded; super still draws, so the bitmap
                    // matches the texts.
                    texts.add(text); points.add(new float[]{x, y}); super.drawText(text, x, y, paint);
                }
            });
        }
        /**
         * Substring match, so a label can be checked without its surrounding text.
         */
        boolean shows(String text) { return texts.stream().anyMatch(t -> t.contains(text)); }
    }

    static Frame frame(MainActivity activity) { return new Frame(activity.gameView); }

    /** Taps the drawn button whose label starts with the given text. */
    static void press(MainActivity activity, String label) {
        GameView view = activity.gameView;
        // Draws first because drawing rebuilds the button list the taps are matched against.
        Frame frame = frame(activity);
        for (int t = 0; t < frame.texts.size(); t++) {
            if (!frame.texts.get(t).startsWith(label)) continue;
            float[] p = frame.points.get(t);
            // Last to first, so the button drawn on top wins when bounds overlap.
            for (int i = view.buttons.size() - 1; i >= 0; i--) {
                RectF bounds = view.buttons.get(i).bounds;
                if (bounds.contains(p[0], p[1])) { touch(view, bounds.centerX(), bounds.centerY()); return; }
            }
        }
        throw new AssertionError("No button " + label + " in " + frame.texts);
    }

    static void touch(View view, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up at the same point and time make a tap, not a drag.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** The screen redraws after each change; a frame rebuilds the view's buttons. */
    static void tapTile(MainActivity activity, int id) {
        // A throwaway 1×1 canvas just refreshes the tile rects, which are indexed by tile id.
        activity.gameView.draw(new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)));
        RectF rect = activity.gameView.rects[id];
        touch(activity.gameView, rect.centerX(), rect.centerY());
    }

    /** Taps the first free pair. */
    static void matchPair(MainActivity activity) {
        int[] pair = activity.gameView.game.board.pairs().get(0);
        tapTile(activity, pair[0]);
        tapTile(activity, pair[1]);
    }

    /** Clears the board pair by pair, then draws the frame that pays the win. */
    static Frame solve(MainActivity activity) {
        // Capped at 200 pairs; pairs().get(0) throws if the board has no free pair.
        for (int i = 0; i < 200 && !activity.gameView.game.won; i++) matchPair(activity);
        // Time for the win to be shown before the frame is read.
        pass(600);
        return frame(activity);
    }

    static void click(MainActivity activity, String tag) {
        View view = activity.root.findViewWithTag(tag);
        assertNotNull("No view " + tag, view);
        view.performClick();
        idle();
    }

    static void back(MainActivity activity) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    static AlertDialog dialog() { return ShadowAlertDialog.getLatestAlertDialog(); }

    static String title() { return shadowOf(dialog()).getTitle().toString(); }

    static String message() { return shadowOf(dialog()).getMessage().toString(); }

    /** Where the app keeps its progress and options. */
    static SharedPreferences saved() {
        // Must match the preferences name the app writes to.
        return RuntimeEnvironment.getApplication().getSharedPreferences("moonlit-local", Context.MODE_PRIVATE);
    }

    static void answer(int button) { dialog().getButton(button).performClick(); idle(); }

    /** Every text shown on the open menu screen. */
    static String screen(MainActivity activity) {
        StringBuilder out = new StringBuilder();
        collect(activity.screen, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // Buttons and edit fields are TextViews too, so their labels are collected; texts are
        // separated by newlines.
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) collect(((ViewGroup) view).getChildAt(i), out);
    }

    /** Runs the main looper until the app's worker has answered. */
    static void until(BooleanSupplier done) throws InterruptedException {
        // Sleeps in real time because the worker runs on its own thread; idling between checks
        // runs its posted callbacks. Gives up after about 10 s.
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) { Thread.sleep(10); idle(); }
        if (!done.getAsBoolean()) throw new AssertionError("timed out");
    }
}
