package org.elleto.util.jdring;

/**
 * The Class PastDateException.
 * 
 * 指定的Alarm时间是在今天之前。
 */
public class PastDateException extends Exception {
	/**
	 * This is thrown when the requested alarm time is already in the past.
	 */
	private static final long serialVersionUID = 1239198189229386001L;
}
