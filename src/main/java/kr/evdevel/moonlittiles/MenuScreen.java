/*
 * Builds one full-screen menu page in code for the tile game, chosen by a page string. Every page
 * shares a header row (back button, title, coin balance) and a divider, and the constructor then
 * fills the body using that page's builder. Builders read state from the activity's store, sound,
 * music and current game. Their buttons route back through the activity, usually as confirmNew
 * wrapping leaveScreens wrapping a game-view call, so a new game is installed only through those
 * two steps. The shop, journey and achievements pages rebuild their body whenever a tab, item or
 * reward changes. Preview is an inner view that paints items with the game view's bitmaps and
 * drawing helpers.
 */
package kr.evdevel.moonlittiles;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.os.SystemClock;
import android.text.InputType;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.Locale;

final class MenuScreen extends LinearLayout {
    final MainActivity activity; final String page; 
    /**
     * balance is created once in the constructor; renderShop and achievements only refresh its
     * text after coins may have changed.
     */
    final TextView balance; final LinearLayout body; 
    final int ivory=UiStyle.IVORY, gold=UiStyle.GOLD, muted=UiStyle.MUTED;
    /**
     * Page state: category and selected drive the shop, and garden drives the journey tabs.
     * message, buy, preview and the switches are reassigned each time their page is built, so they
     * refer to the views currently shown.
     */
    int category; int selected; TextView message; Button buy, preview; Switch sound, screenOn; SeekBar volume; int garden;
    MenuScreen(MainActivity activity,String page){
        super(activity);this.activity=activity;this.page=page;setOrientation(VERTICAL);
        setBackgroundColor(0xff10251f);
        LinearLayout top=row();top.setGravity(Gravity.CENTER_VERTICAL);
        // The back button is a fixed 42×48dp cell, so the title column beside it gets all the
        // remaining width through its weight of 1.
        top.addView(button("‹",false,activity::backScreen),new LayoutParams(dp(42),dp(48)));
        LinearLayout titles=column();titles.setPadding(dp(18),0,0,0);
        // Any page name not listed falls through to the "판 재현" title, which matches the replay()
        // fallback in the body dispatch below.
        titles.addView(text(page.equals("shop")?"나만의 월하패":page.equals("options")?"옵션":
            page.equals("help")?"플레이 방법":page.equals("pause")?"잠시 쉬어가기":
            page.equals("daily")?"오늘의 도전":page.equals("journey")?"정원 여정":
            page.equals("achievements")?"도전 과제":page.equals("garden")?"나의 정원":page.equals("golden")?"황금 도전":page.equals("info")?"게임정보":"판 재현",22,ivory));
        titles.addView(text("M O O N L I T   T I L E S",10,gold));
        top.addView(titles,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        if(page.equals("shop")){LayoutParams ownParams=new LayoutParams(dp(120),dp(48));ownParams.rightMargin=dp(16);
            top.addView(button("나의 정원",false,()->activity.openScreen("garden")),ownParams);}
        // The balance is read once here; later coin changes show only where a builder resets this
        // text.
        balance=text(activity.store.coins+" 코인",16,gold);top.addView(balance);
        addView(top,new LayoutParams(LayoutParams.MATCH_PARENT,dp(50)));
        View rule=new View(activity);
        rule.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,new int[]{0xaa9a8b63,0x224c6655}));
        LayoutParams ruleParams=new LayoutParams(LayoutParams.MATCH_PARENT,dp(1));ruleParams.setMargins(0,dp(8),0,dp(12));addView(rule,ruleParams);
        // Zero height with weight 1 makes the body take whatever height is left under the header
        // and divider; every page builder adds its views into it.
        body=column();addView(body,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        // The garden page is the only one not built by a method here; it gets a GardenView that is
        // handed this screen.
        if(page.equals("shop"))shop();else if(page.equals("options"))options();else if(page.equals("help"))help();
        else if(page.equals("pause"))pause();else if(page.equals("daily"))daily();
        else if(page.equals("journey"))journey();else if(page.equals("achievements"))achievements();
        else if(page.equals("garden"))body.addView(new GardenView(this),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        else if(page.equals("golden"))golden();
        else if(page.equals("info"))info();
        else replay();
    }
    /**
     * Converts density-independent pixels to rounded pixels; for example, at density 2.75, dp(42)
     * is 115.5, which rounds to 116.
     */
    int dp(float value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Replaces this screen's padding with the given edge insets plus a fixed 24dp horizontal and
     * 12dp vertical margin.
     */
    void insets(int left,int top,int right,int bottom){setPadding(left+dp(24),top+dp(12),right+dp(24),bottom+dp(12));}
    LinearLayout row(){LinearLayout row=new LinearLayout(activity);row.setOrientation(HORIZONTAL);return row;}
    LinearLayout column(){LinearLayout column=new LinearLayout(activity);column.setOrientation(VERTICAL);return column;}
    /**
     * Sizes of 20 and up switch to the medium typeface. Every label drops font padding and adds
     * 3dp of line spacing, so stacked labels sit close together.
     */
    TextView text(String value,int size,int color){TextView text=new TextView(activity);text.setText(value);
        text.setTextSize(size);text.setTextColor(color);text.setGravity(Gravity.CENTER_VERTICAL);
        text.setIncludeFontPadding(false);text.setLineSpacing(dp(3),1);
        if(size>=20)text.setTypeface(UiStyle.MEDIUM);return text;}
    GradientDrawable surface(int fill,int stroke){GradientDrawable background=new GradientDrawable();
        background.setColor(stroke==gold?0xff233b30:0xff142a23);
        background.setCornerRadius(dp(3));
        if(stroke==gold)background.setStroke(dp(1),0xff817956);return background;}
    /**
     * The label doubles as the view tag, though callers often overwrite it with their own tag.
     * System click sounds are off, so a click plays only the UI effect from Sounds, then runs the
     * action.
     */
    Button button(String label,boolean primary,Runnable action){Button button=new Button(activity);button.setText(label);
        UiStyle.button(button,primary,getResources().getDisplayMetrics().density);
        button.setTag(label);button.setSoundEffectsEnabled(false);
        button.setOnClickListener(view->{activity.sounds.play(Sounds.Effect.UI);action.run();});return button;}
    /**
     * The indicator is drawn as a bottom-gravity layer over a transparent base, replacing the
     * background that button() set. A selected tab gets a 2dp gold bar and ivory text; others get
     * a 1dp bar and muted text.
     */
    Button tab(String label,boolean selected,Runnable action){Button tab=button(label,false,action);
        GradientDrawable indicator=new GradientDrawable();
        indicator.setColor(selected?gold:0xff30473b);
        LayerDrawable indicatorLayer=new LayerDrawable(new Drawable[]{new ColorDrawable(Color.TRANSPARENT),indicator});
        indicatorLayer.setLayerGravity(1,Gravity.BOTTOM);
        indicatorLayer.setLayerHeight(1,dp(selected?2:1));
        tab.setBackground(indicatorLayer);
        tab.setTextColor(selected?ivory:muted);return tab;}
    LinearLayout panel(){LinearLayout panel=column();panel.setPadding(dp(14),dp(8),dp(14),dp(8));return panel;}
    /**
     * Zero width with a weight shares the parent's width by ratio; for example, weights 1.15 and
     * 2.3 give the first child about one third. gap adds a 14dp left margin so panels after the
     * first are spaced apart.
     */
    void split(LinearLayout parent,View view,float weight,boolean gap){
        LayoutParams params=new LayoutParams(0,LayoutParams.MATCH_PARENT,weight);if(gap)params.leftMargin=dp(14);parent.addView(view,params);}
    /**
     * fillViewport stretches short content to the scroll view's full height, so weighted children
     * inside still fill the panel.
     */
    ScrollView scroll(View view){ScrollView scroll=new ScrollView(activity);scroll.setFillViewport(true);
        scroll.setClipToPadding(false);scroll.setVerticalScrollBarEnabled(true);scroll.addView(view);return scroll;}
    /**
     * A 1px-wide empty view used only as vertical spacing.
     */
    void space(LinearLayout parent,int height){parent.addView(new View(activity),new LayoutParams(1,dp(height)));}

    /**
     * Entering the shop, or switching category, always resets the preview to the item currently
     * equipped in that category.
     */
    void shop(){selected=activity.store.equipped[category];renderShop();}
    /**
     * Rebuilds the whole shop body from store state, so every purchase or preview click calls this
     * again instead of patching views.
     */
    void renderShop(){body.removeAllViews();balance.setText(activity.store.coins+" 코인");
        LinearLayout tabs=row();String[] names={"아바타","테이블 배경","매칭 효과","패 뒷면"};
        // Tabs call shop() rather than renderShop(), so changing category also moves the selection
        // to that category's equipped item.
        for(int i=0;i<4;i++){final int index=i;Button tab=tab(names[i],category==index,()->{category=index;shop();});
            tab.setTag("category"+i);LayoutParams item=new LayoutParams(0,dp(46),1);if(i>0)item.leftMargin=dp(10);
            tabs.addView(tab,item);}
        body.addView(tabs);space(body,12);
        LinearLayout main=row();body.addView(main,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        LinearLayout preview=panel();LinearLayout previewText=column();preview.addView(scroll(previewText),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        previewText.addView(text("수집 "+activity.store.collected()+" / "+activity.store.collectionSize()+" · "+names[category],13,gold));
        // Category 3 is drawn as Preview kind 4, because kind 3 is reserved for help
        // illustrations.
        previewText.addView(new Preview(category==3?4:category,selected,true),new LayoutParams(LayoutParams.MATCH_PARENT,dp(100)));
        TextView title=text(Store.NAMES[category][selected],21,ivory);title.setGravity(Gravity.CENTER);previewText.addView(title);
        space(preview,8);boolean owned=activity.store.owned[category][selected],wearing=activity.store.equipped[category]==selected;
        int stage=Store.unlockStage(category,selected);
        // Checks in order: already equipped, owned, locked behind a journey stage (stage > 0),
        // otherwise priced. A stage-locked item shows its stage even if it also has a price.
        String buyAction=wearing?"장착 중":owned?"장착하기":
            stage>0?stage+"번 여정 완료로 해금":Store.price(category,selected)+" 코인 · 구매 후 장착";
        // On success, renderShop() runs first and creates a new message view. The setText after it
        // then reaches that new view, because the message field is read at click time.
        buy=button(buyAction,!wearing,()->{if(activity.store.buyOrEquip(category,selected)){renderShop();
            message.setText("장착했습니다. 메인과 게임에 적용됩니다.");}else{message.setText("코인이 부족합니다. 판을 완성해 코인을 모으세요.");
            activity.sounds.play(Sounds.Effect.BLOCKED);}});buy.setTag("purchase");
        // Disabled while already equipped, and for unowned items that have an unlock stage, since
        // those cannot be bought.
        buy.setEnabled(!wearing&&(owned||stage==0));
        preview.addView(buy,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48)));split(main,preview,1.15f,false);
        LinearLayout choices=row();
        // One card per name in the category; the selected card gets the gold stroke from
        // surface().
        for(int i=0;i<Store.NAMES[category].length;i++){LinearLayout choice=panel();choice.setPadding(dp(10),dp(14),dp(10),dp(14));
            choice.setBackground(surface(selected==i?0xff2b4f3d:0xff163329,selected==i?gold:0xff405e49));
            choice.addView(new Preview(category==3?4:category,i,false),new LayoutParams(LayoutParams.MATCH_PARENT,dp(96)));
            TextView item=text(Store.NAMES[category][i],19,ivory);item.setGravity(Gravity.CENTER);choice.addView(item);space(choice,8);
            // Uses the same order as the buy label, but an owned item that is not equipped reads
            // as held rather than equippable.
            String state=activity.store.equipped[category]==i?"장착 중":activity.store.owned[category][i]?"보유 중":
                Store.unlockStage(category,i)>0?Store.unlockStage(category,i)+"번 여정 해금":Store.price(category,i)+" 코인";
            TextView status=text(state,16,gold);status.setGravity(Gravity.CENTER);choice.addView(status);space(choice,8);
            TextView hint=text(selected==i?"미리보기 중":"눌러서 미리보기",13,muted);hint.setGravity(Gravity.CENTER);choice.addView(hint);
            int captured=i;choice.setTag("item"+i);choice.setContentDescription(Store.NAMES[category][i]+" 미리보기");
            choice.setFocusable(true);choice.setSoundEffectsEnabled(false);
            // Tapping a card only changes the preview; buying or equipping happens through the
            // purchase button.
            choice.setOnClickListener(clicked->{activity.sounds.play(Sounds.Effect.SELECT);selected=captured;renderShop();});
            // Each card is a fixed 156dp wide inside a horizontal scroller, and each card also
            // gets its own vertical scroll for short screens.
            LayoutParams itemParams=new LayoutParams(dp(156),LayoutParams.MATCH_PARENT);if(i>0)itemParams.leftMargin=dp(10);choices.addView(scroll(choice),itemParams);}
        HorizontalScrollView scrollChoices=new HorizontalScrollView(activity);scrollChoices.setFillViewport(true);
        scrollChoices.addView(choices,new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.MATCH_PARENT));split(main,scrollChoices,2.3f,true);
        // message is created last, after the buy lambda that uses it; that works because the
        // lambda reads the field only when clicked.
        message=text(category==3?"새 판이 펼쳐질 때 적용됩니다. 좌우로 밀어 수집품을 확인하세요.":
            category==0?"아바타는 메인 화면의 프로필에 표시됩니다.":
            category==1?"실제 게임판 색상과 패를 함께 확인하세요.":"연결선과 소멸 효과를 미리 확인하세요.",14,muted);
        // A polite live region lets accessibility services announce the purchase result text when
        // it changes.
        message.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        space(previewText,8);previewText.addView(message,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT));}

    /**
     * Here body is still the screen's field. From the next lines on, a local panel with the same
     * name shadows it inside this method.
     */
    void golden(){LinearLayout main=row();body.addView(main,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        LinearLayout preview=panel();preview.addView(text("G O L D E N   P A I R S",12,gold));
        preview.addView(new Preview(2,1,true),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        preview.addView(text("연결하고, 연쇄를 완성하세요.",16,ivory));split(main,preview,1,false);
        // The local names body and text shadow the field and the text() method's name; text(...)
        // calls still resolve to the method.
        LinearLayout body=panel();LinearLayout text=column();body.addView(scroll(text),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        text.addView(text("황금패로 이어가는 한 판",25,ivory));space(text,18);
        text.addView(text("01   황금 문양 두 종류",18,gold));space(text,6);
        text.addView(text("표시된 황금패 한 쌍마다 난이도 배수 × 300점. 섞어도 황금 문양은 유지됩니다.",16,muted));
        space(text,18);text.addView(text("02   순서대로 완성하는 연쇄",18,gold));space(text,6);
        text.addView(text("표시된 통패 → 삭패 → 만패 등의 순서를 완성하면 난이도 배수 × 600점. 다른 문양을 중간에 맞춰도 진행은 유지됩니다.",16,muted));
        space(text,12);text.addView(text("목표 패를 먼저 소진하면 미션 종료 · 코인 보상은 기존과 동일",13,muted));
        // One start button per difficulty value, with HARD drawn as primary. Each start seeds the
        // golden game with the current wall-clock milliseconds.
        LinearLayout diffs=row();for(Board.Difficulty difficulty:Board.Difficulty.values()){Button button=button(difficulty.label+" 시작",difficulty==Board.Difficulty.HARD,()->activity.confirmNew(()->activity.leaveScreens(()->
            activity.gameView.installGame(Game.golden(System.currentTimeMillis(),difficulty,true)))));
            button.setTag("golden-"+difficulty.ordinal());
            LayoutParams p=new LayoutParams(0,dp(48),1);if(difficulty.ordinal()>0)p.leftMargin=dp(8);diffs.addView(button,p);}
        space(body,8);body.addView(diffs);split(main,body,2,true);}
    /**
     * day is an epoch-day count, as LocalDate.ofEpochDay on it shows. The same day always feeds
     * Progress.daily, so the preview describes the board a start would install.
     */
    void daily(){long day=Progress.today();Game game=Progress.daily(day);LinearLayout main=row();
        body.addView(main,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));LinearLayout left=panel();left.addView(text("D A I L Y   R I T U A L",13,gold));
        left.addView(new Preview(0,0,false),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));left.addView(text(LocalDate.ofEpochDay(day).toString(),21,ivory));split(main,left,1,false);
        LinearLayout right=panel();LinearLayout text=column();right.addView(scroll(text),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        text.addView(text("오늘의 형태, 새로운 패",25,ivory));space(text,12);
        text.addView(text(game.board.difficulty.label+" · "+game.board.layout+" · "+game.board.tiles.size()+"장",18,gold));space(text,12);
        // Best stars for the day are stored under a per-day key, so each new day starts at 0 and
        // shows the first-completion offer again.
        int dailyStars=activity.store.preferences.getInt("dailyStars"+day,0);
        text.addView(text(Progress.stars(dailyStars)+"  오늘의 최고 기록",23,gold));
        space(text,10);text.addView(text(dailyStars>0?"오늘의 첫 완료 보상 +80코인을 받았습니다.":"첫 완료 보상 +80코인 · 기본 보상 별도",18,ivory));
        // Integer division truncates the target to whole seconds; for example, 95500 ms shows as
        // 95.
        text.addView(text("★ 완료   ★ "+game.targetMs()/1000+"초 이내   ★ 힌트 없이\n자동 재배치에는 불이익이 없습니다.\n기기 날짜 기준 자정에 새 도전이 열립니다.",16,muted));
        space(text,16);Game current=activity.gameView.game;
        // Resume is offered only when the running game is an unfinished daily game for this same
        // day; a finished or older daily gets a fresh start.
        boolean resuming=current!=null&&current.mode.equals("daily")&&current.challengeDay==day&&!current.won&&!current.lost;
        // The label checks resume first, then whether today already has stars. The action reuses
        // the captured resuming flag, so it matches the label built at the same time.
        Button play=button(resuming?
            "오늘의 도전 이어하기":dailyStars>0?"오늘의 기록에 다시 도전":"오늘의 도전 시작",true,
            ()->{if(resuming)activity.leaveScreens(activity.gameView::resume);
                else activity.confirmNew(()->activity.leaveScreens(()->activity.gameView.installGame(Progress.daily(day))));});
        play.setTag("daily-play");
        space(right,12);LinearLayout dailyActions=row();dailyActions.addView(play,new LayoutParams(0,dp(48),1));
        // The restart button appears only beside a resumable daily game, and starts a new random
        // board without going through confirmNew.
        if(resuming){
            Button again=button("새로하기",false,()->activity.leaveScreens(activity.gameView::restartRandom));
            again.setTag("daily-restart");LayoutParams againParams=new LayoutParams(dp(156),dp(48));
            againParams.leftMargin=dp(10);dailyActions.addView(again,againParams);
        }
        right.addView(dailyActions,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48)));
        split(main,right,1.8f,true);}

    /**
     * Clears and rebuilds the body on each call, so the garden tabs just set garden and call this
     * again.
     */
    void journey(){body.removeAllViews();LinearLayout tabs=row();
        for(int i=0;i<3;i++){final int index=i;Button tab=tab(Progress.GARDENS[i],garden==i,()->{garden=index;journey();});
            tab.setTag("garden"+i);LayoutParams tabParams=new LayoutParams(0,dp(46),1);if(i>0)tabParams.leftMargin=dp(10);tabs.addView(tab,tabParams);}
        body.addView(tabs);space(body,10);
        // The header reads 54 as the total star count, and gives the unlock threshold as
        // (garden+1)*6 completions; for example, garden 1 needs 12.
        body.addView(text("모은 별 "+activity.store.totalStars()+" / 54  ·  "+((garden+1)*6)+"번 완료 시 ‘"+Progress.GARDENS[garden]+"’ 테이블 해금"+(garden==2?" + 특별 패 뒷면":""),16,gold));
        space(body,10);LinearLayout map=column();
        // Each garden holds six stages in a 3×2 grid; s = garden*6+row*2+col, so garden 1, row 2,
        // col 1 is stage 11, shown as "12".
        for(int row=0;row<3;row++){LinearLayout cards=row();for(int col=0;col<2;col++){int s=garden*6+row*2+col;Game game=Progress.stage(s);
                boolean open=activity.store.stageOpen(s);LinearLayout stage=row();stage.setGravity(Gravity.CENTER_VERTICAL);
                stage.setPadding(dp(12),dp(5),dp(12),dp(5));LinearLayout info=column();
                info.addView(text(String.format(Locale.ROOT,"%02d",s+1)+"   "+game.board.difficulty.label+"   "+
                    Progress.stars(activity.store.stageStars(s)),18,open?ivory:muted));
                info.addView(text(game.board.layout+" · 목표 "+game.targetMs()/1000+"초",13,muted));stage.addView(info,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
                // Continue replaces start only for the unfinished journey game on this exact
                // stage.
                Game playing=activity.gameView.game;boolean sameStage=playing!=null&&playing.mode.equals("journey")&&
                    playing.stage==s&&!playing.won&&!playing.lost;
                String stageAction=!open?"잠김":sameStage?"이어하기":"시작  ›";
                // Locked stages show a locked label and are disabled; open ones use the primary
                // style.
                Button start=button(stageAction,open,
                    ()->{if(sameStage)activity.leaveScreens(activity.gameView::resume);
                        else activity.confirmNew(()->activity.leaveScreens(()->
                            activity.gameView.installGame(Progress.stage(s))));});
                start.setTag("stage"+s);start.setEnabled(open);
                stage.addView(start,new LayoutParams(dp(94),dp(48)));LayoutParams cardParams=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);
                if(col>0)cardParams.leftMargin=dp(12);cards.addView(stage,cardParams);}
            map.addView(cards);space(map,12);}
        map.addView(text("별: 완료 · 목표 시간 이내 · 힌트 없이. 다음 여정은 별 1개로 열립니다. 첫 완료 추가 코인은 한 번만 지급됩니다.",15,muted));
        body.addView(scroll(map),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        Game game=activity.gameView.game;
        // stage/6 maps the running stage to its garden, so the restart row shows only on the tab
        // that holds the game in progress.
        if(game!=null&&game.mode.equals("journey")&&game.stage/6==garden&&!game.won&&!game.lost){
            LinearLayout retry=row();retry.setGravity(Gravity.CENTER_VERTICAL);
            retry.addView(text("진행 중인 "+(game.stage+1)+"번 여정 · 같은 난이도의 새 랜덤 판",14,muted),
                new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
            Button again=button("새로하기",false,()->activity.leaveScreens(activity.gameView::restartRandom));
            again.setTag("stage-restart"+game.stage);
            retry.addView(again,new LayoutParams(dp(112),dp(48)));body.addView(retry);}}
    /**
     * Rebuilds the body and refreshes the balance, so it can run again right after a reward is
     * claimed.
     */
    void achievements(){body.removeAllViews();balance.setText(activity.store.coins+" 코인");
        body.addView(text("완료한 판의 기록으로 달성합니다. 보상은 과제마다 한 번만 받을 수 있습니다.",16,muted));
        // Quests are laid out two per row, so QUESTS must have an even length, and GOALS, REWARDS
        // and NOTES must cover every index.
        space(body,12);LinearLayout list=column();for(int start=0;start<Progress.QUESTS.length;start+=2){
            LinearLayout rowView=row();for(int i=start;i<start+2;i++){
                // Progress is capped at the goal, so the bar and the count never exceed it; for
                // example, 7 toward a goal of 5 shows as 5 and counts as ready.
                int value=Math.min(activity.store.questValue(i),Progress.GOALS[i]);
                boolean done=activity.store.claimed(i),ready=value>=Progress.GOALS[i];
                LinearLayout item=row();item.setGravity(Gravity.CENTER_VERTICAL);
                item.setPadding(dp(12),dp(6),dp(12),dp(6));LinearLayout details=column();
                details.addView(text(Progress.QUESTS[i]+"  ·  +"+Progress.REWARDS[i],18,ivory));
                details.addView(text(Progress.NOTES[i],13,muted));
                ProgressBar meter=new ProgressBar(activity,null,android.R.attr.progressBarStyleHorizontal);
                meter.setMax(Progress.GOALS[i]);meter.setProgress(value);meter.setProgressTintList(ColorStateList.valueOf(gold));
                details.addView(meter,new LayoutParams(LayoutParams.MATCH_PARENT,dp(4)));item.addView(details,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
                String state=done?"수령 완료":ready?"보상 받기":value+" / "+Progress.GOALS[i];
                int index=i;
                // Enabled only when the goal is reached and not yet claimed. Claiming rebuilds the
                // page, which refreshes the button states and the coin balance.
                Button button=button(state,ready&&!done,
                    ()->{activity.store.claim(index);achievements();});button.setEnabled(ready&&!done);button.setTag("quest"+i);
                LayoutParams buttonParams=new LayoutParams(dp(100),dp(48));buttonParams.leftMargin=dp(12);item.addView(button,buttonParams);
                LayoutParams itemParams=new LayoutParams(0,LayoutParams.WRAP_CONTENT,1);if(i>start)itemParams.leftMargin=dp(12);rowView.addView(item,itemParams);}
            list.addView(rowView);space(list,12);}
        body.addView(scroll(list),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));}

    void options(){LinearLayout row=row();body.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        LinearLayout soundPanel=panel();soundPanel.addView(text("효과음",22,gold));
        // The initial checked state is set before any listener is attached, so loading the saved
        // setting does not toggle anything.
        sound=new Switch(activity);sound.setText("효과음 켜기");styleSwitch(sound);sound.setChecked(activity.sounds.enabled());soundPanel.addView(sound);
        TextView volumeText=text("효과음 음량 · "+activity.sounds.volume()+"%",17,ivory);soundPanel.addView(volumeText);
        volume=new SeekBar(activity);volume.setMax(100);volume.setProgress(activity.sounds.volume());
        volume.setContentDescription("효과음 음량");volume.setProgressTintList(ColorStateList.valueOf(gold));
        volume.setThumbTintList(ColorStateList.valueOf(gold));soundPanel.addView(volume,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48)));
        preview=button("효과음 미리 듣기",false,()->activity.sounds.play(Sounds.Effect.MATCH));
        soundPanel.addView(preview,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48)));
        // The volume bar follows the switch, and the preview button also needs a volume above 0,
        // because a silent preview would play nothing.
        volume.setEnabled(sound.isChecked());preview.setEnabled(sound.isChecked()&&activity.sounds.volume()>0);
        // toggle() flips the current state, so it is called only when the switch differs from the
        // Sounds state; this avoids flipping it back when they already agree.
        sound.setOnCheckedChangeListener((button,enabled)->{if(enabled!=activity.sounds.enabled())activity.sounds.toggle();
            volume.setEnabled(enabled);preview.setEnabled(enabled&&activity.sounds.volume()>0);});
        volume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Every change is applied, including ones set by code. The preview button is
            // re-checked so that dragging to 0% disables it.
            public void onProgressChanged(SeekBar bar,int value,boolean touch){activity.sounds.setVolume(value);
                volumeText.setText("효과음 음량 · "+value+"%");preview.setEnabled(activity.sounds.enabled()&&value>0);}
            public void onStartTrackingTouch(SeekBar bar){}
            // Letting go of the bar plays a sample at the new volume.
            public void onStopTrackingTouch(SeekBar bar){activity.sounds.play(Sounds.Effect.SELECT);}});
        LinearLayout musicPanel=panel();musicPanel.addView(text("배경음악",22,gold));
        Switch music=new Switch(activity);music.setText("배경음악 켜기");music.setTag("music-toggle");styleSwitch(music);
        music.setChecked(activity.music.enabled());musicPanel.addView(music);
        TextView musicText=text("배경음악 음량 · "+activity.music.volume()+"%",17,ivory);musicPanel.addView(musicText);
        SeekBar musicVolume=new SeekBar(activity);musicVolume.setTag("music-volume");musicVolume.setMax(100);
        musicVolume.setProgress(activity.music.volume());musicVolume.setContentDescription("배경음악 음량");
        musicVolume.setProgressTintList(ColorStateList.valueOf(gold));musicVolume.setThumbTintList(ColorStateList.valueOf(gold));
        musicPanel.addView(musicVolume,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48)));space(musicPanel,12);
        musicPanel.addView(text("조용히 흐르는 달빛 정원의 선율. 효과음과 따로 조절할 수 있습니다.",15,muted));
        musicVolume.setEnabled(music.isChecked());
        music.setOnCheckedChangeListener((button,enabled)->{if(enabled!=activity.music.enabled())activity.music.toggle();
            musicVolume.setEnabled(enabled);});
        musicVolume.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
            // Only changes made by touch are applied to the music and its label.
            public void onProgressChanged(SeekBar bar,int value,boolean touch){if(touch){activity.music.setVolume(value);
                musicText.setText("배경음악 음량 · "+value+"%");}}
            public void onStartTrackingTouch(SeekBar bar){}public void onStopTrackingTouch(SeekBar bar){}});
        LinearLayout displayPanel=panel();displayPanel.addView(text("플레이 환경",22,gold));
        screenOn=new Switch(activity);screenOn.setText("화면 켜짐 유지");styleSwitch(screenOn);
        // The keep-screen-on preference defaults to off and is persisted with apply(), which
        // writes asynchronously. The game view is then invalidated so it redraws with the new
        // value.
        screenOn.setChecked(activity.store.preferences.getBoolean("keepScreenOn",false));
        displayPanel.addView(screenOn);screenOn.setOnCheckedChangeListener((button,enabled)->{
            activity.store.preferences.edit().putBoolean("keepScreenOn",enabled).apply();
            activity.gameView.invalidate();
        });
        space(displayPanel,8);displayPanel.addView(text("플레이 중에만 화면을 켜 둡니다.\n메뉴와 일시정지에서는 적용되지 않습니다.",16,muted));
        space(displayPanel,18);displayPanel.addView(text("설정은 자동으로 저장됩니다.\n휴대전화의 미디어 음량도 함께 조절할 수 있습니다.",16,muted));
        split(row,scroll(soundPanel),1,false);split(row,scroll(musicPanel),1,true);
        split(row,scroll(displayPanel),1,true);}
    void styleSwitch(Switch toggle){toggle.setTextSize(19);toggle.setTextColor(ivory);toggle.setMinHeight(dp(54));
        toggle.setSoundEffectsEnabled(false);
        // The first state set that matches wins, so checked must come before the empty set, which
        // matches every state: checked thumbs are gold, all others muted.
        toggle.setThumbTintList(new ColorStateList(new int[][]{{android.R.attr.state_checked},{}},new int[]{gold,muted}));}

    /**
     * Three equal-weight panels, each pairing a help illustration (Preview kind 3, item i) with
     * its title and text.
     */
    void help(){body.addView(text("3성: 완료 · 목표 시간 · 무힌트  |  5·10·15콤보: +5·10·15코인 (판 완료 시, 각 1회)",16,gold));space(body,10);
        LinearLayout row=row();body.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        String[] titles={"01  열린 패 찾기","02  같은 문양 맞추기","03  막히면 자동 재배치"};
        String[] bodies={"위에 덮인 패가 없고, 왼쪽이나 오른쪽 한쪽이 열려 있어야 합니다.",
            "같은 문양 두 장을 선택 시간 안에 맞추세요. 서로 다른 층도 가능합니다.",
            "맞출 쌍이 없으면 남은 패를 자동 재배치합니다. 섞기 0회여도 계속됩니다."};
        for(int i=0;i<3;i++){LinearLayout panel=panel();panel.addView(text(titles[i],20,gold));
            panel.addView(new Preview(3,i,false),new LayoutParams(LayoutParams.MATCH_PARENT,dp(105)));
            panel.addView(text(bodies[i],17,ivory));split(row,scroll(panel),1,i>0);}}

    /**
     * Needs a current game; its board and score are read directly, with no null check.
     */
    void pause(){Game game=activity.gameView.game;LinearLayout row=row();body.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        LinearLayout left=panel();LinearLayout stats=column();left.addView(scroll(stats),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        stats.addView(text(game.board.difficulty.label+" · "+game.board.layout,23,gold));space(stats,14);
        stats.addView(text("남은 패  "+game.board.remaining()+"장",21,ivory));
        stats.addView(text("점수  "+game.score+"점",21,ivory));space(stats,10);
        stats.addView(text("진행 상황은 저장되어 있습니다.",15,muted));space(stats,14);
        space(left,10);left.addView(button("계속하기",true,()->activity.leaveScreens(activity.gameView::resume)),new LayoutParams(dp(180),dp(48)));
        space(left,8);left.addView(button("메인으로",false,()->activity.leaveScreens(activity.gameView::returnHome)),new LayoutParams(dp(180),dp(48)));
        LinearLayout menu=column();String[] labels={"새로하기","꾸미기","옵션","플레이 방법","판 재현"};
        // Runs in parallel with labels by index. Only the restart action leaves the menu first;
        // the others open another menu page through the activity.
        Runnable[] actions={()->activity.leaveScreens(activity.gameView::restartRandom),
            ()->activity.shop(0),activity::options,activity::help,activity::replay};
        // Each label is also the tag of its button. Buttons have transparent backgrounds and are
        // separated by 1dp rules.
        for(int i=0;i<5;i++){Button item=button(labels[i]+"  ›",false,actions[i]);item.setTag(labels[i]);
            item.setGravity(Gravity.CENTER_VERTICAL|Gravity.LEFT);item.setBackgroundColor(Color.TRANSPARENT);menu.addView(item,new LayoutParams(LayoutParams.MATCH_PARENT,dp(48)));
            View rule=new View(activity);rule.setBackgroundColor(0xff2b4136);menu.addView(rule,new LayoutParams(LayoutParams.MATCH_PARENT,dp(1)));}
        split(row,left,1,false);split(row,scroll(menu),1.65f,true);}

    /**
     * Static app information, with a button that hands off to the activity's updater.
     */
    void info(){LinearLayout row=row();body.addView(row,new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
        LinearLayout left=panel();ImageView icon=new ImageView(activity);icon.setImageResource(R.drawable.ic_launcher);
        icon.setScaleType(ImageView.ScaleType.FIT_CENTER);left.addView(icon,new LayoutParams(dp(112),dp(112)));space(left,16);
        left.addView(text("월하패",30,ivory));left.addView(text("MOONLIT TILES",12,gold));split(row,left,1,false);
        LinearLayout right=panel();LinearLayout text=column();right.addView(scroll(text),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));
        text.addView(text("달빛 아래 즐기는 마작 솔리테어",23,ivory));space(text,18);
        text.addView(text("같은 문양의 패를 맞추며 고요한 시간을 즐기세요.\n오늘의 도전, 정원 여정과 나만의 꾸미기를 함께 담았습니다.",17,muted));
        space(text,20);TextView version=text("설치 버전  2.3.0  (22)",18,gold);version.setTag("app-version");
        text.addView(version);text.addView(text("앱 ID  kr.evdevel.moonlittiles",13,muted));
        space(text,14);text.addView(text("앱 안에서 최신 버전을 확인하고 바로 내려받아 설치합니다.",15,muted));
        Button update=button("업데이트 확인",true,activity.updater::check);update.setTag("website");
        right.addView(update,new LayoutParams(dp(240),dp(48)));split(row,right,2,true);}

    /**
     * Needs a current game; the summary shows its layout, total and remaining tiles, and open pair
     * count.
     */
    void replay(){Game game=activity.gameView.game;LinearLayout panel=panel();panel.addView(text("같은 번호는 같은 형태로, 패는 매번 새롭게 섞습니다.",21,gold));space(panel,12);
        panel.addView(text(game.board.layout+" · 총 "+game.board.tiles.size()+"장 / 남음 "+game.board.remaining()+"장 · 열린 쌍 "+game.board.pairs().size(),17,ivory));
        EditText input=new EditText(activity);input.setTextColor(ivory);input.setTextSize(21);input.setSingleLine(true);input.setSelectAllOnFocus(true);input.setContentDescription("판 번호 seed");
        // Signed numeric input, prefilled with the current board's seed, so starting right away
        // replays the same layout number.
        input.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED);input.setText(Long.toString(game.board.seed));
        panel.addView(input,new LayoutParams(LayoutParams.MATCH_PARENT,dp(60)));TextView note=text("판 번호는 형태를 정하며 문양 배치는 매번 달라집니다.",16,muted);panel.addView(note);space(panel,14);
        // An empty or out-of-range entry throws NumberFormatException, a subclass of
        // IllegalArgumentException, so only the note text changes and no game starts.
        panel.addView(button("이 번호로 시작",true,()->{try{long seed=Long.parseLong(input.getText().toString());
            activity.confirmNew(()->activity.leaveScreens(()->activity.gameView.replay(seed)));}catch(IllegalArgumentException invalid){
                note.setText("올바른 판 번호를 입력하세요.");}}),new LayoutParams(dp(190),dp(48)));body.addView(scroll(panel),new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));}

    // kind: 0 avatar, 1 table, 2 match effect, 3 help illustration, 4 tile back
    final class Preview extends View{final int kind,item;final boolean animated;final long began=SystemClock.elapsedRealtime();final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);
        /**
         * began marks the animation's zero time. The view is hidden from accessibility because the
         * cards around it carry the descriptions.
         */
        Preview(int kind,int item,boolean animated){super(activity);this.kind=kind;this.item=item;this.animated=animated;
            setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);}
        /**
         * Alpha is reset because the paint is shared by every draw in this view; each tile bitmap
         * is scaled into the destination rectangle.
         */
        void tile(Canvas canvas,Board.TileType type,RectF destination){paint.setAlpha(255);
            canvas.drawBitmap(activity.gameView.images[type.ordinal()],null,destination,paint);}
        /**
         * Skips drawing until the view has a real size, because every rectangle below is derived
         * from width and height.
         */
        @Override protected void onDraw(Canvas canvas){float width=getWidth(),height=getHeight();if(width<=0||height<=0)return;
            // Avatars fill 90% of the shorter side, centered, and return before the table is
            // drawn, so they have no table background.
            if(kind==0){float size=Math.min(width,height)*.90f;paint.setAlpha(255);canvas.drawBitmap(activity.gameView.avatars[item],null,
                new RectF((width-size)/2,(height-size)/2,(width+size)/2,(height+size)/2),paint);return;}
            // Table previews show the item itself; all other kinds use the equipped table behind
            // them.
            RectF play=new RectF(dp(2),dp(8),width-dp(2),height-dp(8));
            activity.gameView.drawTable(canvas,play,kind==1?item:activity.store.equipped[1]);
            // The back keeps the 320:448 tile ratio at up to 88% of the height, capped by 1.10×
            // the width; for example, a 300×100 view gives h=88 and w≈62.9.
            if(kind==4){float h=Math.min(height*.88f,width*1.10f),w=h*320f/448f;
                activity.gameView.drawBack(canvas,new RectF((width-w)/2,(height-h)/2,(width+w)/2,(height+h)/2),item);return;}
            // Tile height is the smaller of 65% of the height and 36% of the width; for example,
            // 300×100 gives 65 high and about 46.4 wide.
            float tileHeight=Math.min(height*.65f,width*.36f),tileWidth=tileHeight*320f/448f;
            // Three tiles (type ordinals 0, 10 and 20) are placed from −1.5 to +1.5 tile widths
            // around the center, so the row is centered.
            if(kind==1){for(int i=0;i<3;i++)tile(canvas,Board.TileType.values()[i*10],new RectF(width/2+(i-1.5f)*tileWidth,height/2-tileHeight/2,width/2+(i-.5f)*tileWidth,height/2+tileHeight/2));return;}
            // The pair sits with centers at 27% and 73% of the width; help items 1 and 2 and the
            // match effect use it.
            RectF left=new RectF(width*.27f-tileWidth/2,height/2-tileHeight/2,width*.27f+tileWidth/2,height/2+tileHeight/2);
            RectF right=new RectF(width*.73f-tileWidth/2,height/2-tileHeight/2,width*.73f+tileWidth/2,height/2+tileHeight/2);
            // Help item 0 draws three tiles side by side from the center minus 1.5 tile widths,
            // then outlines only the first.
            if(kind==3){if(item==0){RectF sequence=new RectF(width/2-tileWidth*1.5f,height/2-tileHeight/2,width/2-tileWidth*.5f,height/2+tileHeight/2);
                tile(canvas,Board.TileType.MAN_4,sequence);sequence.left+=tileWidth;sequence.right+=tileWidth;tile(canvas,Board.TileType.MAN_6,sequence);
                sequence.left+=tileWidth;sequence.right+=tileWidth;tile(canvas,Board.TileType.EAST,sequence);
                // Stroke style is set only for the outline and restored to fill before returning,
                // since the same paint is reused on the next frame.
                paint.setColor(gold);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(dp(2));
                canvas.drawRoundRect(new RectF(width/2-tileWidth*1.5f,height/2-tileHeight/2,width/2-tileWidth*.5f,height/2+tileHeight/2),dp(6),dp(6),paint);paint.setStyle(Paint.Style.FILL);return;}
                // Item 1 pairs two identical tiles and item 2 pairs different ones; both are
                // joined by a gold line across the gap.
                tile(canvas,Board.TileType.EAST,left);tile(canvas,item==1?Board.TileType.EAST:Board.TileType.BAMBOO_1,right);
                paint.setColor(gold);paint.setStrokeWidth(dp(2));canvas.drawLine(left.right+dp(3),height/2,right.left-dp(3),height/2,paint);return;}
            // Animated previews loop every 1600 ms and play over t from 0 to 1 (1100 ms); for the
            // last 500 ms t > 1 and only the table is drawn. Static previews freeze at t=.3, where
            // c=0 and the scale is about 1.097. At t=1, c=1 and the scale is 0.2.
            float t=animated?((SystemClock.elapsedRealtime()-began)%1600)/1100f:.3f;if(t<=1){float c=Math.max(0,(t-.45f)/.55f),scale=1+ (float)Math.sin(t*Math.PI)*.12f-.8f*c*c;
                // Tiles slide toward the center by c², and reach it at t=1 while shrinking; save
                // and restore keep each tile's transform separate.
                RectF[] tiles={left,right};for(int i=0;i<2;i++){RectF rect=tiles[i];float x=rect.centerX()+(width/2-rect.centerX())*c*c;
                    canvas.save();canvas.translate(x-rect.centerX(),0);canvas.scale(scale,scale,rect.centerX(),rect.centerY());tile(canvas,Board.TileType.EAST,rect);canvas.restore();}
                // The match line is drawn in the effect color at the item's index, using the same
                // t so it stays in step with the tiles.
                activity.gameView.drawConnection(canvas,left,right,t,tileWidth,dp(1),GameView.EFFECT_COLORS[item]);}
            // While animated and visible, each frame schedules the next, so the loop stops by
            // itself once the view is hidden.
            if(animated&&isShown())postInvalidateOnAnimation();}}
}
