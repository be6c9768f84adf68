/*
 * Displays an image through its own matrix so it can be pinch-zoomed, panned when enlarged, and
 * toggled by double tap. fitCenter sets m_baseScale, the scale that fits the whole image in the
 * view, and resets the matrix to it. Every zoom level is measured relative to that base. Gestures
 * change m_matrix with postScale or postTranslate, and keepInside then shifts it so an enlarged
 * image leaves no margin and a smaller one is centred. Every touch is consumed, and once the image
 * is enlarged the parent is asked not to intercept.
 */
package cn.lorrabex.app.utilitis;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * 可双指缩放、拖动、双击放大/还原的图片，供 ScaleImageView 全屏看图用。
 * 图片先按比例居中放满，缩放范围为 1～4 倍。
 */
public class ZoomImageView extends AppCompatImageView {
    /**
     * This limit is relative to the fitted size, not an absolute scale.
     */
    private static final float MAX_SCALE = 4.0f;
    private final Matrix m_matrix = new Matrix();
    /**
     * This is recomputed by fitCenter for each new bitmap and each size change.
     */
    private float m_baseScale = 1.0f;
    private final ScaleGestureDetector m_scaleDetector;
    private final GestureDetector m_gestureDetector;

    public ZoomImageView(Context context) {
        this(context, null);
    }

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // MATRIX scale type is needed for setImageMatrix to take effect.
        setScaleType(ScaleType.MATRIX);
        m_scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Each event's factor is relative to the previous finger span, so successive
                // events compound. The focus point keeps the spot under the fingers in place.
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        m_gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // 已放大则还原，否则放大两倍
                if (getZoom() > 1.01f) fitCenter();
                else zoomBy(2.0f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                // At fitted size the scroll is not handled, so nothing pans.
                if (getZoom() <= 1.01f) return false;
                // GestureDetector reports distances as previous minus current, so they are negated
                // to move the image with the finger.
                m_matrix.postTranslate(-dx, -dy);
                keepInside();
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bm) {
        super.setImageBitmap(bm);
        // A new bitmap may have a different size, so the base scale and matrix are rebuilt.
        fitCenter();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Before the first layout the size is 0 and fitCenter returns early. This call applies the
        // fit once the size is known.
        fitCenter();
    }

    /** 当前相对“放满”时的倍数 */
    private float getZoom() {
        float[] v = new float[9];
        m_matrix.getValues(v);
        // Only uniform scales and translations are ever applied, so MSCALE_X is the whole scale.
        // With a base of 0.5 and a matrix scale of 1.0, the zoom is 2.
        return v[Matrix.MSCALE_X] / m_baseScale;
    }

    private void fitCenter() {
        // Without a drawable or a size the matrix is left as it is. A later bitmap or size change
        // will fit it.
        if (getDrawable() == null || getWidth() == 0 || getHeight() == 0) return;
        float dw = getDrawable().getIntrinsicWidth(), dh = getDrawable().getIntrinsicHeight();
        if (dw <= 0 || dh <= 0) return;
        // For a 1000×500 image in a 360×640 view: min(0.36, 1.28) = 0.36. The image is drawn
        // 360×180 and moved down (640-180)/2 = 230.
        m_baseScale = Math.min(getWidth() / dw, getHeight() / dh);
        m_matrix.reset();
        m_matrix.postScale(m_baseScale, m_baseScale);
        m_matrix.postTranslate((getWidth() - dw * m_baseScale) / 2, (getHeight() - dh * m_baseScale) / 2);
        setImageMatrix(m_matrix);
    }

    private void zoomBy(float factor, float fx, float fy) {
        float zoom = getZoom();
        // The factor is clamped so the zoom stays in 1..MAX_SCALE. At zoom 3, a factor of 2
        // becomes 4/3, giving 4. At zoom 1, a factor of 0.5 becomes 1, so there is no shrinking
        // below the fit.
        factor = Math.max(1.0f / zoom, Math.min(factor, MAX_SCALE / zoom));
        m_matrix.postScale(factor, factor, fx, fy);
        keepInside();
    }

    // 图片比视图大时不留空边，比视图小时居中
    private void keepInside() {
        if (getDrawable() == null) return;
        RectF r = new RectF(0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
        m_matrix.mapRect(r);
        float dx = 0, dy = 0;
        // For example, a 720 px wide image with left at 20 in a 360 px view gets dx = -20, closing
        // the gap on the left.
        if (r.width() <= getWidth()) dx = (getWidth() - r.width()) / 2 - r.left;
        else if (r.left > 0) dx = -r.left;
        else if (r.right < getWidth()) dx = getWidth() - r.right;
        if (r.height() <= getHeight()) dy = (getHeight() - r.height()) / 2 - r.top;
        else if (r.top > 0) dy = -r.top;
        else if (r.bottom < getHeight()) dy = getHeight() - r.bottom;
        // One correction after all edits keeps the matrix inside the bounds after each gesture
        // step.
        m_matrix.postTranslate(dx, dy);
        setImageMatrix(m_matrix);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        m_scaleDetector.onTouchEvent(event);
        m_gestureDetector.onTouchEvent(event);
        // 放大后自己处理拖动，不让 ViewPager 翻页
        if (getZoom() > 1.01f && getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
        // Returning true keeps the rest of each gesture coming to this view.
        return true;
    }
}
