/*
 * Shows the settings screen with two checkboxes preset from the "userdetails" preferences: barcode
 * scanning, default false, and NFC, default true. These keys and defaults are the same ones
 * FragmentSearch reads, so an unset preference looks the same on both screens.
 */
package com.vellemex.miklead2go;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

public class FragmentSettings extends Fragment {
	private View mView;
    public static final String ITEM_NAME = "itemName";
    public static final String IMAGE_RESOURCE_ID = "iconResourceID";
    ImageView ivIcon;
    TextView tvItemName;
    CheckBox getbarcode;
    CheckBox getnfc;
    NfcAdapter mNfcAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

         mView = inflater.inflate(R.layout.fragment_settings, container, false);

        SharedPreferences userDetails = getActivity().getSharedPreferences("userdetails", Context.MODE_PRIVATE);
        boolean barcode = userDetails.getBoolean("barcodeinfo", false);
        getbarcode = (CheckBox)mView.findViewById(R.id.checkBoxBarcode);
        getbarcode.setChecked(barcode);

        // The default true matches FragmentSearch, so NFC appears enabled here before the user has
        // ever saved a choice.
        boolean nfc = userDetails.getBoolean("nfcinfo", true);
        getnfc = (CheckBox)mView.findViewById(R.id.checkBoxNFC);
        getnfc.setChecked(nfc);

        // Check for available NFC Adapter
        ((LauncherActivity)getActivity()).getNfcAdapter();

         return mView;
	}
}
