package com.renralia.vg.integrity;

/**
 * The result of a check, as the game reads it.
 */
public class CheckResult {
	public String code;
	public String detail;
	public boolean caution;
	public String time;
}
