/*
 * Collects the server URL, location, user name, password and an optional event id from a form
 * prefilled from the "userdetails" preferences, then posts them to the server's login script in
 * the background while a delayed progress dialog is shown. login copies the form into static and
 * instance fields, and HttpAsyncTask's background POST reads those same fields, so login must fill
 * them before the task runs. POST sends a form-encoded body with a URL-encoded JSON copy of the
 * credentials, saves any ASPSESSIONID cookie, and returns the response body or an
 * "Error:"/"Exception:" string. onPostExecute parses that string as JSON: an "Erfolg" object
 * stores the person id and three permission flags and opens LauncherActivity, otherwise a toast
 * reports bad credentials or a bad URL.
 */
package com.vellemex.miklead2go;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends Activity{

    public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    public static final String URI_MESSAGE ="uri";
    /**
     * Set by login from the form and read by doInBackground and POST; being static it outlives
     * this activity instance.
     */
    public static String user;
    private String event;
	public String personid;
	private EditText geturl;
	private EditText geteventid;
	private EditText getuser;
	private EditText getlocationid;
	private EditText getpassword ;
    /**
     * Same lifecycle as user: written by login, read on the background thread by doInBackground
     * and POST.
     */
    public static String passwordstring;
    private String urlstring; 
    private String location;
    ImageView ivIcon;
TextView tvItemName;
 public  String file="settings";

    /**
     * Gives the anonymous key listener and the inner task a Context, since inside them "this" is
     * the inner object.
     */
    LoginActivity activity = this;

   
    /**
     * Created in onCreate, shown by login after the task starts, and hidden in onPostExecute.
     */
    ProgressSpinner spinner;

   
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        setContentView(R.layout.activity_login);

        final EditText editText = (EditText) findViewById(R.id.URI);
         
        
        SharedPreferences sharedpreferences = activity.getSharedPreferences("userdetails",Context.MODE_PRIVATE);
        String eventid = sharedpreferences.getString("eventid", "");
        geteventid = (EditText) findViewById(R.id.eventid);
        geteventid.setText(eventid, TextView.BufferType.EDITABLE);
        String location = sharedpreferences.getString("location", "");
        getlocationid = (EditText) findViewById(R.id.locationID);
        getlocationid.setText(location, TextView.BufferType.EDITABLE);
       
        SharedPreferences.Editor editor= sharedpreferences.edit();
      
       
        // Clears the stored cookie value each time the screen is created, so it stays empty until
        // POST saves one from this login's response.
        editor.putString("cookieValue", "");
        editor.commit();
        
        String username = sharedpreferences.getString("username", "");
        getuser = (EditText) findViewById(R.id.username);
        getuser.setText(username, TextView.BufferType.EDITABLE);
       
        // login removes the "password" key on every valid submit, so after such a login this
        // returns the default "" and the field starts empty.
        String password = sharedpreferences.getString("password", "");
        getpassword = (EditText) findViewById(R.id.password);
        getpassword.setText(password, TextView.BufferType.EDITABLE);
        
        String uri = sharedpreferences.getString("url", "");
        // An empty stored URL, as on first start, falls back to the default URL resource.
        if(uri.equals("")){
        uri = getString(R.string.defUrl);
        }
        geturl = (EditText) findViewById(R.id.URI);
        geturl.setText(uri, TextView.BufferType.EDITABLE);
        
        // eventfilled is not reset here, but login recomputes all five flags before any of them is
        // read.
        urlfilled = false;
        locationfilled =false;
        userfilled =false;
        passwordfilled =false;
        spinner = new ProgressSpinner(this, "Login", getResources().getString(R.string.connecting));
        
       // Consumes Enter key-down in the URI field by returning true; other keys and key-up return
       // false and get the normal handling.
       editText.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                        (keyCode == KeyEvent.KEYCODE_ENTER)) {
                  Intent intent = new Intent(activity, ActivityFound.class);
                  String found = editText.getText().toString();
                  intent.putExtra(URI_MESSAGE, found);

                    return true;
                }
                return false;
            }
      });
     
    }
	
 
	@Override
	public void onResume(){
	    super.onResume();

	        // Turns off the transition animation whenever this screen comes back to the front.
	        LoginActivity.this.overridePendingTransition(0, 0);
	}
 
	
	
	/**
	 * Called from POST on the background thread; commit writes the three values synchronously
	 * before returning.
	 */
	public void saveCookies(String name, String value, String domain){
	 
	    SharedPreferences userDetails = getSharedPreferences("userdetails",Context.MODE_PRIVATE);
	    SharedPreferences.Editor editor = userDetails.edit();
	    
	    editor.putString("cookieName", name);
	    editor.putString("cookieValue", value);
	    editor.putString("cookieDomain", domain);
	    editor.commit();

	}
	
	/**
	 * Validates the form and, if it is complete, persists the trimmed values and starts the login
	 * request. The request itself sends the untrimmed field text held in the fields set here.
	 */
	public void login(View view) {
	
	    event = ((EditText) findViewById(R.id.eventid)).getText().toString();
	    urlstring = ((EditText) findViewById(R.id.URI)).getText().toString();
	    user = ((EditText) findViewById(R.id.username)).getText().toString();
	    location = ((EditText) findViewById(R.id.locationID)).getText().toString();
	    passwordstring = ((EditText) findViewById(R.id.password)).getText().toString();
       
	    // Plain comparison with "", so a field holding only spaces counts as filled; the event id
	    // is optional and is not part of the check below.
	    eventfilled = !"".equals(event);
		urlfilled = !"".equals(urlstring);
		
	    locationfilled = !"".equals(location);
		userfilled = !"".equals(user);
		passwordfilled = !"".equals(passwordstring);
		if (userfilled&& urlfilled && locationfilled && passwordfilled ){
			SharedPreferences sharedpreferences = activity.getSharedPreferences("userdetails",Context.MODE_PRIVATE);
			try{
				SharedPreferences.Editor editor= sharedpreferences.edit();
				editor.putString("username", user.trim());
				// Keeps the password out of the stored preferences; only the static field holds it
				// for the request.
				editor.remove("password");
				editor.putString("url", urlstring.trim());
				editor.putString("location", location.trim());
				// A blank event field leaves any previously stored event id in place.
				if (eventfilled) editor.putString("eventid", event.trim());
				editor.commit();
			}
			catch(Exception e){
				e.printStackTrace();
			}
			HttpAsyncTask connect = new HttpAsyncTask();
			String loginurl = "ws_anmeldung.asp";
	         
            //add url as a parameter to the task function
              connect.execute(urlstring+"/"+loginurl);
          
              // Registering the task lets a cancel of the dialog cancel the request; the dialog
              // itself appears only after its 500 ms delay.
              spinner.setTaskToCancel(connect);
              spinner.showDialog();
		}else{
			String ifusername = "";
			String ifurl = "";
			String ifpassword = "";
			String iflocation = "";
			
			// Each missing field adds its own line; the toast lists them in the order URL,
			// location, password, user name.
			if (!userfilled)
				ifusername = "\n"+getResources().getString(R.string.username);
			if (!urlfilled)
				ifurl = "\n"+getResources().getString(R.string.uri);
			if (!locationfilled)
				iflocation = "\n"+getResources().getString(R.string.locationid);
		
			if (!passwordfilled)
				ifpassword = "\n"+getResources().getString(R.string.password);
		
			 Toast toast = Toast.makeText(getBaseContext(), getResources().getString(R.string.missing)+ifurl+iflocation+ifpassword+ifusername, Toast.LENGTH_SHORT);
			 toast.show();
		}
	}
    /**
     * Runs on the background thread. Besides person, which supplies only the JSON copy, it reads
     * user, passwordstring, location, event and eventfilled as left by login.
     */
    public String POST(String urlnow, Person person) {
        InputStream inputStream = null;
        String result = "";
        try {
           
            URL url = new URL(urlnow);
             HttpURLConnection urlConnection =
                (HttpURLConnection) url.openConnection();
            	urlConnection.setRequestMethod("POST");
            	urlConnection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            urlConnection.setDoOutput(true);
            // With user "a", password "b", location "c" and no event, the joined body is
            // "Kennung=a&Passwort=b&HotspotId=c", and the JSON copy is appended below as "&json="
            // plus the encoded {"username":"a","password":"b"}.
            List<String> postData = new ArrayList<String>();
            postData.add("Kennung=" + URLEncoder.encode(user,"UTF-8"));
            postData.add("Passwort=" + URLEncoder.encode(passwordstring,"UTF-8"));
            postData.add("HotspotId=" + URLEncoder.encode(location,"UTF-8"));
           
                if(eventfilled){
                	postData.add("EventId=" + URLEncoder.encode(event,"UTF-8"));
                }
           
            StringBuilder body = new StringBuilder();
            for (String param : postData) {
                // Puts an ampersand only between parameters, never before the first.
                if (body.length() != 0) body.append('&');
                body.append(param);
            }
            JSONObject jsonParam = new JSONObject();
            jsonParam.put("username", person.getUsername());
            jsonParam.put("password", person.getPassword());
            OutputStream os = urlConnection.getOutputStream();
             String json = jsonParam.toString();
            try{
               
                byte[] output = (body+"&json="+URLEncoder.encode(json,"UTF-8")).getBytes("UTF-8");
                os.write(output, 0, output.length);
				
 
            }
            finally {
                if (os != null) {
                    try {
                        os.close();
                    } catch (Throwable t) {
                    }
                }
            }
            // Reading the status sends the request; only 200 reads the body, any other code yields
            // e.g. "Error: 404", which onPostExecute fails to parse as JSON and reports with the
            // url_wrong toast.
            int responseCode = urlConnection.getResponseCode();
            if (responseCode == HttpURLConnection.HTTP_OK) {
            	    // Retrieve the response body as an InputStream.
            	     inputStream = urlConnection.getInputStream();
            	// "Fail!" is not JSON either, so it also ends in the url_wrong toast.
            	if (inputStream != null)
                    result = convertInputStreamToString(inputStream);
       
            	else
                    result = "Fail!";
        		String cookieName=null;
        		String cookieValue=null;
        		String cookieDomain=null;
        		String sessIdName = "ASPSESSIONID";
        		// If the response sets several Set-Cookie headers, HttpURLConnection returns only
        		// the last one here.
        		String cookie = urlConnection.getHeaderField("Set-Cookie");

        		if (cookie != null)
        		{
        		// Finds the segment starting with the session id prefix, which also matches names
        		// with a suffix: "ASPSESSIONIDXY=ABC; path=/" saves name "ASPSESSIONIDXY" and
        		// value "ABC". A value that itself contains "=" splits into more than two parts
        		// and is not saved.
        		String[] kvPairs = cookie.split(";");
        		for(String s : kvPairs)
        		{
        			if (s.trim().startsWith(sessIdName))
        			{
        				String[] cookieKeyValue = s.split("=");
	        			if(cookieKeyValue.length == 2){
	    					
	        				cookieName = cookieKeyValue[0];
	        				cookieValue = cookieKeyValue[1];
	        				cookieDomain = urlConnection.getURL().getHost();  
	
	        				saveCookies(cookieName, cookieValue, cookieDomain);
	
	        		    }
        			}
	        	}
        		}
            
            }else {
                
                result = "Error: "+responseCode;
            }
 
        } catch (Exception e) {
            e.printStackTrace();
 
            // Any failure, including JSON building, ends here; the text is not JSON, so the user
            // sees the url_wrong toast.
            result = "Exception: "+e.getMessage();
        }  finally {
                 // Also closes the stream when reading stopped partway through.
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
 
   /**
    * Joins lines without separators, so line breaks vanish: "{\n}" becomes "{}". Decoding uses the
    * platform default charset, and the stream is closed before returning.
    */
   private static String convertInputStreamToString(InputStream inputStream) throws IOException{
        BufferedReader bufferedReader = new BufferedReader( new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        while((line = bufferedReader.readLine()) != null)
            result += line;
 
        inputStream.close();
        return result;
 
    }
 
  
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating anything, so the menu shown is empty.
        return true;
    }
 
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
 
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }
 
        return super.onOptionsItemSelected(item);
    }
   
    
    /**
     * doInBackground runs the request off the main thread; onPostExecute runs on the main thread,
     * where dialogs, toasts and starting activities are allowed.
     */
    private class HttpAsyncTask extends AsyncTask<String, Void, String> {
        @Override
        protected String doInBackground(String... urls) {
        	
        	Person person = new Person();
           
        	person.setUsername(user);
        	person.setPassword(passwordstring);
            
            try{
                // Waits one second before the request; an interrupt, such as from cancel(true), is
                // only logged and the request is still sent.
                Thread.sleep(1000);
            } catch (InterruptedException e){
                e.printStackTrace();
            }
           
            
            // Only the first URL passed to execute is used.
            return POST(urls[0], person);
        }
        // onPostExecute displays the results of the AsyncTask.
        @Override
        protected void onPostExecute(String result) {
        	spinner.hideDialog();
        
        	JSONObject response;
			try {
				// The outer catch handles text that is not JSON at all (url_wrong); the inner one
				// handles JSON that lacks the expected keys (kopw_false).
				response = new JSONObject(result);
        	 
			try {
				    // A missing "Erfolg" object or a missing PersonId, Empfang, Suche or Zuordnung
				    // value throws JSONException and goes to the inner catch.
				    JSONObject successObj = response.getJSONObject("Erfolg");
       
              personid = successObj.getString("PersonId");
                    	
                    	 boolean receptionvalue = false;
                  	 boolean allowedtosearch = false;
                    	 boolean allowedToAssignNewBadges = false;
              // The check is a case-sensitive substring test: a JSON boolean true reads as "true"
              // and sets the flag, while "True" or "false" leave it false.
              if(successObj.getString("Empfang").contains("true")) receptionvalue = true;
              if(successObj.getString("Suche").contains("true")) allowedtosearch = true;
              if(successObj.getString("Zuordnung").contains("true")) allowedToAssignNewBadges = true;
              
              		SharedPreferences sharedpreferences = activity.getSharedPreferences("userdetails",Context.MODE_PRIVATE);
                    	    SharedPreferences.Editor editor= sharedpreferences.edit();
                    	    editor.putString("personid", personid.trim());
                    	  	editor.putBoolean("receptionvalue", receptionvalue);
                    	    editor.putBoolean("allowedToSearch", allowedtosearch);
                    	    editor.putBoolean("allowedToAssignBadges", allowedToAssignNewBadges);
                    	   
                    	    editor.commit();
                    		
                    		// Opens LauncherActivity with no animation; this activity is not
                    		// finished, so it stays on the back stack.
                    		Intent intent = new Intent(activity, LauncherActivity.class);
                     		intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                     		
                     		startActivity(intent);
					
			} catch (JSONException e) {
				SharedPreferences sharedpreferences = activity.getSharedPreferences("userdetails",Context.MODE_PRIVATE);
	    	    SharedPreferences.Editor editor= sharedpreferences.edit();
	    	    // Clears any person id from an earlier successful login before reporting bad
	    	    // credentials.
	    	    editor.putString("personid", "");
	    	    editor.commit();
				
				Toast.makeText(getBaseContext(),R.string.kopw_false, Toast.LENGTH_SHORT).show();
			}}catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(getBaseContext(),R.string.url_wrong, Toast.LENGTH_SHORT).show();

			
		}
        }
    }

    /**
     * Computed in login; eventfilled is also read by POST on the background thread to decide
     * whether to send EventId.
     */
    boolean eventfilled;
    boolean locationfilled;
    boolean userfilled;
    boolean passwordfilled;
    boolean urlfilled;
  
     
}
