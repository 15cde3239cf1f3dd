/*
 * Reads a whole stream into memory and parses it as one UTF-8 JSON object. It refuses, with an
 * IOException, any body longer than maxBytes, and it leaves the stream open for the caller to
 * close.
 */
package com.telverel.huilife.preview;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

/** Reads one UTF-8 JSON object from a stream, refusing bodies over a byte limit. */
final class JsonStreams {
    private JsonStreams() {}

    static JSONObject object(InputStream input, int maxBytes) throws Exception {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int read; (read = input.read(buffer)) != -1; ) {
            // The check runs before each write, so the buffer never exceeds maxBytes. With a limit
            // of 10000, the second full 8192-byte read throws because 16384 is over the limit.
            if (output.size() + read > maxBytes) throw new IOException("Reply too large");
            output.write(buffer, 0, read);
        }
        return new JSONObject(new String(output.toByteArray(), StandardCharsets.UTF_8));
    }
}
