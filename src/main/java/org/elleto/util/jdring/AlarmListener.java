package org.elleto.util.jdring;

/**
 * The listener interface for receiving alarm events.
 */
public interface AlarmListener {

	/**
	 * Handle alarm.
	 * 
	 * @param alarm
	 *            the alarm
	 */
	public void handleAlarm(AlarmEntry alarm);

}
