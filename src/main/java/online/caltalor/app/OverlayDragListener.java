/*
 * Lets the overlay's root layout be dragged around the screen while still turning plain taps into
 * clicks. The holders keep state between touch events. DOWN records the finger's raw position and
 * the window position and clears moved. MOVE sets moved once the finger passes the threshold, then
 * offsets the window by the finger's travel, clamps it through the service and applies it. UP
 * clicks the view only when no drag happened.
 */
package online.caltalor.app;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewManager;
import android.view.WindowManager;
import android.widget.LinearLayout;

import runtime.BooleanHolder;
import runtime.FloatHolder;
import runtime.IntHolder;
import runtime.NullChecks;

public final class OverlayDragListener implements View.OnTouchListener {

    /**
     * Raw screen X at the last DOWN. Raw coordinates are used because view-relative ones shift as
     * the window moves under the finger.
     */
    public final FloatHolder touchDownX;

    public final FloatHolder touchDownY;

    /**
     * Window x at the last DOWN, the base from which every MOVE offsets.
     */
    public final IntHolder initialX;

    public final CaltalorOverlayService service;

    public final IntHolder initialY;

    /**
     * True once the current gesture has become a drag; it is reset only on DOWN.
     */
    public final BooleanHolder moved;

    public final LinearLayout root;

    public OverlayDragListener(FloatHolder floatHolder, FloatHolder floatHolder2, IntHolder intHolder, CaltalorOverlayService service, IntHolder intHolder2, BooleanHolder booleanHolder, LinearLayout linearLayout) {
        this.touchDownX = floatHolder;
        this.touchDownY = floatHolder2;
        this.initialX = intHolder;
        this.service = service;
        this.initialY = intHolder2;
        this.moved = booleanHolder;
        this.root = linearLayout;
    }

    @Override // android.view.View.OnTouchListener
    public final boolean onTouch(View view, MotionEvent event) {
        FloatHolder touchDownX = this.touchDownX;
        FloatHolder touchDownY = this.touchDownY;
        IntHolder initialX = this.initialX;
        CaltalorOverlayService service = this.service;
        IntHolder initialY = this.initialY;
        BooleanHolder moved = this.moved;
        LinearLayout root = this.root;
        NullChecks.checkParameter("$root", root);
        int actionMasked = event.getActionMasked();
        // Any action other than DOWN, UP and MOVE returns false and is left unhandled.
        if (actionMasked != MotionEvent.ACTION_DOWN) {
            if (actionMasked != MotionEvent.ACTION_UP) {
                if (actionMasked != MotionEvent.ACTION_MOVE) {
                    return false;
                }
                // Movement beyond 8dp turns the touch into a drag.
                float abs = Math.abs(event.getRawX() - touchDownX.value);
                // The test sums the X and Y distances. A finger moving 6 px right and 5 px down
                // travels 11, which counts as a drag when dp(8) is below 11.
                if (Math.abs(event.getRawY() - touchDownY.value) + abs > service.dp(8)) {
                    moved.value = true;
                }
                if (moved.value) {
                    WindowManager.LayoutParams layoutParams = service.position;
                    if (layoutParams == null) {
                        NullChecks.throwUninitialized("position");
                        throw null;
                    }
                    // Example: DOWN at raw (100, 200) with the window at (50, 300), then MOVE to
                    // (130, 210), gives x 80 and y 310 before clamping.
                    layoutParams.x = initialX.value + (int) (event.getRawX() - touchDownX.value);
                    WindowManager.LayoutParams layoutParams2 = service.position;
                    if (layoutParams2 == null) {
                        NullChecks.throwUninitialized("position");
                        throw null;
                    }
                    layoutParams2.y = initialY.value + (int) (event.getRawY() - touchDownY.value);
                    service.clampPosition();
                    ViewManager manager = service.manager;
                    if (manager == null) {
                        NullChecks.throwUninitialized("manager");
                        throw null;
                    }
                    WindowManager.LayoutParams layoutParams3 = service.position;
                    if (layoutParams3 == null) {
                        NullChecks.throwUninitialized("position");
                        throw null;
                    }
                    manager.updateViewLayout(root, layoutParams3);
                    return true;
                }
            } else if (!moved.value) {
                // This listener consumes every DOWN, so the view's own click detection never runs;
                // a tap without a drag is turned into a click here.
                view.performClick();
            }
            return true;
        }
        touchDownX.value = event.getRawX();
        touchDownY.value = event.getRawY();
        WindowManager.LayoutParams layoutParams = service.position;
        if (layoutParams == null) {
            NullChecks.throwUninitialized("position");
            throw null;
        }
        initialX.value = layoutParams.x;
        initialY.value = layoutParams.y;
        moved.value = false;
        // Returning true on DOWN makes the view deliver the later MOVE and UP events of the
        // gesture to this listener.
        return true;
    }
}
