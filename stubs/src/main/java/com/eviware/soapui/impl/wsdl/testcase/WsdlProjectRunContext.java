// Stand-in for the test engine: the context of a project run.
package com.eviware.soapui.impl.wsdl.testcase;

import java.util.Map;

public class WsdlProjectRunContext extends WsdlTestRunContext {
    public WsdlProjectRunContext(Map<String, Object> properties) {
        super(null, properties);
    }
}
