package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.view.Menu;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class LauncherActivityTest extends AppTest {

	static Object shown(Activity activity) {
		ShadowLooper.idleMainLooper();
		return activity.getFragmentManager().findFragmentById(R.id.content_frame);
	}

	static Menu menu(Activity activity) {
		Menu menu = new RoboMenu(activity);
		activity.onCreateOptionsMenu(menu);
		return menu;
	}

	@Test
	public void menuOpensEachScreenAndHidesBadgesWithoutTheRight() {
		LauncherActivity activity = startLauncher();
		assertTrue(shown(activity) instanceof FragmentSearch);
		assertFalse(menu(activity).findItem(R.id.menu_match).isVisible());
		shadowOf(activity).clickMenuItem(R.id.menu_visitorlist);
		assertTrue(shown(activity) instanceof FragmentVisitorList);
		shadowOf(activity).clickMenuItem(R.id.menu_match);
		assertTrue(shown(activity) instanceof FragmentMatch);
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		assertTrue(shown(activity) instanceof FragmentSettings);
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		assertTrue(shown(activity) instanceof FragmentSearch);

		prefs().edit().putBoolean("allowedToAssignBadges", true).commit();
		activity = startLauncher();
		assertTrue(menu(activity).findItem(R.id.menu_match).isVisible());
	}

	@Test
	public void nfcTagSearchesTheVisitorByItsReversedId() {
		shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
		ActivityController<LauncherActivity> controller = Robolectric.buildActivity(LauncherActivity.class).setup();
		ShadowLooper.idleMainLooper();
		controller.newIntent(tagIntent());
		Intent started = nextStarted();
		assertEquals(ActivityFound.class.getName(), started.getComponent().getClassName());
		assertEquals("3FA104", started.getStringExtra(FragmentSearch.RFID_MESSAGE));
	}

	@Test
	public void scannedBarcodeSearchesTheVisitor() {
		prefs().edit().putBoolean("barcodeinfo", true).commit();
		Intent scan = new Intent("com.google.zxing.client.android.SCAN").addCategory(Intent.CATEGORY_DEFAULT);
		ResolveInfo scanner = new ResolveInfo();
		scanner.activityInfo = new ActivityInfo();
		scanner.activityInfo.packageName = "com.google.zxing.client.android";
		scanner.activityInfo.name = "CaptureActivity";
		shadowOf(context.getPackageManager()).addResolveInfoForIntent(scan, scanner);

		LauncherActivity activity = startLauncher();
		activity.findViewById(R.id.barcodebutton).performClick();
		Intent request = shadowOf(activity).getNextStartedActivity();
		assertEquals(scan.getAction(), request.getAction());

		shadowOf(activity).receiveResult(request, Activity.RESULT_OK,
				new Intent().putExtra("SCAN_RESULT", "4711").putExtra("SCAN_RESULT_FORMAT", "CODE_128"));
		Intent started = nextStarted();
		assertEquals(ActivityFound.class.getName(), started.getComponent().getClassName());
		assertEquals("4711", started.getStringExtra(FragmentSearch.BARCODE_MESSAGE));
	}

	@Test
	public void barcodeSettingIsStoredAndShowsTheScanButton() {
		LauncherActivity activity = startLauncher();
		assertEquals(View.GONE, activity.findViewById(R.id.barcodebutton).getVisibility());
		shadowOf(activity).clickMenuItem(R.id.menu_settings);
		shown(activity);
		activity.findViewById(R.id.checkBoxBarcode).performClick();
		assertTrue(prefs().getBoolean("barcodeinfo", false));
		shadowOf(activity).clickMenuItem(R.id.menu_search);
		shown(activity);
		assertEquals(View.VISIBLE, activity.findViewById(R.id.barcodebutton).getVisibility());
	}
}
