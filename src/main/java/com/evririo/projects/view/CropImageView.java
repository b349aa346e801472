package com.evririo.projects.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import androidx.appcompat.widget.AppCompatImageView;

import mobile.nl.appstudio.bamsafety.R;

/**
 * A simple ImageView which crops an image. The crop is specified by a alignment values.
 * The alignment values are in the range [0,1]. 0 means "align to left/top", 0.5 means
 * "align center", and 1 means "align right/bottom".
 */

public class CropImageView extends AppCompatImageView {

    float mWidthPercent = 0;
    float mHeightPercent = 0;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setup(attrs);
    }

    /**
     * The matrix is not recomputed here; new offsets take effect at the next onSizeChanged.
     */
    public void setOffset(float px, float py) {
        mWidthPercent = px;
        mHeightPercent = py;
    }

    private void setup(AttributeSet attrs) {
        // MATRIX scale type is required, or setImageMatrix would be ignored.
        setScaleType(ImageView.ScaleType.MATRIX);

        TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.CropImageView);
        // Both alignments default to 0.5, which centres the crop.
        mWidthPercent = a.getFloat(R.styleable.CropImageView_crop_offset_width, 0.5f);
        mHeightPercent = a.getFloat(R.styleable.CropImageView_crop_offset_height, 0.5f);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Matrix matrix = getImageMatrix();

        //setup the destination frame (the part of the screen that will actually get drawn on).
        int subWidth = getWidth() - getPaddingLeft() - getPaddingRight();
        int subHeight = getHeight() - getPaddingTop() - getPaddingBottom();

        //figure out the scale that makes the image fill the frame.
        int drawableWidth = 0, drawableHeight = 0;
        if (getDrawable() != null) {
            drawableWidth = getDrawable().getIntrinsicWidth();
            drawableHeight = getDrawable().getIntrinsicHeight();
        }

        float widthFactor = subWidth / (float) drawableWidth;
        float heightFactor = subHeight / (float) drawableHeight;
        // The larger factor is chosen so the image covers the frame. A 200x100 drawable in a
        // 100x100 frame has factors 0.5 and 1; scale 1 gives a 100x100 source.
        float scale = drawableWidth * subHeight > drawableHeight * subWidth ?
                heightFactor :
                widthFactor;

        //size of source rectangle (which part of the bitmap will be taken)
        float srcWidth = subWidth / scale;
        float srcHeight = subHeight / scale;

        //place the source frame within the source rectangle, based on the alignment
        float posWidth = mWidthPercent * (drawableWidth - srcWidth);
        float posHeight = mHeightPercent * (drawableHeight - srcHeight);

        RectF source = new RectF(posWidth, posHeight, posWidth + srcWidth, posHeight + srcHeight);
        RectF destination = new RectF(0, 0, subWidth, subHeight);

        matrix.setRectToRect(source, destination, Matrix.ScaleToFit.FILL);

        setImageMatrix(matrix);
        super.onSizeChanged(w, h, oldw, oldh);
    }
}
