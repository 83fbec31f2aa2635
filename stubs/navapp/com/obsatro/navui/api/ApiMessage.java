// Stand-in for the navigation app's UI API (not available): one message between client and navigation app.
package com.obsatro.navui.api;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Writer;

/** Holds the JSON text of one request, callback or error; on the wire it is one line. */
public class ApiMessage {

    private final String mJson;

    public ApiMessage(final String json) {
        mJson = json;
    }

    public String getJson() {
        return mJson;
    }

    /** Writes this message as one line and flushes. */
    public void writeTo(final Writer out) throws IOException {
        out.write(mJson);
        out.write('\n');
        out.flush();
    }

    /** @return the next message, or null at the end of the stream. */
    public static ApiMessage readFrom(final BufferedReader in) throws IOException {
        final String line = in.readLine();
        return line == null ? null : new ApiMessage(line);
    }
}
