/*
 * Loads and shows the visitor list. onCreateView builds the request URI from the stored server
 * url, starts GetPersonsTask and shows a cancellable progress dialog. The task fetches the body
 * over HTTP with the stored session cookie, then parses it on the UI thread: a "Fehler" key sends
 * the user to LoginActivity, and otherwise each entry of the "Daten" array becomes a list row.
 * Tapping a row opens ActivityHotspot with the person id read from that row. The static mActivity
 * is shared with the task and must be set before it runs.
 */
package com.vellemex.miklead2go;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

// Fragment that appears in the "content_frame", shows the visitor list
public class FragmentVisitorList extends Fragment {
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";
	public static final String SINGLE_RESULT = "singleResult";
    public static final String PERSONID = "personID";
	ImageView ivIcon;
	TextView tvItemName;
    public ProgressSpinner spinner;
    String url;
    static LauncherActivity mActivity;

    View mView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_visitorlist, container, false);

        mActivity = (LauncherActivity) getActivity();
        SharedPreferences userDetails = mActivity.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        // With no stored url the URI is the relative "/ws_besucherliste.asp". toURL then throws,
        // the task returns "", parsing fails, and the list stays empty with url_wrong shown.
        url = userDetails.getString("url", "");

        // Created before the request so the dialog can be given the running task to cancel.
        spinner = new ProgressSpinner(mActivity, getResources().getString(R.string.visitorlist), getResources().getString(R.string.connecting));

        try {
            // A url with characters illegal in a URI throws here, so no task starts, no dialog
            // shows and the list stays empty.
            URI uri = new URI(url + "/ws_besucherliste.asp");

            //Load the visitor list as async task
            spinner.setTaskToCancel(new GetPersonsTask().execute(uri));
            spinner.showDialog();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        ListView listview = (ListView) mView.findViewById(R.id.SCHEDULE_visitorlist);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // The id comes from the row's personid view, which the SimpleAdapter fills from
                // the "personid" map key.
                TextView text_personid = (TextView) view.findViewById(R.id.personid);

                String personid = text_personid.getText().toString();

                Intent passIntent = new Intent(mActivity, ActivityHotspot.class);
                passIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                passIntent.putExtra(PERSONID, personid);
                startActivity(passIntent);

            }
        });

        return mView;

	}

    /**
     * Requests the visitor list from the given URI and returns the response body.
     */

    private class GetPersonsTask extends AsyncTask<URI, Void, String> {

        @Override
        protected String doInBackground(URI... params) {
            HttpURLConnection connection = null;
            InputStream inputStream = null;
            StringBuilder stringBuilder = new StringBuilder();
            try {
                // Only the first URI passed to execute is used.
                URL url = params[0].toURL();
                connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("GET");

                SharedPreferences userDetails = mActivity.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
                String cookiename = userDetails.getString("cookieName", "");
                String cookievalue = userDetails.getString("cookieValue", "");

                // The Cookie header is sent only when both name and value are stored, as a single
                // "name=value" pair.
                if (!cookiename.isEmpty() && !cookievalue.isEmpty()) {
                    connection.setRequestProperty("Cookie", cookiename + "=" + cookievalue);
                }

                // Any status other than 200 leaves the builder empty, so the task returns "".
                if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    inputStream = connection.getInputStream();
                    // The body is decoded as windows-1252, not UTF-8.
                    BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, Charset.forName("windows-1252")));

                    String line;
                    while ((line = bufferedReader.readLine()) != null) {
                        // readLine drops line breaks, so the lines are joined into one string;
                        // JSON parsing is not affected.
                        stringBuilder.append(line);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }

            return stringBuilder.toString();
        }


        @Override
        protected void onPostExecute(String result) {
            // Hidden first so the dialog closes even when parsing below fails.
            spinner.hideDialog();

            try {
                // An empty or truncated body throws a JSONException here. The error is printed
                // and shown as url_wrong, and the list adapter is never set.
                JSONObject jsonWrapperObject = new JSONObject(result);

                // A "Fehler" key in the reply is treated as a lost session: the user is sent to
                // log in and no list is built.
                if (jsonWrapperObject.has("Fehler")) {
                    // Error occurred! Rerouting to LoginActivity
                    Intent passIntent = new Intent(mActivity, LoginActivity.class);
                    passIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    mActivity.startActivity(passIntent);
                    Toast.makeText(mActivity, R.string.relog, Toast.LENGTH_SHORT).show();
                } else {
                    // A reply without "Daten" throws JSONException and ends in the url_wrong
                    // toast.
                    JSONArray jsonArray = jsonWrapperObject.getJSONArray("Daten");
                    // The list and the empty-result label are looked up through the activity, not
                    // through mView.
                    ListView list = (ListView) mActivity.findViewById(R.id.SCHEDULE_visitorlist);
                    ArrayList<HashMap<String, String>> mylist = new ArrayList<>();

                    // An empty array shows no_matches_found; otherwise the label is hidden but
                    // keeps its space.
                    if (jsonArray.length() == 0) {
                        TextView tv = (TextView) mActivity.findViewById(R.id.no_matches_found_visitorlist);
                        tv.setText(R.string.no_matches_found);
                    } else {
                        TextView tv = (TextView) mActivity.findViewById(R.id.no_matches_found_visitorlist);
                        tv.setVisibility(View.INVISIBLE);
                    }
                    // iterating through all then put them in the hashmap
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);

                        String personId = jsonObject.getString("PersonId");

                        String time = jsonObject.getString("Zeit");
                        // The server time with a 'T' separator is parsed and then reformatted
                        // below in day.month.year order with hours and minutes.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm");
                        // One malformed time throws ParseException, which skips setting the
                        // adapter for the whole list and shows url_wrong.
                        Date date = sdf.parse(time);
                        sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");

                        String address = jsonObject.getString("Anrede");
                        String title = jsonObject.getString("Titel");
                        String lastname = jsonObject.getString("Nachname");
                        String firstname = jsonObject.getString("Vorname");
                        String company = jsonObject.getString("Firma");

                        HashMap<String, String> map = new HashMap<>();
                        // The last name always gets ", ", while the title, first name and
                        // salutation get a trailing space only when not empty, so a missing field
                        // leaves no double gap; for example "X" becomes "X " but "" stays "".
                        map.put("lastname", lastname + ", ");
                        map.put("firstname", ("".equals(firstname)) ? firstname : firstname + " ");
                        map.put("address", ("".equals(address)) ? address : address + " ");
                        map.put("company", company);
                        map.put("personid", personId);
                        map.put("time", sdf.format(date));
                        map.put("title", ("".equals(title)) ? title : title + " ");
                        mylist.add(map);
                    }

                    // The key array and the view-id array are matched by position, so their order
                    // must stay aligned.
                    SimpleAdapter adapter = new SimpleAdapter(
                            mActivity, mylist, R.layout.row_visitorlist,

                            new String[]{"address", "lastname", "title", "firstname", "company", "time", "personid"},

                            new int[]{R.id.address, R.id.lastname, R.id.title, R.id.firstname, R.id.company, R.id.time, R.id.personid});
                    list.setAdapter(adapter);
                }
            } catch (JSONException e1) {
                e1.printStackTrace();
                Toast.makeText(mActivity, R.string.url_wrong, Toast.LENGTH_SHORT).show();
            } catch (ParseException e1) {
                e1.printStackTrace();
                Toast.makeText(mActivity, R.string.url_wrong, Toast.LENGTH_SHORT).show();
            }
        }
    }

}
