/*
 * Checks WiFireProgressView by drawing it into a 200 by 200 bitmap with native graphics and
 * sampling four points on its ring. Before each sample it advances the main looper's clock so the
 * progress animation runs. One test follows progress from 0 through 60 and 100 and then hides the
 * ring. The other shows that the animation does not advance while the view is detached and goes on
 * once it is attached again.
 */
package com.zensadex.wifire;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.zensadex.wifire.views.WiFireProgressView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ProgressViewTest {
    /**
     * Expected pixel colours of the unfilled ring and of the filled progress arc.
     */
    static final int RING = Color.WHITE, PROGRESS = Color.parseColor("#B91C1C");

    /** Draws the view and reads the ring at the top, right, bottom and left: clockwise from where the ring starts. */
    static int[] ring(WiFireProgressView view) {
        Bitmap bitmap = Bitmap.createBitmap(200, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Each sample sits 4 px inside an edge at mid-side, so index 0 is 0% of the way round, 1
        // is 25%, 2 is 50% and 3 is 75%.
        return new int[]{bitmap.getPixel(100, 4), bitmap.getPixel(196, 100), bitmap.getPixel(100, 196), bitmap.getPixel(4, 100)};
    }

    static void animate(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ringFillsClockwiseFromTheTopAsProgressGrows() {
        WiFireProgressView view = new WiFireProgressView(RuntimeEnvironment.getApplication());
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, 200, 200);
        assertEquals(0, view.getProgress());
        animate(100);
        int[] empty = ring(view);
        assertEquals(RING, empty[1]);
        assertEquals(RING, empty[3]);

        // 60% passes the 25% and 50% samples but not the 75% one.
        view.setProgress(60);
        animate(2000);
        int[] partly = ring(view);
        assertEquals(PROGRESS, partly[1]);
        assertEquals(PROGRESS, partly[2]);
        assertEquals(RING, partly[3]);

        view.setProgress(100);
        animate(2000);
        assertEquals(PROGRESS, ring(view)[3]);

        // Once the ring is hidden, setProgress is ignored: progress stays at 100 and the
        // right-hand sample is transparent.
        view.hideRing();
        view.setProgress(0);
        assertEquals(100, view.getProgress());
        assertEquals(Color.TRANSPARENT, ring(view)[1]);
    }

    @Test
    public void animationStopsWhileDetachedAndGoesOnWhenAttachedAgain() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WiFireProgressView view = new WiFireProgressView(activity);
        activity.setContentView(view);
        view.setProgress(60);
        ((ViewGroup) view.getParent()).removeView(view);
        // Two seconds pass while the view is detached, yet the sample below is still unfilled.
        animate(2000);
        // The view is laid out by hand at 200 by 200 so the fixed sample points land on the ring
        // whatever size the activity gave it.
        int exactly = View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY);
        view.measure(exactly, exactly);
        view.layout(0, 0, 200, 200);
        assertEquals(RING, ring(view)[1]);
        activity.setContentView(view);
        animate(2000);
        view.measure(exactly, exactly);
        view.layout(0, 0, 200, 200);
        assertEquals(PROGRESS, ring(view)[1]);
    }
}
