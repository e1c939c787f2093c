package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

	private static EditText field(LoginActivity activity, int id) {
		return activity.findViewById(id);
	}

	/** Starts the login screen with the stored user "anna" and types her password. */
	LoginActivity start() {
		prefs().edit().putString("username", "anna").commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		field(activity, R.id.password).setText("pw");
		return activity;
	}

	static void clickLogin(LoginActivity activity) {
		activity.findViewById(R.id.loginbutton).performClick();
	}

	@Test
	public void fieldsArePrefilledFromTheLastLogin() {
		prefs().edit().clear().putString("eventid", "E1").putString("location", "7")
				.putString("username", "anna").commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(context.getString(R.string.defUrl), field(activity, R.id.URI).getText().toString());
		assertEquals("E1", field(activity, R.id.eventid).getText().toString());
		assertEquals("7", field(activity, R.id.locationID).getText().toString());
		assertEquals("anna", field(activity, R.id.username).getText().toString());
	}

	@Test
	public void loginStoresTheSessionAndOpensTheMainScreen() {
		replies.put("ws_anmeldung.asp", "{\"Erfolg\":{\"PersonId\":\"12\",\"Empfang\":\"false\","
				+ "\"Suche\":\"true\",\"Zuordnung\":\"true\"}}");
		clickLogin(start());
		assertEquals(LauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("ws_anmeldung.asp null Kennung=anna&Passwort=pw&HotspotId=7&json="
				+ "%7B%22username%22%3A%22anna%22%2C%22password%22%3A%22pw%22%7D null", requests.get(0));
		assertEquals("12", prefs().getString("personid", ""));
		assertFalse(prefs().contains("password"));
		assertTrue(prefs().getBoolean("allowedToSearch", false));
		assertTrue(prefs().getBoolean("allowedToAssignBadges", false));
		assertFalse(prefs().getBoolean("receptionvalue", true));
		assertEquals(COOKIE, prefs().getString("cookieName", "") + "=" + prefs().getString("cookieValue", ""));
	}

	@Test
	public void emptyFieldsAreNamed() {
		LoginActivity activity = start();
		field(activity, R.id.URI).setText("");
		field(activity, R.id.password).setText("");
		clickLogin(activity);
		assertEquals(context.getString(R.string.missing) + "\n" + context.getString(R.string.uri)
				+ "\n" + context.getString(R.string.password), toast());
	}

	@Test
	public void wrongLoginAndNoJsonAreToasted() {
		replies.put("ws_anmeldung.asp", "{\"Fehler\":{\"Text\":\"falsch\"}}");
		clickLogin(start());
		assertEquals(context.getString(R.string.kopw_false), toast());
		ShadowToast.reset();
		replies.put("ws_anmeldung.asp", "<html>Not found</html>");
		clickLogin(start());
		assertEquals(context.getString(R.string.url_wrong), toast());
	}
}
