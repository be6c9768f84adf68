/*
 * Makes a ScrollView for use inside another scrollable parent: whenever it is asked whether to
 * intercept a touch, it first tells its ancestors not to intercept the gesture, so the inner view
 * keeps the scroll.
 */
package cn.lorrabex.app.utilitis;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ScrollView;

public class ChildScrollView extends ScrollView {
    /**
     * 等同于ChildScrollView(Context context,AttributeSet attrs,int defStyle)代码效果
     */
    public ChildScrollView(Context context) {
        this(context, null);
    }
    /**
     * 等同于ChildScrollView(Context context,AttributeSet attrs,int defStyle)代码效果
     */
    public ChildScrollView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }
    /**
     * 完整的构造方法
     */
    public ChildScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * 触发时的事件处理
     */
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        // The request travels up the parent chain and lasts for the current gesture; super still
        // decides whether this view intercepts.
        getParent().requestDisallowInterceptTouchEvent(true);
        return super.onInterceptTouchEvent(ev);

    }

}
