/*
 * Runs the game as a full-screen activity whose FrameLayout root holds the GameView and, at most,
 * one MenuScreen overlay. Opening a page pushes the current page name onto the screens stack and
 * hides and suspends the game view. backScreen rebuilds pages from that stack until it is empty,
 * then shows the game again. Lifecycle callbacks pass pause, resume and teardown on to the sound,
 * music and updater objects. Window insets, including display cutouts, become padding on the game
 * view and on any open screen.
 */
package kr.evdevel.moonlittiles;

import android.app.Activity;
import android.app.AlertDialog;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.widget.FrameLayout;

import java.util.ArrayDeque;

public class MainActivity extends Activity {

    GameView gameView;
    Store store;
    MenuScreen screen;
    Sounds sounds;
    Music music;
    AppUpdater updater;
    final ArrayDeque<String> screens = new ArrayDeque<>();
    FrameLayout root;

    @Override public void onCreate(Bundle s){super.onCreate(s);
        // On Android P and later, the window may draw into short-edge cutouts. Store is built
        // before GameView because it is passed to it.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P){ WindowManager.LayoutParams p=getWindow().getAttributes(); p.layoutInDisplayCutoutMode=WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES; getWindow().setAttributes(p);}        store=new Store(this); sounds=new Sounds(this); music=new Music(this); gameView=new GameView(this,store); updater=new AppUpdater(this);
        root=new FrameLayout(this); root.addView(gameView); setContentView(root); setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // System bars are hidden, and a swipe shows them only briefly; older versions get the same
        // effect through immersive-sticky flags.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.R){ getWindow().setDecorFitsSystemWindows(false); WindowInsetsController c=getWindow().getInsetsController(); if(c!=null){c.hide(WindowInsets.Type.systemBars());c.setSystemBarsBehavior(WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);}}else getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY|View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_FULLSCREEN);
        // Each side takes the larger of the system inset and the cutout's safe inset, so a 24px
        // status bar beside an 80px top cutout gives 80px top padding. The insets are returned
        // unconsumed.
        root.setOnApplyWindowInsetsListener((v,insets)->{int l=insets.getSystemWindowInsetLeft(),tp=insets.getSystemWindowInsetTop(),r=insets.getSystemWindowInsetRight(),b=insets.getSystemWindowInsetBottom(); if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.P&&insets.getDisplayCutout()!=null){l=Math.max(l,insets.getDisplayCutout().getSafeInsetLeft());r=Math.max(r,insets.getDisplayCutout().getSafeInsetRight());tp=Math.max(tp,insets.getDisplayCutout().getSafeInsetTop());b=Math.max(b,insets.getDisplayCutout().getSafeInsetBottom());}gameView.setPadding(l,tp,r,b); if(screen!=null)screen.insets(l,tp,r,b);return insets;});
    }
    private void startGame(long seed,int d){gameView.start(seed,Board.Difficulty.values()[d]);}

    @Override protected void onPause(){super.onPause();gameView.suspend();sounds.pause();music.onPause();updater.pause();}
    @Override protected void onDestroy(){sounds.release();music.release();updater.close();super.onDestroy();}
    @Override protected void onResume(){super.onResume();if(gameView!=null)gameView.resetClock();if(music!=null)music.onResume();updater.resumeInstall();}
    /**
     * Back first closes the top screen, then leaves the app when there is no game or the home view
     * shows, then returns home from a finished game, and otherwise opens the pause menu.
     */
    @Override public void onBackPressed(){if(screen!=null){backScreen();return;}if(gameView.game==null||gameView.home){super.onBackPressed();return;}if(gameView.game.won||gameView.game.lost){gameView.returnHome();return;}pauseMenu();}
    /**
     * The current page name is pushed before its view is removed, so backScreen can rebuild it;
     * only the name is kept, not the old view's state. The new screen copies the game view's
     * padding so it matches the last insets applied.
     */
    void openScreen(String p){if(screen!=null){screens.push(screen.page);root.removeView(screen);}gameView.suspend();gameView.setVisibility(View.GONE);screen=new MenuScreen(this,p);root.addView(screen);screen.insets(gameView.getPaddingLeft(),gameView.getPaddingTop(),gameView.getPaddingRight(),gameView.getPaddingBottom());}
    /**
     * With an empty stack, the game view is shown again; it resumes only when a game screen was
     * showing, and the home view is just redrawn.
     */
    void backScreen(){root.removeView(screen);screen=null;if(!screens.isEmpty()){String p=screens.pop();screen=new MenuScreen(this,p);root.addView(screen);screen.insets(gameView.getPaddingLeft(),gameView.getPaddingTop(),gameView.getPaddingRight(),gameView.getPaddingBottom());return;}gameView.setVisibility(View.VISIBLE);if(!gameView.home)gameView.resume();else gameView.invalidate();}
    /**
     * Drops every stacked page in one step and runs the action with the game view visible.
     */
    void leaveScreens(Runnable a){if(screen!=null)root.removeView(screen);screen=null;screens.clear();gameView.setVisibility(View.VISIBLE);a.run();}
    void pauseMenu(){sounds.play(Sounds.Effect.UI);openScreen("pause");}
    MenuScreen options(){openScreen("options");return screen;}
    void help(){openScreen("help");}
    /**
     * category is set after openScreen because screen then refers to the newly created shop page.
     */
    void shop(int category){openScreen("shop");screen.category=category;screen.shop();}
    void replay(){openScreen("debug");}
    void gameInfo(){openScreen("info");}
    /**
     * The dialog appears only while a game is unfinished; with no game or a won or lost one the
     * action runs at once, and Cancel does nothing.
     */
    void confirmNew(Runnable a){if(gameView.game==null||gameView.game.won||gameView.game.lost){a.run();return;}new AlertDialog.Builder(this).setTitle("진행 중인 판이 있습니다").setMessage("새 판을 시작하면 진행 중인 판은 사라집니다.").setPositiveButton("새로 시작",(d,w)->a.run()).setNegativeButton("취소",null).show();}
    void exitGame(){gameView.suspend();finishAndRemoveTask();}
}
