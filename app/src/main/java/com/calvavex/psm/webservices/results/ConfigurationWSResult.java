/*
 * Carries a SettingsCollection with the base result fields; getSettingsCollection returns null
 * until the setter has been called.
 */
package com.calvavex.psm.webservices.results;

import com.calvavex.psm.models.settings.SettingsCollection;

public class ConfigurationWSResult extends BaseWSResult {
    private SettingsCollection mSettingsCollection;

    public SettingsCollection getSettingsCollection() {
        return mSettingsCollection;
    }

    public void setSettingsCollection(SettingsCollection mSettingsCollection) {
        this.mSettingsCollection = mSettingsCollection;
    }
}
