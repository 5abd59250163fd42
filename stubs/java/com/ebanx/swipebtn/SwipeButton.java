// Stand-in for the swipe button library's SwipeButton: a label (android:text) on a track that turns
// active when dragged across most of its width; a touch on an active button turns it off again.
package com.ebanx.swipebtn;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.TextView;

public class SwipeButton extends TextView {
    private final Paint paint = new Paint();
    private OnStateChangeListener listener;
    private boolean active;
    private float downX, dragX;

    public SwipeButton(Context context) {
        this(context, null);
    }

    public SwipeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        paint.setColor(Color.argb(96, 0, 0, 0));
    }

    public void setOnStateChangeListener(OnStateChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                dragX = downX;
                if (active) setActive(false);
                break;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                dragX = event.getX();
                if (!active && dragX - downX >= getWidth() * 0.8f) setActive(true);
                if (event.getActionMasked() == MotionEvent.ACTION_UP && !active) dragX = downX;
                break;
        }
        invalidate();
        return true;
    }

    private void setActive(boolean active) {
        this.active = active;
        if (listener != null) listener.onStateChange(active);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(0, 0, active ? getWidth() : Math.max(0, dragX - downX), getHeight(), paint);
        super.onDraw(canvas);
    }
}
