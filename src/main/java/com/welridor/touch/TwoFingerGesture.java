/*
 * Adds two-pointer geometry to the base gesture. It computes signed span vectors between the first
 * two pointers in the previous and current events, uses the centroid of all current pointers as
 * the focus, and tests pointers against the screen border. setEvents runs the base bookkeeping
 * first and then reads pointer indices 0 and 1, so both events must hold at least two pointers.
 * isEdgeTouch compares against the scaled edge slop, which the constructor reads once from
 * ViewConfiguration.
 */
package com.welridor.touch;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.ViewConfiguration;

public abstract class TwoFingerGesture extends BaseTouchGesture {
	private final float edgeSlop;
	protected float prevSpanX;
	protected float prevSpanY;
	protected float spanX;
	protected float spanY;
	private float lastScaleX;
	private float lastScaleY;

	private PointF focus;

	public TwoFingerGesture(Context context) {
		super(context);

		ViewConfiguration viewConfiguration = ViewConfiguration.get(context);
		edgeSlop = viewConfiguration.getScaledEdgeSlop();
	}

	protected void setEvents(MotionEvent event) {
		super.setEvents(event);

		final MotionEvent prev = prevEvent;
		lastScaleX = -1;
		lastScaleY = -1;

		float x0 = prev.getX(0);
		float y0 = prev.getY(0);
		float x1 = prev.getX(1);
		float y1 = prev.getY(1);
		// Spans are signed: pointers at x 100 and 300 give 200, and with the pointers in the other
		// order they give -200.
		prevSpanX = x1 - x0;
		prevSpanY = y1 - y0;

		x0 = event.getX(0);
		y0 = event.getY(0);
		x1 = event.getX(1);
		y1 = event.getY(1);
		spanX = x1 - x0;
		spanY = y1 - y0;
		focus = centroid(event);
	}

	// Screen x of the given pointer, or 0 if there is no such pointer.
	private float rawPointerX(MotionEvent event, int index) {
		// The screen-to-view offset comes from the primary pointer. If getRawX is 150 and getX is
		// 50, the offset is 100, so pointer 1 at view x 200 maps to screen x 300.
		final float offset = event.getRawX() - event.getX();
		// A missing pointer yields 0, which is below edgeSlop. As a result, isEdgeTouch reports a
		// one-pointer event as an edge touch.
		return index < event.getPointerCount() ? event.getX(index) + offset : 0.0f;
	}

	// Screen y of the given pointer, or 0 if there is no such pointer.
	private float rawPointerY(MotionEvent event, int index) {
		final float offset = event.getRawY() - event.getY();
		return index < event.getPointerCount() ? event.getY(index) + offset : 0.0f;
	}

	// True if the first or the second pointer lies within the edge slop of the screen.
	protected boolean isEdgeTouch(MotionEvent event) {
		final DisplayMetrics displayMetrics = this.context.getResources().getDisplayMetrics();
		// These are the far-edge limits: for a width of 1080 and a slop of 24, any x beyond 1056
		// counts as touching the edge.
		final float x = displayMetrics.widthPixels - edgeSlop;
		final float y = displayMetrics.heightPixels - edgeSlop;

		final float edgeSlop = this.edgeSlop;
		final float rawX = event.getRawX();
		final float rawY = event.getRawY();
		final float rawX2 = rawPointerX(event, 1);
		final float rawY2 = rawPointerY(event, 1);

		final boolean touchedEdge = rawX < edgeSlop || rawY < edgeSlop || rawX > x || rawY > y;
		final boolean touch2Edge = rawX2 < edgeSlop || rawY2 < edgeSlop || rawX2 > x || rawY2 > y;

		// Together, the three returns give touchedEdge || touch2Edge.
		if (touchedEdge && touch2Edge) {
			return true;
		}
		if (touchedEdge) {
			return true;
		}
		return touch2Edge;

	}

	public static PointF centroid(MotionEvent event) {
		final int pointerCount = event.getPointerCount();
		float sumX = 0;
		float sumY = 0;
		for (int i = 0; i < pointerCount; i++) {
			sumX += event.getX(i);
			sumY += event.getY(i);
		}
		// Averages every pointer, not just the first two: pointers at (100,200) and (300,400) give
		// (200,300).
		return new PointF(sumX / pointerCount, sumY / pointerCount);
	}

	public final float getFocusX() {
		// focus is null until setEvents has run once.
		return focus.x;
	}

	public final float getFocusY() {
		return focus.y;
	}

}
