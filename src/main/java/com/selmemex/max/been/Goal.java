package com.selmemex.max.been;

/**
 * Daily goals of a profile: steps, calories (kcal) and sleep hours.
 */
public class Goal {

	private int step;
	/**
	 * Whole kilocalories, stored as INTEGER. Sleep keeps fractions of an hour as REAL.
	 */
	private int burn;
	private double sleep;

	public int getStep() {
		return step;
	}

	public void setStep(int step) {
		this.step = step;
	}

	public int getBurn() {
		return burn;
	}

	public void setBurn(int burn) {
		this.burn = burn;
	}

	public double getSleep() {
		return sleep;
	}

	public void setSleep(double sleep) {
		this.sleep = sleep;
	}
}
