// Stand-in for the test engine: the (empty) stored form of REST parameters.
package com.eviware.soapui.config;

public class RestParametersConfig {
    public static final class Factory {
        private Factory() {
        }

        public static RestParametersConfig newInstance() {
            return new RestParametersConfig();
        }
    }
}
