// Stand-in for the test engine: something that frees what a run held.
package com.eviware.soapui.model;

public interface Releasable {
    void release();
}
