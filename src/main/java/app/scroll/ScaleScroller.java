/*
 * Android Scroller whose scrolls with an explicit duration run for that duration multiplied by
 * scale, truncated to whole milliseconds.
 */
package app.scroll;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * <p>
 * Scroller 仿制者可以设置 比例
 *
 */
public class ScaleScroller extends Scroller {
    public double scale = 1;

    public void setScale(double scale) {
        this.scale = scale;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // For example, a duration of 250 with a scale of 1.5 gives 375 ms, and a scale of 0.3
        // gives 75 ms.
        super.startScroll(startX, startY, dx, dy, (int) (duration * scale));

    }

    public ScaleScroller(Context context) {
        super(context);
    }

    public ScaleScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

}
