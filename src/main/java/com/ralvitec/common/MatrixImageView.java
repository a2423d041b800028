package com.ralvitec.common;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be dragged with one finger and pinch-zoomed with two, through its
 * image matrix (ScaleType.MATRIX). The picture starts fitted and centred in the view; it can be
 * zoomed from that fitted size up to MAX_ZOOM times it, and is kept centred along an axis where it
 * is smaller than the view and edge to edge where it is larger.
 *
 * Used by HomeworkItemCorrectDoActivity.showImageScreen: a full-screen dialog showing an answer
 * crop, closed by the view's OnClickListener unless hasDargZoom is 1. Every ACTION_UP of a gesture
 * performs a click; hasDargZoom tells the listener what kind of gesture it was.
 */
public class MatrixImageView extends ImageView {
    /** Largest zoom, relative to the fitted size. */
    private static final float MAX_ZOOM = 4f;

    /**
     * 1 once the current gesture has dragged (moved past the touch slop) or pinched, until the
     * next ACTION_DOWN; 0 for a gesture that stayed a plain tap. Read by the click listener, which
     * runs at ACTION_UP. (The name is spelled as the app spells it.)
     */
    public int hasDargZoom = 0;

    private Matrix matrix;
    private final float[] values = new float[9];
    private float fitScale = 1f;
    private boolean needsFit = true;

    private ScaleGestureDetector scaleDetector;
    private int touchSlop;
    private int activePointerId = MotionEvent.INVALID_POINTER_ID;
    private float downX;
    private float downY;
    private float lastX;
    private float lastY;
    private boolean dragging;

    public MatrixImageView(Context context) {
        super(context);
        init(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MatrixImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        matrix = new Matrix();
        setScaleType(ScaleType.MATRIX);
        setClickable(true);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                hasDargZoom = 1;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                hasDargZoom = 1;
                zoomBy(detector.getScaleFactor(), detector.getFocusX() - getPaddingLeft(),
                        detector.getFocusY() - getPaddingTop());
                return true;
            }
        });
        needsFit = true;
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // Also reached from ImageView's own constructor, before init has run.
        needsFit = true;
        if (matrix != null) {
            fitImage();
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed || needsFit) {
            fitImage();
        }
    }

    private float contentWidth() {
        return getWidth() - getPaddingLeft() - getPaddingRight();
    }

    private float contentHeight() {
        return getHeight() - getPaddingTop() - getPaddingBottom();
    }

    /** Scales the picture to fit the view and centres it. Waits for a size and a picture. */
    private void fitImage() {
        Drawable d = getDrawable();
        float vw = contentWidth();
        float vh = contentHeight();
        if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || vw <= 0 || vh <= 0) {
            return;
        }
        float dw = d.getIntrinsicWidth();
        float dh = d.getIntrinsicHeight();
        fitScale = Math.min(vw / dw, vh / dh);
        matrix.reset();
        matrix.setScale(fitScale, fitScale);
        matrix.postTranslate((vw - dw * fitScale) / 2f, (vh - dh * fitScale) / 2f);
        setImageMatrix(matrix);
        needsFit = false;
    }

    /** The current scale of the picture (1 = its own pixel size). */
    public float getCurrentScale() {
        matrix.getValues(values);
        return values[Matrix.MSCALE_X];
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        if (getDrawable() == null || needsFit) {
            return;
        }
        float current = getCurrentScale();
        if (current <= 0) {
            return;
        }
        float target = Math.max(fitScale, Math.min(fitScale * MAX_ZOOM, current * factor));
        float f = target / current;
        if (f != 1f) {
            matrix.postScale(f, f, focusX, focusY);
            keepInBounds();
            setImageMatrix(matrix);
        }
    }

    private void dragBy(float dx, float dy) {
        if (getDrawable() == null || needsFit) {
            return;
        }
        matrix.postTranslate(dx, dy);
        keepInBounds();
        setImageMatrix(matrix);
    }

    /** Centres the picture along an axis where it is smaller than the view, else keeps it edge to edge. */
    private void keepInBounds() {
        Drawable d = getDrawable();
        if (d == null) {
            return;
        }
        RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        matrix.mapRect(r);
        float vw = contentWidth();
        float vh = contentHeight();
        float dx = 0;
        float dy = 0;
        if (r.width() <= vw) {
            dx = (vw - r.width()) / 2f - r.left;
        } else if (r.left > 0) {
            dx = -r.left;
        } else if (r.right < vw) {
            dx = vw - r.right;
        }
        if (r.height() <= vh) {
            dy = (vh - r.height()) / 2f - r.top;
        } else if (r.top > 0) {
            dy = -r.top;
        } else if (r.bottom < vh) {
            dy = vh - r.bottom;
        }
        if (dx != 0 || dy != 0) {
            matrix.postTranslate(dx, dy);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            return super.onTouchEvent(event);
        }
        scaleDetector.onTouchEvent(event);

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                hasDargZoom = 0;
                dragging = false;
                activePointerId = event.getPointerId(0);
                downX = lastX = event.getX();
                downY = lastY = event.getY();
                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger makes this a zoom gesture, not a tap.
                hasDargZoom = 1;
                break;

            case MotionEvent.ACTION_MOVE: {
                int index = event.findPointerIndex(activePointerId);
                if (index < 0) {
                    break;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                if (!scaleDetector.isInProgress() && event.getPointerCount() == 1) {
                    if (!dragging && (Math.abs(x - downX) > touchSlop || Math.abs(y - downY) > touchSlop)) {
                        dragging = true;
                        hasDargZoom = 1;
                    }
                    if (dragging) {
                        dragBy(x - lastX, y - lastY);
                    }
                }
                lastX = x;
                lastY = y;
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // When the finger that drives the drag lifts, continue with another one without a
                // jump.
                int upIndex = event.getActionIndex();
                if (event.getPointerId(upIndex) == activePointerId) {
                    int newIndex = upIndex == 0 ? 1 : 0;
                    activePointerId = event.getPointerId(newIndex);
                    lastX = event.getX(newIndex);
                    lastY = event.getY(newIndex);
                }
                break;
            }

            case MotionEvent.ACTION_UP:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                dragging = false;
                // hasDargZoom still describes this gesture; the listener reads it.
                performClick();
                break;

            case MotionEvent.ACTION_CANCEL:
                activePointerId = MotionEvent.INVALID_POINTER_ID;
                dragging = false;
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
