// Stand-in for the test engine: the result of a step that sent a request.
package com.eviware.soapui.model.testsuite;

import com.eviware.soapui.model.iface.MessageExchange;

public interface MessageExchangeTestStepResult extends TestStepResult {
    MessageExchange[] getMessageExchanges();
}
