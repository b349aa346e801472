// Stand-in for the PDF library's thumbnail strip (com.radaee.view.PDFViewThumb): plain numbered page
// boxes in a row centred on the current page; a tap on one reports its page.
package com.radaee.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;

public class PDFViewThumb extends View {
    public interface PDFThumbListener {
        void OnPageClicked(int pageno);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Document doc;
    private PDFThumbListener listener;
    private int dir = 1;
    private int current;

    public PDFViewThumb(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
    }

    public void thumbOpen(Document doc, PDFThumbListener listener, boolean rtl) {
        this.doc = doc;
        this.listener = listener;
        dir = rtl ? -1 : 1;
        invalidate();
    }

    public void thumbGotoPage(int pageno) {
        current = pageno;
        invalidate();
    }

    public void thumbClose() {
        doc = null;
        listener = null;
        invalidate();
    }

    private float slot() {
        return getHeight() * 0.7f;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Global.thumbViewBgColor);
        if (doc == null) return;
        float h = getHeight() * 0.8f, w = getHeight() * 0.56f, top = getHeight() * 0.1f;
        paint.setTextSize(h / 4);
        for (int i = 0; i < doc.GetPageCount(); i++) {
            float cx = getWidth() / 2f + (i - current) * dir * slot();
            if (cx < -w || cx > getWidth() + w) continue;
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.WHITE);
            canvas.drawRect(cx - w / 2, top, cx + w / 2, top + h, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(i == current ? 4 : 1);
            paint.setColor(i == current ? Global.selColor : Color.GRAY);
            canvas.drawRect(cx - w / 2, top, cx + w / 2, top + h, paint);
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(Color.DKGRAY);
            canvas.drawText(String.valueOf(i + 1), cx, top + h / 2 + h / 8, paint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only the lift of a touch is read, so dragging does not scroll the strip as the library's
        // thumbnail view does.
        if (event.getAction() == MotionEvent.ACTION_UP && doc != null && listener != null && slot() > 0) {
            int page = current + dir * Math.round((event.getX() - getWidth() / 2f) / slot());
            if (page >= 0 && page < doc.GetPageCount()) listener.OnPageClicked(page);
        }
        return true;
    }
}
