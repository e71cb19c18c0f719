/*
 * Base for touch gestures. It keeps a copy of the latest motion event and derives the time and
 * pressure change from the previous one. onTouchEvent removes the pointer index from the action
 * and sends each event to handleStartAction until inProgress is set, and to handleProgressAction
 * after that; it always reports the event as consumed. setEvents reads prevEvent, so prevEvent
 * must be set before setEvents is called. reset recycles both stored events and ends the gesture.
 */
package com.welridor.touch;

import android.content.Context;
import android.view.MotionEvent;

public abstract class BaseTouchGesture {
	protected final Context context;
	protected boolean inProgress;
	protected MotionEvent prevEvent;
	protected MotionEvent currEvent;
	protected float currPressure;
	protected float prevPressure;
	protected long timeDelta;

	public BaseTouchGesture(Context context) {
		this.context = context;
	}

	protected abstract void handleStartAction(int action, MotionEvent event);

	protected abstract void handleProgressAction(int action, MotionEvent event);

	protected void setEvents(MotionEvent event) {
		final MotionEvent prev = prevEvent;
		if (currEvent != null) {
			// The old copy is recycled before being replaced, so the pooled MotionEvent goes back
			// to the pool rather than leaking.
			currEvent.recycle();
			currEvent = null;
		}
		// A copy is kept because the caller's event object can be reused by the system after
		// dispatch.
		currEvent = MotionEvent.obtain(event);

		final long prevEventTime = prev.getEventTime();
		final long currEventTime = event.getEventTime();
		// Event times are in milliseconds; a previous event at 1000 and a current one at 1016 give
		// a timeDelta of 16.
		timeDelta = currEventTime - prevEventTime;

		final int currIndex = event.getActionIndex();
		currPressure = event.getPressure(currIndex);
		final int prevIndex = prev.getActionIndex();
		prevPressure = prev.getPressure(prevIndex);

	}

	protected void reset() {
		if (prevEvent != null) {
			prevEvent.recycle();
			prevEvent = null;
		}
		if (currEvent != null) {
			currEvent.recycle();
			currEvent = null;
		}
		inProgress = false;
	}

	public final boolean onTouchEvent(MotionEvent event) {
		// ACTION_MASK removes the pointer-index bits. For example, ACTION_POINTER_DOWN for the
		// second pointer (0x0105) becomes 5, so the handlers see the bare action.
		final int action = event.getAction() & MotionEvent.ACTION_MASK;
		switch (action) {
			default:
				if (!inProgress) {
					handleStartAction(action, event);
				} else {
					handleProgressAction(action, event);
				}
		}
		return true;
	}

	public final boolean isInProgress() {
		return inProgress;
	}

	public final long getEventTime() {
		// Valid only between a call to setEvents and the next reset; otherwise currEvent is null.
		return currEvent.getEventTime();
	}
}
