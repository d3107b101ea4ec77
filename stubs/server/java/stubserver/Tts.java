// Stand-in for the cloud TTS host (api.tgenie.cn, reached over TLS): speaks the text with Debian's espeak-ng.
package stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.concurrent.TimeUnit;

final class Tts {
    private Tts() {
    }

    /**
     * Answers CloudTTS's POST {"type":"url","dialog":{..},"tts":{"text":..}} with {status, json} in the
     * shape TTSResponse reads: result.tts.url points at the WAV file made by espeak-ng on this server.
     */
    static synchronized Object[] answer(File dir, StubServer.Req r) {
        String text;
        try {
            JsonObject body = JsonParser.parseString(new String(r.body, StandardCharsets.UTF_8)).getAsJsonObject();
            text = body.getAsJsonObject("tts").get("text").getAsString().trim();
        } catch (RuntimeException e) {
            return failure(400, "bad TTS request: " + e.getMessage());
        }
        if (text.isEmpty()) return failure(400, "empty text");
        try {
            String name = new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))).toString(16) + ".wav";
            File out = new File(dir, "tts/" + name);
            if (!out.isFile()) {
                out.getParentFile().mkdirs();
                File tmp = new File(out.getPath() + ".tmp");
                Process p;
                try {
                    p = new ProcessBuilder("espeak-ng", "-v", "zh", "-w", tmp.getPath(), "--stdin").redirectErrorStream(true).start();
                } catch (IOException e) {
                    return failure(500, "espeak-ng is not installed (apt-get install espeak-ng): " + e.getMessage());
                }
                try (OutputStream in = p.getOutputStream()) {
                    in.write(text.getBytes(StandardCharsets.UTF_8));
                }
                String log = new String(StubServer.readAll(p.getInputStream()), StandardCharsets.UTF_8);
                if (!p.waitFor(60, TimeUnit.SECONDS) || p.exitValue() != 0 || !tmp.isFile() || !tmp.renameTo(out)) {
                    p.destroy();
                    return failure(500, "espeak-ng failed: " + log.trim());
                }
            }
            String url = StubServer.BASE + "/tts/" + name;
            StubServer.log("TTS \"" + text + "\" -> " + url);
            JsonObject tts = new JsonObject();
            tts.addProperty("tts", text);
            tts.addProperty("url", url);
            JsonObject context = new JsonObject();
            context.addProperty("recordId", name.substring(0, 16));
            context.addProperty("session", "stub");
            JsonObject result = new JsonObject();
            result.add("context", context);
            result.add("tts", tts);
            result.addProperty("answer", text);
            JsonObject reply = new JsonObject();
            reply.addProperty("status", 0);
            reply.add("result", result);
            return new Object[]{200, reply.toString()};
        } catch (Exception e) {
            return failure(500, "TTS failed: " + e);
        }
    }

    /** Always a JSON object (CloudTTS parses any answer); without "result" nothing is played. */
    private static Object[] failure(int status, String message) {
        StubServer.log("TTS error: " + message);
        JsonObject reply = new JsonObject();
        reply.addProperty("status", status);
        reply.addProperty("message", message);
        return new Object[]{status, reply.toString()};
    }
}
