package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LostSessionTest extends AppTest {

	void assertBackToLogin() {
		assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals(context.getString(R.string.relog), toast());
		ShadowToast.reset();
	}

	@Test
	public void errorReplyOfEveryScreenLeadsBackToLogin() {
		String error = "{\"Fehler\":{\"Text\":\"Sitzung abgelaufen\"}}";
		for (String path : new String[] {"ws_perssuche.asp", "ws_hotspot.asp", "ws_besucherliste.asp"}) {
			replies.put(path, error);
		}
		Robolectric.buildActivity(ActivityFound.class, new Intent().putExtra(FragmentSearch.EXTRA_MESSAGE, "x")).setup();
		assertBackToLogin();
		Robolectric.buildActivity(ActivityMatch.class, new Intent().putExtra(FragmentMatch.SEARCH_RESULT, "x")).setup();
		assertBackToLogin();
		Robolectric.buildActivity(ActivityHotspot.class, new Intent().putExtra(ActivityFound.PERSONID, "5")).setup();
		assertBackToLogin();
		Activity launcher = startLauncher();
		shadowOf(launcher).clickMenuItem(R.id.menu_visitorlist);
		assertBackToLogin();
	}
}
