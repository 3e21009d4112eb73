/*
 * Builds the Linearity, Accuracy and Dead Area activities and feeds synthetic MotionEvents to
 * their views through dispatchTouchEvent. Each test then checks the state the view keeps: its
 * point count, current test item, touched circles and blackened cells. The helpers at the bottom
 * build single-finger events, and a two-pointer event for the pinch path of Dead Area.
 */
package com.prirorex.ft_tp_assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/** Linearity, Accuracy and Dead Area, driven through their onTouch. */
@RunWith(RobolectricTestRunner.class)
public class TouchTestsTest {
	@Test
	public void linearityTakesAStrokeFromStartToEnd() {
		// The strokes below are scaled to the view's width and height, so they rely on the view
		// having a size after setup().
		FT_SignleTouch a = Robolectric.buildActivity(FT_SignleTouch.class).setup().get();
		SlashLineTest v = a.SlashLineView;
		int w = v.getWidth(), h = v.getHeight();
		// a stroke that ends off the end area is dropped
		touch(v, MotionEvent.ACTION_DOWN, 10, 10);
		touch(v, MotionEvent.ACTION_MOVE, w / 2, h / 2);
		// One DOWN and one MOVE have recorded two points. The UP away from the end area then
		// discards them and leaves the item at LEFT.
		assertEquals(2, v.PointNum);
		touch(v, MotionEvent.ACTION_UP, w / 2, h / 2);
		assertEquals(0, v.PointNum);
		assertEquals(SlashLineTest.LEFT, v.TestItem);
		// so is one that leaves the band between the dashed bounds, though it ends in the end area
		stroke(v, 10, 10, w / 2, h / 4, w - 10, h - 10);
		assertEquals(0, v.PointNum);
		assertEquals(SlashLineTest.LEFT, v.TestItem);
		// the left diagonal, corner to corner, moves on to the right one
		stroke(v, 10, 10, w / 2, h / 2, w - 10, h - 10);
		assertEquals(SlashLineTest.RIGHT, v.TestItem);
		// The view now expects its stroke to start at the top-right corner.
		assertTrue(v.IsStart(w - 10, 10));
		stroke(v, w - 10, 10, w / 2, h / 2, 10, h - 10);
		assertEquals(SlashLineTest.HORIZONTAL, v.TestItem);
		// Horizontal strokes are drawn 40 px apart until the item changes. How many are needed
		// depends on the view size, so y < h only bounds the loop.
		for (int y = 40; v.TestItem == SlashLineTest.HORIZONTAL && y < h; y += 40)
			stroke(v, 5, y, w / 2, y, w - 5, y);
		// Vertical strokes repeat the same way until the completion dialog appears.
		for (int x = 40; ShadowAlertDialog.getLatestAlertDialog() == null && x < w; x += 40)
			stroke(v, x, 5, x, h / 2, x, h - 5);
		// the last line shows the result, and its OK closes the test
		AlertDialog done = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("test Complete", shadowOf(done).getMessage().toString());
		assertTrue(done.isShowing());
		assertFalse(a.isFinishing());
		// OK finishes the activity. Idling the looper runs the work the click posted before
		// isFinishing is checked.
		done.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void accuracyMarksTheCircleTouched() {
		FT_TestAccuracy a = Robolectric.buildActivity(FT_TestAccuracy.class).setup().get();
		FT_TestAccuracy.AccuracyView v = a.accuracyView;
		// With a single x,y pair, stroke() sends DOWN then UP at the same spot, with no MOVE.
		float x = v.TestCircle[4].Center.x, y = v.TestCircle[4].Center.y;
		stroke(v, x, y);
		assertTrue(v.TestCircle[4].GetCircleState());
		assertFalse(v.TestCircle[0].GetCircleState());
		// TargetPoint holds the position of the touch, matching the centre to within 0.001.
		assertEquals(x, v.TargetPoint.x, 0.001f);
		assertEquals(y, v.TargetPoint.y, 0.001f);
	}

	@Test
	public void deadAreaBlackensTheCellLiftedFrom() {
		FT_CheckDeadArea a = Robolectric.buildActivity(FT_CheckDeadArea.class).setup().get();
		FT_CheckDeadArea.DeadAreaView v = a.DeadAreaview;
		int w = v.getWidth(), h = v.getHeight();
		// Positions are fractions of the view, and the cells are fifths. So 0.1 falls in fifth 0,
		// 0.3 in fifth 1 and 0.9 in fifth 4. The asserted indices fit column*5+row.
		touch(v, MotionEvent.ACTION_DOWN, w * 0.1f, h * 0.3f);
		// a second finger far enough away starts a zoom, which takes the spacing of the two
		v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_DOWN, w * 0.1f, h * 0.3f, w * 0.9f, h * 0.9f));
		assertEquals(FT_CheckDeadArea.ZOOM, a.mode);
		// the second finger lifts first: column 4, row 4
		v.dispatchTouchEvent(twoFingers(MotionEvent.ACTION_POINTER_UP, w * 0.1f, h * 0.3f, w * 0.9f, h * 0.9f));
		assertTrue(v.DeadAreaRect[24].GetRectState());
		assertFalse(v.DeadAreaRect[1].GetRectState());
		touch(v, MotionEvent.ACTION_UP, w * 0.1f, h * 0.3f);
		// column 0, row 1
		assertTrue(v.DeadAreaRect[1].GetRectState());
		assertFalse(v.DeadAreaRect[5].GetRectState());
		// Lifting the last finger leaves the view flagged to draw.
		assertTrue(v.bDraw);
	}

	/** Down at the first point, a move to each of the others, up at the last. */
	static void stroke(View v, float... xy) {
		// At least one x,y pair is needed. The UP repeats the last point.
		touch(v, MotionEvent.ACTION_DOWN, xy[0], xy[1]);
		for (int i = 2; i < xy.length; i += 2)
			touch(v, MotionEvent.ACTION_MOVE, xy[i], xy[i + 1]);
		touch(v, MotionEvent.ACTION_UP, xy[xy.length - 2], xy[xy.length - 1]);
	}

	static void touch(View v, int action, float x, float y) {
		// Down time, event time and meta state are all 0. The event is recycled right after
		// dispatch, so it must not be kept.
		MotionEvent e = MotionEvent.obtain(0, 0, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** The second finger's down or up, both fingers on the panel. */
	static MotionEvent twoFingers(int masked, float x0, float y0, float x1, float y1) {
		MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[2];
		MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[2];
		float[][] at = { { x0, y0 }, { x1, y1 } };
		for (int i = 0; i < 2; i++) {
			props[i] = new MotionEvent.PointerProperties();
			props[i].id = i;
			coords[i] = new MotionEvent.PointerCoords();
			coords[i].x = at[i][0];
			coords[i].y = at[i][1];
		}
		// Pointer index 1 goes into the action's index bits, marking the second finger as the one
		// going down or up. For example, ACTION_POINTER_DOWN (5) | 1<<8 gives 0x105.
		int action = masked | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
		// Pointer count 2, with meta and button state 0, x and y precision 1, and device, edge
		// flags, source and flags all 0.
		return MotionEvent.obtain(0, 0, action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
	}
}
