// Stand-in for the test engine: properties handed to a runner.
package com.eviware.soapui.support.types;

import java.util.HashMap;

public class StringToObjectMap extends HashMap<String, Object> {
}
