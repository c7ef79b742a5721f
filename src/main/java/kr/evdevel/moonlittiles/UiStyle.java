/*
 * Styles Android buttons and paints matching button shapes on a Canvas in a dark green, ivory and
 * gold palette. button sets text, sizing and padding, and puts a ripple over a state list of face
 * drawables inset 7dp top and bottom. drawButton paints the same inset rounded rectangle directly
 * onto a canvas. Every size is scaled by the dp factor the caller passes.
 */
package kr.evdevel.moonlittiles;

import android.content.res.ColorStateList;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;

final class UiStyle {
    static final int IVORY = 0xfff0eadc, GOLD = 0xffd2bb87, MUTED = 0xff9aaea5;
    static final Typeface MEDIUM = Typeface.create("sans-serif-medium", Typeface.NORMAL);

    /**
     * Disabled faces are darkest, enabled primary faces ivory and enabled secondary ones green.
     * Only secondary faces get an outline, at least 1px wide, so dp 0.4 still gives a 1px stroke.
     */
    static GradientDrawable face(float dp, boolean primary, boolean enabled) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(!enabled ? 0xff172b26 : primary ? IVORY : 0xff233d34);
        shape.setCornerRadius(3f * dp);
        if (!primary) shape.setStroke(Math.max(1, Math.round(dp)), enabled ? 0xff435b4d : 0xff2b4036);
        return shape;
    }

    static void button(Button button, boolean primary, float dp) {
        button.setAllCaps(false);
        button.setTypeface(MEDIUM);
        button.setLetterSpacing(.015f);
        button.setIncludeFontPadding(false);
        button.setGravity(Gravity.CENTER);
        button.setTextSize(15);
        button.setMaxLines(1);
        // Text shrinks in 1sp steps from 15 down to 12 to stay on one line.
        button.setAutoSizeTextTypeUniformWithConfiguration(12, 15, 1, TypedValue.COMPLEX_UNIT_SP);
        button.setMinHeight(Math.round(48f * dp));
        button.setMinimumWidth(0);
        button.setPadding(Math.round(12f * dp), 0, Math.round(12f * dp), 0);
        // The disabled set comes first because the first matching state set wins, and the empty
        // set then serves as the default.
        button.setTextColor(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, new int[0]},
            new int[]{0xff83958a, primary ? 0xff203c30 : IVORY}));
        StateListDrawable background = new StateListDrawable();
        // The same ordering rule applies here. The 7dp insets mean a button at its 48dp minimum
        // shows a 34dp high face.
        background.addState(new int[]{-android.R.attr.state_enabled},
            new InsetDrawable(face(dp, primary, false), 0,
                Math.round(7f * dp), 0, Math.round(7f * dp)));
        background.addState(new int[0], new InsetDrawable(face(dp, primary, true), 0,
            Math.round(7f * dp), 0, Math.round(7f * dp)));
        button.setBackground(new RippleDrawable(ColorStateList.valueOf(0x26d9c18b), background, null));
        button.setStateListAnimator(null);
        button.setElevation(0f);
    }

    /**
     * Changes the shared paint, clearing its shader and resetting alpha to 255, and leaves it in
     * FILL style. Unlike face, an enabled primary shape is GOLD and a disabled one IVORY.
     */
    static void drawButton(Canvas canvas, Paint paint, RectF rect, float dp,
                           boolean primary, boolean enabled) {
        RectF body = new RectF(rect);
        body.inset(0, 7f * dp);
        paint.setShader(null);
        paint.setAlpha(255);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(primary ? enabled ? GOLD : IVORY : enabled ? 0xff365144 : 0xff233d34);
        canvas.drawRoundRect(body, 3f * dp, 3f * dp, paint);
        if (primary) return;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp);
        paint.setColor(0xff435b4d);
        canvas.drawRoundRect(body, 3f * dp, 3f * dp, paint);
        paint.setStyle(Paint.Style.FILL);
    }
}
