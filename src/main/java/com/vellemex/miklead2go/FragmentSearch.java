/*
 * Builds the search screen: a text search box, a barcode scan button and NFC tag reading, each
 * shown or hidden from flags stored in the "userdetails" preferences. A text search or a scanned
 * tag id opens ActivityFound with the query in an extra. The barcode button hands off to the ZXing
 * IntentIntegrator, which returns its result to the host activity. For NFC, onResume enables
 * foreground dispatch so tags reach the host activity, onPause disables it, and handleIntent turns
 * the tag id into hex. The static mActivity, mNfcAdapter and firstStart are shared by every
 * instance and by the static dispatch helpers, so onCreateView must run before onResume.
 */
package com.vellemex.miklead2go;

import android.app.Activity;
import android.app.Fragment;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.nfc.Tag;
import android.nfc.tech.NdefFormatable;
import android.nfc.tech.NfcV;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.integration.android.IntentIntegrator;

import java.util.ArrayList;
import java.util.Collections;

// Fragment that appears in the "content_frame", offers search by text, barcode and NFC
public class FragmentSearch extends Fragment implements OnClickListener {
	private View mView;
	private TextView mTextView;
    public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    public static final String EXTRA_MESSAGE = "Search";
    public static final String BARCODE_MESSAGE = "BarcodeMessage";
    public static final String RFID_MESSAGE = "RFID_MESSAGE";
    ImageView ivIcon;
    TextView tvItemName;
    int count = 0;
    private Button scanBtn;
    /**
     * Free-form label kept for callers through setCustomTag and getCustomTag; nothing else in the
     * class reads it.
     */
    private String tag;
    private TextView ln;
    private TextView sp;
    private TextView nfc_text;
    private LinearLayout manualSearchLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         mView = inflater.inflate(R.layout.fragment_search, container, false);

          scanBtn = (Button)mView.findViewById(R.id.barcodebutton);
          scanBtn.setOnClickListener(this);
          ln = (TextView)mView.findViewById(R.id.line);
          sp = (TextView)mView.findViewById(R.id.separator);
          nfc_text = (TextView)mView.findViewById(R.id.nfc_text);

          // Stored in a static field so the static dispatch helpers and the other methods can
          // reach the host; the cast fails unless the fragment sits in a LauncherActivity.
          mActivity = (LauncherActivity) getActivity();

          manualSearchLayout = (LinearLayout) mView.findViewById(R.id.manual_search_layout);
          EditText etSearch = (EditText) mView.findViewById(R.id.search);
          etSearch.setOnEditorActionListener(new EditText.OnEditorActionListener() {
              @Override
              public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                  if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                      searchButtonClicked();
                      return true;
                  }
                  return false;
              }
          });

          SharedPreferences userDetails = mActivity.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
          boolean barcode = userDetails.getBoolean("barcodeinfo", false);
          // Defaults to true, so NFC is on until the preference is stored as false; the same flag
          // later gates handleIntent.
          nfcenabled = userDetails.getBoolean("nfcinfo", true);
          nfc_text.setText(R.string.how_to_nfc);

          // Defaults to false, so manual text search stays hidden unless the stored flag allows
          // it.
          Boolean allowedToSearch = userDetails.getBoolean("allowedToSearch", false);
          if (allowedToSearch) {
              manualSearchLayout.setVisibility(View.VISIBLE);
          } else {
              manualSearchLayout.setVisibility(View.GONE);
          }

           // Check for available NFC Adapter
         mNfcAdapter = NfcAdapter.getDefaultAdapter(mView.getContext());
        // A second adapter is fetched through NfcManager, and only it is asked whether NFC is
        // switched on; the null check below is done on mNfcAdapter.
        NfcManager manager = (NfcManager) mActivity.getSystemService(Context.NFC_SERVICE);
        NfcAdapter adapter = manager.getDefaultAdapter();

        if (nfcenabled){
            ((LauncherActivity)getActivity()).getNfcAdapter();
            if (mNfcAdapter != null) {
                // Hardware present but switched off shows the activate_nfc hint, while the text
                // and separator stay visible.
                if (adapter.isEnabled()) {
                    nfc_text.setText(R.string.how_to_nfc);
                } else {
                    nfc_text.setText(R.string.activate_nfc);
                }
            }
            else
            {
                // No NFC hardware hides both the hint and the separator that divides it from the
                // other controls.
                nfc_text.setVisibility(View.GONE);
                sp.setVisibility(View.GONE);
            }
        }
        else
        {
            nfc_text.setVisibility(View.GONE);
            sp.setVisibility(View.GONE);
        }

        // Barcode defaults to false, so the scan button and its divider line are hidden unless the
        // preference is set.
        if (!barcode)
        {
            scanBtn.setVisibility(View.GONE);
            ln.setVisibility(View.GONE);
        }

         return mView;
	}

    static LauncherActivity mActivity;
    /**
     * Guard for setupForegroundDispatch; true means dispatch was already enabled since the last
     * onResume.
     */
    static boolean firstStart = false;

    /**
     * Static and assigned in onCreateView; it stays null on devices without NFC, which turns both
     * dispatch helpers into no-ops.
     */
    private static NfcAdapter mNfcAdapter;
    boolean nfcenabled;

    public void setCustomTag(String tag){
        this.tag = tag;
    }

    public String getCustomTag(){
        return this.tag;
    }

    public void searchButtonClicked(){

        EditText e = (EditText)mView.findViewById(R.id.search);
        // Input is trimmed, so a box holding only spaces counts as empty and shows the
        // search_without_data toast.
        String message = e.getText().toString().trim();

        if("".equals(message)) {
            Toast toast = Toast.makeText(mActivity, R.string.search_without_data, Toast.LENGTH_SHORT);
            toast.show();
            return;
        } else if("%".equals(message)) {
            message = "";
        }

        Intent passIntent = new Intent(getActivity(),ActivityFound.class);
        passIntent.putExtra(EXTRA_MESSAGE, message);
        passIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().startActivity(passIntent);
    }

    public void onClick(View v){
        if(v.getId() == R.id.barcodebutton){
            IntentIntegrator scanIntegrator = new IntentIntegrator(getActivity());
            scanIntegrator.initiateScan();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reset before the call so dispatch is enabled again on every resume, because onPause
        // always disables it.
        firstStart = false;
        setupForegroundDispatch(mActivity, mNfcAdapter);
    }

    @Override
    public void onPause() {
        // Foreground dispatch must be disabled before the activity finishes pausing, so this comes
        // before super.onPause.
        stopForegroundDispatch(mActivity, mNfcAdapter);
        super.onPause();
    }

    public void handleIntent(Intent intent) {
        // The flag is added to the incoming intent object itself, not to the one started below.
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        String action = intent.getAction();
        if(nfcenabled) {
            // Only NDEF and TECH actions are handled; a TAG_DISCOVERED intent, though registered
            // in the filters, does nothing here.
            if (NfcAdapter.ACTION_TECH_DISCOVERED.equals(action) || NfcAdapter.ACTION_NDEF_DISCOVERED.equals(action)) {

                Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
                byte[] id = tag.getId();
                // A tag with an empty id shows nfc_read_error instead of starting a search.
                // Example: id bytes 04 A1 3F become "3FA104".
                if (id.length > 0) {
                    String hexstring = bytesToHexString(id);
                    Log.e("NFC_SCAN", hexstring);
                    Intent passIntent = new Intent(mActivity, ActivityFound.class);
                    passIntent.putExtra(RFID_MESSAGE, hexstring);
                    // CLEAR_TOP removes activities stacked above an existing ActivityFound, so
                    // repeated scans don't pile up result screens.
                    passIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    passIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
                    startActivity(passIntent);
                } else {
                    Toast toast = Toast.makeText(mActivity.getApplicationContext(), R.string.nfc_read_error, Toast.LENGTH_SHORT);
                    toast.show();
                }
            }
        }
    }

    // Upper-case hex string of the bytes in reverse order
    private String bytesToHexString(byte[] data) {
        // handleIntent checks the length first, so the null result is never passed into an intent
        // from there.
        if (data == null || data.length <= 0)
            return null;

        ArrayList<String> hexPairs = new ArrayList<>();
        char[] buffer = new char[2];
        for (int i = 0; i < data.length; i++) {
            // The byte is sign-extended before the shift, so the mask keeps only the high nibble;
            // 0xA1 (-95) gives 0xA, then 'a'.
            buffer[0] = Character.forDigit((data[i] >>> 4) & 0x0F, 16);
            buffer[1] = Character.forDigit(data[i] & 0x0F, 16);
            hexPairs.add(new String(buffer));
        }
        Collections.reverse(hexPairs);
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < hexPairs.size(); i++)
            builder.append(hexPairs.get(i));
        // Character.forDigit yields lower-case letters, so the final string is upper-cased here.
        return builder.toString().toUpperCase();
    }

    /**
     * The dispatch reopens the host activity's own class with SINGLE_TOP, so a scanned tag reaches
     * the running instance as a new intent instead of starting a second copy.
     */
    public static void setupForegroundDispatch(final Activity activity, NfcAdapter adapter) {

        Log.e("SETUP", "START");

        // Checks the static adapter, not the parameter, so without NFC hardware nothing is
        // registered.
        if (mNfcAdapter == null)
        {
            return;
        }

        // Set up the dispatch just once
        if (firstStart) return;
        firstStart = true;

            //Intent filter for reading a tag via NDEF or TECH
            final Intent intent = new Intent(activity.getApplicationContext(), activity.getClass());
            intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            final PendingIntent pendingIntent = PendingIntent.getActivity(activity, 0, intent, 0);

            //Add all tech types for foreground dispatch here
            String[][] techList = new String[][]{
                    new String[]{
                            NfcV.class.getName()
                    },
                    new String[]{
                            NdefFormatable.class.getName()
                    },

            };

            IntentFilter ndef = new IntentFilter(NfcAdapter.ACTION_NDEF_DISCOVERED);
            try {
                ndef.addDataType("*/*");
            } catch (IntentFilter.MalformedMimeTypeException e) {
                throw new RuntimeException("fail", e);
            }

            IntentFilter tech = new IntentFilter(NfcAdapter.ACTION_TECH_DISCOVERED);
            tech.addDataScheme("vnd.android.nfc");
            IntentFilter tag = new IntentFilter(NfcAdapter.ACTION_TAG_DISCOVERED);
            // NDEF, TECH and plain TAG discoveries are all routed to this activity while it is in
            // the foreground.
            IntentFilter[] filters = new IntentFilter[]{ndef,tech, tag};

            adapter.enableForegroundDispatch(activity, pendingIntent, filters, techList);
            Log.e("SETUP", "END");

    }

    /**
     * Works on the static adapter, so it does nothing on devices without NFC.
     */
    public static void stopForegroundDispatch(final Activity activity, NfcAdapter adapter) {
        if (mNfcAdapter == null) {
            return;
        }
        Log.e("stopForegroundDispatch", "ISEnabled: "+mNfcAdapter.isEnabled());
        mNfcAdapter.disableForegroundDispatch(activity);
    }
}
