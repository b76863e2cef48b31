/*
 * Rebuilds a file's bytes on every call from config.files[name] and gives null when either is
 * missing; text and zip contents are UTF-8, and every text line gets a newline, so ["a","b"] gives
 * "a\nb\n".
 */
package stub.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the server stand-in: the files it serves for download, made from their description in the data
 * file: "text" (the file's lines), "zip" (entry name -> text: a game's OBB is a zip) or "size" (that many
 * bytes of a repeating pattern, for large files).
 */
final class Files {

    private Files() {
    }

    static byte[] content(JsonObject config, String name) {
        JsonObject files = config.getAsJsonObject("files");
        if (files == null || !files.has(name)) {
            return null;
        }
        JsonObject file = files.getAsJsonObject(name);
        if (file.has("text")) {
            StringBuilder text = new StringBuilder();
            for (JsonElement line : file.getAsJsonArray("text")) {
                text.append(line.getAsString()).append('\n');
            }
            return text.toString().getBytes(StandardCharsets.UTF_8);
        }
        if (file.has("zip")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(out)) {
                for (Map.Entry<String, JsonElement> entry : file.getAsJsonObject("zip").entrySet()) {
                    zip.putNextEntry(new ZipEntry(entry.getKey()));
                    zip.write(entry.getValue().getAsString().getBytes(StandardCharsets.UTF_8));
                    zip.closeEntry();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            return out.toByteArray();
        }
        byte[] bytes = new byte[file.get("size").getAsInt()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 31 + name.length());
        }
        return bytes;
    }
}
