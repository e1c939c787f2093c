/*
 * Looks up persons by a name from the SEARCHRESULT extra and leads to ActivityChange for the
 * chosen one. onCreate builds the query and starts GetPersonsTask, which fetches the reply with
 * Apache HttpClient and a cookie store holding the saved session cookie. onPostExecute parses the
 * JSON as in a name search: a Fehler key sends the user to LoginActivity, a single Daten entry
 * opens ActivityChange directly, and several fill listview_match. A row click stores the trimmed
 * id under personIdentifier in "userdetails" and passes id, name and company on.
 */
package com.vellemex.miklead2go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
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
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityMatch extends Activity {
	
	/**
	 * Extra keys read by ActivityChange; the single-match path sends SINGLE_RESULT, SEARCH_KDNAME
	 * and PERSONID, while a row click sends PERSON_IDENTIFY instead of PERSONID.
	 */
	public static final String NAME = "NAME";
	public static final String COMPANY = "COMPANY";
	public static final String PERSONID = "PERSONID";
	public static final String SEARCH_KDNAME = "KDNAME";
	public static final String SINGLE_RESULT = "singleresult";
	public static final String PERSON_IDENTIFY = "PERSON_IDENTIFY";
	
	public ActivityMatch activity;
	/**
	 * Reset in onCreate and set to true only when one match leads straight to ActivityChange.
	 */
	public boolean singleresult = false;
	
	/**
	 * Kept in a field so the single-match path can forward the search term.
	 */
	String kdname;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_match);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		
		activity = this;
		
		SharedPreferences sharedPrefs = getSharedPreferences("userdetails",
				Context.MODE_PRIVATE);
		String url = sharedPrefs.getString("url", "");
		singleresult = false;

		final Intent i = getIntent();
		
		// Without this extra no request is made, no spinner appears and the list stays empty.
		if(i.getStringExtra("SEARCHRESULT") != null) {			
			kdname = i.getStringExtra("SEARCHRESULT");
			
			try {
				// windows-1252 encoding, matching the charset used to decode the reply.
				String KDName = URLEncoder.encode(kdname, "windows-1252");
				URI uri = new URI(url + "/ws_perssuche.asp?KdName="
						+ KDName);
				new GetPersonsTask().execute(uri);
			} catch (URISyntaxException e) {
				e.printStackTrace();
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
		
		ListView listview = (ListView) findViewById(R.id.listview_match);
		
		listview.setOnItemClickListener(new OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				
				String personid = ((TextView) view
						.findViewById(R.id.personid)).getText().toString();
				// namereverse holds "Vorname Nachname", filled into the row by the adapter.
				String namereverse = ((TextView) view
						.findViewById(R.id.namereverse)).getText().toString();
				String company = ((TextView) view
						.findViewById(R.id.company)).getText().toString();
				
				SharedPreferences shared = activity.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
				SharedPreferences.Editor edit = shared.edit();
				
				// The id is trimmed before saving, while the extra below carries it untrimmed.
				edit.putString("personIdentifier", personid.trim());
				// commit writes synchronously, so the stored id is in place before ActivityChange
				// starts.
				edit.commit();
				
				Intent intent = new Intent(getBaseContext(), ActivityChange.class);
				intent.putExtra(PERSON_IDENTIFY, personid);
				intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				intent.putExtra(NAME, namereverse);
				intent.putExtra(COMPANY, company);
				startActivity(intent);
			}
		});
		
	}
	
	
	@Override
	protected void onResume() {
		super.onResume();
		
	}


	private class GetPersonsTask extends AsyncTask<URI, Void, String> {

		/**
		 * Returns the whole body as one string, or an empty string on a non-200 status or an I/O
		 * error.
		 */
		protected String doInBackground(URI... urls) {

			StringBuilder builder = new StringBuilder();
			HttpClient client = new DefaultHttpClient();
			HttpGet httpGet = new HttpGet(urls[0]);

			try {
				SharedPreferences sharedPrefs = activity
						.getSharedPreferences("userdetails",
								Context.MODE_PRIVATE);
				String cookieName = sharedPrefs.getString("cookieName", "");
				String cookieValue = sharedPrefs.getString("cookieValue", "");
				String cookieDomain = sharedPrefs.getString("cookieDomain", "");
				
				// The cookie is built from the stored name, value and domain and attached through
				// the context, so this request carries the saved session.
				BasicCookieStore cookieStore = new BasicCookieStore();
				BasicClientCookie cookie = new BasicClientCookie(cookieName, cookieValue);
				cookie.setDomain(cookieDomain);
				cookieStore.addCookie(cookie);
				
				HttpContext httpContext = new BasicHttpContext();
				httpContext
						.setAttribute(ClientContext.COOKIE_STORE, cookieStore);

				// execute sends the request; for any status other than 200 the builder stays
				// empty.
				HttpResponse response = client.execute(httpGet, httpContext);
				StatusLine statusLine = response.getStatusLine();
				int statusCode = statusLine.getStatusCode();
				if (statusCode == HttpStatus.SC_OK) {
					HttpEntity entity = response.getEntity();
					InputStream content = entity.getContent();

					BufferedReader reader = new BufferedReader(
							new InputStreamReader(content, Charset
									.forName("windows-1252")));
					String line;
					while ((line = reader.readLine()) != null) {
						builder.append(line);
					}
				} 
			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			return builder.toString();

		}
		
		protected void onPostExecute(String result) {

			try {
				// An empty result does not parse; the JSONException is caught, nothing is listed
				// and url_wrong is shown.
				JSONObject jsonWrapperObject = new JSONObject(result);
				// A Fehler key is treated as a lost session: the login screen opens with a relog
				// message.
				if (jsonWrapperObject.has("Fehler")) {
					
					Intent i = new Intent(activity, LoginActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(i);
					Toast.makeText(getBaseContext(), R.string.relog,
							Toast.LENGTH_SHORT).show();

				} else {
					JSONArray array = jsonWrapperObject.getJSONArray("Daten");
				
					ListView list = (ListView) findViewById(R.id.listview_match);
		
					ArrayList<HashMap<String, String>> mylist = new ArrayList<HashMap<String, String>>();
					HashMap<String, String> m = null;
						
					String expolist[] = new String[6];
		
					// An empty Daten array shows the no-match text, and an empty adapter is set
					// after the loop.
					if(array.length() == 0) {
						TextView no_matches = (TextView) findViewById(R.id.no_matches_found_match);
						no_matches.setText(R.string.no_matches_found);
					}
					// Daten auslesen
					for (int i = 0; i < array.length(); i++) {
		
						JSONObject object = array.getJSONObject(i);
		
						expolist[0] = object.getString("PersonId");
						expolist[1] = object.getString("RfId");
						expolist[2] = object.getString("Titel");
						expolist[3] = object.getString("Nachname");
						expolist[3] = object.getString("Nachname");
						expolist[4] = object.getString("Vorname");
						expolist[5] = object.getString("Firma");
		
						// With exactly one match ActivityChange opens at once with NAME as
						// "Vorname Nachname"; the return skips the adapter.
						if (array.length() == 1) {
		
							Intent intent = new Intent(getBaseContext(), ActivityChange.class);
							intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
							intent.putExtra(SINGLE_RESULT, true);
							intent.putExtra(SEARCH_KDNAME, kdname);
							
							// Set before startActivity, while this activity is still running.
							singleresult = true;
							
							intent.putExtra(PERSONID, expolist[0]);
							intent.putExtra(NAME, expolist[4] + " " + expolist[3]);
							intent.putExtra(COMPANY, expolist[5]);
							
							startActivity(intent);
							return;
		
						}
		
						// Map
						m = new HashMap<String, String>();
		
						// Shown as "Nachname, Vorname"; the comma is dropped when the first name
						// is empty, so "X" and "" give "X".
						m.put("name", expolist[3] + ("".equals(expolist[4]) ? "" : ", ") + expolist[4]);
						m.put("company", expolist[5]);
						m.put("personid", expolist[0]);
		
						m.put("rfid", expolist[1]);
						m.put("title", expolist[2]);
						// First name, a space only when the last name is non-empty, then the last
						// name: "Y" and "X" give "Y X", "Y" and "" give "Y".
						m.put("namereverse", expolist[4] + ("".equals(expolist[3]) ? "" : " ") + expolist[3]);
		
						mylist.add(m);
		
					}
		
					// All four keys are bound so the click listener can read personid, namereverse
					// and company back from the row.
					SimpleAdapter adapter = new SimpleAdapter(ActivityMatch.this, mylist,
					R.layout.row, new String[] { "name", "company", "personid", "namereverse" },
					new int[] { R.id.name, R.id.company, R.id.personid, R.id.namereverse });
					list.setAdapter(adapter);
				}
			} catch (JSONException e) {
					e.printStackTrace();
					// A reply that fails to parse, or lacks a field, shows url_wrong and leaves
					// the list unset.
					Toast.makeText(getBaseContext(), R.string.url_wrong, Toast.LENGTH_SHORT).show();
			}
		}
		
	}
}
