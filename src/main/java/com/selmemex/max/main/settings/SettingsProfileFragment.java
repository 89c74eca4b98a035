/*
 * Lets the user edit one profile (name, gender, language, height, weight, begin and end hour) and
 * store it in the database under its name. onCreateView reads the current profile name from the
 * "KEY_WRISTBAND" preferences, builds the views in initUI, and then fills them in initProfileData
 * from the stored profile or from defaults. One shared click listener routes the taps. The name
 * row opens a dialog. The language and time fields reveal a wheel panel, and that panel's commit
 * button writes the picked value back into the field. Save validates the form, stores the profile,
 * records its name as current, swaps in the next fragment, broadcasts and notifies the host
 * activity. clickTimeType is set before actionClickTime runs and tells both actionClickTime and
 * actionTimeCommit which time field is being edited.
 */
package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.KeyBoardHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

import java.util.List;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * The host activity must implement OnProfileUpdateListener; onAttach enforces this.
 */
public class SettingsProfileFragment extends Fragment {
	
	/**
	 * Begin times use the hour_23 list and end times use the hour_24 list; actionClickTime swaps
	 * them onto wheel_hour.
	 */
	private ArrayWheelAdapter<String> adapter_hour_23;
	private ArrayWheelAdapter<String> adapter_hour_24;
	private ArrayWheelAdapter<String> adapter_minute;
	private ArrayWheelAdapter<String> adapter_language;
	
	private TextView text_name;
	private TextView text_language;
	private TextView text_time_begin;
	private TextView text_time_end;
	
	private WheelView wheel_hour;
	private WheelView wheel_minute;
	private WheelView wheel_language;
	private RadioButton radio_man;
	private RadioButton radio_woman;
	private EditText edit_height;
	private EditText edit_weight;
	
	private View view_select;
	private View view_time;
	
	/**
	 * The single wheel inside view_select, used only for picking a language.
	 */
	private WheelView wheel_select;
	
	private View view_label_language;
	
	/**
	 * Set in onCreateView; actionSave reloads it if it is still null.
	 */
	private SharedPreferences mPrefs = null;
	
	/**
	 * Lookup key for initProfileData; it is "NAME" when no name has been saved yet.
	 */
	private String profile_name = null;
	
	/**
	 * 0 until a time field is tapped, 1 while editing the begin time, 2 while editing the end
	 * time.
	 */
	private int clickTimeType = 0;
	
	/**
	 * Assigned in onAttach; actionSave calls it after a successful save.
	 */
	private OnProfileUpdateListener mCallback;
	
	/**
	 * This interface must be implemented by activities that contain this
	 * fragment to allow an interaction in this fragment to be communicated
	 * to the activity and potentially other fragments contained in that
	 * activity.
	 */
	public interface OnProfileUpdateListener{
		public abstract void onProfileUpdate();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_settings_profile_, container, false);
		
		// actionSave writes the same file and key, so the last saved profile is the one reopened
		// here.
		mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
		profile_name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");
		System.out.println("save name: " + profile_name);
		
		// initUI must run first because initProfileData writes into the views it looks up.
		initUI(view);
		initProfileData();
		
		return view;
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onAttach(Activity activity) {
	    super.onAttach(activity);
	    try {
	    	// A host that does not implement the interface fails here with a message naming the
	    	// activity, so the fragment never attaches.
	    	mCallback = (OnProfileUpdateListener) activity;
	    } catch (ClassCastException e) {
	        throw new ClassCastException(activity.toString()
	                + " must implement OnProfileUpdateListener");
	    }
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v){
			switch(v.getId()){
			case R.id.image_title_logo :
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back :
				KeyBoardHelper.hideKeyboard(getActivity());
				actionBack();
				break;
				
			case R.id.button_save :
				KeyBoardHelper.hideKeyboard(getActivity());
				actionSave();
				break;
				
			case R.id.layout_name:
				actionClickName();
				break;
				
			case R.id.layout_language:
				KeyBoardHelper.hideKeyboard(getActivity());
				actionClickLanguage();
				break;
				
			// The type must be set before actionClickTime, which uses it to choose the hour list
			// and the text to parse.
			case R.id.text_date_time_begin:
				clickTimeType = 1;
				actionClickTime();
				break;
				
			case R.id.text_date_time_end:
				clickTimeType = 2;
				actionClickTime();
				break;
				
			case R.id.button_one_wheel_commit:
				actionClickLanguageCommit();
				break;
				
			case R.id.button_two_wheel_commit:
				actionTimeCommit();
				break;
				
			default: break;
			}
		}
	};
	
	/**
	 * During first-run setup (getIsNewStartup true), back leaves for BluetoothActivity and
	 * finishes the host. Otherwise it hands back to SettingsFragment.
	 */
	private void actionBack(){
		boolean isNewStartup = MainActivity.getIsNewStartup();
		Log.i(getTag(), "is new start up: " + isNewStartup);
		if (isNewStartup){
			Intent intent = new Intent(getActivity(), BluetoothActivity.class);
			getActivity().startActivity(intent);
			getActivity().finish();
		} else{
			SettingsFragment.actionBack(getActivity(), this);
		}
	}
	
	private void actionSave(){
		String time_begin = text_time_begin.getText().toString();
		String time_end = text_time_end.getText().toString();
		
		// need to check the time validity
		boolean isTimeOk = checkDatetime(time_begin, time_end);
		
		String heightStr1 = edit_height.getText().toString();
		String weightStr1 = edit_weight.getText().toString();
		boolean isHeightOk = true;
		boolean isWeightOk = true;
		
		// Empty text skips the check and counts as valid; otherwise the text must parse as a whole
		// number from 0 to 300.
		if (heightStr1 != null && !heightStr1.equals("")){
			int heightInt = Integer.parseInt(heightStr1);
			if (heightInt > 300 || heightInt < 0){
				isHeightOk = false;
			}
		}
		
		if (weightStr1 != null && !weightStr1.equals("")){
			int weightInt = Integer.parseInt(weightStr1);
			if (weightInt > 300 || weightInt < 0){
				isWeightOk = false;
			}
		}
		
		// Only one error toast is shown, checked in this order: height, then weight, then time.
		if (isTimeOk && isHeightOk && isWeightOk){
			Profile profile = new Profile();
			// If neither radio button is checked, gender keeps whatever default Profile has.
			if (radio_man.isChecked()){
				profile.setGender(1);
			} else if (radio_woman.isChecked()){
				profile.setGender(0);
			}
			
			String name;
			String nameTemp = text_name.getText().toString();
			// Both the localized placeholder and the literal "NAME" are stored as "NAME", so the
			// placeholder maps to one row in every language; initProfileData maps it back for
			// display.
			if (nameTemp.equalsIgnoreCase(this.getString(R.string.NAME)) || nameTemp.equalsIgnoreCase("NAME")){
				name = "NAME";
				System.out.println("NAME");
			} else{
				System.out.println("naaaa");
				name = nameTemp;
			}
			
			profile.setName(name);
			profile.setLanguage(text_language.getText().toString());

			// The value passed the integer range check above but is stored as a double.
			String heightStr = edit_height.getText().toString();
			if (heightStr != null && !heightStr.equals("")){
				profile.setHeight(Double.parseDouble(heightStr));
			}
			
			String weightStr = edit_weight.getText().toString();
			if (weightStr != null && !weightStr.equals("")){
				profile.setWeight(Double.parseDouble(weightStr));
			}
			
			if (time_begin != null && !time_begin.equals("")){
				// Only the hour is stored, e.g. "22:30" saves 22; the minutes are dropped.
				String hourStr = time_begin.substring(0, 2);
				int hour = Integer.parseInt(hourStr);
				profile.setDatetimeBegin(hour);
			}
			
			if (time_end != null && !time_end.equals("")){
				String hourStr = time_end.substring(0, 2);
				int hour = Integer.parseInt(hourStr);
				profile.setDatetimeEnd(hour);
			}
			
			// The lookup is by name, so saving under a new name inserts a new row instead of
			// renaming the existing one.
			Profile temp = DatabaseProvider.queryProfile(getActivity(), name);
			System.out.println("text name:" + text_name.getText().toString());
			
			if (temp == null){
				System.out.println("insert");
				DatabaseProvider.insertProfile(getActivity(), profile);
			} else{
				System.out.println("update");
				DatabaseProvider.updateProfile(getActivity(), name, profile);
			}
			
			// save current profile name in sharedpreference as the current profile
			if (mPrefs == null){
				mPrefs = getActivity().getSharedPreferences("KEY_WRISTBAND", Activity.MODE_PRIVATE);
			}
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("KEY_PROFILE_NAME", name);
			// commit writes synchronously, so the new current name is on disk before the next
			// screen is added.
			editor.commit();
			
			boolean isNewStartup = MainActivity.getIsNewStartup();
			Log.i(getTag(), "is new start up: " + isNewStartup);
			// During first-run setup the flow goes on to the goal settings. Otherwise a toast
			// confirms the save and the settings list returns.
			if (isNewStartup){
				FragmentManager fMgr = getActivity().getFragmentManager();
				MainActivity.removeFragment(fMgr, this);
				MainActivity.addFragment(fMgr, new SettingsGoalFragment(), "FRAGMENT_SETTINGS_GOAL");
			} else{
				Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
				FragmentManager fMgr = getActivity().getFragmentManager();
				MainActivity.removeFragment(fMgr, this);
				MainActivity.addFragment(fMgr, new SettingsFragment(), "FRAGMENT_SETTINGS");
				
			}
			
			// Other components get a broadcast, and the host activity is notified directly through
			// the callback.
			Intent intent = new Intent("ACTION_SET_PROFILE_SUCCESS");
			getActivity().sendBroadcast(intent);
			mCallback.onProfileUpdate();
			
		} else if (!isHeightOk){
			Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_height), Toast.LENGTH_SHORT).show();
		} else if (!isWeightOk){
			Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_weight), Toast.LENGTH_SHORT).show();
		} else if (!isTimeOk){
			Toast.makeText(getActivity(), getString(R.string.Profile_save_fail_datetime), Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * The dialog's text is copied to text_name only on Commit and only when non-empty; an empty
	 * entry shows a toast and keeps the old name.
	 */
	private void actionClickName(){
		final EditText edit_name = new EditText(getActivity());

		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle(R.string.Enter_your_name).setView(edit_name).setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				String name = edit_name.getEditableText().toString();
				if (!name.equals("")){
					text_name.setText(name);
				} else{
					Toast.makeText(getActivity(), R.string.name_can_not_be_empty, Toast.LENGTH_SHORT).show();
				}
			}
		}).setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which){
				// do nothing
			}
		}).show();
	}
	
	/**
	 * The height and weight editors are hidden while the time panel is open, and actionTimeCommit
	 * shows them again. The language panel is closed first.
	 */
	private void actionClickTime(){
		edit_height.setVisibility(View.INVISIBLE);
		edit_weight.setVisibility(View.INVISIBLE);
		
		hideWheel(view_select);

		if (clickTimeType == 1){
			wheel_hour.setViewAdapter(adapter_hour_23);
			wheel_minute.setViewAdapter(adapter_minute);
			
			String time = text_time_begin.getText().toString();
			// The field must hold "hour:minute" text; e.g. "07:00" splits at the colon into "07"
			// and "00", which position the two wheels.
			int index = time.indexOf(":");
			
			String hourStr = time.substring(0, index);
			
			System.out.println("hourStr = " + hourStr);
			String minuteStr = time.substring(index+1, time.length());
			
			WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_23, wheel_hour);
			WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE_ONE, wheel_minute);
			
		} else if (clickTimeType == 2){
			wheel_hour.setViewAdapter(adapter_hour_24);
			wheel_minute.setViewAdapter(adapter_minute);
			
			String time = text_time_end.getText().toString();
			int index = time.indexOf(":");
			
			String hourStr = time.substring(0, index);
			String minuteStr = time.substring(index+1, time.length());
			
			WheelHelper.setWheelCurrentItem(hourStr, Global.ARRAY_HOUR_24, wheel_hour);
			WheelHelper.setWheelCurrentItem(minuteStr, Global.ARRAY_MINUTE_ONE, wheel_minute);
		}

		showWheel(view_time);
	}
	
	/**
	 * Closes the time panel and opens the language wheel at the entry matching the current text.
	 */
	private void actionClickLanguage(){
		hideWheel(view_time);

		wheel_select.setViewAdapter(adapter_language);
		String language = text_language.getText().toString();
		
		WheelHelper.setWheelCurrentItem(language, Global.ARRAY_LANGUAGE, wheel_select);

		showWheel(view_select);
	}
	
	private void actionClickLanguageCommit(){
		hideWheel(view_select);

		// The wheel index maps back through ARRAY_LANGUAGE because adapter_language was built from
		// that same array.
		String language = Global.ARRAY_LANGUAGE[wheel_select.getCurrentItem()];
		text_language.setText(language);
	}
	
	/**
	 * Shows the height and weight editors again and closes the panel. It then rebuilds
	 * "hour:minute" from the wheel positions, using the same hour array actionClickTime chose for
	 * this clickTimeType.
	 */
	private void actionTimeCommit(){
		edit_height.setVisibility(View.VISIBLE);
		edit_weight.setVisibility(View.VISIBLE);
		
		hideWheel(view_time);
		
		String minute = Global.ARRAY_MINUTE_ONE[wheel_minute.getCurrentItem()];
		if (clickTimeType == 1){
			String hour = Global.ARRAY_HOUR_23[wheel_hour.getCurrentItem()];
			text_time_begin.setText(hour + ":" + minute);
		} else if (clickTimeType == 2){
			String hour = Global.ARRAY_HOUR_24[wheel_hour.getCurrentItem()];
			text_time_end.setText(hour + ":" + minute);
		}
	}
	
	/**
	 * isShown is false if the view or any parent is hidden; only visibility is changed, and wheel
	 * positions are left as they are.
	 */
	public static void showWheel(View view_wheel){
		if (view_wheel != null && !view_wheel.isShown()){
			view_wheel.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * The two wheels are reset to their first item only when the panel is actually being revealed.
	 */
	public static void showWheel(View view_wheel, WheelView wheel1, WheelView wheel2){
		if (view_wheel != null && !view_wheel.isShown()){
			view_wheel.setVisibility(View.VISIBLE);
			wheel1.setCurrentItem(0);
			wheel2.setCurrentItem(0);
		}
	}
	
	/**
	 * GONE also removes the panel from layout, so it takes up no space while closed.
	 */
	public static void hideWheel(View view_wheel){
		if (view_wheel != null && view_wheel.isShown()){
			view_wheel.setVisibility(View.GONE);
		}
	}
	
	/**
	 * True only when both strings are non-null and the end hour is strictly greater than the begin
	 * hour; equal hours or a range like 22 to 06 return false. Each string needs two leading
	 * digits.
	 */
	public static boolean checkDatetime(String datetime_begin, String datetime_end){
		boolean result = false;
		
		if (datetime_begin != null && datetime_end != null){
			String hour_begin = datetime_begin.substring(0, 2);
			String hour_end = datetime_end.substring(0, 2);
			
			int begin = Integer.parseInt(hour_begin);
			int end = Integer.parseInt(hour_end);
			
			if (end > begin){
				result = true;
			}
		}
		return result;
	}
	
	private void initProfileData(){
		Profile profile;
		
		String nameQuery = profile_name;
		
		profile = DatabaseProvider.queryProfile(getActivity(), nameQuery);
		
		// A stored profile fills every field. A gender other than 1 selects woman. A height or
		// weight of 0 leaves its field empty. Times are shown as the stored hour plus the first
		// minute entry.
		if (profile != null){
			System.out.println(profile.getID() + "," + profile.getName() + ", " + profile.getGender() + ", " + profile.getHeight() + ", " + profile.getWeight());
			
			String name = profile.getName();
			if (name.equalsIgnoreCase("NAME") || name.equalsIgnoreCase(this.getString(R.string.NAME))){
				text_name.setText(this.getString(R.string.NAME));
			} else{
				text_name.setText(name);
			}
			text_language.setText(profile.getLanguage());
			if (profile.getGender() == 1){
				radio_man.setChecked(true);
			} else{
				radio_woman.setChecked(true);
			}
			
			double height = profile.getHeight();
			if (height != 0){
				edit_height.setText(Global.df_1_1.format(height));
			}
			
			double weight = profile.getWeight();
			if (weight != 0){
				edit_weight.setText(Global.df_1_1.format(weight));
			}
			text_time_begin.setText(Global.df_1.format(profile.getDatetimeBegin())+":"+Global.ARRAY_MINUTE_ONE[0]);
			text_time_end.setText(Global.df_1.format(profile.getDatetimeEnd())+":"+Global.ARRAY_MINUTE_ONE[0]);
		} else{
			// With no stored profile, every field falls back to its default from string resources.
			text_name.setText(this.getString(R.string.NAME));
			text_language.setText(this.getString(R.string.English));
			radio_man.setChecked(true);
			edit_height.setText("");
			edit_weight.setText("");
			text_time_begin.setText(this.getString(R.string.value7));
			text_time_end.setText(this.getString(R.string.value10));
		}
		
		// Lists all stored profiles for logging only; nothing in the form changes.
		List<Profile> profileList = DatabaseProvider.queryProfile(getActivity());
		for (Profile test: profileList){
			System.out.println(test.getID() + "," + test.getName() + "==");
		}
	}
	
	/**
	 * Looks up the views and attaches the shared listener. It builds the wheel adapters from the
	 * Global arrays and starts the hour wheel on the begin-time list, which actionClickTime
	 * replaces as needed.
	 */
	private void initUI(View view){
		ImageView button_back = (ImageView)view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		ImageView button_save = (ImageView)view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		
		radio_man = (RadioButton)view.findViewById(R.id.radio_man);
		// Man is preselected, so gender has a value even before any stored profile is loaded.
		radio_man.setChecked(true);
		radio_woman = (RadioButton)view.findViewById(R.id.radio_woman);
		
		edit_height = (EditText)view.findViewById(R.id.edit_height);
		edit_weight = (EditText)view.findViewById(R.id.edit_weight);
		
		text_name = (TextView)view.findViewById(R.id.text_name);
		text_language = (TextView)view.findViewById(R.id.text_language);

		View view_name = view.findViewById(R.id.layout_name);
		view_name.setOnClickListener(myOnClickListener);
		
		View view_language = view.findViewById(R.id.layout_language);
		view_language.setOnClickListener(myOnClickListener);
		
		ImageView image_logo = (ImageView)view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		// wheel view language
		view_select = view.findViewById(R.id.layout_wheel_language);
			
		Button button_language_commit = (Button)view.findViewById(R.id.button_one_wheel_commit);
		button_language_commit.setOnClickListener(myOnClickListener);
			
		adapter_language = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_LANGUAGE);
		wheel_select = (WheelView)view.findViewById(R.id.wheel_wheel);
		wheel_select.setViewAdapter(adapter_language);
		
		// wheel view time begin, wheel view time end
		view_time = view.findViewById(R.id.layout_wheel_time);	
		
		Button button_time_commit = (Button)view.findViewById(R.id.button_two_wheel_commit);
		button_time_commit.setOnClickListener(myOnClickListener);
		
		adapter_hour_23 = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_23);
		adapter_hour_24 = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_HOUR_24);
		adapter_minute = new ArrayWheelAdapter<String>(getActivity(), Global.ARRAY_MINUTE_ONE);
			
		wheel_hour = (WheelView)view.findViewById(R.id.wheel_hour);
		wheel_hour.setViewAdapter(adapter_hour_23);
		wheel_minute = (WheelView)view.findViewById(R.id.wheel_minute);
		wheel_minute.setViewAdapter(adapter_minute);
		
		text_time_begin = (TextView)view.findViewById(R.id.text_date_time_begin);
		text_time_begin.setOnClickListener(myOnClickListener);
		text_time_end = (TextView)view.findViewById(R.id.text_date_time_end);
		text_time_end.setOnClickListener(myOnClickListener);
	}
}
