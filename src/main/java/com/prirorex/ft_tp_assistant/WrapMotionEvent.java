/*
 * Forwards each call straight to the wrapped MotionEvent, and wrap is the public way to build one.
 * The indexed getters take a pointer index, not a pointer ID.
 */
package com.prirorex.ft_tp_assistant;

import android.view.MotionEvent;

/**
 * Thin wrapper over a MotionEvent for the touch tests: the action and the first or an indexed
 * pointer's position.
 */
public class WrapMotionEvent {
	protected MotionEvent event;

	protected WrapMotionEvent(MotionEvent event) {
		this.event = event;
	}

	public static WrapMotionEvent wrap(MotionEvent event) {
		return new WrapMotionEvent(event);
	}

	public int getAction() {
		// Returns the unmasked action, so pointer-index bits of a multi-touch event are included.
		return event.getAction();
	}

	public float getX() {
		return event.getX();
	}

	public float getY() {
		return event.getY();
	}

	public float getX(int pointerIndex) {
		return event.getX(pointerIndex);
	}

	public float getY(int pointerIndex) {
		return event.getY(pointerIndex);
	}
}
