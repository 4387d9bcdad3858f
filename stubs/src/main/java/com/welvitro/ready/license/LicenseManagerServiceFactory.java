// Stand-in, licence library: no licence server can be reached, so every licence is refused.
// A test that needs one binds its own factory in its own Guice module.
package com.welvitro.ready.license;

import com.welvitro.ready.core.ReadyApiCoreModule;
import com.welvitro.ready.license.api.LicenseManagerService;
import com.welvitro.ready.license.events.LicenseLostMessage;
import com.welvitro.ready.license.protection.LicensedModule;

public class LicenseManagerServiceFactory {
    private static final LicenseManagerService REFUSING = new LicenseManagerService() {
        @Override
        public LicenseInfo getLicenseInfo() {
            return null;
        }

        @Override
        public void runtimeExpiration() {
            ReadyApiCoreModule.getEventBus().postAsync(new LicenseLostMessage());
        }
    };

    public LicenseManagerService getLicenseManagerServiceForModule(LicensedModule module) {
        return REFUSING;
    }
}
