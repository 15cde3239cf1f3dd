/*
 * Stores a JSON poster catalog in the app's no-backup files directory as public-posters.json, and
 * both methods share that file name and an 8,000,000-byte limit. save keeps only the posters,
 * hiddenIDs and serverTime keys and writes them through AtomicFile, and read parses the file back
 * and requires a posters array.
 */
package com.telverel.huilife.preview;

import android.content.Context;
import android.util.AtomicFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 公开海报目录保存为应用私有、不参与备份的文件。
 */
final class PublicPosters {
    static JSONObject read(Context context) throws Exception {
        try (InputStream input = new FileInputStream(new File(context.getNoBackupFilesDir(), "public-posters.json"))) {
            // The same 8,000,000 figure that save enforces is passed to the parser, and
            // getJSONArray throws when posters is absent or not an array, so such a file fails the
            // read instead of being returned.
            JSONObject value = JsonStreams.object(input, 8_000_000);
            value.getJSONArray("posters");
            return value;
        }
    }

    static void save(Context context, JSONObject payload) throws Exception {
        // A missing posters array throws before anything is written, a missing hiddenIDs becomes
        // an empty array, and a missing serverTime becomes the empty string from optString.
        JSONObject storage = new JSONObject()
                .put("posters", payload.getJSONArray("posters"))
                .put("hiddenIDs", payload.optJSONArray("hiddenIDs") == null ? new JSONArray() : payload.optJSONArray("hiddenIDs"))
                .put("serverTime", payload.optString("serverTime"));
        byte[] bytes = storage.toString().getBytes(StandardCharsets.UTF_8);
        // The limit is measured in UTF-8 bytes, not characters, so a catalog of exactly 8,000,000
        // bytes is still written.
        if (bytes.length > 8_000_000) throw new IOException("Catalog too large");
        AtomicFile output = new AtomicFile(new File(context.getNoBackupFilesDir(), "public-posters.json"));
        FileOutputStream stream = output.startWrite();
        try {
            stream.write(bytes);
            output.finishWrite(stream);
        } catch (Exception error) {
            // failWrite drops the partial write so the previously committed file stays readable,
            // and the error is rethrown to the caller.
            output.failWrite(stream);
            throw error;
        }
    }
}
