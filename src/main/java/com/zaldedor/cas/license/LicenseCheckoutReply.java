/*
 * Carries the result of a license check: a state code and a day count, which the one-argument
 * constructor sets to -1 to mean no count.
 */
package com.zaldedor.cas.license;

public class LicenseCheckoutReply {
	int state;
	int numberOfDays;
	
	public LicenseCheckoutReply(int state) {
		this.state = state;
		numberOfDays = -1;
	}
	
	public LicenseCheckoutReply(int state, int numberOfDays) {
		this.state = state;
		this.numberOfDays = numberOfDays;
	}

	public int getState() {
		return state;
	}

	public int getNumberOfDays() {
		return numberOfDays;
	}
}
