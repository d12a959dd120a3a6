/*
 * Draws a circular progress ring with a tinted logo bitmap centered inside it. init reads optional
 * XML attributes for stroke width, starting progress, image and colors, builds the three paints
 * and loads the logo. setProgress only records a target; progressAnimator, run on a Handler, moves
 * displayedProgress toward that target one step every 15 ms and invalidates the view so onDraw
 * sweeps the arc. onMeasure fits a square ring and an inset logo box into the smaller side of the
 * view.
 */
package com.zensadex.wifire.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.AppCompatDrawableManager;
import android.util.AttributeSet;
import android.view.View;

import com.zensadex.wifire.R;

public class WiFireProgressView extends View {
    private int centerX;
    private int centerY;
    /**
     * Stroke width in pixels for both arcs, read as the integer attribute progress_width.
     */
    private int strokeWidth = 15;
    private int backgroundColor;
    private int progressColor;
    private Paint backgroundPaint;
    private Paint progressPaint;
    private Paint logoPaint;
    private int progress = 0;
    /**
     * The value actually drawn; it only ever rises, one per animator tick, so a lower target does
     * not shrink the ring.
     */
    private int displayedProgress = 0;
    private int radius = 0;
    Bitmap logoBitmap;
    private RectF ringBounds = new RectF();
    private Rect logoBounds = new Rect();
    boolean ringHidden = false;
    /**
     * The ring's side is divided by this to get the logo inset; for example, a side of 466 gives
     * an inset of 100.
     */
    private final float logoDivisor = 4.66f;
    /**
     * Created by the first accepted setProgress call and null until then, so attaching and
     * detaching do nothing before that call.
     */
    Handler handler;
    private final int minProgress = 0, maxProgress = 100;
    private int logoInset = 120;
    private int imageRes = R.drawable.wifire_logo_flame;

    private void init(final Context c, AttributeSet attrs) {
        float density = getResources().getDisplayMetrics().density;
        progressColor = ContextCompat.getColor(c, R.color.colorAccentDark);
        backgroundColor = 0xFFFFFFFF;
        if (attrs != null) {
            TypedArray a = c.obtainStyledAttributes(attrs, R.styleable.WiFireProgressView, 0, 0);
            strokeWidth = a
                    .getInteger(R.styleable.WiFireProgressView_progress_width,
                            strokeWidth);
            progress = a.getInteger(R.styleable.WiFireProgressView_progress,
                    progress);
            imageRes = a.getResourceId(R.styleable.WiFireProgressView_image, imageRes);
            progressColor = a.getColor(
                    R.styleable.WiFireProgressView_progress_color, progressColor);
            backgroundColor = a.getColor(
                    R.styleable.WiFireProgressView_progress_background_color, backgroundColor);
            a.recycle();
        }

        // SRC_ATOP with white repaints every opaque logo pixel white while keeping the image's
        // alpha.
        ColorFilter cf = new PorterDuffColorFilter(ContextCompat.getColor(c,R.color.white),
                PorterDuff.Mode.SRC_ATOP);
        logoPaint = new Paint() {{
            setColorFilter(cf);
        }};
        backgroundPaint = new Paint() {{
            setDither(true);
            setStyle(Paint.Style.STROKE);
            setStrokeCap(Paint.Cap.BUTT);
            setStrokeJoin(Paint.Join.BEVEL);
            setColor(backgroundColor);
            setStrokeWidth(strokeWidth);
            setAntiAlias(true);
        }};
        progressPaint = new Paint() {{
            setDither(true);
            setStyle(Paint.Style.STROKE);
            setStrokeCap(Paint.Cap.BUTT);
            setStrokeJoin(Paint.Join.BEVEL);
            setColor(progressColor);
            setStrokeWidth(strokeWidth);
            setAntiAlias(true);
        }};

        logoBitmap = loadDrawableBitmap(c, imageRes);

        setProgress(progress);
    }

    /**
     * A BitmapDrawable's own bitmap is returned directly; any other drawable is rendered into a
     * new ARGB_8888 bitmap at its intrinsic size, with sizes of 0 or less raised to 1, so a
     * drawable without an intrinsic size yields a 1x1 bitmap.
     */
    public static Bitmap loadDrawableBitmap(Context ctx, int resId) {
        Bitmap bitmap = null;
        Drawable drawable = AppCompatDrawableManager.get().getDrawable(ctx, resId);
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmap = bitmapDrawable.getBitmap();
        } else {
            int width = drawable.getIntrinsicWidth();
            width = width > 0 ? width : 1;
            int height = drawable.getIntrinsicHeight();
            height = height > 0 ? height : 1;

            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            drawable.draw(canvas);
        }
        return bitmap;
    }

    public WiFireProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public WiFireProgressView(Context context) {
        super(context);
        init(context, null);
    }

    public void hideRing() {
        // While hidden, setProgress ignores new values, but onDraw still draws the logo.
        ringHidden = true;
        invalidate();
    }

    public void showRing() {
        ringHidden = false;
        invalidate();
    }

    public int getProgress() {
        return this.progress;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!ringHidden) {
            canvas.drawArc(ringBounds, 270, 360, false, backgroundPaint);
            // Both arcs start at 270 degrees, the top of the circle; the progress sweep is
            // displayedProgress percent of 360, so 25 gives 90 degrees.
            canvas.drawArc(ringBounds, 270, 360 * (displayedProgress / 100f), false, progressPaint);
        }
        canvas.drawBitmap(logoBitmap, null, logoBounds, logoPaint);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        int min = Math.min(width, height);
        centerX = (int) (0.5f * width);
        centerY = (int) (0.5f * height);
        float left, top;
        // Only the left padding is taken from the smaller side. For example, a 300x200 view with
        // left padding 10 gives min 190, radius 95, top 5, left 55, ring bounds 55,5 to 245,195,
        // and logo inset (int)(190 / 4.66) = 40.
        min = min - getPaddingLeft();
        radius = min / 2;
        top = height / 2 - (min / 2);
        left = width / 2 - (min / 2);
        ringBounds.set(left, top, left + min, top + min);
        logoInset = (int) (min / logoDivisor);
        logoBounds.set((int) left + logoInset, (int) top + logoInset,
                (int) left + min - logoInset, (int) top + min - logoInset);
        // super.onMeasure sets the measured size from the same specs, so the view keeps its
        // default size instead of being made square.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setProgress(int progress) {
        if (ringHidden) {
            return;
        }
        // Values outside 0 to 100 are ignored and the previous target is kept.
        if (progress <= maxProgress && progress >= minProgress) {
            this.progress = progress;
            // The animator is started only once; later calls just change the target, which the
            // still-polling animator picks up.
            if (handler == null) {
                handler = new Handler();
                handler.post(progressAnimator);
            }
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The animation goes on where it stopped when the view was detached.
        if (handler != null) {
            handler.removeCallbacks(progressAnimator);
            handler.post(progressAnimator);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Cancelling on detach stops ticks while the view is off screen; onAttachedToWindow posts
        // the animator again.
        if (handler != null) {
            handler.removeCallbacks(progressAnimator);
        }
    }

    Runnable progressAnimator = new Runnable() {
        @Override
        public void run() {
            // One step per 15 ms tick, so going from 0 to 100 takes about 1.5 s.
            if (displayedProgress < progress) {
                displayedProgress++;
                invalidate();
            }
            // While the view is attached, polling continues until 100 is shown, even after
            // reaching a lower target, so later targets are picked up.
            if (displayedProgress < 100) {
                handler.postDelayed(this, 15);
            }
        }
    };
}
