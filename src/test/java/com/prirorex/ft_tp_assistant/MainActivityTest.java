package com.prirorex.ft_tp_assistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void smoke() {
		MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) a.findViewById(R.id.vPager);
		assertNotNull(pager);
		a.findViewById(R.id.tab_upgrade).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(2, pager.getCurrentItem());
		a.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP));
		assertEquals(FT_RawData.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
	}
}
