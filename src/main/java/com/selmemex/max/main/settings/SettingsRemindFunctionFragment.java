/*
 * Lets the user turn call and SMS reminders on or off for the current profile, stored in the
 * database under its profile ID. onCreateView gets that ID from BluetoothActivity.initProfileID,
 * builds the views and loads the saved state into the toggles. Save writes the toggles back, shows
 * a toast, broadcasts and returns to the settings list.
 */
package com.selmemex.max.main.settings;

import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Remind;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

public class SettingsRemindFunctionFragment extends Fragment {
	
	private ToggleButton button_call_switch;
	private ToggleButton button_sms_switch;

	/**
	 * Stays -1 when there is no current profile; then neither loading nor saving touches the
	 * database.
	 */
	private int profileID = -1;

	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
		View view = inflater.inflate(R.layout.fragment_settings_remind, container, false);
		
		profileID = BluetoothActivity.initProfileID(getActivity());
		
		initUI(view);
		initRemind();
		
		return view;
	}
	
	private View.OnClickListener myOnClickListener = new View.OnClickListener(){
		
		@Override
		public void onClick(View v){

			switch(v.getId()){
			case R.id.image_title_logo :
				ActivityFragment.actionClickLogo(getActivity());
				break;
				
			case R.id.button_back :
				actionBack();
				break;
				
			case R.id.button_save :
				actionSave();
				// Returns after saving even when nothing was stored because profileID is -1.
				actionBack();
				break;
			
			default: break;
			}
		}
	};
	
	private void actionBack(){
		SettingsFragment.actionBack(getActivity(), this);
	}

	private void actionSave(){
		Remind remind = new Remind();
		// The stored value is inverted relative to the toggle: checked saves 0 and unchecked saves
		// 1. initRemind reads it back with the same mapping.
		if (button_call_switch.isChecked()){
			remind.setCallRemindState(0);
		} else{
			remind.setCallRemindState(1);
		}
		
		if (button_sms_switch.isChecked()){
			remind.setSMSRemindState(0);
		} else{
			remind.setSMSRemindState(1);
		}
		
		// Inserts a row for this profile ID or updates the existing one; the toast and broadcast
		// happen only on this path.
		if (profileID != -1){
			Remind temp = DatabaseProvider.queryRemind(getActivity(), profileID);
			if (temp == null){
				DatabaseProvider.insertRemind(getActivity(), profileID, remind);
			} else{
				DatabaseProvider.updateRemind(getActivity(), profileID, remind);
			}
			
			Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
			
			Intent intent = new Intent("ACTION_SET_REMIND_SUCCESS");
			getActivity().sendBroadcast(intent);
		}
	}
	
	/**
	 * With no stored row, both toggles are switched off; with no profile ID, they keep their
	 * layout defaults.
	 */
	private void initRemind(){
		if (profileID != -1){
			Remind remind = DatabaseProvider.queryRemind(getActivity(), profileID);
			
			if (remind != null){
				int callState = remind.getCallRemindState();
				if (callState == 0){
					button_call_switch.setChecked(true);

				} else{
					button_call_switch.setChecked(false);
				}
				
				int smsState = remind.getSMSRemindState();
				if (smsState == 0){
					button_sms_switch.setChecked(true);

				} else{
					button_sms_switch.setChecked(false);
				}
			} else{
				button_call_switch.setChecked(false);
				button_sms_switch.setChecked(false);
			}
		}
	}
	
	private void initUI(View view){

		ImageView button_back = (ImageView)view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);
		
		ImageView button_save = (ImageView)view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);
		
		ImageView image_logo = (ImageView)view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);
		
		button_call_switch = (ToggleButton)view.findViewById(R.id.button_call_switch);
		button_sms_switch = (ToggleButton)view.findViewById(R.id.button_message_switch);
	}
}
