// Stand-in for GeckoView (a host, not served by the registries): keeps the events it is given.
package org.mozilla.geckoview;

import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class PanZoomController {
    public static final int SCROLL_BEHAVIOR_AUTO = 1;

    public final List<MotionEvent> events = new ArrayList<>();
    private float scrollFactor = 1;

    public void setScrollFactor(float factor) {
        scrollFactor = factor;
    }

    public void onTouchEvent(MotionEvent event) {
        events.add(event);
    }

    public void onMotionEvent(MotionEvent event) {
        events.add(event);
    }

    public void onMouseEvent(MotionEvent event) {
        events.add(event);
    }

    public void scrollBy(ScreenLength width, ScreenLength height, int behavior) {
    }
}
