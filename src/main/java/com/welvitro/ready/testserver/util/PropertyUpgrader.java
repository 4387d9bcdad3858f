/*
 * Merges the bundled default server properties into the user's properties file. Each default key
 * whose name appears nowhere in the file's text is added with the default's value, comment, blank
 * lines before it and separator. The file is then rewritten through its layout, so existing
 * entries and comments are kept. Keys starting with server.port. are skipped. A configuration or
 * I/O error prints a stack trace instead of propagating.
 */
package com.welvitro.ready.testserver.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.Iterator;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.apache.commons.configuration.PropertiesConfigurationLayout;
import org.apache.commons.io.FileUtils;

public class PropertyUpgrader {
    public static void upgradePropertyFile(File propertyFile) {
        try (InputStreamReader defaultsReader = new InputStreamReader(PropertyUpgrader.class.getResource("/ready-api-testserver.properties").openStream())) {
            PropertiesConfiguration propertiesIn = new PropertiesConfiguration();
            PropertiesConfigurationLayout layoutIn = new PropertiesConfigurationLayout(propertiesIn);
            layoutIn.load(defaultsReader);
            String readyapiPropertiesString = FileUtils.readFileToString(propertyFile);
            PropertiesConfiguration propertiesInUser = new PropertiesConfiguration();
            PropertiesConfigurationLayout layoutInUser = new PropertiesConfigurationLayout(propertiesInUser);
            // The user file is parsed from the text already read, so the same string serves both
            // the layout and the presence check below.
            layoutInUser.load(new StringReader(readyapiPropertiesString));
            Iterator<String> keys = propertiesIn.getKeys();
            while (keys.hasNext()) {
                String key = keys.next();
                if (key.startsWith("server.port.")) {
                    // server port properties are never copied
                    continue;
                }
                // Any mention of the key in the text counts as present, including one inside a
                // comment or as part of a longer key, and then the key is not added.
                if (!readyapiPropertiesString.contains(key)) {
                    propertiesInUser.addProperty(key, propertiesIn.getProperty(key));
                    layoutInUser.setComment(key, layoutIn.getComment(key));
                    layoutInUser.setBlancLinesBefore(key, layoutIn.getBlancLinesBefore(key));
                    layoutInUser.setSeparator(key, layoutIn.getSeparator(key));
                }
            }
            try (FileWriter writer = new FileWriter(propertyFile)) {
                layoutInUser.save(writer);
            }
        } catch (ConfigurationException | IOException e) {
            e.printStackTrace();
        }
    }

}
