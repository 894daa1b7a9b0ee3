/*
 * A frame layout that hosts one 64dp image button, placed bottom-right 96dp above the bottom edge,
 * which opens UnicornUtil's activity when clicked and can be dragged anywhere inside the layout.
 * onInterceptTouchEvent and onTouchEvent run the same state machine: a down inside the button arms
 * a drag, a move past the system touch slop starts it, and each later move shifts the button by a
 * clamped delta through QMUIViewOffsetHelper. onLayout reapplies the stored offsets after each
 * layout pass. A short horizontal shake plays when the view is built, and startAnimation replays a
 * longer one.
 */
package com.velnodor.suregna.framework.wigdet;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.velnodor.suregna.R;
import com.velnodor.suregna.framework.unicorn.UnicornUtil;

public class QiYuView extends FrameLayout {


    /**
     * touchDownX/Y keep the down point for the slop test, while lastTouchX/Y keep the previous
     * event so each drag step moves by the per-event delta.
     */
    private float touchDownX = 0.f;
    private float touchDownY = 0.f;
    private float lastTouchX = 0.f;
    private float lastTouchY = 0.f;
    private int touchSlop;
    private boolean isDragging;
    /**
     * Set only when the down lands inside the button; without it, dragging anywhere in the layout
     * would move the button.
     */
    private boolean isTouchDownInGlobalBtn = false;

    private QMUIRadiusImageView2 globalBtn;

    /**
     * Holds the button's drag offset apart from its gravity-based layout position.
     */
    private QMUIViewOffsetHelper globalBtnOffsetHelper;

    public QiYuView(Context context) {
        super(context);
        createView(context);
    }

    public QiYuView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Every constructor builds the button and its offset helper.
        createView(context);
    }

    public QiYuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        createView(context);
    }

    public QiYuView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        createView(context);
    }


    /**
     * Calling this again would add another button and point both fields at the new one.
     */
    public void createView(Context context) {
        globalBtn = new QMUIRadiusImageView2(context);
        globalBtn.setImageResource(R.drawable.ic_qy_client2);
        globalBtn.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        globalBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoQiYu();
            }
        });
        // Example: at density 3 the 64dp size becomes 192px.
        int btnSize = dp2px(context, 64);
        LayoutParams params = new LayoutParams(btnSize, btnSize);
        params.gravity = Gravity.BOTTOM | Gravity.RIGHT;
        params.bottomMargin = dp2px(context, 96);
        params.rightMargin = dp2px(context, 0);
        addView(globalBtn, params);

        globalBtnOffsetHelper = new QMUIViewOffsetHelper(globalBtn);

        // A drag begins only after the finger travels more than this many pixels from the down
        // point.
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        // CycleInterpolator(3) swings the 0 to 20px translation through three full sine cycles in
        // 500ms, so the button shakes up to 20px either side and ends where it started.
        TranslateAnimation mShowAction = new TranslateAnimation(0, 20, 0, 0);
        mShowAction.setDuration(500);
        mShowAction.setInterpolator(new CycleInterpolator(3));
        globalBtn.startAnimation(mShowAction);
    }

    void startAnimation() {

        // Same shake with ten cycles in the same 500ms, so it shakes faster.
        TranslateAnimation mShowAction = new TranslateAnimation(0, 20, 0, 0);
        mShowAction.setDuration(500);
        mShowAction.setInterpolator(new CycleInterpolator(10));

        globalBtn.startAnimation(mShowAction);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Reapplies the stored drag offsets on top of the fresh layout position, so the button
        // stays where it was dragged.
        globalBtnOffsetHelper.onViewLayout();
    }


    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Returning true once a drag starts takes the gesture away from the button, so its click
        // listener does not fire and later events go to onTouchEvent.
        float curTouchX = ev.getX();
        float curTouchY = ev.getY();
        int action = ev.getAction();

        if (action == MotionEvent.ACTION_DOWN) {
            isTouchDownInGlobalBtn = isDownInGlobalBtn(curTouchX, curTouchY);
            lastTouchX = curTouchX;
            touchDownX = curTouchX;
            lastTouchY = curTouchY;
            touchDownY = curTouchY;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!isDragging && isTouchDownInGlobalBtn) {
                // Slop is measured from the down point using truncated ints; e.g. dx 6 and dy 8
                // give 10, which starts a drag only if touchSlop is below 10.
                int x = (int) (curTouchX - touchDownX);
                int y = (int) (curTouchY - touchDownY);
                double moveDistance = Math.sqrt(x * x + y * y);
                if (moveDistance > touchSlop) {
                    isDragging = true;
                }
            }

            if (isDragging) {
                // Delta since the previous event, clamped so the button stays inside this layout.
                int x = (int) (curTouchX - lastTouchX);
                int y = (int) (curTouchY - lastTouchY);
                int curLeft = globalBtn.getLeft();
                int curTop = globalBtn.getTop();
                int curWidth = globalBtn.getWidth();
                int curRight = curLeft + curWidth;
                int maxRight = getWidth();
                int curHeight = globalBtn.getHeight();
                int curBottom = curTop + curHeight;
                int maxBottom = getHeight();
                // Example: with left at 10 and a delta of -30, x becomes -10, putting the left
                // edge at 0.
                if (curLeft + x < 0) {
                    x = -curLeft;
                } else if (curRight + x > maxRight) {
                    x = maxRight - curWidth - curLeft;
                }
                if (curTop + y < 0) {
                    y = -curTop;
                } else if (curBottom + y > maxBottom) {
                    y = maxBottom - curHeight - curTop;
                }
                globalBtnOffsetHelper.setLeftAndRightOffset(globalBtnOffsetHelper.getLeftAndRightOffset() + x);
                globalBtnOffsetHelper.setTopAndBottomOffset(globalBtnOffsetHelper.getTopAndBottomOffset() + y);
            }

            // Updated on every move, even before dragging starts, so the first drag step is only
            // the latest delta rather than the whole distance from the down point.
            lastTouchX = curTouchX;
            lastTouchY = curTouchY;
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            // Up or cancel ends the gesture; the next down re-arms it.
            this.isDragging = false;
            isTouchDownInGlobalBtn = false;
        }
        return isDragging;
    }

    private boolean isDownInGlobalBtn(float curTouchX, float curTouchY) {
        // Strict comparisons, so a touch exactly on the button's edge counts as outside.
        return globalBtn.getLeft() < curTouchX && globalBtn.getRight() > curTouchX && globalBtn.getTop() < curTouchY && globalBtn.getBottom() > curTouchY;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Reached when no child takes the down, or after interception starts a drag; it mirrors
        // the interception logic so a drag begun in either place continues here.
        float curTouchX = event.getX();
        float curTouchY = event.getY();
        boolean isConsume = true;
        int action = event.getAction();
        if (action == MotionEvent.ACTION_DOWN) {
            isTouchDownInGlobalBtn = isDownInGlobalBtn(curTouchX, curTouchY);
            lastTouchX = curTouchX;
            touchDownX = curTouchX;
            lastTouchY = curTouchY;
            touchDownY = curTouchY;
        } else if (action == MotionEvent.ACTION_MOVE) {
            if (!isDragging && isTouchDownInGlobalBtn) {
                int x = (int) (curTouchX - touchDownX);
                int y = (int) (curTouchY - touchDownY);
                double moveDistance = Math.sqrt(x * x + y * y);
                if (moveDistance > touchSlop) {
                    isDragging = true;
                }
            }

            if (isDragging) {
                int x = (int) (curTouchX - lastTouchX);
                int y = (int) (curTouchY - lastTouchY);
                int curLeft = globalBtn.getLeft();
                int curTop = globalBtn.getTop();
                int curWidth = globalBtn.getWidth();
                int curRight = curLeft + curWidth;
                int maxRight = getWidth();
                int curHeight = globalBtn.getHeight();
                int curBottom = curTop + curHeight;
                int maxBottom = getHeight();
                if (curLeft + x < 0) {
                    x = -curLeft;
                } else if (curRight + x > maxRight) {
                    x = maxRight - curWidth - curLeft;
                }
                if (curTop + y < 0) {
                    y = -curTop;
                } else if (curBottom + y > maxBottom) {
                    y = maxBottom - curHeight - curTop;
                }
                globalBtnOffsetHelper.setLeftAndRightOffset(globalBtnOffsetHelper.getLeftAndRightOffset() + x);
                globalBtnOffsetHelper.setTopAndBottomOffset(globalBtnOffsetHelper.getTopAndBottomOffset() + y);
            }
            lastTouchX = curTouchX;
            lastTouchY = curTouchY;
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_UP) {
            this.isDragging = false;
            isTouchDownInGlobalBtn = false;
        }
        // While dragging every event is consumed; otherwise FrameLayout's default handling
        // decides, and false passes the event back to the parent.
        if (isDragging || super.onTouchEvent(event)) {
            return isConsume;
        }
        return false;
    }



    public int dp2px(Context context, int dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before truncating rounds to the nearest pixel; e.g. 1dp at density 1.5 gives
        // 1.5 + 0.5 = 2.
        return (int) (dpValue * scale + 0.5f);
    }


    /**
     * Runs only from the button's click listener, which fires only for presses that never became
     * drags.
     */
    void gotoQiYu() {
        UnicornUtil.gotoUnicornActivity(getContext());
    }
}
