// Stand-in, licence library: the licence of one module.
package com.welvitro.ready.license.api;

import com.welvitro.ready.license.LicenseInfo;

public interface LicenseManagerService {
    /** The licence in force, or null when there is none. */
    LicenseInfo getLicenseInfo();

    /** Checks the licence at run time; tells the event bus when it is lost. */
    void runtimeExpiration();
}
