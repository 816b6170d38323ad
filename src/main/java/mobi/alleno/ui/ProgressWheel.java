package mobi.alleno.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.View;

import mobi.alleno.R;

/**
 * An arc that turns while spinning. It spins from the start, because the toolbar and AddSpyDialog
 * only show and hide it; LoginFragment stops and restarts it with stopSpinning and spin.
 */
public class ProgressWheel extends View {

    private static final float DEGREES_PER_SECOND = 360f;
    private static final float SWEEP = 270f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private final int defaultSize;
    private boolean spinning = true;
    private float angle = 0;
    private long lastTime = 0;

    public ProgressWheel(Context context) {
        this(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = getResources().getDisplayMetrics().density;
        defaultSize = (int) (40 * density);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(3 * density);
        paint.setColor(ContextCompat.getColor(context, R.color.app_color_accent));
    }

    public void spin() {
        spinning = true;
        lastTime = 0;
        invalidate();
    }

    public void stopSpinning() {
        spinning = false;
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(defaultSize + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
                resolveSize(defaultSize + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float width = getWidth() - getPaddingLeft() - getPaddingRight();
        float height = getHeight() - getPaddingTop() - getPaddingBottom();
        float size = Math.min(width, height) - paint.getStrokeWidth();
        float left = getPaddingLeft() + (width - size) / 2;
        float top = getPaddingTop() + (height - size) / 2;
        bounds.set(left, top, left + size, top + size);

        if (spinning) {
            // The angle follows the clock, so a slow frame does not slow the turn.
            long now = SystemClock.uptimeMillis();
            if (lastTime != 0) {
                angle = (angle + (now - lastTime) * DEGREES_PER_SECOND / 1000f) % 360f;
            }
            lastTime = now;
        }
        canvas.drawArc(bounds, angle, SWEEP, false, paint);

        // Drawing stops by itself while the view is hidden and resumes when it is shown.
        if (spinning) {
            ViewCompat.postInvalidateOnAnimation(this);
        } else {
            lastTime = 0;
        }
    }
}
