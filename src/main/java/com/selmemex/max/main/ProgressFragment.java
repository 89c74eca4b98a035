package com.selmemex.max.main;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.selmemex.joyfit_40.R;
import com.selmemex.max.been.Goal;
import com.selmemex.max.been.HistoryDay;
import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;
import com.selmemex.max.helper.CalendarHelper;
import com.selmemex.max.helper.ParserHelper;
import com.selmemex.max.splash.BluetoothActivity;
import com.selmemex.max.view.GoalProgressbar;

import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.List;

/**
 * Today's steps, calories and sleep hours against the profile's goals, one ring each. Tapping a
 * measure opens the Activity tab on it.
 */
public class ProgressFragment extends Fragment {

	/**
	 * Kept so showMeasure can find the rings and labels.
	 */
	private View view;

	private View.OnClickListener myOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.image_title_logo:
				ActivityFragment.actionClickLogo(getActivity());
				break;
			case R.id.layout_circle_big:
				actionClickMeasure(ActivityFragment.TAB_STEPS);
				break;
			case R.id.layout_one_circle:
				actionClickMeasure(ActivityFragment.TAB_BURN);
				break;
			case R.id.layout_two_circle:
				actionClickMeasure(ActivityFragment.TAB_SLEEP);
				break;
			}
		}
	};

	private BroadcastReceiver myBroadcastReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any sync reloads today, whatever day it brought.
			showToday();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		view = inflater.inflate(R.layout.fragment_progress, container, false);

		initUI();
		showToday();

		// The receiver lives as long as the view, so data synced while another tab shows is
		// already on screen when the user comes back.
		IntentFilter f = new IntentFilter("ACTION_RECEIVE_HISTORY_DATA");
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			getActivity().registerReceiver(myBroadcastReceiver, f, Context.RECEIVER_NOT_EXPORTED);
		} else {
			getActivity().registerReceiver(myBroadcastReceiver, f);
		}
		return view;
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// The goals may have been changed on the settings pages meanwhile.
		if (!hidden) {
			showToday();
		}
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Pairs with the registration in onCreateView.
		getActivity().unregisterReceiver(myBroadcastReceiver);
	}

	private void initUI() {
		view.findViewById(R.id.image_title_logo).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.layout_circle_big).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.layout_one_circle).setOnClickListener(myOnClickListener);
		view.findViewById(R.id.layout_two_circle).setOnClickListener(myOnClickListener);
	}

	/**
	 * MainActivity opens the Activity tab and sends the tab action on to ActivityFragment.
	 */
	private void actionClickMeasure(String tab) {
		Intent intent = new Intent("ACTION_SHOW_ACTIVITY");
		// ActivityFragment reads this extra's value as one of its tab actions.
		intent.putExtra("KEY_TAB", tab);
		getActivity().sendBroadcast(intent);
	}

	private void showToday() {
		Context context = getActivity();
		int profileID = BluetoothActivity.initProfileID(context);
		Calendar today = CalendarHelper.getToday();

		int step = 0;
		double burn = 0;
		int sleep = 0;
		List<HistoryHour> hours = DatabaseProvider.queryHistoryHourOfDay(context, profileID, today);
		// Hourly rows win; the day row is read only when today has no hourly rows.
		if (!hours.isEmpty()) {
			for (HistoryHour hour : hours) {
				step += hour.getStep();
				burn += hour.getBurn();
				// An hour with a sleep grade is an hour asleep.
				if (hour.getSleepGrade() > 0) {
					sleep++;
				}
			}
		} else {
			// The audio-jack sync saves only a row for the whole day.
			HistoryDay day = DatabaseProvider.queryHistoryDate(context, profileID, today);
			if (day != null) {
				step = day.getStep();
				burn = day.getBurn();
				// A day row counts sleep as deep plus light hours.
				sleep = day.getDeepSleepHour() + day.getLightSleepHour();
			}
		}

		int goalStep = ParserHelper.DEFAULT_GOAL;
		int goalBurn = ParserHelper.DEFAULT_GOAL_BURN;
		double goalSleep = ParserHelper.DEFAULT_GOAL_SLEEP;
		Goal goal = DatabaseProvider.queryGoal(context, profileID);
		// A saved goal replaces all three defaults at once.
		if (goal != null) {
			goalStep = goal.getStep();
			goalBurn = goal.getBurn();
			goalSleep = goal.getSleep();
		}

		showMeasure(R.id.progress_step, R.id.text_value_steps, R.id.text_label_step_daily,
				String.valueOf(step), step, goalStep, getString(R.string.steps));
		showMeasure(R.id.progress_goal, R.id.text_value_burn, R.id.text_label_burn_daily,
				Global.df_1_1.format(burn), burn, goalBurn, getString(R.string.kcals));
		showMeasure(R.id.progress_sleep, R.id.text_value_sleep, R.id.text_label_sleep_daily,
				String.valueOf(sleep), sleep, goalSleep, getString(R.string.hours));
	}

	/**
	 * Shows a measure's value, its ring, and its percent of the goal with the goal, as in
	 * "45% / 10000 steps".
	 */
	private void showMeasure(int progressId, int valueId, int labelId, String valueText,
			double value, double goal, String unit) {
		// The percent is cut toward zero: 4567 of 10000 gives 45. A value above the goal gives
		// more than 100.
		int percent = (int) (value * 100 / goal);
		((GoalProgressbar) view.findViewById(progressId)).setProgress(percent);
		((TextView) view.findViewById(valueId)).setText(valueText);
		((TextView) view.findViewById(labelId)).setText(percent + "% / "
				+ new DecimalFormat("0.#").format(goal) + " " + unit);
	}
}
