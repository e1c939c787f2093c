package com.vellemex.miklead2go;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest extends AppTest {

	private static EditText field(LoginActivity activity, int id) {
		return activity.findViewById(id);
	}

	@Test
	public void fieldsArePrefilledFromTheLastLogin() {
		prefs().edit().clear().putString("eventid", "E1").putString("location", "7")
				.putString("username", "anna").putString("password", "pw").commit();
		LoginActivity activity = Robolectric.setupActivity(LoginActivity.class);
		assertEquals(context.getString(R.string.defUrl), field(activity, R.id.URI).getText().toString());
		assertEquals("E1", field(activity, R.id.eventid).getText().toString());
		assertEquals("7", field(activity, R.id.locationID).getText().toString());
		assertEquals("anna", field(activity, R.id.username).getText().toString());
		assertEquals("pw", field(activity, R.id.password).getText().toString());
	}
}
