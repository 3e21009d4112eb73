/*
 * Checks the main screen's navigation under Robolectric: the four tabs and the pager, the list
 * rows that start each screen, the options menu with Settings, About and Exit, and the volume-up
 * shortcut. Started screens are not run; each check reads the component of the next started intent
 * from the shadow. The activity and pager fields are rebuilt for every test method, because JUnit
 * makes a new instance for each one.
 */
package com.prirorex.ft_tp_assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.Menu;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private final MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
	private final ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);

	@Test
	public void tabsListsAndRowsOpenTheirScreens() {
		int[] tabs = { R.id.tab_datatest, R.id.tab_touchtest, R.id.tab_upgrade, R.id.tab_settings };
		Class<?>[][] screens = {
				{ FT_RawData.class, FT_DifferData.class, FT_NoiseData.class, FT_SNR_Show.class, FT_RWRegister.class },
				{ FT_SignleTouch.class, FT_TestAccuracy.class, FT_CheckDeadArea.class },
				{ FT_Upgrader.class, FT_Calibration.class },
				{ FT_Settings.class, null } };
		// mListViews holds one ListView per tab, in tab order.
		List<?> pages = ((MainActivity.MyPagerAdapter) pager.getAdapter()).mListViews;
		for (int tab = 3; tab >= 0; tab--) {
			a.findViewById(tabs[tab]).performClick();
			// Idled so work posted by the click runs before the current page is read.
			ShadowLooper.idleMainLooper();
			assertEquals(tab, pager.getCurrentItem());
			ListView list = (ListView) pages.get(tab);
			assertEquals(screens[tab].length, list.getAdapter().getCount());
			for (int row = 0; row < screens[tab].length; row++) {
				// A null entry is the settings row that opens the About dialog instead of a
				// screen; the next test checks that row.
				if (screens[tab][row] != null) {
					shadowOf(list).performItemClick(row);
					// getNextStartedActivity removes the intent it returns, so each row is matched
					// against its own start.
					assertEquals(screens[tab][row].getName(),
							shadowOf(a).getNextStartedActivity().getComponent().getClassName());
				}
			}
		}
	}

	@Test
	public void aboutFromTheMenuAndFromTheSettingsTab() {
		shadowOf(a).clickMenuItem(R.id.action_about);
		assertEquals("Touch panel test assistant", message());
		ListView settings = (ListView) ((MainActivity.MyPagerAdapter) pager.getAdapter()).mListViews.get(3);
		// Row 1 of the settings tab shows the longer About text with the build date and version.
		shadowOf(settings).performItemClick(1);
		assertEquals("Touch panel test assistant\t2026-08-01\nVersion:\t255", message());
	}

	@Test
	public void titleBarMenuAndExit() throws Exception {
		a.findViewById(R.id.title_bar_setting).performClick();
		ShadowLooper.idleMainLooper();
		// The title bar button opens the options panel, and its prepared menu is read to check
		// titles and order.
		Menu menu = openedMenu(a);
		assertEquals("Settings", menu.getItem(0).getTitle());
		assertEquals("About", menu.getItem(1).getTitle());
		assertEquals("Exit", menu.getItem(2).getTitle());
		shadowOf(a).clickMenuItem(R.id.action_settings);
		assertEquals(FT_Settings.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

		shadowOf(a).clickMenuItem(R.id.action_exit);
		AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Are you sure exit?", message());
		// The negative button keeps the app open; only the positive button finishes it.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(a.isFinishing());
		shadowOf(a).clickMenuItem(R.id.action_exit);
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(a.isFinishing());
	}

	@Test
	public void volumeUpOpensRawData() {
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(FT_RawData.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}

	/** The menu the window's options panel was prepared with. */
	private static Menu openedMenu(MainActivity a) throws Exception {
		// Private getPanelState is looked up on the window's runtime class and called with create
		// set to false, so it returns the already prepared state whose menu field holds the menu.
		java.lang.reflect.Method panel = a.getWindow().getClass().getDeclaredMethod("getPanelState", int.class, boolean.class);
		panel.setAccessible(true);
		Object state = panel.invoke(a.getWindow(), android.view.Window.FEATURE_OPTIONS_PANEL, false);
		java.lang.reflect.Field menu = state.getClass().getDeclaredField("menu");
		menu.setAccessible(true);
		return (Menu) menu.get(state);
	}

	private static String message() {
		// Message of the latest dialog, whichever action opened it.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}
}
