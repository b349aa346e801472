// Stand-in for the PDF library's reader view (com.radaee.reader.PDFLayoutView): shows the current page
// as a plain white sheet with its number; a tap reports a blank tap, a fling turns the page.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Page;
import com.radaee.view.PDFLayout;
import com.radaee.view.VPage;

public class PDFLayoutView extends View {
    public interface PDFLayoutListener {
        void OnPDFPageChanged(int pageno);
        void OnPDFPageModified(int pageno);
        void OnPDFAnnotTapped(VPage vpage, Page.Annotation annot);
        void OnPDFBlankTapped();
        void OnPDFOpenURI(String uri);
        void OnPDFOpen3D(String name);
        void OnPDFOpenJS(String js);
        void OnPDFOpenSound(int[] data, String format);
        void OnPDFOpenMovie(String name);
        void OnPDFOpenAttachment(String name);
        void OnPDFSelectEnd(String text);
        void OnPDFZoomStart();
        void OnPDFZoomEnd();
        void OnPDFLongPressed(PDFLayout layout, float x, float y);
        boolean OnPDFDoubleTapped(PDFLayout layout, float x, float y);
        void onPDFPageRendered(int pageno);
        void onPDFCacheRendered(int pageno);
        void onPDFSearchFinished(boolean found);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private Document doc;
    private PDFLayoutListener listener;
    private int current;

    public PDFLayoutView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        setOnClickListener(v -> {
            if (listener != null) listener.OnPDFBlankTapped();
        });
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                PDFGotoPage(current + ((Math.abs(vx) > Math.abs(vy) ? vx : vy) < 0 ? 1 : -1));
                return true;
            }
        });
    }

    public void PDFOpen(Document doc, PDFLayoutListener listener) {
        this.doc = doc;
        this.listener = listener;
        current = 0;
        invalidate();
        listener.OnPDFPageChanged(0);
    }

    /**
     * The mode is ignored here, whereas the library's view switches its page layout with it, so
     * every mode shows the same single sheet.
     */
    public void PDFSetView(int mode) {
    }

    public void PDFGotoPage(int pageno) {
        if (doc == null) return;
        int page = Math.max(0, Math.min(pageno, doc.GetPageCount() - 1));
        if (page == current) return;
        current = page;
        invalidate();
        listener.OnPDFPageChanged(page);
    }

    public int PDFGetCurrPage() {
        return current;
    }

    /**
     * Does nothing in this stub, while the library's view carries out the action of the selected
     * annotation; nothing can be selected here.
     */
    public void PDFPerformAnnot() {
    }

    public void PDFClose() {
        doc = null;
        listener = null;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.LTGRAY);
        if (doc == null) return;
        float m = getWidth() / 20f, w = getWidth() - 2 * m, h = Math.min(w * 1.414f, getHeight() - 2 * m);
        w = h / 1.414f;
        float left = (getWidth() - w) / 2, top = (getHeight() - h) / 2;
        paint.setColor(Color.WHITE);
        canvas.drawRect(left, top, left + w, top + h, paint);
        paint.setColor(Color.DKGRAY);
        paint.setTextSize(w / 10);
        canvas.drawText((current + 1) + " / " + doc.GetPageCount(), getWidth() / 2f, getHeight() / 2f, paint);
    }
}
