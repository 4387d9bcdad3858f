/*
 * Mutable holder that pairs a target name with a string-to-string property map; both are filled
 * only through setters and start as null.
 */
package com.welvitro.ready.testserver.model;

import java.util.Map;

public class Parameters {

	private String targetName;
	private Map<String, String> properties;

	public String getTargetName() {
		return targetName;
	}

	public void setTargetName(String targetName) {
		this.targetName = targetName;
	}

	public Map<String, String> getProperties() {
		return properties;
	}

	public void setProperties(Map<String, String> properties) {
		this.properties = properties;
	}
}
