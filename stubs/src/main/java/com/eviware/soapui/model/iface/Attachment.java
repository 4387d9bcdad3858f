// Stand-in for the test engine: a file sent along with a request.
package com.eviware.soapui.model.iface;

public interface Attachment {
    String getName();

    // The file the attachment is read from, unless it is cached in the project.
    String getUrl();

    String getContentID();

    String getContentType();

    boolean isCached();
}
