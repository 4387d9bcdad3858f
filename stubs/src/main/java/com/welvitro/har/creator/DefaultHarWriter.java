// Stand-in, HAR library: writes {"log": ...} as JSON with Jackson.
package com.welvitro.har.creator;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.welvitro.har.model.HarLog;
import com.welvitro.har.model.HarLogRoot;

import java.io.File;
import java.io.IOException;

public class DefaultHarWriter implements HarWriter {
    private static final ObjectMapper MAPPER = new ObjectMapper()
            .setSerializationInclusion(JsonInclude.Include.NON_NULL)
            .enable(SerializationFeature.INDENT_OUTPUT);

    @Override
    public void writeHarLogToFile(HarLog log, File file) throws IOException {
        MAPPER.writeValue(file, new HarLogRoot(log));
    }
}
