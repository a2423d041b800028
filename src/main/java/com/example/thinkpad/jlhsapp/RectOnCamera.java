package com.example.thinkpad.jlhsapp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Overlay drawn above the camera preview of HomeworkCameraActivity. It darkens everything outside
 * a centred rectangle that has the answer card's aspect ratio, so the user can frame the page, and
 * turns a touch into an autofocus request through IAutoFocus.
 */
public class RectOnCamera extends View {

    /**
     * Size of the corrected answer-card page (HomeworkOpencv stretches every photo to 1044×1522),
     * so the frame has the same aspect ratio as the page the recogniser expects.
     */
    private static final int CARD_WIDTH = 1044;
    private static final int CARD_HEIGHT = 1522;

    /**
     * Fraction of the view the frame may use in the limiting direction.
     */
    private static final float RECT_SCALE = 0.9f;

    private Paint maskPaint;
    private Paint rectPaint;
    private RectF cardRect = new RectF();

    private IAutoFocus mIAutoFocus = null;

    /**
     * Implemented by the activity; called when the user touches the preview.
     */
    public interface IAutoFocus {
        void autoFocus();
    }

    public RectOnCamera(Context context) {
        super(context);
        init();
    }

    public RectOnCamera(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        maskPaint = new Paint();
        maskPaint.setStyle(Paint.Style.FILL);
        //半透明遮罩
        maskPaint.setColor(Color.argb(96, 0, 0, 0));

        rectPaint = new Paint();
        rectPaint.setAntiAlias(true);
        rectPaint.setStyle(Paint.Style.STROKE);
        rectPaint.setColor(Color.GREEN);
        rectPaint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    public void setIAutoFocus(IAutoFocus iAutoFocus) {
        mIAutoFocus = iAutoFocus;
    }

    /**
     * Sets cardRect, the frame in view coordinates. In a landscape view the card is expected
     * sideways (HomeworkOpencv turns landscape photos upright), so the aspect ratio is swapped.
     */
    private void computeCardRect(int viewWidth, int viewHeight) {
        float cardW = CARD_WIDTH;
        float cardH = CARD_HEIGHT;
        if (viewWidth > viewHeight) {
            cardW = CARD_HEIGHT;
            cardH = CARD_WIDTH;
        }

        float maxW = viewWidth * RECT_SCALE;
        float maxH = viewHeight * RECT_SCALE;
        float rectW = maxW;
        float rectH = rectW * cardH / cardW;
        if (rectH > maxH) {
            rectH = maxH;
            rectW = rectH * cardW / cardH;
        }

        float left = (viewWidth - rectW) / 2;
        float top = (viewHeight - rectH) / 2;
        cardRect.set(left, top, left + rectW, top + rectH);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        computeCardRect(width, height);

        //框外四周画遮罩
        canvas.drawRect(0, 0, width, cardRect.top, maskPaint);
        canvas.drawRect(0, cardRect.bottom, width, height, maskPaint);
        canvas.drawRect(0, cardRect.top, cardRect.left, cardRect.bottom, maskPaint);
        canvas.drawRect(cardRect.right, cardRect.top, width, cardRect.bottom, maskPaint);

        //答题纸边框
        canvas.drawRect(cardRect, rectPaint);
    }

    /**
     * A touch asks for autofocus once, on ACTION_DOWN; the rest of the gesture is consumed.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (mIAutoFocus != null) {
                    mIAutoFocus.autoFocus();
                }
                return true;
            case MotionEvent.ACTION_UP:
                performClick();
                return true;
            default:
                return true;
        }
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
