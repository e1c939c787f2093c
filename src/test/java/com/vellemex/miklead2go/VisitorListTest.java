/*
 * Robolectric test that supplies one visitor record for the visitor-list endpoint and opens that
 * list from the launcher menu. It then checks the request sent, the row's name and reformatted
 * time, and that clicking the row starts ActivityHotspot with the person's id.
 */
package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class VisitorListTest extends AppTest {

	/**
	 * Casts the found child to TextView, so an id that is missing or not a TextView fails the test
	 * with an exception.
	 */
	static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	@Test
	public void listShowsTheHotspotsVisitorsWithTimeAndOpensOne() {
		replies.put("ws_besucherliste.asp", "{\"Daten\":[{\"PersonId\":\"5\",\"Zeit\":\"2026-03-05T09:07\","
				+ "\"Anrede\":\"Herr\",\"Titel\":\"\",\"Nachname\":\"Müller\",\"Vorname\":\"Jörg\",\"Firma\":\"ACME\"}]}");
		LauncherActivity launcher = startLauncher();
		shadowOf(launcher).clickMenuItem(R.id.menu_visitorlist);
		// Runs queued main-looper tasks so the menu click is handled before the list view is
		// looked up.
		ShadowLooper.idleMainLooper();
		ListView list = launcher.findViewById(R.id.SCHEDULE_visitorlist);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("ws_besucherliste.asp null  " + COOKIE, requests.get(0));

		View row = clickRow(list, 0);
		assertEquals("Herr Müller, Jörg ", text(row, R.id.address) + text(row, R.id.lastname)
				+ text(row, R.id.title) + text(row, R.id.firstname));
		// The reply's "2026-03-05T09:07" must appear as day.month.year, here "05.03.2026 09:07".
		assertEquals("05.03.2026 09:07", text(row, R.id.time));
		Intent hotspot = nextStarted();
		assertEquals(ActivityHotspot.class.getName(), hotspot.getComponent().getClassName());
		// PersonId "5" from the reply is carried under the PERSONID key.
		assertEquals("5", hotspot.getStringExtra(FragmentVisitorList.PERSONID));
	}
}
