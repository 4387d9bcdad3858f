// Stand-in, database library: an empty Guice module; nothing here uses a database.
package com.welvitro.ready.db;

import com.google.inject.AbstractModule;

public class DbModule extends AbstractModule {
}
