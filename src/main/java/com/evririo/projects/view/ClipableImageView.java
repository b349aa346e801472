/*
 * An image view that limits drawing to a clip rectangle. From JELLY_BEAN_MR2 on, it hands the
 * rectangle to the platform's own clip bounds. On older versions it keeps its own copy, clips the
 * canvas in draw, and invalidates only the area that changes.
 */
package com.evririo.projects.view;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Build;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An implementation of an ImageView that allows clipping to a
 * specific region in the view bounds. This implementation uses
 * canvas clipping and supports all versions of Android
 */
public class ClipableImageView extends AppCompatImageView {
    /**
     * Set only on versions before JELLY_BEAN_MR2; it always holds a copy, never the caller's Rect.
     */
    private Rect mClipBounds;

    public ClipableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void draw(Canvas canvas) {
        // Clipping before super.draw limits everything drawn, background included; on newer
        // versions this field stays null, so no second clip is applied.
        if (mClipBounds != null)
            canvas.clipRect(mClipBounds);

        super.draw(canvas);
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public void setClipBounds(Rect clipBounds) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            super.setClipBounds(clipBounds);

        else {
            if (clipBounds != null) {
                // An unchanged rectangle causes no redraw.
                if (clipBounds.equals(mClipBounds)) return;

                if (mClipBounds == null) {
                    invalidate();
                    mClipBounds = new Rect(clipBounds);
                } else {
                    // Redraws the union of the old and new rectangles, so old (0,0,50,50) and new
                    // (20,20,100,80) invalidate (0,0,100,80).
                    invalidate(Math.min(mClipBounds.left, clipBounds.left),
                            Math.min(mClipBounds.top, clipBounds.top),
                            Math.max(mClipBounds.right, clipBounds.right),
                            Math.max(mClipBounds.bottom, clipBounds.bottom));
                    mClipBounds.set(clipBounds);
                }
            } else if (mClipBounds != null) {
                invalidate();
                mClipBounds = null;
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
    @Override
    public Rect getClipBounds() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
            return super.getClipBounds();

        // Returns a copy so callers cannot alter the stored bounds.
        return mClipBounds != null ? new Rect(mClipBounds) : null;
    }
}
