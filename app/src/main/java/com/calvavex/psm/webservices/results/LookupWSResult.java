/*
 * Carries an array of LookupResult objects with the base fields; getResult returns null until
 * setResult is called.
 */
package com.calvavex.psm.webservices.results;

import com.calvavex.psm.models.LookupResult;

public class LookupWSResult extends BaseWSResult {
	
	private LookupResult[] mResults;
	
	public LookupResult[] getResult() {
		return mResults;
	}
	public void setResult(LookupResult[] results) {
		this.mResults = results;
	}
}
