package com.selmemex.max.been;

/**
 * Call and SMS reminder switches of a profile; a state of 0 is on.
 */
public class Remind {

	/**
	 * Both states start at 0, so a new Remind has call and SMS reminders on.
	 */
	private int callRemindState;
	private int SMSRemindState;

	public int getCallRemindState() {
		return callRemindState;
	}

	public void setCallRemindState(int callRemindState) {
		this.callRemindState = callRemindState;
	}

	public int getSMSRemindState() {
		return SMSRemindState;
	}

	public void setSMSRemindState(int SMSRemindState) {
		this.SMSRemindState = SMSRemindState;
	}
}
