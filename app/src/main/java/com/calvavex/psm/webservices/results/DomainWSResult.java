package com.calvavex.psm.webservices.results;

/**
 * Data class for Result render from DomainWS request
 */
public class DomainWSResult extends BaseWSResult {

    /**
     * Adds nothing beyond the base status fields.
     */
    public DomainWSResult() {
        super();
    }
}
