/*
 * Carries a JSONArray of lookup types; it starts as an empty array, and the setter replaces that
 * reference with the one given.
 */
package com.calvavex.psm.webservices.results;

import org.json.JSONArray;

public class LookupTypeListWSResult extends BaseWSResult {
	
		public JSONArray lookupTypeList = new JSONArray();
		
		public void setLookupTypeList(JSONArray list) {
			this.lookupTypeList = list;
		}
		
		public JSONArray getLookupTypeList() {
			return this.lookupTypeList;
		}

}
