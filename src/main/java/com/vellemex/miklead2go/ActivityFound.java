/*
 * Searches persons on the server by name or by a scanned number, lists the matches and opens
 * ActivityHotspot for the chosen person. onCreate builds the query URL from the stored base url
 * and the intent extras, starts GetPersonsTask and shows the spinner that holds the task. The task
 * reads the reply in the background, sending the stored session cookie. On the UI thread it parses
 * the JSON: a Fehler key sends the user to LoginActivity, one Daten entry opens ActivityHotspot
 * directly, and several entries fill the SCHEDULE list. Clicking a row reads the id back from its
 * personid view.
 */
package com.vellemex.miklead2go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityFound extends Activity {

	/**
	 * Extra key under which the selected person id is handed to ActivityHotspot, from both the row
	 * click and the single-match path.
	 */
	public static final String PERSONID = "personID";
	public static final String SINGLE_RESULT = "singleResult";

	public ProgressSpinner spinner;
	public String file = "settings";
	/**
	 * Lets the inner task reach shared preferences and start LoginActivity through the activity.
	 */
	public ActivityFound context = this;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_found);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);

		SharedPreferences sharedPrefs = getSharedPreferences("userdetails",
				Context.MODE_PRIVATE);
		// Base server address kept in "userdetails"; the search path and query are appended to it
		// below.
		String url = sharedPrefs.getString("url", "");
		spinner = new ProgressSpinner(this, getResources().getString(
				R.string.search_result), getResources().getString(
				R.string.connecting));

		final Intent i = getIntent();

		// A name search takes precedence; only without a Search extra is a number looked up from a
		// barcode or RFID extra.
		if (i.getStringExtra("Search") != null) {
			String kdname = i.getStringExtra("Search");
			try {
				// Encoded in windows-1252, the same charset used to decode the reply, so a
				// character such as "ü" is sent as the single escape "%FC" and a space as "+".
				String KDName = URLEncoder.encode(kdname, "windows-1252");
				URI uri = new URI(url + "/ws_perssuche.asp?KdName="
						+ KDName);
				// execute returns the running task, which is given to the spinner before the
				// dialog is shown.
				spinner.setTaskToCancel(new GetPersonsTask().execute(uri));
				spinner.showDialog();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

		} else {
			// Stays empty when neither extra is set, and the query is then sent with an empty
			// KdNummer.
			String kdnummer = "";
			if (i.getStringExtra("BarcodeMessage") != null) {
				kdnummer = i.getStringExtra("BarcodeMessage");
			}
			// If both extras are present the RFID value wins, because it is read second.
			if (i.getStringExtra("RFID_MESSAGE") != null) {
				kdnummer = i.getStringExtra("RFID_MESSAGE");
			}
			try {
				String KDNummer = URLEncoder.encode(kdnummer, "windows-1252");
				URI uri = new URI(url + "/ws_perssuche.asp?KdNummer="
						+ KDNummer);
				spinner.setTaskToCancel(new GetPersonsTask().execute(uri));
				spinner.showDialog();
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}

		ListView listview = (ListView) findViewById(R.id.SCHEDULE);

		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {

				// The id is taken from the row's personid view, which the adapter in onPostExecute
				// fills, not from the click position.
				String personid = ((TextView) view
						.findViewById(R.id.personid)).getText().toString();

				Intent i = new Intent(getBaseContext(), ActivityHotspot.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra(PERSONID, personid);
				startActivity(i);
			}
		});

	}

	@Override
	public void onResume() {
		super.onResume();

		// Zero for both animations suppresses the transition when this screen returns, in line
		// with the NO_ANIMATION flag used on outgoing intents.
		overridePendingTransition(0, 0);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating anything leaves the options menu empty.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.action_settings) {
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	private class GetPersonsTask extends AsyncTask<URI, Void, String> {

		/**
		 * Runs off the UI thread and returns the whole body as one string, or an empty string on a
		 * non-200 status or any exception.
		 */
		protected String doInBackground(URI... urls) {

			StringBuilder builder = new StringBuilder();
			HttpURLConnection urlConnection = null;
			
			InputStream content = null;

			try {
				// Open the connection to the given URI and read the response
				URL url = urls[0].toURL();
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");

				SharedPreferences sharedPrefs = context.getSharedPreferences(
						"userdetails", Context.MODE_PRIVATE);
				// The Cookie header is only added when both the stored name and value are
				// non-empty.
				String cookieName = sharedPrefs.getString("cookieName", "");
				String cookieValue = sharedPrefs.getString("cookieValue", "");
				
				// set cookie in HttpURLConnection
				if (!cookieName.isEmpty() && !cookieValue.isEmpty()) {					
					urlConnection.setRequestProperty("Cookie",
							cookieName + "=" + cookieValue);
				}

				// getResponseCode sends the request and waits for the status.
				int status = urlConnection.getResponseCode();
				if (status == HttpURLConnection.HTTP_OK) {
					content = urlConnection.getInputStream();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content, Charset
									.forName("windows-1252")));
					String line;
					while ((line = reader.readLine()) != null) {
						// readLine drops line breaks, so the lines are joined with no separator
						// before JSON parsing.
						builder.append(line);
					}
				}
			} catch (Exception e) {
				 e.printStackTrace();
			} finally {
				// Runs after success or failure, closing the stream and releasing the connection.
				if (content != null) {
	                try {
						content.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
	            }
				if (urlConnection != null) {
	                urlConnection.disconnect();
	            }
	        }

			return builder.toString();

		}

		protected void onPostExecute(String result) {

			// Hidden first so the dialog goes away whatever the reply turns out to be.
			spinner.hideDialog();

			try {
				LogFileWriter.appendLog("ActivityFound 201", "Antwort von server erhalten: " + result);
				// An empty result fails to parse here. The JSONException is caught and shown as
				// url_wrong.
				JSONObject jsonWrapperObject = new JSONObject(result);
				// A Fehler key is treated as a lost session: the login screen opens and a relog
				// message is shown.
				if (jsonWrapperObject.has("Fehler")) {

					Intent i = new Intent(context, LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					Toast.makeText(getBaseContext(), R.string.relog,
							Toast.LENGTH_SHORT).show();

				} else {
					JSONArray array = jsonWrapperObject.getJSONArray("Daten");
					ListView list = (ListView) findViewById(R.id.SCHEDULE);

					ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> m = null;

					// One buffer reused for each entry's six fields; getString throws
					// JSONException if a field is missing, which ends the loop in the url_wrong
					// handler.
					String expolist[] = new String[6];

					// An empty Daten array shows the no-match text, and the loop then sets an
					// empty adapter.
					if(array.length() == 0) {
						TextView no_matches = (TextView) findViewById(R.id.no_matches_found);
						no_matches.setText(R.string.no_matches_found);
					}
					// Daten auslesen
					for (int i = 0; i < array.length(); i++) {
						JSONObject object = array.getJSONObject(i);

						expolist[0] = object.getString("PersonId");
						expolist[1] = object.getString("RfId");
						expolist[2] = object.getString("Titel");
						expolist[3] = object.getString("Nachname");
						expolist[4] = object.getString("Vorname");
						expolist[5] = object.getString("Firma");

						// Falls genau eine Person gefunden wurde
						if (array.length() == 1) {

							Intent intent = new Intent(getBaseContext(),
									ActivityHotspot.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra(SINGLE_RESULT, true);
							intent.putExtra(PERSONID, expolist[0]);
							startActivity(intent);

							return;

						}

						// Map mit auszulesenden Elementen
						m = new HashMap<String, String>();

						// Shown as "Nachname, Vorname", with the comma dropped when the first name
						// is empty: "X" and "Y" give "X, Y", "X" and "" give "X".
						m.put("name", expolist[3]
								+ ("".equals(expolist[4]) ? "" : ", ")
								+ expolist[4]);
						m.put("company", expolist[5]);
						m.put("personid", expolist[0]);

						// rfid and title go into the map but are not bound to any view by the
						// adapter below.
						m.put("rfid", expolist[1]);
						m.put("title", expolist[2]);

						mylist.add(m);
					}

					// Keys map in order to the row views; personid is bound so the click listener
					// can read it back.
					SimpleAdapter adapter = new SimpleAdapter(
							ActivityFound.this, mylist, R.layout.row,
							new String[] { "name", "company", "personid" },
							new int[] { R.id.name, R.id.company, R.id.personid });
					list.setAdapter(adapter);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), R.string.url_wrong, Toast.LENGTH_SHORT).show();
			}

		}

	}
}
