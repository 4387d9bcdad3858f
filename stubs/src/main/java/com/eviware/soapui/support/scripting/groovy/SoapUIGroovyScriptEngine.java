// Stand-in for the test engine: there is no script engine here, so nothing is ever compiling.
package com.eviware.soapui.support.scripting.groovy;

public final class SoapUIGroovyScriptEngine {
    private SoapUIGroovyScriptEngine() {
    }

    public static boolean isCompiling() {
        return false;
    }
}
