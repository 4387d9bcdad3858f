// Stand-in for the test engine: its Guice module, which binds nothing.
package com.eviware.soapui;

import com.google.inject.AbstractModule;

public class SoapUICoreModule extends AbstractModule {
}
