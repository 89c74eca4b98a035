package com.selmemex.max.helper;

import android.content.Context;
import android.content.SharedPreferences;

import com.selmemex.max.been.HistoryHour;
import com.selmemex.max.been.Profile;
import com.selmemex.max.database.DatabaseProvider;
import com.selmemex.max.global.Global;

import java.util.List;

/**
 * Step length, calories and the band's language mark.
 */
public class CalculateHelper {

	/** Step length in cm: 0.45 of the height, so 175 cm walks 78.75 cm a step. */
	public static double calculateStepDistance(double height) {
		// Height is in cm, so the step length is in cm too.
		return height * 0.45;
	}

	/**
	 * Walking calories in kcal: about 1.036 kcal for each kg of weight and km walked. The distance is the
	 * steps times the step length; the rule is the same for both genders.
	 */
	public static double calculateBurn(int gender, double height, double weight, int steps) {
		// Dividing by 100000 turns cm into km: 10000 steps at 175 cm is 10000 * 78.75 / 100000 =
		// 7.875 km.
		double km = steps * calculateStepDistance(height) / 100000;
		// At 70 kg that walk is 70 * 7.875 * 1.036, about 571.1 kcal.
		return weight * km * 1.036;
	}

	/** Sets each hour's calories from its steps and the current profile's figures (defaults when unset). */
	public static List<HistoryHour> calculateAllBurn(Context context, List<HistoryHour> historyHourList) {
		// The profile is looked up by the name saved under KEY_PROFILE_NAME, or "NAME" when none
		// is saved.
		SharedPreferences mPrefs = context.getSharedPreferences("KEY_WRISTBAND", Context.MODE_PRIVATE);
		String name = mPrefs.getString("KEY_PROFILE_NAME", "NAME");

		int gender = ParserHelper.DEFAULT_GENDER;
		double height = ParserHelper.DEFAULT_HEIGHT;
		double weight = ParserHelper.DEFAULT_WEIGHT;
		Profile profile = DatabaseProvider.queryProfile(context, name);
		if (profile != null) {
			gender = profile.getGender();
			// A height or weight of 0 counts as unset, as in ParserHelper.
			if (profile.getHeight() != 0) {
				height = profile.getHeight();
			}
			if (profile.getWeight() != 0) {
				weight = profile.getWeight();
			}
		}

		// The list's own items are changed and the same list is returned; an empty list comes back
		// as it was.
		for (HistoryHour historyHour : historyHourList) {
			historyHour.setBurn(calculateBurn(gender, height, weight, historyHour.getStep()));
		}
		return historyHourList;
	}

	/** The band's mark for a language: its position in Global.ARRAY_LANGUAGE plus one, 0x01 when unknown. */
	public static byte getLanguageMark(Context context, String language) {
		for (int i = 0; i < Global.ARRAY_LANGUAGE.length; i++) {
			if (Global.ARRAY_LANGUAGE[i].equals(language)) {
				return (byte) (i + 1);
			}
		}
		// An unknown language gets the same mark as the first entry of Global.ARRAY_LANGUAGE.
		return 0x01;
	}
}
