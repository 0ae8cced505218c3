package com.gallerex.messenger.view.widgets;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

/**
 * An image that can be zoomed with two fingers and panned with one. At scale 1 the image fits the
 * view; scale and offset (from the centered position, in pixels) make up the transform. When the
 * fingers lift, the image eases back within bounds: not smaller than fitting, not larger than
 * MAX_SCALE, and with no gap between its edges and the view's where it is larger than the view.
 */
public class ImageExplorerView extends ImageView {

    private static final float MAX_SCALE = 4f;
    private static final int SETTLE_DURATION = 250;

    float scale = 1f;
    float offsetX;
    float offsetY;
    boolean scaling;
    final ImageAnimator animator;

    private final Matrix matrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector scrollDetector;

    public ImageExplorerView(Context context) {
        this(context, null);
    }

    public ImageExplorerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        animator = new ImageAnimator(this);
        scaleDetector = new ScaleGestureDetector(context, new ImageScaleListener(this));
        scrollDetector = new GestureDetector(context, new ImageScrollListener(this));
    }

    /**
     * Called by the gesture listeners after they changed the transform.
     */
    void onTransformChanged() {
        updateMatrix(this);
        invalidate();
    }

    /**
     * Scale of the image when it fits the view.
     */
    private float getFitScale() {
        final Drawable drawable = getDrawable();
        if (drawable == null || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0
                || getWidth() == 0 || getHeight() == 0) {
            return 1f;
        }
        return Math.min((float) getWidth() / drawable.getIntrinsicWidth(), (float) getHeight() / drawable.getIntrinsicHeight());
    }

    static void updateMatrix(ImageExplorerView view) {
        final Drawable drawable = view.getDrawable();
        if (drawable == null) {
            return;
        }
        final float total = view.getFitScale() * view.scale;
        final float dx = (view.getWidth() - drawable.getIntrinsicWidth() * total) / 2f + view.offsetX;
        final float dy = (view.getHeight() - drawable.getIntrinsicHeight() * total) / 2f + view.offsetY;
        view.matrix.setScale(total, total);
        view.matrix.postTranslate(dx, dy);
        view.setImageMatrix(view.matrix);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        if (animator != null) {
            animator.reset();
            scale = 1f;
            offsetX = 0f;
            offsetY = 0f;
            updateMatrix(this);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix(this);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (!scaling) {
            scrollDetector.onTouchEvent(event);
        }
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            animator.reset();
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            settle();
        }
        return true;
    }

    /**
     * While zoomed in, horizontal swipes pan the image instead of paging.
     */
    @Override
    public boolean canScrollHorizontally(int direction) {
        final Drawable drawable = getDrawable();
        if (drawable == null || scale <= 1f) {
            return false;
        }
        final float overflow = Math.max(0f, (drawable.getIntrinsicWidth() * getFitScale() * scale - getWidth()) / 2f);
        return direction < 0 ? offsetX < overflow : offsetX > -overflow;
    }

    /**
     * Eases the transform back within bounds.
     */
    private void settle() {
        final Drawable drawable = getDrawable();
        if (drawable == null) {
            return;
        }
        final float targetScale = Math.max(1f, Math.min(scale, MAX_SCALE));
        final float total = getFitScale() * targetScale;
        final float maxX = Math.max(0f, (drawable.getIntrinsicWidth() * total - getWidth()) / 2f);
        final float maxY = Math.max(0f, (drawable.getIntrinsicHeight() * total - getHeight()) / 2f);
        final float targetX = Math.max(-maxX, Math.min(offsetX, maxX));
        final float targetY = Math.max(-maxY, Math.min(offsetY, maxY));

        animator.reset();
        animator.animateScale(scale, targetScale);
        animator.animateX(offsetX, targetX);
        animator.animateY(offsetY, targetY);
        if (animator.animatingScale || animator.animatingX || animator.animatingY) {
            animator.startTime = AnimationUtils.currentAnimationTimeMillis();
            animator.duration = SETTLE_DURATION;
            animator.endTime = animator.startTime + SETTLE_DURATION;
            animator.running = true;
            post(animator);
        }
    }
}
