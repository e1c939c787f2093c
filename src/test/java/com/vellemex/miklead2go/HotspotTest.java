package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class HotspotTest extends AppTest {

	/** Opens the visitor 5 with the given e-mail and waits for the form's automatic post. */
	ActivityHotspot open(String email) {
		replies.put("ws_hotspot.asp", "{\"Besucher\":{\"Anrede\":\"Herr\",\"Titel\":\"Dr.\",\"Vorname\":\"Jörg\","
				+ "\"Nachname\":\"Müller\",\"Firma\":\"ACME\",\"EMail\":\"" + email + "\",\"Mobil\":\"\","
				+ "\"Telefon\":\"\",\"PLZ\":\"50667\",\"Ort\":\"Köln\",\"Strasse\":\"\"},\"Rating\":\"2\","
				+ "\"Freitext\":\"old\",\"Themen\":["
				+ "{\"Id\":\"1\",\"Beschreibung\":\"Newsletter\",\"Typ\":\"checkbox\",\"Wert\":\"X\"},"
				+ "{\"Id\":\"2\",\"Beschreibung\":\"Note\",\"Typ\":\"text\",\"Wert\":\"a\"},"
				+ "{\"Id\":\"3\",\"Beschreibung\":\"Size\",\"Typ\":\"radio\",\"Wert\":\"M\",\"Optionen\":[\"S\",\"M\"]},"
				+ "{\"Id\":\"4\",\"Beschreibung\":\"Fair\",\"Typ\":\"select\",\"Wert\":\"B\",\"Optionen\":[\"A\",\"B\"]}]}");
		replies.put("ws_hotspot2.asp", "{\"Erfolg\":{}}");
		Intent intent = new Intent(context, ActivityHotspot.class).putExtra(ActivityFound.PERSONID, "5");
		ActivityHotspot activity = Robolectric.buildActivity(ActivityHotspot.class, intent).setup().get();
		waitFor(() -> requests.size() == 2);
		waitFor(() -> ((ViewGroup) activity.findViewById(R.id.topics_layout)).getChildCount() == 6);
		assertEquals("ws_hotspot.asp spotId=7&PersonId=5  " + COOKIE, requests.get(0));
		return activity;
	}

	@Test
	public void leadIsShownAndSavedWithRatingCommentAndTopics() {
		ActivityHotspot activity = open("j@acme.de");
		assertEquals("Herr Dr. Jörg Müller ", ((TextView) activity.findViewById(R.id.firstname_hotspot)).getText().toString());
		assertEquals("ACME\n50667 Köln\nj@acme.de", ((TextView) activity.findViewById(R.id.additional_info_hotspot)).getText().toString());
		String form = "&ThemenList=2&wahl2=a&ThemenList=3hint&ThemenList=3&wahl3=M&ThemenList=4hint&ThemenList=4&wahl4=B";
		assertEquals("ws_hotspot2.asp null spotId=7&BesucherId=5&MitarbeiterId=99&rating=2&Freitext=old"
				+ "&ThemenList=1&wahl1=X" + form + " " + COOKIE, requests.get(1));

		LinearLayout topics = activity.findViewById(R.id.topics_layout);
		((CheckBox) topics.getChildAt(0)).setChecked(false);
		((RatingBar) activity.findViewById(R.id.rating_hotspot)).setRating(3.5f);
		((EditText) activity.findViewById(R.id.comment)).setText("Grüße");
		activity.save(null);
		assertEquals(context.getString(R.string.success), toast());
		assertEquals(LauncherActivity.class.getName(), nextStarted().getComponent().getClassName());
		assertEquals("ws_hotspot2.asp null spotId=7&BesucherId=5&MitarbeiterId=99&rating=3&Freitext=Gr%C3%BC%C3%9Fe"
				+ "&ThemenList=1&wahl1=" + form + " " + COOKIE, requests.get(2));
	}

	@Test
	public void aSaveWithoutAReadableReplyIsToldAsFailed() {
		ActivityHotspot activity = open("j@acme.de");
		replies.remove("ws_hotspot2.asp");
		activity.save(null);
		assertEquals(context.getString(R.string.no_success), toast());
	}

	@Test
	public void missingEmailIsAskedForAndPosted() {
		open("");
		replies.put("ws_persaktualisieren.asp", "{\"Erfolg\":{}}");
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		ViewGroup fields = (ViewGroup) shadowOf(dialog).getView();
		((EditText) fields.getChildAt(0)).setText("j@acme.de");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(context.getString(R.string.success), toast());
		assertEquals("ws_persaktualisieren.asp null BesucherId=5&Email=j%40acme.de " + COOKIE, requests.get(2));
	}

	@Test
	public void aFormThatDoesNotLoadIsToldAndClosed() {
		replies.put("ws_hotspot.asp", "{\"Rating\":\"2\"}");
		Intent intent = new Intent(context, ActivityHotspot.class).putExtra(ActivityFound.PERSONID, "5");
		ActivityHotspot activity = Robolectric.buildActivity(ActivityHotspot.class, intent).setup().get();
		assertEquals(context.getString(R.string.url_wrong), toast());
		assertTrue(activity.isFinishing());
	}
}
