/*
 * Builds the garden-decoration screen: a drawn scene, a scrolling tray of six ornament cards below
 * it and an inspector panel beside it, all backed by the Store's owned, placed and position
 * arrays. Picking a card or touching an ornament calls select, which loads that ornament's stored
 * position into previewX/previewY. Dragging changes only the preview until release, when an owned
 * ornament is saved with placeGarden. After each change, refresh rebuilds the inspector, updates
 * the coin balance and redraws the scene.
 */
package kr.evdevel.moonlittiles;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Bitmaps are looked up as drawables named garden_<name>, so index i must line up with
 * Store.GARDEN_NAMES and GARDEN_PRICES. The buy button places the ornament at the preview position
 * only when buyGarden succeeds; otherwise it shows the price and plays the blocked sound. The
 * remove button is enabled only for an ornament that is currently placed.
 */
final class GardenView extends LinearLayout { final MenuScreen menu; final Store store; final Bitmap[]ornaments=new Bitmap[6]; final Bitmap ground; int selected; float previewX,previewY; final Scene scene; final TextView note; final LinearLayout inspector; final ArrayList<View> cards=new ArrayList<>(); GardenView(MenuScreen menu){super(menu.activity);this.menu=menu;store=menu.activity.store;setOrientation(HORIZONTAL);String[]names={"lantern","pond","blossom","bridge","pine","pavilion"};ground=BitmapFactory.decodeResource(getResources(),resource("ground"));for(int i=0;i<6;i++)ornaments[i]=BitmapFactory.decodeResource(getResources(),resource(names[i]));LinearLayout left=menu.column();scene=new Scene();scene.setTag("garden-scene");left.addView(scene,new LayoutParams(LayoutParams.MATCH_PARENT,0,1));note=menu.text("장식을 고르고 정원을 터치하거나 드래그하세요. 위치는 자동 저장됩니다.",14,menu.muted);left.addView(note);LinearLayout tray=menu.row();for(int i=0;i<6;i++){LinearLayout t=menu.column();t.setPadding(menu.dp(5),menu.dp(3),menu.dp(5),menu.dp(3));ImageView im=new ImageView(menu.activity);im.setImageBitmap(ornaments[i]);im.setScaleType(ImageView.ScaleType.FIT_CENTER);t.addView(im,new LayoutParams(LayoutParams.MATCH_PARENT,menu.dp(56)));TextView n=menu.text(Store.GARDEN_NAMES[i],13,menu.ivory);n.setGravity(Gravity.CENTER);t.addView(n);t.setTag("garden-item"+i);t.setContentDescription(Store.GARDEN_NAMES[i]+" 미리보기");int idx=i;t.setOnClickListener(view->select(idx));LayoutParams lp=new LayoutParams(menu.dp(110),LayoutParams.MATCH_PARENT);lp.rightMargin=menu.dp(6);tray.addView(t,lp);cards.add(t);}HorizontalScrollView scroller=new HorizontalScrollView(menu.activity);scroller.addView(tray);left.addView(scroller,new LayoutParams(LayoutParams.MATCH_PARENT,menu.dp(83)));menu.split(this,left,2.15f,false);inspector=menu.panel();menu.split(this,inspector,1,true);select(0);}int resource(String n){return getResources().getIdentifier("garden_"+n,"drawable",menu.activity.getPackageName());}void select(int i){selected=i;previewX=store.gardenX[i];previewY=store.gardenY[i];refresh();}void refresh(){inspector.removeAllViews();menu.balance.setText(store.coins+" 코인");LinearLayout body=menu.column();inspector.addView(menu.scroll(body),new LayoutParams(LayoutParams.MATCH_PARENT,0,1));body.addView(menu.text(store.gardenOwned[selected]?"MY COLLECTION":"GARDEN BOUTIQUE",12,menu.gold));ImageView image=new ImageView(menu.activity);image.setImageBitmap(ornaments[selected]);image.setScaleType(ImageView.ScaleType.FIT_CENTER);body.addView(image,new LayoutParams(LayoutParams.MATCH_PARENT,menu.dp(100)));body.addView(menu.text(Store.GARDEN_NAMES[selected],22,menu.ivory));body.addView(menu.text(store.gardenOwned[selected]?"보유 중 · 자유롭게 옮길 수 있습니다.":Store.GARDEN_PRICES[selected]+" 코인 · 영구 소장",16,menu.gold));menu.space(inspector,10);Button buy=menu.button(store.gardenOwned[selected]?"선택한 위치에 배치":"구매하고 배치",true,()->{if(store.buyGarden(selected)){store.placeGarden(selected,previewX,previewY);refresh();note.setText("배치했습니다. 드래그로 위치를 바꿀 수 있습니다.");}else{note.setText("코인이 부족합니다. "+Store.GARDEN_PRICES[selected]+"코인이 필요합니다.");menu.activity.sounds.play(Sounds.Effect.BLOCKED);}});buy.setTag("garden-buy");inspector.addView(buy,new LayoutParams(LayoutParams.MATCH_PARENT,menu.dp(48)));menu.space(inspector,8);Button remove=menu.button("보관함에 넣기",false,()->{store.removeGarden(selected);refresh();note.setText("보관했습니다. 다시 배치할 때 코인은 들지 않습니다.");});remove.setEnabled(store.gardenPlaced[selected]);remove.setTag("garden-remove");inspector.addView(remove,new LayoutParams(LayoutParams.MATCH_PARENT,menu.dp(48)));for(int i=0;i<cards.size();i++){cards.get(i).setBackground(menu.surface(i==selected?0xff335340:0xff17382d,i==selected?menu.gold:0xff405e49));}scene.invalidate();}
 /**
  * Scene draws the ground stretched to the view, then the placed ornaments, then a translucent
  * ghost of the selected ornament when it isn't placed, and finally a gold ellipse at the preview
  * anchor. sizes gives each ornament's height as a fraction of the view height, and
  * offsetX/offsetY keep the grab point under the finger.
  */
 final class Scene extends View{final Paint paint=new Paint(Paint.ANTI_ALIAS_FLAG|Paint.FILTER_BITMAP_FLAG);final float[] sizes={.250f,.430f,.440f,.340f,.380f,.430f};float offsetX,offsetY;boolean dragging;Scene(){super(menu.activity);setContentDescription("나의 정원. 아래에서 장식을 선택하고 원하는 위치를 터치하세요.");}
 /**
  * bounds anchors an ornament at its base: the box is size wide and reaches 88% of size above the
  * anchor and 12% below, where size is the smaller of 38% of the width and the ornament's height
  * fraction. In a 1000×600 view, ornament 0 at (.5, .8) gives size 150 and a box from 425 to 575
  * across and 348 to 498 down. order sorts by y so lower ornaments draw on top. Touching empty
  * ground leaves a zero offset, so the preview jumps to the finger. Cancel restores the stored
  * position, and move clamps the preview to 10–90% across and 40–90% down.
  */
 RectF bounds(int i,float x,float y){float size=Math.min(getWidth()*.38f,getHeight()*sizes[i]);float w=size/2;return new RectF(getWidth()*x-w,getHeight()*y-size*.88f,getWidth()*x+w,getHeight()*y+size*.12f);}List<Integer> order(){List<Integer>a=new ArrayList<>();for(int i=0;i<6;i++)if(store.gardenPlaced[i])a.add(i);a.sort(Comparator.comparingDouble(id->id==selected?previewY:store.gardenY[id]));return a;}@Override protected void onDraw(Canvas c){c.drawBitmap(ground,null,new RectF(0,0,getWidth(),getHeight()),paint);for(int i:order()){paint.setAlpha(255);c.drawBitmap(ornaments[i],null,bounds(i,i==selected?previewX:store.gardenX[i],i==selected?previewY:store.gardenY[i]),paint);}if(!store.gardenPlaced[selected]){paint.setAlpha(145);c.drawBitmap(ornaments[selected],null,bounds(selected,previewX,previewY),paint);}paint.setAlpha(255);paint.setColor(menu.gold);paint.setStyle(Paint.Style.STROKE);paint.setStrokeWidth(menu.dp(1.5f));float x=previewX*getWidth(),y=previewY*getHeight();c.drawOval(new RectF(x-menu.dp(22),y-menu.dp(6),x+menu.dp(22),y+menu.dp(6)),paint);paint.setStyle(Paint.Style.FILL);}@Override public boolean onTouchEvent(MotionEvent e){float x=e.getX(),y=e.getY();switch(e.getActionMasked()){case MotionEvent.ACTION_DOWN:dragging=false;List<Integer>ids=order();Collections.reverse(ids);/* topmost placed ornament under the finger gets picked up */for(int i:ids)if(bounds(i,store.gardenX[i],store.gardenY[i]).contains(x,y)){select(i);dragging=true;break;}offsetX=dragging?x-previewX*getWidth():0;offsetY=dragging?y-previewY*getHeight():0;dragging=true;getParent().requestDisallowInterceptTouchEvent(true);move(x,y);return true;case MotionEvent.ACTION_MOVE:if(dragging)move(x,y);return true;case MotionEvent.ACTION_UP:if(dragging){move(x,y);if(store.gardenOwned[selected])store.placeGarden(selected,previewX,previewY);dragging=false;refresh();performClick();}return true;case MotionEvent.ACTION_CANCEL:dragging=false;previewX=store.gardenX[selected];previewY=store.gardenY[selected];invalidate();return true;}return true;}void move(float x,float y){previewX=Math.max(.10f,Math.min(.90f,(x-offsetX)/getWidth()));previewY=Math.max(.40f,Math.min(.90f,(y-offsetY)/getHeight()));invalidate();}@Override public boolean performClick(){super.performClick();return true;}}}
