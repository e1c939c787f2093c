package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTest extends AppTest {

	static String hit(String id, String lastname) {
		return "{\"PersonId\":\"" + id + "\",\"RfId\":\"\",\"Titel\":\"\",\"Nachname\":\"" + lastname
				+ "\",\"Vorname\":\"Jörg\",\"Firma\":\"ACME\"}";
	}

	/** Types the name into the search screen's field and sends the keyboard's search action. */
	void typeSearch(String name) {
		prefs().edit().putBoolean("allowedToSearch", true).commit();
		LauncherActivity launcher = startLauncher();
		EditText search = launcher.findViewById(R.id.search);
		search.setText(name);
		search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	Intent searchFor(String name) {
		typeSearch(name);
		return nextStarted();
	}

	@Test
	public void nameSearchListsHitsAndOpensTheTappedVisitor() {
		replies.put("ws_perssuche.asp", "{\"Daten\":[" + hit("5", "Müller") + "," + hit("6", "Maier") + "]}");
		Intent intent = searchFor("Müller");
		ActivityFound found = Robolectric.buildActivity(ActivityFound.class, intent).setup().get();
		ListView list = found.findViewById(R.id.SCHEDULE);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("ws_perssuche.asp KdName=M%FCller  " + COOKIE, requests.get(0));
		assertEquals(2, list.getAdapter().getCount());

		TextView name = clickRow(list, 1).findViewById(R.id.name);
		assertEquals("Maier, Jörg", name.getText().toString());
		Intent hotspot = nextStarted();
		assertEquals(ActivityHotspot.class.getName(), hotspot.getComponent().getClassName());
		assertEquals("6", hotspot.getStringExtra(ActivityFound.PERSONID));
	}

	@Test
	public void percentSearchesEveryoneAndASingleHitOpensTheVisitor() {
		replies.put("ws_perssuche.asp", "{\"Daten\":[" + hit("5", "Müller") + "]}");
		Intent intent = searchFor("%");
		Robolectric.buildActivity(ActivityFound.class, intent).setup();
		Intent hotspot = nextStarted();
		assertEquals("ws_perssuche.asp KdName=  " + COOKIE, requests.get(0));
		assertEquals(ActivityHotspot.class.getName(), hotspot.getComponent().getClassName());
		assertEquals("5", hotspot.getStringExtra(ActivityFound.PERSONID));
		assertTrue(hotspot.getBooleanExtra(ActivityFound.SINGLE_RESULT, false));
	}

	@Test
	public void emptyFieldAndNoHitsAreTold() {
		typeSearch("  ");
		assertEquals(context.getString(R.string.search_without_data), toast());

		replies.put("ws_perssuche.asp", "{\"Daten\":[]}");
		Intent intent = new Intent().putExtra(FragmentSearch.EXTRA_MESSAGE, "Zander");
		ActivityFound found = Robolectric.buildActivity(ActivityFound.class, intent).setup().get();
		TextView noMatches = found.findViewById(R.id.no_matches_found);
		waitFor(() -> noMatches.getText().length() > 0);
		assertEquals(context.getString(R.string.no_matches_found), noMatches.getText().toString());
	}
}
