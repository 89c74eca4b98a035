package com.selmemex.max.main.settings;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.helper.WheelHelper;
import com.selmemex.max.main.ActivityFragment;
import com.selmemex.max.main.MainActivity;
import com.selmemex.max.main.SettingsFragment;
import com.selmemex.max.splash.BluetoothActivity;

import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

/**
 * Daily goals of the current profile: steps, calories and sleep hours, each picked on the shared
 * one-wheel view and saved together. In the first-run flow a save ends that flow and returns to
 * the settings menu.
 */
public class SettingsGoalFragment extends Fragment {

	// The wheel values; each holds its ParserHelper default (10000, 100, 8.0).
	private static final String[] ARRAY_STEP = initArray(1000, 1000, 50, true);
	/**
	 * Runs 50 to 3000 in steps of 50 (50 + 59 * 50), and ARRAY_STEP runs 1000 to 50000 (1000 + 49
	 * * 1000).
	 */
	private static final String[] ARRAY_BURN = initArray(50, 50, 60, true);
	/**
	 * Runs 4.0 to 12.0 in half hours (4 + 16 * 0.5). A whole hour reads "8.0", the same text
	 * showGoal writes, so the wheel can find the saved value.
	 */
	private static final String[] ARRAY_SLEEP = initArray(4, 0.5, 17, false);

	/**
	 * Their text is the goal itself. actionSave parses it back, so it must stay a bare number from
	 * showGoal or a wheel array.
	 */
	private Button button_step, button_burn, button_sleep;
	private View view_wheel;
	private WheelView wheel_goal;

	/**
	 * Stays -1 without a profile. Saves then store nothing, but still toast and call onGoalUpdate.
	 */
	private int profileID = -1;

	/**
	 * Which goal opened the wheel, so actionGoalCommit knows the array and the button to write;
	 * 0 until one of them is tapped.
	 */
	private int clickGoalType = 0;//0:none,1:step,2:burn,3:sleep.

	private OnGoalUpdateListener mCallback;

	/**
	 * Implemented by the host activity: onGoalUpdate after each save (to write the target to the
	 * band), endNewStartUp when a save finishes the first-run flow.
	 */
	public interface OnGoalUpdateListener {
		public abstract void onGoalUpdate();
		public abstract void endNewStartUp();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// The host has to implement the listener; any other activity fails here on attach.
			mCallback = (OnGoalUpdateListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnGoalUpdateListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_settings_goal, container, false);
		this.profileID = BluetoothActivity.initProfileID(getActivity());
		initUI(view);
		initGoal();
		return view;
	}

	/** Whole numbers as "100", the others as Double.toString gives them ("8.5"), as actionSave parses them. */
	private static String[] initArray(double first, double step, int count, boolean whole) {
		String[] array = new String[count];
		for (int i = 0; i < count; i++) {
			double value = first + i * step;
			array[i] = whole ? String.valueOf((int) value) : String.valueOf(value);
		}
		return array;
	}

	/**
	 * Upserts the three goals shown on the buttons for the profile, then tells the activity; a
	 * first-run save also ends that flow and goes back to the settings menu.
	 */
	private void actionSave() {
		Goal goal = new Goal();
		goal.setStep(Integer.parseInt(button_step.getText().toString()));
		goal.setBurn(Integer.parseInt(button_burn.getText().toString()));
		goal.setSleep(Double.parseDouble(button_sleep.getText().toString()));

		if (profileID != -1) {
			// Looked up first so each profile keeps a single goal row: the first save inserts it,
			// later saves update it.
			Goal temp = DatabaseProvider.queryGoal(getActivity(), profileID);
			if (temp == null) {
				DatabaseProvider.insertGoal(getActivity(), profileID, goal);
			} else {
				DatabaseProvider.updateGoal(getActivity(), profileID, goal);
			}
		}

		Toast.makeText(getActivity(), getString(R.string.Save_succeeded), Toast.LENGTH_SHORT).show();
		mCallback.onGoalUpdate();

		// In the first-run flow the activity is told before this page leaves, so endNewStartUp
		// runs while the fragment is still attached.
		if (MainActivity.getIsNewStartup()) {
			mCallback.endNewStartUp();
			SettingsFragment.actionBack(getActivity(), this);
		}
	}

	/** After the notice, the default goals are shown and saved. */
	private void actionResetAll() {
		new AlertDialog.Builder(getActivity()).setTitle(R.string.Notice).setMessage(getString(R.string.notice_reset))
		.setPositiveButton(R.string.Commit, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				// The defaults go onto the buttons first because actionSave reads the goals from
				// the buttons.
				showGoal(ParserHelper.DEFAULT_GOAL, ParserHelper.DEFAULT_GOAL_BURN, ParserHelper.DEFAULT_GOAL_SLEEP);
				actionSave();
			}
		})
		.setNegativeButton(R.string.Cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			}
		}).show();
	}

	//actions about WheelView
	private void actionClickGoal(int type) {
		// Set before getGoalArray and getGoalButton, which both read it.
		clickGoalType = type;
		String[] array = getGoalArray();
		// The three goals share one wheel, so every opening swaps in that goal's values.
		wheel_goal.setViewAdapter(new ArrayWheelAdapter<String>(getActivity(), array));
		// Matches the button text against the array entries, so "8.0" and "8" are not the same
		// entry.
		WheelHelper.setWheelCurrentItem(getGoalButton().getText().toString(), array, wheel_goal);
		SettingsProfileFragment.showWheel(view_wheel);
	}

	private void actionGoalCommit() {
		SettingsProfileFragment.hideWheel(view_wheel);
		// With clickGoalType still 0 the wheel closes and no goal changes.
		if (clickGoalType != 0) {
			// The wheel index points into the array set when the wheel opened, since clickGoalType
			// is unchanged since then.
			getGoalButton().setText(getGoalArray()[wheel_goal.getCurrentItem()]);
		}
	}

	private String[] getGoalArray() {
		// Any type other than 1 or 2 falls through to sleep.
		return clickGoalType == 1 ? ARRAY_STEP : clickGoalType == 2 ? ARRAY_BURN : ARRAY_SLEEP;
	}

	private Button getGoalButton() {
		return clickGoalType == 1 ? button_step : clickGoalType == 2 ? button_burn : button_sleep;
	}

	//initUI
	private void showGoal(int step, int burn, double sleep) {
		button_step.setText(String.valueOf(step));
		button_burn.setText(String.valueOf(burn));
		// String.valueOf(double) gives "8.0" or "8.5", the form of ARRAY_SLEEP.
		button_sleep.setText(String.valueOf(sleep));
	}

	private void initGoal() {
		// Without a profile the database is not asked.
		Goal goal = profileID != -1 ? DatabaseProvider.queryGoal(getActivity(), profileID) : null;
		if (goal != null) {
			showGoal(goal.getStep(), goal.getBurn(), goal.getSleep());
		} else {
			// Nothing saved yet: the defaults the band gets without a goal.
			showGoal(ParserHelper.DEFAULT_GOAL, ParserHelper.DEFAULT_GOAL_BURN, ParserHelper.DEFAULT_GOAL_SLEEP);
		}
	}

	private void initUI(View view) {
		// Loaded once per view and shared by every label and button below.
		Typeface face = Typeface.createFromAsset(getActivity().getAssets(),
				"fonts/EurostileExtended-Roman-DTC.ttf");

		// back & save
		ImageView button_back = (ImageView) view.findViewById(R.id.button_back);
		button_back.setOnClickListener(myOnClickListener);

		ImageView button_save = (ImageView) view.findViewById(R.id.button_save);
		button_save.setOnClickListener(myOnClickListener);

		// logo
		ImageView image_logo = (ImageView) view.findViewById(R.id.image_title_logo);
		image_logo.setOnClickListener(myOnClickListener);

		int[] labels = { R.id.text_title, R.id.text_set_goals, R.id.text_label_step, R.id.text_label_burn,
				R.id.text_label_sleep, R.id.text_reset_introduction_1, R.id.text_reset_introduction_2 };
		for (int id : labels) {
			((TextView) view.findViewById(id)).setTypeface(face);
		}

		button_step = (Button) view.findViewById(R.id.button_step);
		button_step.setTypeface(face);
		button_step.setOnClickListener(myOnClickListener);

		button_burn = (Button) view.findViewById(R.id.button_burn);
		button_burn.setTypeface(face);
		button_burn.setOnClickListener(myOnClickListener);

		button_sleep = (Button) view.findViewById(R.id.button_sleep);
		button_sleep.setTypeface(face);
		button_sleep.setOnClickListener(myOnClickListener);

		Button button_reset_all = (Button) view.findViewById(R.id.button_reset_all);
		button_reset_all.setTypeface(face);
		button_reset_all.setOnClickListener(myOnClickListener);

		//init WheelView: its adapter follows the goal that opens it
		view_wheel = view.findViewById(R.id.layout_wheel_goal);
		wheel_goal = (WheelView) view.findViewById(R.id.wheel_wheel);

		Button button_goal_commit = (Button) view.findViewById(R.id.button_one_wheel_commit);
		button_goal_commit.setOnClickListener(myOnClickListener);
	}

	//listener
	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.button_back:
				SettingsFragment.actionBack(getActivity(), SettingsGoalFragment.this);
				break;
			case R.id.button_save:
				actionSave();
				break;
			case R.id.button_reset_all:
				actionResetAll();
				break;
			case R.id.button_step:
				actionClickGoal(1);
				break;
			case R.id.button_burn:
				actionClickGoal(2);
				break;
			case R.id.button_sleep:
				actionClickGoal(3);
				break;
			case R.id.button_one_wheel_commit:
				actionGoalCommit();
				break;
			default:
				break;
			}
		}
	};
}
