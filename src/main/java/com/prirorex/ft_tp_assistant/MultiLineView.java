/*
 * Turns touch-chip report frames into strokes and draws them as joined line segments.
 * addTouchPoint decodes each point and passes it to addPoint, which keeps one open stroke per
 * touch ID in m_Active while m_Strokes holds every stroke for onDraw. Both are changed and read
 * under the m_Strokes lock, because frames arrive off the UI thread. A frame that changed nothing
 * is neither written to the file nor redrawn.
 */
package com.prirorex.ft_tp_assistant;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.SparseArray;
import android.view.View;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the touch points the chip reports as one line per touch ID. Frames come from the read
 * thread of MultiLineActivity; a lift ends that ID's stroke, and a point equal to the last one of
 * its ID adds nothing, since the chip is polled without pause.
 */
public class MultiLineView extends View {
	/**
	 * Value of the two-bit event field that closes a touch ID's stroke.
	 */
	static final int EVENT_UP = 1;

	/** every stroke drawn so far, in the order they started */
	final List<List<PointF>> m_Strokes = new ArrayList<List<PointF>>();
	/** the stroke each touch ID is drawing now */
	private final SparseArray<List<PointF>> m_Active = new SparseArray<List<PointF>>();
	private final Paint m_Paint = new Paint();

	public MultiLineView(Context context) {
		super(context);
		m_Paint.setColor(context.getResources().getColor(R.color.MultiLineColor));
		m_Paint.setStrokeWidth(3);
	}

	/**
	 * Frame layout from register 0x00: byte 2's low nibble is the number of touches; from byte 3,
	 * six bytes a point: event in the top two bits and X high nibble, X low byte, ID in the top
	 * nibble and Y high nibble, Y low byte. At most pointNum points are read.
	 */
	public void addTouchPoint(char[] frame, int pointNum, FileOutputStream out) {
		// The count read from the frame is capped by pointNum, so at most pointNum points are
		// decoded even when the low nibble says more.
		int num = Math.min(frame[2] & 0x0F, pointNum);
		StringBuilder line = new StringBuilder();
		boolean changed = false;
		synchronized (m_Strokes) {
			for (int i = 0; i < num; i++) {
				// Example: point 1 starts at byte 9; with frame[9] = 0x81 and frame[10] = 0x2C,
				// event is 2 and X is 0x12C = 300.
				int p = 3 + i * 6;
				int event = (frame[p] >> 6) & 0x03;
				int x = ((frame[p] & 0x0F) << 8) | (frame[p + 1] & 0xFF);
				int id = (frame[p + 2] >> 4) & 0x0F;
				int y = ((frame[p + 2] & 0x0F) << 8) | (frame[p + 3] & 0xFF);
				line.append(String.format("ID:%d Event:%d X:%d Y:%d  ", id, event, x, y));
				// The |= operator does not short-circuit, so every point is still passed to
				// addPoint after one has already reported a change.
				changed |= addPoint(id, event, x, y);
			}
		}
		if (!changed) {
			return;
		}
		// One CRLF line per changed frame; a failed write is only logged, and the view is still
		// redrawn.
		if (out != null) {
			try {
				out.write((line.toString().trim() + "\r\n").getBytes());
				out.flush();
			} catch (IOException e) {
				DebugFunc.d_showLog("MultiLineView", "write file failed.");
			}
		}
		// postInvalidate, not invalidate, because this runs on the caller's reading thread.
		postInvalidate();
	}

	private boolean addPoint(int id, int event, int x, int y) {
		// A lift for an ID with no open stroke is ignored. A lift closes the stroke after adding
		// its last point, so the next press with that ID starts a new stroke instead of joining
		// the old one.
		List<PointF> stroke = m_Active.get(id);
		if (event == EVENT_UP) {
			if (stroke == null) {
				return false;
			}
			m_Active.remove(id);
			addIfNew(stroke, x, y);
			// Reports a change even when the lift point equals the last one, since closing the
			// stroke is itself a change.
			return true;
		}
		if (stroke == null) {
			stroke = new ArrayList<PointF>();
			m_Strokes.add(stroke);
			m_Active.put(id, stroke);
		}
		return addIfNew(stroke, x, y);
	}

	/**
	 * Drops a point equal to the stroke's last one and returns whether the stroke grew.
	 */
	private static boolean addIfNew(List<PointF> stroke, int x, int y) {
		if (!stroke.isEmpty()) {
			PointF last = stroke.get(stroke.size() - 1);
			if (last.x == x && last.y == y) {
				return false;
			}
		}
		stroke.add(new PointF(x, y));
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(Color.BLACK);
		synchronized (m_Strokes) {
			for (List<PointF> stroke : m_Strokes) {
				for (int i = 0; i < stroke.size(); i++) {
					PointF p = stroke.get(i);
					// At i = 0 the segment runs from the first point to itself; each later point
					// is joined to the one before it.
					PointF q = stroke.get(i > 0 ? i - 1 : i);
					canvas.drawLine(q.x, q.y, p.x, p.y, m_Paint);
				}
			}
		}
	}
}
