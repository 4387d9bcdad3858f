// Stand-in for the test engine: keeps the key data in the user's Java preferences.
package com.eviware.soapui.support.preferences;

import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

public class UserPreferences {
    private static final String KEY_DATA = "keyData";
    private final Preferences preferences = Preferences.userNodeForPackage(UserPreferences.class);

    public String getKeyData() {
        return preferences.get(KEY_DATA, null);
    }

    public void setKeyData(String keyData) throws BackingStoreException {
        preferences.put(KEY_DATA, keyData);
        preferences.flush();
    }
}
