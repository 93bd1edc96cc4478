/*
 * Adds a token string to the base result fields; null until setToken.
 */
package com.calvavex.psm.webservices.results;

public class AuthenticationWSResult extends BaseWSResult {
    private String Token;

    public String getToken() {
        return Token;
    }

    public void setToken(String token) {
        this.Token = token;
    }
}
