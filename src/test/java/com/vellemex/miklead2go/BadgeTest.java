package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class BadgeTest extends AppTest {

	static void pressEnter(View view) {
		view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
	}

	/** Searches the name on the badge screen and gives the ActivityMatch intent. */
	Intent searchFor(String name) {
		prefs().edit().putBoolean("allowedToAssignBadges", true).commit();
		LauncherActivity launcher = startLauncher();
		shadowOf(launcher).clickMenuItem(R.id.menu_match);
		ShadowLooper.idleMainLooper();
		EditText field = launcher.findViewById(R.id.search_participant);
		field.setText(name);
		pressEnter(field);
		return nextStarted();
	}

	/** Opens the badge screen as ActivityChange does after an assignment. */
	static ImageView resultImage(Intent back) {
		LauncherActivity launcher = Robolectric.buildActivity(LauncherActivity.class, back).setup().get();
		ShadowLooper.idleMainLooper();
		return launcher.findViewById(R.id.img_success);
	}

	@Test
	public void typedNumberIsAssignedToThePickedVisitor() {
		replies.put("ws_perssuche.asp", "{\"Daten\":[" + SearchTest.hit("5", "Müller") + "," + SearchTest.hit("6", "Maier") + "]}");
		replies.put("ws_perszuord.asp", "{\"Erfolg\":{\"Text\":\"Zugeordnet\"}}");
		Intent match = searchFor("Mü");
		ActivityMatch activity = Robolectric.buildActivity(ActivityMatch.class, match).setup().get();
		ListView list = activity.findViewById(R.id.listview_match);
		waitFor(() -> list.getAdapter() != null);
		assertEquals("ws_perssuche.asp KdName=M%FC  " + COOKIE, requests.get(0));
		clickRow(list, 1);
		Intent change = nextStarted();
		assertEquals("Jörg Maier", change.getStringExtra(ActivityMatch.NAME));

		ActivityChange changeActivity = Robolectric.buildActivity(ActivityChange.class, change).setup().get();
		EditText number = changeActivity.findViewById(R.id.match_change);
		number.setText("123");
		pressEnter(number);
		Intent back = nextStarted();
		assertEquals("ws_perszuord.asp null BesucherId=6&Nummer=123 " + COOKIE, requests.get(1));
		assertTrue(back.getBooleanExtra(ActivityChange.CAME_FROM_CHANGE, false));
		assertEquals(View.VISIBLE, resultImage(back).getVisibility());
	}

	@Test
	public void singleHitGoesStraightOnAndATagIsAssignedByItsId() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		replies.put("ws_perssuche.asp", "{\"Daten\":[" + SearchTest.hit("5", "Müller") + "]}");
		replies.put("ws_perszuord.asp", "{\"Fehler\":{\"Text\":\"Vergeben\"}}");
		Robolectric.buildActivity(ActivityMatch.class, searchFor("%")).setup();
		Intent change = nextStarted();
		assertEquals("ws_perssuche.asp KdName=  " + COOKIE, requests.get(0));
		assertEquals(ActivityChange.class.getName(), change.getComponent().getClassName());

		ActivityController<ActivityChange> controller = Robolectric.buildActivity(ActivityChange.class, change).setup();
		controller.newIntent(tagIntent());
		Intent back = nextStarted();
		assertEquals("ws_perszuord.asp null BesucherId=5&RfidCode=3FA104 " + COOKIE, requests.get(1));
		assertEquals("Vergeben", toast());
		ImageView image = resultImage(back);
		assertEquals(View.VISIBLE, image.getVisibility());
		assertEquals(R.drawable.scan_failure, shadowOf(image.getDrawable()).getCreatedFromResId());
	}

	@Test
	public void aTagAfterAFailedTypedNumberSendsTheTag() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		Intent change = new Intent(context, ActivityChange.class).putExtra(ActivityMatch.PERSON_IDENTIFY, "6");
		ActivityController<ActivityChange> controller = Robolectric.buildActivity(ActivityChange.class, change).setup();
		EditText number = controller.get().findViewById(R.id.match_change);
		number.setText("123");
		pressEnter(number);
		assertEquals(context.getString(R.string.url_wrong), toast());
		replies.put("ws_perszuord.asp", "{\"Erfolg\":{\"Text\":\"Zugeordnet\"}}");
		controller.newIntent(tagIntent());
		nextStarted();
		assertEquals("ws_perszuord.asp null BesucherId=6&RfidCode=3FA104 " + COOKIE, requests.get(1));
	}
}
