/*
 * Assigns a visitor to a number typed into a text field or to the ID of a scanned NFC tag, by
 * posting form data to an endpoint under the URL kept in shared preferences. The Enter key or the
 * commit button calls commitChange, and a tag caught by foreground dispatch reaches handleIntent
 * through onNewIntent. Both paths set the shared fields hexstring, submitNumber and commitCheck
 * before starting HttpAsyncTask. That task runs POST on a worker thread, which reads those fields
 * to build the form. Its onPostExecute then shows the server's text in a toast and returns to
 * LauncherActivity with a success flag.
 */
package com.vellemex.miklead2go;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentFilter.MalformedMimeTypeException;
import android.content.SharedPreferences;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.Ndef;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChange extends Activity {
	
	/**
	 * Extra key that every route back to LauncherActivity (Up, cancelChange, onPostExecute) sets
	 * to true.
	 */
	public final static String CAME_FROM_CHANGE = "BOOLEAN";
	public final static String SEARCHRESULT = "SEARCHRESULT";
	public static final String RFID_MESSAGE = "RFID_MESSAGE";
	/**
	 * Extra key for the int result sent to LauncherActivity: 1 when the reply held an Erfolg
	 * object, otherwise -1.
	 */
	public static final String MATCH_SUCCESS = "MATCH_SUCCESS";
	TextView nfc_text;
	EditText et;
	ActivityChange activity;
	/**
	 * Static, so the adapter found by the latest onCreate is shared by all instances; it is null
	 * when the device has no NFC, and every NFC step below is then skipped.
	 */
	private static NfcAdapter mNfcAdapter;
	private TextView mTextView;
	private PendingIntent mPendingIntent;
	IntentFilter[] mFilters;
	String url,kdname;
	TextView sp;
	/**
	 * commitCheck picks the field POST sends: true after a typed commit, false after a tag scan.
	 */
	boolean nfcenabled,barcodeenabled,commitCheck = false;
	/**
	 * hexstring holds the reversed hex ID of the latest tag and is nulled by a typed commit;
	 * onPostExecute checks it to decide whether to append it to the success toast.
	 */
	String hexstring,submitNumber;
	public String personid,visitorid;
	ProgressSpinner spinner;
	boolean singleresult;

	
	@Override
	public Intent getParentActivityIntent() {
		// The base result is discarded; Up always goes to LauncherActivity with the same extras
		// and no-animation flag as cancelChange.
		super.getParentActivityIntent();
	    Intent intent = new Intent(this, LauncherActivity.class);
	    intent.putExtra(CAME_FROM_CHANGE, true);
	    intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_change);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setHomeButtonEnabled(true);
		activity=this;
		SharedPreferences sharedPreferences=getSharedPreferences("userdetails", Context.MODE_PRIVATE);
	    url = sharedPreferences.getString("url", "");
	    // With no saved choice, NFC and barcode input both count as enabled.
	    nfcenabled=sharedPreferences.getBoolean("nfcinfo", true);
	    barcodeenabled=sharedPreferences.getBoolean("barcodeinfo", true);
		nfc_text = (TextView)findViewById(R.id.nfc_text_change);
		sp=(TextView)findViewById(R.id.separator_change);
		et = (EditText)findViewById(R.id.match_change);
			// Enter or D-pad centre on the number field commits like the button. Only ACTION_DOWN
			// is handled, so one press posts once, not again on key up, and returning true
			// consumes the key.
			et.setOnKeyListener(new View.OnKeyListener() {
				
				@Override
				public boolean onKey(View v, int keyCode, KeyEvent event) {
			        if(event.getAction() == KeyEvent.ACTION_DOWN){
			        	switch(keyCode){
			            case KeyEvent.KEYCODE_DPAD_CENTER:
			            case KeyEvent.KEYCODE_ENTER:
			            	commitChange(v);
			                return true;
			            default:
			                break;
			        	}
			        }
			       return false;

			}
			});		
		Intent i = getIntent();
		// visitorid comes from PERSON_IDENTIFY, but for a single search result it is replaced by
		// PERSONID below, so BesucherId in POST is then the person id.
		visitorid = i.getStringExtra("PERSON_IDENTIFY");
		personid = i.getStringExtra("PERSONID");
		kdname = i.getStringExtra("KDNAME");
		String company = i.getStringExtra("COMPANY");
		String name = i.getStringExtra("NAME");
		singleresult = i.getBooleanExtra("singleresult", false);
		TextView name_change = (TextView)findViewById(R.id.name_change);
		TextView company_change = (TextView)findViewById(R.id.company_change);
		name_change.setText(name);
		company_change.setText(company);
		spinner = new ProgressSpinner(this, getResources().getString(R.string.submitting_data),getResources().getString(R.string.connecting));	
		if(singleresult==true){
			visitorid = personid;
		}
        
        mNfcAdapter = NfcAdapter.getDefaultAdapter(getBaseContext());
        if(mNfcAdapter != null){
        	// The PendingIntent targets this same activity with SINGLE_TOP, so a tag scanned while
        	// the screen is in front arrives through onNewIntent instead of starting a new
        	// instance.
        	mPendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP), 0);
        	IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
        	try {
                // Accept NDEF tags of any MIME type; the wildcard is a valid type, so the catch
                // only satisfies the checked exception.
                ndef.addDataType("*/*");
            } catch (MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }
        	IntentFilter techIntentFilter = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            techIntentFilter.addDataScheme("vnd.android.nfc");
            IntentFilter tagIntentFilter = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            mFilters = new IntentFilter[] {
            		ndef, techIntentFilter, tagIntentFilter
            };
            // The hint explains how to scan when system NFC is on and asks to turn it on when off;
            // with the in-app NFC option off, it asks to enable that option instead.
            if(nfcenabled==true){
        	    if (mNfcAdapter != null) {
        	    	if(mNfcAdapter.isEnabled()==true){
        	            nfc_text.setText(R.string.how_to_nfc);
        	    	}
        	    	else{
        	    		nfc_text.setText(R.string.activate_nfc);   		
        	    	}
        	    }
        	    else{
        	    	nfc_text.setText(R.string.activate_nfc);
        	    }
            }
            else{
            	nfc_text.setText(R.string.activate_nfc_in_app);
            }
	    }
        else{
        	// Without an adapter, the NFC hint and its separator are hidden, leaving only manual
        	// number entry.
        	nfc_text.setVisibility(View.GONE);
	        sp.setVisibility(View.GONE);
	    }
	}
	
	@Override
	 public void onResume() {
	        super.onResume();
	        if (mNfcAdapter != null)
	        {
		        // Each inner array is one alternative, so a tag matches when it supports NfcV or
		        // NdefFormatable.
		        String[][] techListsArray = new String[][]{ new String[] {
	                            NfcV.class.getName() },new String[] {NdefFormatable.class.getName()} };
	        	// Foreground dispatch gives this activity priority for tags only while it is
	        	// resumed, so onPause must turn it off before the activity leaves the foreground.
	        	mNfcAdapter.enableForegroundDispatch(this, mPendingIntent, mFilters,techListsArray);
	        }
	 }

	 @Override
	 public void onNewIntent(Intent intent) {
	        handleIntent(intent);
	 }

	 @Override
	public void onPause() {
	        super.onPause();
	        if (mNfcAdapter != null)
	        {
	        	mNfcAdapter.disableForegroundDispatch(this);
	        }
	 }
		
	
	/**
	 * Clears hexstring so the success toast shows no tag ID, sets commitCheck so POST sends
	 * Nummer, and registers the task with the spinner so its dialog can cancel it; all fields are
	 * set before execute because POST reads them on the worker thread.
	 */
	public void commitChange(View view){
		submitNumber = et.getText().toString();
		hexstring = null;
		commitCheck = true;
		LogFileWriter.appendLog("ActivityChange 205", "Zuordnung getriggert über Button  Textfeld ist beschrieben mit: " +  et.getText().toString());
		spinner.setTaskToCancel(new HttpAsyncTask().execute(url+"/ws_perszuord.asp"));
		spinner.showDialog();
		
	}
		
	/**
	 * Returns to the launcher without any network call, so no MATCH_SUCCESS extra is sent on this
	 * path.
	 */
	public void cancelChange(View v){
		Intent i = new Intent(this,LauncherActivity.class);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		i.putExtra(CAME_FROM_CHANGE, true);
		startActivity(i);
		LogFileWriter.appendLog("ActivityChange 215", "Zuordnung gecancelt über Button  Textfeld ist beschrieben mit: " +  et.getText().toString());
	}
	
	/**
	 * Only TECH and NDEF discovered actions are handled. A plain TAG_DISCOVERED intent passes the
	 * filters but is ignored here, and so is every tag when the in-app NFC option is off.
	 */
	private void handleIntent(Intent intent) {
	        String action = intent.getAction();
	        if (nfcenabled == true){ 
	        if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) ||NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {
	            Tag tagFromIntent = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
	            byte[] tagId = tagFromIntent.getId();
	            // An empty ID cannot be matched, so it gets a read-error toast instead of a post.
	            if(tagId.length>0){
	            	// Example: ID bytes {0x04, 0xA1, 0x3F} become "3FA104".
	            	hexstring = bytesToHexString(tagId);
	            	commitCheck = false;
		            spinner.setTaskToCancel(new HttpAsyncTask().execute(url+"/ws_perszuord.asp"));
		            LogFileWriter.appendLog("ActivityChange 236", "Zuordnung getriggert mit ID: " + hexstring + " Textfeld ist beschrieben mit: \""+ et.getText().toString()+"\"");
		            spinner.showDialog();
	            }
	            else{
	            	Context context = activity.getApplicationContext();
	            	CharSequence text = getResources().getString(R.string.nfc_read_error);
	            	int duration = Toast.LENGTH_SHORT;
	            	Toast toast = Toast.makeText(context, text, duration);
	            	toast.show();
	            }
        	}
	   	    }   
	}
	    
	// Converts the tag id to an upper-case hex string with the byte order reversed
	private String bytesToHexString(byte[] bytesToConvert) {

		// Null or empty input yields null; handleIntent already checks the length before calling.
		if (bytesToConvert == null || bytesToConvert.length <= 0)
			return null;
	    ArrayList<String> list= new ArrayList<String>();
	    int v;
	    char x[]= new char[2];
	    for (int j = 0; j < bytesToConvert.length; j++) {
	        // Masking with 0xFF turns the signed byte into 0..255, so 0xA1 (-95) gives v=161 and
	        // the digits a and 1.
	        v = bytesToConvert[j] & 0xFF;
	        x[0]= Character.forDigit((v >>> 4) & 0x0F, 16);
	        x[1]= Character.forDigit(v & 0x0F,16) ;
	        // new String copies the two chars, so x can be overwritten for the next byte.
	        list.add(new String(x));
	    }    
	    Collections.reverse(list);
	    StringBuilder builder = new StringBuilder();
	    for (int i = 0; i<list.size() ; i++) {
	    	builder.append(list.get(i));	  
	        }
	    // Character.forDigit yields lowercase letters, hence the final upper-casing.
	    return builder.toString().toUpperCase();
	}
	
	/**
	 * Reads text from a tag's cached NDEF message on a worker thread. It returns null when the tag
	 * lacks NDEF support, has no cached message or has no decodable Text record; onPostExecute
	 * ignores the result.
	 */
	private class NdefReaderTask extends AsyncTask<Tag, Void, String> {

		@Override
		protected String doInBackground(Tag... params) {
			Tag tag = params[0];
		    
		        Ndef ndef = Ndef.get(tag);
		        if (ndef == null) {
		            // NDEF is not supported by this Tag. 
		            return null;
		        }
		        else if(ndef.getCachedNdefMessage() == null){
		        	// The message update goes through runOnUiThread because doInBackground runs
		        	// off the UI thread.
		        	runOnUiThread(new Runnable() {
	  				  @Override
	  				  public void run() {
	  					mTextView.setText("The tag is empty !");
	  				  }
	  				});
		        	return null;		        	
		        }
		        NdefMessage ndefMessage = ndef.getCachedNdefMessage();

		        NdefRecord[] records = ndefMessage.getRecords();
		        // The first well-known Text record that decodes is returned; a record whose
		        // encoding fails is skipped and the loop goes on.
		        for (NdefRecord ndefRecord : records) {
		            if (ndefRecord.getTnf() == NdefRecord.TNF_WELL_KNOWN && Arrays.equals(ndefRecord.getType(), NdefRecord.RTD_TEXT)) {
		                try {
		                    return readText(ndefRecord);
		                } 
		                catch (UnsupportedEncodingException e) {
		                }
		            }
		        }
		

			return null;
		}

		private String readText(NdefRecord record) throws UnsupportedEncodingException {

			byte[] payload = record.getPayload();
		    String textEncoding;	    
		    // In the status byte, bit 7 selects UTF-16 over UTF-8 and bits 0-5 give the
		    // language-code length; the text follows the status byte and the code. Example:
		    // payload {0x02,'e','n','H','i'} gives UTF-8, length 2, offset 3, count 5-2-1=2, so
		    // the text is "Hi".
		    if ((payload[0] & 128) == 0) {
		    	textEncoding = "UTF-8";
		    } 
		    else {
		    	textEncoding = "UTF-16";
		    }
		    int languageCodeLength = payload[0] & 63;
		    return new String(payload, languageCodeLength + 1, payload.length - languageCodeLength - 1, textEncoding);
		}


		@Override
		protected void onPostExecute(String result) {
			
		}
	}
	
	/**
	 * POST runs on a worker thread; onPostExecute runs on the UI thread, where toasts and
	 * startActivity are allowed.
	 */
	private class HttpAsyncTask extends AsyncTask<String, Void, String> {
	    @Override
	    protected String doInBackground(String... urls) {
	        return POST(urls[0]);
	    }
	    // onPostExecute displays the results of the AsyncTask.
	    @Override
	    protected void onPostExecute(String result) {
	    	// The dialog is hidden first so it closes on every outcome, including a parse failure.
	    	spinner.hideDialog();
	    	LogFileWriter.appendLog("ActivityChange 332", "Antwort vom server erhalten: " + result + " Hexstring ist derzeit " + hexstring);
	    	try {
				// POST returns an empty string after any exception or a non-200 status; parsing
				// that throws JSONException, which leads to the url_wrong toast and keeps the user
				// on this screen.
				JSONObject jObj = new JSONObject(result);
				int success = -1;
				if (jObj.has("Erfolg")){
					JSONObject jobSub = jObj.getJSONObject("Erfolg");
					if(hexstring==null){
						Context context = activity.getApplicationContext();
						CharSequence text = jobSub.getString("Text");
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						LogFileWriter.appendLog("ActivityChange 342", "Änderung erfolgreich, allerdings kein hexstring");
					}
					else{
						Context context = activity.getApplicationContext();
						CharSequence text = jobSub.getString("Text") +" "+hexstring;
						int duration = Toast.LENGTH_SHORT;
						Toast toast = Toast.makeText(context, text, duration);
						toast.show();
						LogFileWriter.appendLog("ActivityChange 347", "Änderung erfolgeich mit Hexstring: " + hexstring);
					}
					success = 1;
					
				}
				// Checked apart from Erfolg, so a reply with both shows two toasts and still
				// reports 1; a reply with neither reports -1.
				if (jObj.has("Fehler")){
					JSONObject jobSub = jObj.getJSONObject("Fehler");
					Context context = activity.getApplicationContext();
					CharSequence text = jobSub.getString("Text");
					int duration = Toast.LENGTH_SHORT;
					Toast toast = Toast.makeText(context, text, duration);
					toast.show();
					LogFileWriter.appendLog("ActivityChange 355", "Bei der Zuordnung ist ein Fehler aufgetaucht. Hexstring ist derzeit " + hexstring);
		   		}
				// Any reply that parses as JSON leads back to the launcher, carrying success so
				// the launcher can react.
				Intent i = new Intent(ActivityChange.this.activity,LauncherActivity.class);
				i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				i.putExtra(CAME_FROM_CHANGE, true);
				i.putExtra(MATCH_SUCCESS, success);
				startActivity(i);
			}
			 catch (JSONException e) {
				e.printStackTrace();
				Context context = getBaseContext(); 
			     int duration = Toast.LENGTH_SHORT; 
			     Toast toast = Toast.makeText(context, R.string.url_wrong, duration); 
			     toast.show();
			}
	    	
	    }
	}
	 
	/**
	 * Sends the saved cookie with BesucherId plus either RfidCode or Nummer as a URL-encoded form,
	 * and returns the body joined without line breaks. It returns an empty string on any exception
	 * or a non-200 status.
	 */
	public String POST(String url){
		String result = "";
		 
	    InputStream inputStream = null;
	    StringBuilder total = new StringBuilder();

	    try {
	      HttpClient httpclient= new DefaultHttpClient();
	      
	      SharedPreferences sharedPreferences=activity.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
	      String name=sharedPreferences.getString("cookieName", "");
	      String value=sharedPreferences.getString("cookieValue", "");
	      String domain=sharedPreferences.getString("cookieDomain", "");
	      
	      BasicCookieStore cookieStore = new  BasicCookieStore();
	      BasicClientCookie cookie = new  BasicClientCookie(name, value);
	      cookie.setDomain(domain);
	      cookieStore.addCookie(cookie);
	      
	      HttpContext localContext = new  BasicHttpContext(); 
	      // http.cookie-store is the context attribute HttpClient reads for cookies, so the cookie
	      // built from preferences goes with this request.
	      localContext.setAttribute("http.cookie-store", cookieStore);
	      
	      HttpPost httpPost= new HttpPost(url);
	      // Capacity 2 matches the two pairs always added: BesucherId and one of RfidCode or
	      // Nummer.
	      List<NameValuePair> nameValuePairs= new ArrayList<NameValuePair>(2);
	      nameValuePairs.add(new BasicNameValuePair("BesucherId",visitorid));
	     // commitChange sets commitCheck and a tag clears it, so each post sends Nummer or RfidCode
	     // for what triggered it.
	     if(commitCheck==false){
	      nameValuePairs.add(new BasicNameValuePair("RfidCode",hexstring));
	     }
	     else{
	     nameValuePairs.add(new BasicNameValuePair("Nummer",submitNumber));
	     }	 
	     httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
	     LogFileWriter.appendLog("ActivityChange 406", "Post mit folgenden Daten: "+ nameValuePairs.toString());
	     Log.e("NameValuePairs",nameValuePairs.toString());
	      HttpResponse response= httpclient.execute(httpPost, localContext);
	      StatusLine statusLine= response.getStatusLine();
	      int status= statusLine.getStatusCode();
	      // Any status other than 200 leaves result empty, just as an exception does.
	      if(status==HttpStatus.SC_OK){
	       HttpEntity httpEntity= response.getEntity();
	       inputStream= httpEntity.getContent();
	       try {   
		        // The body is decoded as windows-1252, and readLine drops the line breaks, so a
		        // multi-line reply becomes one string for the JSON parser.
		        BufferedReader r = new BufferedReader(new InputStreamReader(inputStream,  Charset.forName("windows-1252")));
		        String lin;
		        while ((lin = r.readLine()) != null) {
		            total.append(lin);
		        }
		        result = total.toString();
		    } catch (Exception e) {
		    }
	      }
	    } 
	    catch (Exception e) {
	    }
		return result;
	}

}
