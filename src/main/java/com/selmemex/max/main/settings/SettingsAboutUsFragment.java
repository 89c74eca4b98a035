/*
 * A settings page that inflates its layout, sets a bundled font on the title and the version text,
 * and fills the version line from getVersion. Its only two actions are the back button and the
 * title logo, and one shared click listener handles both. The view is built once in onCreateView
 * through initUI.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.SettingsFragment;

/**
 * Shows the app's version, as the package manager reports it.
 */
public class SettingsAboutUsFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_about_us, container, false);
		initUI(view);
		return view;
	}

	/** The package's version name, or R.string.version_code when the package cannot be read. */
	private String getVersion() {
		try {
			// A flags value of 0 asks for no extra package details, and only versionName is read.
			return getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return getString(R.string.version_code);
		}
	}

	private void initUI(View view) {
		// The font is loaded from the app's assets each time the view is built, and the title and
		// the version text share it.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		TextView text_title = (TextView) view.findViewById(R.id.text_title);
		text_title.setTypeface(face);

		TextView text_version = (TextView) view.findViewById(R.id.text_version);
		text_version.setTypeface(face);
		// For a version name such as 1.2, this reads as the Version string, a space, then 1.2.
		text_version.setText(getString(R.string.Version) + " " + getVersion());
	}

	//listener
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				// This broadcasts ACTION_SHOW_PROGRESS, so MainActivity brings back the Progress
				// tab.
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				// This fragment is passed to SettingsFragment.actionBack, which leaves the page.
				SettingsFragment.actionBack(getActivity(), SettingsAboutUsFragment.this);
				break;
			default:
				break;
			}
		}
	};
}
