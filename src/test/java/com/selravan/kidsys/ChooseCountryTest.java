/*
 * Starts the country chooser and checks its list order, the filter box, the item tap result and
 * the letter side bar. The list's adapter items are CountryItem objects read through item(), and
 * each test opens a new screen with no server behind it. The side bar test lays the bar out by
 * hand so that each letter gets a known height in pixels.
 */
package com.selravan.kidsys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.selravan.kidsys.activity.ChooseCountryActivity;
import com.selravan.kidsys.extra.sortlistview.CountryItem;
import com.selravan.kidsys.extra.sortlistview.SideBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Country chooser: grouped A-Z, filter, side bar, result name/number. */
@RunWith(RobolectricTestRunner.class)
public class ChooseCountryTest {

	/**
	 * Casts the adapter's item at position i.
	 */
	private static CountryItem item(ListAdapter adapter, int i) {
		return (CountryItem) adapter.getItem(i);
	}

	@Test
	public void listIsSortedByLetterAndEachCountryHasItsLetter() {
		ChooseCountryActivity chooser = AppFlow.start(ChooseCountryActivity.class);
		ListAdapter adapter = ((ListView) chooser.findViewById(R.id.country_lvcountry)).getAdapter();
		assertTrue(adapter.getCount() > 50);
		for (int i = 0; i < adapter.getCount(); i++) {
			CountryItem c = item(adapter, i);
			// Each country's letter is the first character of its name, and the letters never
			// decrease down the list.
			assertEquals(c.getName(), c.getName().charAt(0), c.getLetter());
			assertTrue(c.getNumber(), c.getNumber().startsWith("+"));
			if (i > 0) {
				assertTrue(item(adapter, i - 1).getLetter() <= c.getLetter());
			}
		}
	}

	@Test
	public void filterNarrowsTheListAndATapReturnsNameAndNumber() {
		ChooseCountryActivity chooser = AppFlow.start(ChooseCountryActivity.class);
		ListView list = (ListView) chooser.findViewById(R.id.country_lvcountry);
		((EditText) chooser.findViewById(R.id.filter_edit)).setText("jap");
		assertEquals(1, list.getAdapter().getCount());
		assertEquals("Japan", item(list.getAdapter(), 0).getName());

		// A tap sets result code 10001 with the country's name and dialling code as extras.
		shadowOf(list).performItemClick(0);
		assertEquals(10001, shadowOf(chooser).getResultCode());
		assertEquals("Japan", shadowOf(chooser).getResultIntent().getStringExtra("name"));
		assertEquals("+81", shadowOf(chooser).getResultIntent().getStringExtra("number"));
	}

	@Test
	public void sideBarShowsTheTouchedLetterWhileHeld() {
		ChooseCountryActivity chooser = AppFlow.start(ChooseCountryActivity.class);
		SideBar bar = (SideBar) chooser.findViewById(R.id.sidrbar);
		TextView overlay = (TextView) chooser.findViewById(R.id.dialog);
		bar.layout(0, 0, 40, 2600); // 26 letters, 100 px each
		long t = SystemClock.uptimeMillis();
		// y is 1050, inside the eleventh 100 px band (index 10), which is K when A is index 0.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10 * 100 + 50, 0)); // K
		assertEquals("K", overlay.getText().toString());
		assertEquals(android.view.View.VISIBLE, overlay.getVisibility());
		// Lifting the finger hides the overlay again.
		bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 10, 10 * 100 + 50, 0));
		assertEquals(android.view.View.INVISIBLE, overlay.getVisibility());
	}
}
