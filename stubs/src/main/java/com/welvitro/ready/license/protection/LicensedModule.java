// Stand-in, licence library: the licensed products.
package com.welvitro.ready.license.protection;

public enum LicensedModule {
    ReadyAPIServer
}
