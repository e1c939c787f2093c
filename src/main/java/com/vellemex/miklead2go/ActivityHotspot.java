/*
 * Shows one visitor's record for the configured spot and lets staff rate it, comment on it and
 * answer topic questions. onCreate starts GetHotspotTask, a GET whose JSON fills the name and
 * contact views and the rating and comment fields, and builds one widget per topic in
 * topicslayout. Right after that the form is posted once by submitUser, and again each time save
 * is tapped. A missing email opens a dialog that sends the entered address through
 * UpdateContactTask. Every request adds the session cookie stored in the "userdetails"
 * preferences, and saveButtonClicked decides whether a finished post shows success and returns to
 * LauncherActivity.
 */
package com.vellemex.miklead2go;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityHotspot extends Activity {
	
	ActivityHotspot context;
	/**
	 * Static so the background POST and postContact can read it; holds the "location" preference
	 * and is sent as spotId.
	 */
	static String location;
	/**
	 * Holds the "personid" preference, not the visitor, and is sent as MitarbeiterId.
	 */
	static String userid;
	static String personid; //Id des Besuchers
	/**
	 * Holds the topic widgets built in populateHotspot; POST walks its children in order and reads
	 * each child's tag as a topic id.
	 */
	static LinearLayout topicslayout;
	TextView firstnametv;
	TextView additionalInfoTV;
	static RatingBar rating;
	static EditText comment;
	String mUrl; //Url des Servers
	ProgressSpinner spinner;
	String lastname;
	
	/**
	 * Set from the "Rating" string before populateHotspot parses it as a float, so it must hold a
	 * number such as "3" or "2.5".
	 */
	String ratingtext;
	static String commenttext;
	
	boolean singleresult;
	Hotspot hotspot;
	/**
	 * Filled by the dialog's save button just before UpdateContactTask runs; an empty value leaves
	 * its field out of postContact's body.
	 */
	String missingphone;
	String missingemail;
	/**
	 * False for the automatic post after loading and true after the save button; it decides
	 * whether success shows a toast and whether the screen returns to LauncherActivity.
	 */
	boolean saveButtonClicked = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hotspot);
		
		// The visitor id comes from the caller's "personID" extra and is sent both in the GET
		// query and as BesucherId.
		Intent i = getIntent();
		personid = i.getStringExtra("personID");
		singleresult = i.getBooleanExtra("singleResult",false);
		
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		context = this;
		firstnametv = (TextView) findViewById(R.id.firstname_hotspot);
		additionalInfoTV = (TextView) findViewById(R.id.additional_info_hotspot);
		rating = (RatingBar) findViewById(R.id.rating_hotspot);
		comment = (EditText) findViewById(R.id.comment);
		topicslayout = (LinearLayout) findViewById(R.id.topics_layout);
		spinner = new ProgressSpinner(this,getResources().getString(R.string.app_name),getResources().getString(R.string.connecting));
		
		//URL Laden
        SharedPreferences settings = getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // Empty defaults are used when a preference is missing, which gives a relative URI and no
        // usable request.
        mUrl = settings.getString("url", "");
        userid = settings.getString("personid", "");
        location = settings.getString("location", "");
		try
		{																				
			// With url "<url>", location "7" and personid "42" this gives
			// "<url>/ws_hotspot.asp?spotId=7&PersonId=42"; the values are not encoded, so a space
			// in one throws URISyntaxException and nothing is requested.
			URI uri = new URI(mUrl+"/ws_hotspot.asp?spotId="+location+"&PersonId="+personid);
			new GetHotspotTask().execute(uri);
			// The progress dialog is hidden again in GetHotspotTask.onPostExecute.
			spinner.showDialog();
		}
		catch (URISyntaxException e)
		{
			e.printStackTrace();
		}
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// No items are added, so the menu has nothing to show.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		int id = item.getItemId();

		//noinspection SimplifiableIfStatement
		if (id == R.id.action_settings)
		{
			// The settings item is consumed without any action.
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Needs hotspot, ratingtext and commenttext set by GetHotspotTask. Each non-empty name part is
	 * added with a trailing space, so appellation "Mr", empty title, first "A" and last "B" give
	 * "Mr A B ".
	 */
	public void populateHotspot()
	{
		String userInformation = "";
		if(!"".equals(hotspot.getAppellation()))
		{
			userInformation += hotspot.getAppellation() + " ";
		}
		if(!"".equals(hotspot.getTitle()))
		{
			userInformation += hotspot.getTitle() + " ";
		}
		if(!"".equals(hotspot.getFirstname()))
		{
			userInformation += hotspot.getFirstname() + " ";
		}
		if(!"".equals(hotspot.getLastname()))
		{
			userInformation += hotspot.getLastname() + " ";
		}
		firstnametv.setText(userInformation);
		String additionalInformation = "";
		if(!"".equals(hotspot.getCompany()))
		{
			additionalInformation += "\n" + hotspot.getCompany();
		}
		// Postal code and place are joined only when both are present; a code without a place adds
		// nothing, and a place without a code is added alone.
		if(!"".equals(hotspot.getLocationNumber()))
		{
			if(!"".equals(hotspot.getLocation()))
			{
				additionalInformation += "\n" + hotspot.getLocationNumber() + " " + hotspot.getLocation();
			}
		}
		else //Wenn keine Postleitzahl existiert einfach Ort ohne Postleitzahl verwenden
		{
			if(!"".equals(hotspot.getLocation()))
			{
				additionalInformation += "\n" +hotspot.getLocation();
			}
		}
		if(!"".equals(hotspot.getStreet()))
		{
			additionalInformation += "\n" + hotspot.getStreet();
		}
		if(!"".equals(hotspot.getEmail()))
		{
			additionalInformation += "\n" + hotspot.getEmail();
		}
		if(!"".equals(hotspot.getTelephone()))
		{
			additionalInformation += "\n" + hotspot.getTelephone();
		}
		if(!"".equals(hotspot.getMobilephone()))
		{
			additionalInformation += "\n" + hotspot.getMobilephone();
		}
		// Each contact line is added with a leading newline, so trim drops the newline before the
		// first one; company "C" and email "e" become "C\ne".
		additionalInformation = additionalInformation.trim();
		additionalInfoTV.setText(additionalInformation);
	
		rating.setRating(Float.parseFloat(ratingtext));
		comment.setText(commenttext);
		

		// Each topic type adds its own widgets tagged with the topic id so POST can map answers
		// back; a type not listed here adds nothing.
		for (int i = 0; i < hotspot.getTopics().size(); ++i)
		{
			Topic t = hotspot.getTopics().get(i);
			if ("checkbox".equals(t.getType()))
			{
				CheckBox cbx = new CheckBox(this);
				cbx.setText(t.getDescription());
				cbx.setTag(t.getId());
				
				// A stored value of "X", with surrounding spaces allowed, marks the box as
				// checked, matching the "X" POST sends for a checked box.
				String check = t.getValue().trim();
				if ("X".equals(check))
				{
					cbx.setChecked(true);
				}
				topicslayout.addView(cbx);
			}
			
			if ("text".equals(t.getType()) || "textarea".equals(t.getType()))
			{
				EditText et = new EditText(this);
							et.setHint(t.getDescription());
							et.setTag(t.getId());
							et.setText(t.getValue());
							// Only "text" is forced to one line; "textarea" keeps a multi-line
							// field.
							if ("text".equals(t.getType()))
							{
								et.setSingleLine();
							}
					topicslayout.addView(et);
			}
			if ("radio".equals(t.getType()))
			{
				TextView tv = new TextView(this);
				RadioGroup rg = new RadioGroup(this);
				rg.setTag(t.getId());
				// The label goes into topicslayout too, and its tag gets "hint" appended so it
				// differs from the group's topic id.
				tv.setTag(t.getId() + "hint");
				tv.setText(t.getDescription());
				tv.setTextSize(20);
				
				for (int j = 0; j < t.getOptions().size(); ++j)
				{
					RadioButton rb = new RadioButton(this);
					// The button is added before it may be checked, because the group gives a
					// child without an id a generated view id on add, and check(rb.getId()) needs
					// that id.
					rg.addView(rb);
					String optionValue = t.getOptions().get(j);
					// When several options equal the stored value, the last one ends up checked.
					if (optionValue.equals(t.getValue()))
					{
						rb.setChecked(true);
						rg.check(rb.getId());
					}
					else
					{
						rb.setChecked(false);
					}
					rb.setText(optionValue);
				}
				topicslayout.addView(tv);
				topicslayout.addView(rg);
			}
			if ("select".equals(t.getType()))
			{
				Spinner sp = new Spinner(this);
				TextView tv = new TextView(this);
				tv.setTag(t.getId() + "hint");
				tv.setText(t.getDescription());
				tv.setTextSize(20);
				sp.setTag(t.getId());
	
				ArrayList<String> options = new ArrayList<String>(t.getOptions());
				ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, options);
				sp.setAdapter(adapter);
				// indexOf finds the first matching option; with no match the spinner stays on its
				// first entry.
				int index = options.indexOf(t.getValue()); //Index des ausgewählten Wertes
				if (index > -1)
				{
					sp.setSelection(index);
				}
				topicslayout.addView(tv);
				topicslayout.addView(sp);
			}
		
	    }
	}
	
	
	private class GetHotspotTask extends AsyncTask<URI, Void, String>
	{
		@Override
		protected String doInBackground(URI... uris)
		{
			StringBuilder s = new StringBuilder();
			HttpURLConnection urlConnection = null;
			InputStream in = null;
			try
			{
				URL url = uris[0].toURL();
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				
				 // context is this activity, set in onCreate before the task starts.
				 SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
		            String cookieName = preferences.getString("cookieName", "");
		            String cookieValue = preferences.getString("cookieValue", "");
		            
		            if (!cookieName.isEmpty() && !cookieValue.isEmpty()) {
				      
				      urlConnection.setRequestProperty ("Cookie", cookieName  + "=" + cookieValue);
		            }
				
				int respCode = urlConnection.getResponseCode();
				if (respCode == HttpURLConnection.HTTP_OK)
				{
					
					in = urlConnection.getInputStream();
					// The body is read as windows-1252, and lines are joined with the platform
					// separator and no trailing one.
					BufferedReader r = new BufferedReader(new InputStreamReader(in, Charset.forName("windows-1252")));
					String line;
					boolean first = true;
					while ((line = r.readLine()) != null)
					{
						if (!first)
						{
							s.append(System.getProperty("line.separator"));
						}
						else
						{
							first = false;
						}
						s.append(line);
					}
				}
			}
			catch (Exception e)
			{
				// After an exception, whatever was appended so far is returned, which is often an
				// empty string.
				e.printStackTrace();
			}
			finally
			{
				if (in != null)
				{
					try
					{
						in.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				if (urlConnection != null)
				{
					urlConnection.disconnect();
				}
			}
			return s.toString();
		}

		@Override
		protected void onPostExecute(String s)
		{
			// Runs on the UI thread. An empty or non-JSON body fails the parse below and reaches
			// the url_wrong handler, which closes the screen.
			spinner.hideDialog();
			LogFileWriter.appendLog("ActivityHotspot 189", "Antwort von Server erhalten " + s);
			try
			{
				// A "Fehler" key means the session is not accepted; the login screen is started
				// and this activity is left open.
				JSONObject fehler = new JSONObject(s);
				if(fehler.has("Fehler"))
				{
					//Fehler -> User muss sich erneut einloggen
					Intent intent = new Intent(context, LoginActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
					startActivity(intent);
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(getBaseContext(),R.string.relog, duration);
					toast.show();
					return;
				}
				
				JSONObject hotspotjson = new JSONObject(s);
		
				hotspot = new Hotspot();

				// getString throws when a key is absent, which ends this handler before the form
				// is filled or submitted and closes the screen with url_wrong.
				JSONObject userJson = hotspotjson.getJSONObject("Besucher");
				String appellation = userJson.getString("Anrede");
				String title = userJson.getString("Titel");
				String firstname = userJson.getString("Vorname");
				String lastname = userJson.getString("Nachname");
				String company = userJson.getString("Firma");
				String email = userJson.getString("EMail");
				String mobilephone = userJson.getString("Mobil");
				String telephone = userJson.getString("Telefon");
				String locationNumber = userJson.getString("PLZ");
				// This local location hides the static field, so the spot id sent by POST keeps
				// its preference value.
				String location = userJson.getString("Ort");
				String street = userJson.getString("Strasse");
				
				hotspot.setAppellation(appellation);
				hotspot.setCompany(company);
				hotspot.setTitle(title);
				hotspot.setLastname(lastname);
				hotspot.setFirstname(firstname);
				hotspot.setEmail(email);
				hotspot.setMobilephone(mobilephone);
				hotspot.setTelephone(telephone);
				hotspot.setLocation(location);
				hotspot.setLocationNumber(locationNumber);
				hotspot.setStreet(street);
			
				ratingtext = hotspotjson.getString("Rating");
				commenttext = hotspotjson.getString("Freitext");
				
				JSONArray topicsArray = hotspotjson.getJSONArray("Themen");
				// With no topics the heading is hidden and no widgets are built; the form can
				// still be posted.
				if(topicsArray.length()==0)
				{
					//Label der Themen ausblenden
					TextView tvTopics = (TextView) findViewById(R.id.interests_topic);
					tvTopics.setVisibility(View.GONE);
				}
				else //nur ausführen wenn themen existieren
				{
					for (int i = 0; i < topicsArray.length(); ++i)
					{
		
						JSONObject thema = topicsArray.getJSONObject(i);
						Topic t = new Topic();
						String id = thema.getString("Id");
						t.setId(id);
						String description = thema.getString("Beschreibung");
						t.setDescription(description);
						String type = thema.getString("Typ");
						t.setType(type);
						String value = thema.getString("Wert");
						t.setValue(value);
						// Only radio and select topics read "Optionen", and for those the key must
						// exist or the whole load fails.
						if ("radio".equals(t.getType()) || "select".equals(t.getType()))
						{
							JSONArray options = thema.getJSONArray("Optionen");
							for (int j = 0; j < options.length(); ++j)
							{
								String option = options.getString(j);
								t.getOptions().add(option);
							}
						}
						hotspot.getTopics().add(t);
					}
				}
		
				// populateHotspot must run before submitUser, because POST reads the widgets it
				// adds to topicslayout.
				populateHotspot();
				
				saveButtonClicked = false;
				submitUser();
			}
			catch (JSONException e)
			{
				e.printStackTrace();
				Toast.makeText(getBaseContext(), R.string.url_wrong, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	/**
	 * Takes a View so it fits the layout click-handler signature; the flag makes the coming post
	 * show success and leave the screen.
	 */
	public void save(View view) {
		saveButtonClicked = true;
		submitUser();
	}
	public void submitUser() {
        SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        String url = preferences.getString("url","");
       
        // Each call starts a new HttpAsyncTask and shows the spinner, which that task's
        // onPostExecute hides.
        new HttpAsyncTask().execute(url+"/ws_hotspot2.asp");
        spinner.showDialog();
    }
	/**
	 * Runs on the background thread and returns the response body, or an "Error:" or "Exception:"
	 * string.
	 */
	public String POST(String url)
	{
	    int result = 0; 
		InputStream inputStream = null;
	    String headline = "";
	    String commentary = comment.getText().toString();
		// The rating is cut to a whole number, so 3.5 stars is sent as "3".
		int ratingint = (int) rating.getRating();
		String ratingstring = Integer.toString(ratingint);
	
	    
	    HttpURLConnection c;
	    try {
	    	URL obj = new URL(url);
			c = (HttpURLConnection) obj.openConnection();
	        c.setRequestMethod("POST");
	    
	        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
	        
	        // Send post request
	        c.setDoOutput(true);
	        List<String> params = new ArrayList<String>();
	        
	        // Values are URL-encoded as UTF-8, so a comment "a b" is sent as "a+b".
	        params.add("spotId=" + URLEncoder.encode(location, "UTF-8"));
	        params.add("BesucherId=" + URLEncoder.encode(personid, "UTF-8"));
	        params.add("MitarbeiterId=" + URLEncoder.encode(userid, "UTF-8"));
	        params.add("rating=" + URLEncoder.encode(ratingstring, "UTF-8"));
	        params.add("Freitext=" + URLEncoder.encode(commentary, "UTF-8"));

	        int childCount = topicslayout.getChildCount();
	        for (int i = 0; i < childCount; ++i)
	        {
	            View v = topicslayout.getChildAt(i);
	            // Every child adds a ThemenList entry, including the label TextViews whose tags
	            // end in "hint".
	            params.add("ThemenList=" + URLEncoder.encode(v.getTag().toString(), "UTF-8"));
	            if (v instanceof CheckBox)
	            {
	                CheckBox cb = (CheckBox) v;
	                // A checked box sends "X" and an unchecked one sends an empty value, so the
	                // key is always present.
	                params.add("wahl" + v.getTag().toString() + "=" + ((cb.isChecked()) ? "X" : ""));
	            }
	            if (v instanceof EditText)
	            {
	            	EditText et = (EditText) v;
	            	String text = et.getText().toString();
	            	params.add("wahl" + v.getTag().toString() + "=" + URLEncoder.encode(text, "UTF-8"));
	            }
	            if (v instanceof RadioGroup)
	            {
	            	RadioGroup rg = (RadioGroup) v;
	            	// A group with nothing selected sends no wahl entry for its topic.
	            	if (rg.getCheckedRadioButtonId() != View.NO_ID)
	            	{
		            	RadioButton rb = (RadioButton) v.findViewById(rg.getCheckedRadioButtonId());
		            	String text = rb.getText().toString();
		            	params.add("wahl" + v.getTag().toString() + "=" + URLEncoder.encode(text, "UTF-8"));
	            	}
	            }
	            if (v instanceof Spinner)
	            {
	            	Spinner sp = (Spinner) v;
	            	String text = (String) sp.getSelectedItem();
	            	params.add("wahl" + v.getTag().toString() + "=" + URLEncoder.encode(text, "UTF-8"));
	            }
	        }
	        
	        StringBuilder postData = new StringBuilder();
	        for (String param : params) 
	        {
	            // Parameters are joined with '&', giving for example
	            // "spotId=7&BesucherId=42&MitarbeiterId=5&rating=3&Freitext=a+b".
	            if (postData.length() != 0) postData.append('&');
	            postData.append(param);
	        }
	         	
	        SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
            String cookieName = preferences.getString("cookieName", "");
            String cookieValue = preferences.getString("cookieValue", "");
            
            if (!cookieName.isEmpty() && !cookieValue.isEmpty()) {
		      
		      c.setRequestProperty ("Cookie", cookieName  + "=" + cookieValue);
            }
            
	        // The stream is closed by try-with-resources before the response code is read.
	        try (OutputStream os = c.getOutputStream()) {
	            byte[] input = String.valueOf(postData).getBytes("UTF-8");
	            os.write(input, 0, input.length);
	        }
	       
	        // A non-200 status gives "Error: <code>" and an exception gives "Exception:
	        // <message>"; neither parses as JSON, so onPostExecute shows no_success.
	        result = c.getResponseCode();
			if(result == HttpURLConnection.HTTP_OK)
	        {
				inputStream = c.getInputStream();
	             // Response lines are joined with no separator.
	             BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "CP1252"));
	    			StringBuilder total = new StringBuilder();
	    			String line;
	    		    while ((line = r.readLine()) != null) {
	    		        total.append(line);
	    		    }
	    		    headline = total.toString();
	      } 
		  else 
				headline = "Error: " + result;
	      
	    }
	    catch (Exception e) {
	        e.printStackTrace();
			headline = "Exception: " + e.getMessage();
	      
	    }
	    finally {
	        if (inputStream != null) {
	            try {
	                inputStream.close();
	            } catch (IOException e) {
	                e.printStackTrace();
	            }
	        }
	    }
	 
	    return headline;       
	    
	}   
	private static String convertInputStreamToString(InputStream inputStream) throws IOException
	{
	    BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
	    String line = "";
	    String result = "";
	    while((line = bufferedReader.readLine()) != null)
	        result += line;
	 
	    inputStream.close();
	    return result;
	         
	}
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
	    /**
	     * Hands the URL to POST on the background thread.
	     */
	    @Override
	    protected String doInBackground(String... urls) {
	         
	        return POST(urls[0]);
	    }
	    // onPostExecute displays the results of the AsyncTask.
	    @Override
	    protected void onPostExecute(String result) {
	    	// Runs on the UI thread after POST returns.
	    	spinner.hideDialog();
	        try {
				JSONObject jobject = new JSONObject(result);
				
				try
				{
					// The answer counts as success only when it holds an "Erfolg" object;
					// otherwise the inner handler shows no_success and control falls through to
					// the goBack check below.
					JSONObject jobjecterfolg = jobject.getJSONObject("Erfolg");
					if(saveButtonClicked)
					{
					Toast.makeText(context, R.string.success, Toast.LENGTH_SHORT).show();
					}
					
					// Checked against the email loaded with the visitor record. Both flags are
					// effectively final so the anonymous listeners can read them.
					Boolean hasNoEmail = "".equals(hotspot.getEmail());
					// Telefonnummer wird nicht abgefragt
					Boolean hasNoTelephone = false;
					// When the dialog is shown, the return skips the goBack below; leaving the
					// screen is then up to the dialog buttons or the result of UpdateContactTask.
					if (hasNoEmail || hasNoTelephone)
					{
						AlertDialog.Builder alert = new AlertDialog.Builder(context);
						// With hasNoTelephone fixed at false, only the email_is_missing message
						// and the email field can appear.
						if (hasNoEmail)
						{
							if(hasNoTelephone)
							{
								alert.setMessage(R.string.email_phone_is_missing);
							}
							else
							{
								alert.setMessage(R.string.email_is_missing);
							}
						}
						else
						{
							if(hasNoTelephone)
							{
								alert.setMessage(R.string.phone_is_missing);
							}
						}
						
						LinearLayout lay = new LinearLayout(context);
						lay.setOrientation(LinearLayout.VERTICAL);
						
						// Both fields are created every time but added to the dialog only when
						// their value is missing; they are final so the button listener can read
						// them.
						final EditText email = new EditText(context);
						final EditText phone = new EditText(context);
						
						if (hasNoEmail) {
							email.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							email.setHint(R.string.email);
							email.setMaxLines(1);
							lay.addView(email);
							alert.setInverseBackgroundForced(true);
						}
						if (hasNoTelephone) {
							phone.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
							phone.setHint(R.string.phone);
							phone.setMaxLines(1);
							lay.addView(phone);
							alert.setInverseBackgroundForced(true);
						}
		
						alert.setView(lay);
		
						alert.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								//Fehlende Emailadresse und Telefonnummer speichern
								missingemail = "";
								missingphone = "";
								if (hasNoEmail) {
									missingemail = email.getText().toString();
								}
								if (hasNoTelephone) {
									missingphone = phone.getText().toString();
								}

								try {
									SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
									String url = preferences.getString("url", "");

									// UpdateContactTask reads missingemail and missingphone, so
									// they are set above before the task starts.
									new UpdateContactTask().execute(url + "/ws_persaktualisieren.asp");
									spinner.showDialog();
								} catch(Exception e){

								}
							}

						});

						alert.setNegativeButton(R.string.not_now, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								// After the automatic post the screen stays open; only a
								// save-button post goes back here.
								if(saveButtonClicked)
								{
									goBack();
								}
							}
						});
						alert.show();
						return;
					}
				}
				catch(JSONException e)
				{
					Toast.makeText(getBaseContext(), R.string.no_success, Toast.LENGTH_SHORT).show(); 
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(), R.string.no_success, Toast.LENGTH_SHORT).show();
			}
			// Reached after a success that needs no dialog and after a failed or unparsable
			// answer; with the save button both cases return to LauncherActivity.
			if(saveButtonClicked)
			{
				goBack();
			}
	   }
	}
	/**
	 * Takes a View so it fits the layout click-handler signature; it starts LauncherActivity
	 * without finishing this activity.
	 */
	public void cancel(View v)
	{
		Intent intent = new Intent(context, LauncherActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}
	/**
	 * Does the same as cancel; HttpAsyncTask and UpdateContactTask call it after a save-button
	 * post.
	 */
	public void goBack() {
	Intent intent = new Intent(context, LauncherActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		startActivity(intent);
	}

	public  String postContact(String url) {
		 InputStream inputStream = null;
		String result = "";
		try {
			URL obj = new URL(url);
			HttpURLConnection c = (HttpURLConnection) obj.openConnection();
			c.setRequestMethod("POST");
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			c.setDoOutput(true);

			List<String> params = new ArrayList<String>();
			params.add("BesucherId=" + URLEncoder.encode(personid, "UTF-8"));
				// missingphone and missingemail must be non-null here; the dialog's save button
				// sets both before starting the task.
				if (!missingphone.equals("")) {
					params.add("Telefon=" + URLEncoder.encode(missingphone, "UTF-8"));
				}
				if (!missingemail.equals("")) {
					params.add("Email=" + URLEncoder.encode(missingemail, "UTF-8"));
				}
			StringBuilder postData = new StringBuilder();
			for (String param : params) {
				if (postData.length() != 0) postData.append('&');
				postData.append(param);
			}

			SharedPreferences preferences = context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
			String cookieName = preferences.getString("cookieName", "");
			String cookieValue = preferences.getString("cookieValue", "");

			if (!cookieName.isEmpty() && !cookieValue.isEmpty()) {

				c.setRequestProperty("Cookie", cookieName + "=" + cookieValue);
			}

			try (OutputStream os = c.getOutputStream()) {
				byte[] input = String.valueOf(postData).getBytes("UTF-8");
				os.write(input, 0, input.length);
			}

			int respCode = c.getResponseCode();
			if (respCode == HttpURLConnection.HTTP_OK) {
				inputStream = c.getInputStream();
				BufferedReader r = new BufferedReader(new InputStreamReader(inputStream, "CP1252"));

				StringBuilder total = new StringBuilder();
				String line;
				while ((line = r.readLine()) != null) {
					total.append(line);
				}
				result = total.toString();
			} else
				result = "Error: " + respCode;

		} catch (Exception e) {
			e.printStackTrace();
			// Returning here still runs the finally block, which closes any open input stream.
			return "Exception: " + e.getMessage();
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}
	private class UpdateContactTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... urls) {

			return postContact(urls[0]);
		}
		// onPostExecute displays the results of the AsyncTask.
		@Override
		protected void onPostExecute(String result) {
			// Runs on the UI thread once postContact returns.
			spinner.hideDialog();

			JSONObject jobject;
			try {
				// An unparsable answer, including the "Error:" and "Exception:" strings from
				// postContact, shows no_success and stays on this screen.
				jobject = new JSONObject(result);
			} catch (Exception e) {
				Toast.makeText(context, R.string.no_success, Toast.LENGTH_SHORT).show();
				return;
			}
			try
			{
				// An "Erfolg" object shows success, and a save-button post then returns to
				// LauncherActivity; after the automatic post the screen stays.
				JSONObject jobjecterfolg = jobject.getJSONObject("Erfolg");
				Toast.makeText(getBaseContext(), R.string.success, Toast.LENGTH_SHORT).show();
				if (saveButtonClicked) {
					goBack();
				}
			}
			catch (Exception e)
			{
				// Without "Erfolg", the server's "Fehler" "Text" is shown; when neither is present
				// nothing is shown and the screen stays.
				try {
					JSONObject jobjectFehler = jobject.getJSONObject("Fehler");
					String fehlertext = jobjectFehler.getString("Text");
					Toast.makeText(getBaseContext(), fehlertext, Toast.LENGTH_SHORT).show();
				} catch (Exception ex) {

				}
			}
		}
	}
}
