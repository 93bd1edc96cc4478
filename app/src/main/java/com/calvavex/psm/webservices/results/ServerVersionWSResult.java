/*
 * Carries the server version string with the base result fields; it is null until setServerVersion
 * is called.
 */
package com.calvavex.psm.webservices.results;

public class ServerVersionWSResult extends BaseWSResult {
    private String ServerVersion;

    public String getServerVersion() {
        return ServerVersion;
    }

    public void setServerVersion(String serverVersion) {
        this.ServerVersion = serverVersion;
    }
}
