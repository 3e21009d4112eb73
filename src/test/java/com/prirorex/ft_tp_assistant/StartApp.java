/*
 * Prints what a user first sees: the app name, each tab with its list rows, then the first Raw
 * Data table. The Raw Data screen is built from the intent started by tapping the first row of the
 * first tab, so it gets the same extras the app passes. It is shut down once a frame has been
 * printed.
 */
package com.prirorex.ft_tp_assistant;

import static com.prirorex.ft_tp_assistant.TestSupport.cells;
import static com.prirorex.ft_tp_assistant.TestSupport.settings;
import static com.prirorex.ft_tp_assistant.TestSupport.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * Starts the app as the launcher does, under Robolectric (its host here), on the touch-chip
 * stand-in from stubs/ (I2C interface 1), and prints the main screen and a Raw Data frame.
 * Not part of the test run: README tells how to start it.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void start() throws Exception {
		settings();
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		System.out.println(((TextView) a.findViewById(R.id.title_bar_appName)).getText());
		int[] tabs = { R.id.tab_datatest, R.id.tab_touchtest, R.id.tab_upgrade, R.id.tab_settings };
		// The pager's adapter keeps one ListView per tab, in the same order as tabs.
		List<?> pages = ((MainActivity.MyPagerAdapter) ((android.support.v4.view.ViewPager) a.findViewById(R.id.vPager))
				.getAdapter()).mListViews;
		for (int tab = 0; tab < tabs.length; tab++) {
			System.out.println("[" + ((TextView) a.findViewById(tabs[tab])).getText() + "]");
			ListView list = (ListView) pages.get(tab);
			for (int row = 0; row < list.getAdapter().getCount(); row++) {
				// Each row item is a map, and item_title holds the row's shown title.
				System.out.println("   " + ((HashMap<?, ?>) list.getAdapter().getItem(row)).get("item_title"));
			}
		}
		shadowOf((ListView) pages.get(0)).performItemClick(0);
		ActivityController<FT_RawData> raw = Robolectric.buildActivity(FT_RawData.class, shadowOf(a).getNextStartedActivity()).setup();
		// Waits up to 3 s for a top-left cell other than "0", the sign that the screen has shown a
		// frame.
		waitFor("a frame", () -> !cells(raw.get().m_table)[0][0].equals("0"), 3000);
		System.out.println("Raw Data:");
		for (String[] line : cells(raw.get().m_table)) {
			System.out.println("   " + Arrays.toString(line));
		}
		// Pauses, then destroys the screen, as leaving it would.
		raw.pause().destroy();
	}
}
