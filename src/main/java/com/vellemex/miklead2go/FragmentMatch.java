/*
 * Search field for participants inside LauncherActivity, plus an icon showing the last match
 * result. Enter or D-pad center runs searchParticipant, which starts ActivityMatch with the
 * trimmed text under SEARCHRESULT.
 */
package com.vellemex.miklead2go;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

public class FragmentMatch extends Fragment {


	View mView;
	/**
	 * Cast from getActivity in onCreateView, so the host must be a LauncherActivity or a
	 * ClassCastException is thrown.
	 */
	LauncherActivity mActivity;
	EditText etSearch;

	ImageView ivIcon;
	TextView tvItemName;
	public static final String ITEM_NAME = "itemName";
	public static final String IMAGE_RESOURCE_ID = "iconResourceID";

	static final String SEARCH_RESULT = "SEARCHRESULT";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {

		mView = inflater.inflate(R.layout.fragment_match, container, false);

		mActivity = (LauncherActivity) getActivity();

		etSearch = (EditText) mView.findViewById(R.id.search_participant);
		etSearch.setOnKeyListener(new OnKeyListener() {
			
			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Only key-down starts a search, so one press runs it once; returning true
				// consumes the key.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
		            switch (keyCode) {
		                case KeyEvent.KEYCODE_DPAD_CENTER:
		                case KeyEvent.KEYCODE_ENTER:
		                	searchParticipant();
		                    return true;
		                default:
		                    break;
		            }
		        }
		        return false;
			}
		});
		
		// 0 hides the icon, -1 shows scan_failure, and any other value keeps the layout's image.
		int matchSuccess = mActivity.getMatchSuccess();
		LogFileWriter.appendLog("FragmentMatch 61", "MatchSuccess hat derzeit den Status: " + matchSuccess + "  (0 = Belanglos, -1 = fail, 1 = richtig)");
		ImageView imgSuccess = (ImageView) mView
				.findViewById(R.id.img_success);

		if (matchSuccess == 0) {
			imgSuccess.setVisibility(View.GONE);
		} else if (-1 == matchSuccess) {
			imgSuccess
					.setImageResource(R.drawable.scan_failure);
		}

		return mView;
	}

	public void searchParticipant() {
		
		String kdname = etSearch.getText().toString().trim();
		
		// Text that is empty after trimming, including whitespace only, shows a toast and starts
		// nothing.
		if ("".equals(kdname)) {

			Toast.makeText(mActivity, R.string.search_without_data,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		// set '%' to no filter
		if ("%".equals(kdname)) {
			// A lone "%" becomes an empty name, so the server receives an empty KdName.
			kdname = "";
		}
		Intent i = new Intent(mActivity, ActivityMatch.class);
		i.putExtra(SEARCH_RESULT, kdname);
		i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
		getActivity().startActivity(i);

	}

}
