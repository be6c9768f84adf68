/*
 * Draws a row of page dots: count translucent white dots, plus one opaque white dot whose position
 * follows the pager's scroll. setCount fixes the number of dots and the cell width and resets the
 * position; setCurrent is called as the page scrolls. onMeasure asks for one cell per dot plus
 * padding, and onDraw centres the row in whatever width it receives.
 */
package cn.lorrabex.app.utilitis;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * 翻页指示器：画 n 个圆点，当前页的圆点为白色并随滑动偏移移动。
 */
public class PagerIndicator extends View {
    private final Paint m_Paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int m_count = 0;        // 圆点数量
    private int m_size = 30;        // 每个圆点所占的宽度(像素)
    private int m_current = 0;      // 当前页
    /**
     * This is the fraction of the way from m_current toward the next page.
     */
    private float m_offset = 0;     // 滑动偏移 0..1

    public PagerIndicator(Context context) {
        super(context);
    }

    public PagerIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCount(int count, int size) {
        m_count = count;
        m_size = size;
        m_current = 0;
        m_offset = 0;
        // The wanted size depends on count and size, so a new layout is requested as well as a
        // redraw.
        requestLayout();
        invalidate();
    }

    public void setCurrent(int position, float offset) {
        m_current = position;
        m_offset = offset;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // For example, 5 dots of 30 px with no padding want 150×30. resolveSize lets the parent's
        // spec override that.
        int w = m_count * m_size + getPaddingLeft() + getPaddingRight();
        int h = m_size + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(w, widthMeasureSpec), resolveSize(h, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (m_count <= 0) {
            return;
        }
        // The radius is a fifth of the cell: a 30 px cell gives a 6 px radius.
        float radius = m_size / 5f;
        // This centres the row in the full width. For a width of 200 and 5×30 cells, the first
        // centre is (200-150)/2+15 = 40, then 70, 100, and so on.
        float first = (getWidth() - m_count * m_size) / 2f + m_size / 2f;
        float cy = getHeight() / 2f;
        // This is white with half alpha for the inactive dots.
        m_Paint.setColor(0x80FFFFFF);
        for (int i = 0; i < m_count; i++) {
            canvas.drawCircle(first + i * m_size, cy, radius, m_Paint);
        }
        m_Paint.setColor(Color.WHITE);
        // With current 1 and offset 0.5, the centre is first+45, halfway between dots 1 and 2.
        canvas.drawCircle(first + (m_current + m_offset) * m_size, cy, radius, m_Paint);
    }
}
