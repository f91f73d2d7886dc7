// Stand-in for GeckoView (a host, not served by the registries): takes the events it is given;
// no page moves.
package org.mozilla.geckoview;

import android.view.MotionEvent;

public class PanZoomController {
    public static final int SCROLL_BEHAVIOR_AUTO = 1;

    public void setScrollFactor(float factor) {
    }

    public void onTouchEvent(MotionEvent event) {
    }

    public void onMotionEvent(MotionEvent event) {
    }

    public void onMouseEvent(MotionEvent event) {
    }

    public void scrollBy(ScreenLength width, ScreenLength height, int behavior) {
    }
}
