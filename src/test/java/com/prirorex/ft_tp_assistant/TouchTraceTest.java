/*
 * Checks two parts of the point-trace flow. FT_PointLine's form refuses to start until every field
 * is filled, then starts MultiLineActivity with the parsed values as extras. MultiLineActivity
 * reads touch reports through jni_iic and turns them into strokes in a MultiLineView. report()
 * writes each report into the device jni_iic opens. The activity picks reports up asynchronously,
 * so the test waits with waitFor before checking the strokes, then closes the activity and reads
 * the text file it saved.
 */
package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.saved;
import static com.prirorex.ft_tp_assistant.TestSupport.settings;
import static com.prirorex.ft_tp_assistant.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.PointF;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.EditText;

import fts.jni.bridge.jni_iic;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

/** FT_PointLine's form, then MultiLineActivity drawing the points the stand-in reports. */
@RunWith(RobolectricTestRunner.class)
public class TouchTraceTest {
	@Test
	public void pointLineAsksForEachFieldThenStartsTheTrace() {
		FT_PointLine a = Robolectric.buildActivity(FT_PointLine.class).setup().get();
		int[] fields = { R.id.edit_register, R.id.edit_write_value, R.id.edit_read_value, R.id.edit_pointnum, R.id.edit_bytenum };
		String[] toasts = { "Debug Register Address can't Empty!", "Write Value can't Empty!", "Read Value can't Empty!",
				"Point Num can't Empty!", "Byte Nums can't Empty!" };
		String[] values = { "8b", "1c", "14", "10", "15" };
		// Each click names the first field still empty. Filling that field lets the next click
		// name the following one.
		for (int i = 0; i < fields.length; i++) {
			a.findViewById(R.id.btn_start).performClick();
			assertEquals(toasts[i], ShadowToast.getTextOfLatestToast());
			((EditText) a.findViewById(fields[i])).setText(values[i]);
		}
		a.findViewById(R.id.btn_start).performClick();
		Intent trace = shadowOf(a).getNextStartedActivity();
		assertEquals(MultiLineActivity.class.getName(), trace.getComponent().getClassName());
		// Register and values are parsed as hex ("8b" gives 0x8b), while point and byte counts are
		// decimal ("10" gives 10). The extra keys must match the activity's own spelling.
		assertEquals(0x8b, trace.getIntExtra("RegAddress", 0));
		assertEquals(0x1c, trace.getIntExtra("WrtieValue", 0));
		assertEquals(0x14, trace.getIntExtra("ReadValue", 0));
		assertEquals(10, trace.getIntExtra("PointNum", 0));
		assertEquals(15, trace.getIntExtra("ByteNum", 0));
	}

	@Test
	public void traceDrawsAndSavesTheReportedPoints() throws Exception {
		// Default settings leave auto-save off. The saved trace file checked below is written when
		// the activity closes.
		settings();
		jni_iic.opendevice();
		jni_iic.WriteTPReg(0, 0);
		// An empty report (count 0) is written before the activity starts, so its first read finds
		// no points.
		report();
		Intent intent = new Intent().putExtra("RegAddress", 0x8b).putExtra("WrtieValue", 0x05)
				.putExtra("ReadValue", 0x05).putExtra("PointNum", 2).putExtra("ByteNum", 15);
		MultiLineActivity a = Robolectric.buildActivity(MultiLineActivity.class, intent).setup().get();
		MultiLineView v = (MultiLineView) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		// The event field drives the strokes: 0 starts a touch of an ID, 2 continues it and 1
		// lifts it. The expected strokes and the saved lines bear this out.
		report(0, 0, 100, 200);
		report(2, 0, 150, 250);
		report(2, 0, 150, 250, 0, 1, 300, 400);
		report(1, 0, 150, 250, 2, 1, 320, 420);
		waitFor("two strokes", () -> v.m_Strokes.size() == 2 && v.m_Strokes.get(1).size() == 2, 2000);
		assertEquals(Arrays.asList(new PointF(100, 200), new PointF(150, 250)), v.m_Strokes.get(0));
		assertEquals(Arrays.asList(new PointF(300, 400), new PointF(320, 420)), v.m_Strokes.get(1));
		// a new touch of ID 0 starts a new stroke: the lift ended the first
		report(0, 0, 10, 20);
		// The lift of ID 0 ended its stroke, so the new touch of ID 0 appends a third stroke
		// instead of extending the first.
		waitFor("a third stroke", () -> v.m_Strokes.size() == 3, 2000);

		// Volume-down finishes the activity, and the point file is there to read right after.
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertTrue(a.isFinishing());
		List<String> lines = Files.readAllLines(saved("_touchpoint.txt").toPath());
		assertEquals(5, lines.size());
		assertEquals("ID:0 Event:0 X:100 Y:200", lines.get(0));
		assertEquals("ID:0 Event:1 X:150 Y:250  ID:1 Event:2 X:320 Y:420", lines.get(3));
	}

	/** Writes a touch report into registers 0x02.. as the chip's firmware would: event, ID, x, y. */
	private static void report(int... points) throws InterruptedException {
		// The frame is 2 header bytes plus 6 per point. Only whole groups of four values count as
		// points.
		char[] frame = new char[2 + points.length / 4 * 6];
		// The first byte is the register the write starts at, and the second is the point count.
		frame[0] = 0x02;
		frame[1] = (char) (points.length / 4);
		for (int i = 0; i < points.length / 4; i++) {
			int event = points[i * 4], id = points[i * 4 + 1], x = points[i * 4 + 2], y = points[i * 4 + 3];
			// The event sits in the top two bits above x's high bits, and the ID in the top four
			// bits above y's high bits. For example, event 2 with x 300 (0x12C) gives 0x81, then
			// 0x2C.
			frame[2 + i * 6] = (char) ((event << 6) | (x >> 8));
			frame[3 + i * 6] = (char) (x & 0xFF);
			frame[4 + i * 6] = (char) ((id << 4) | (y >> 8));
			frame[5 + i * 6] = (char) (y & 0xFF);
		}
		jni_iic.IIC_Write(frame, frame.length);
		// The pause lets the activity read this report before the next call overwrites the
		// registers.
		Thread.sleep(150);
	}
}
