package com.calvolia.m3w.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.auditmark.jscrambler.client.JScrambler;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.apache.tools.ant.BuildException;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;

import standin.JscramblerApiServer;

/**
 * The upload and delete jobs through the {@link JscramblerTest} driver, against the stand-in API.
 */
public class JscramblerTaskTest {

    private static JscramblerApiServer server;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startServer() throws Exception {
        server = JscramblerApiServer.start(0, "key", "secret");
    }

    @Before
    public void pointDriverAtServer() {
        server.projects.clear();
        JscramblerTest.apiHostname = "127.0.0.1";
        JscramblerTest.port = server.port();
        JscramblerTest.accessKey = "key";
        JscramblerTest.secretKey = "secret";
    }

    private String script(String name, String code) throws Exception {
        File file = tmp.newFile(name);
        Files.writeString(file.toPath(), code);
        return file.getPath();
    }

    private static void assertFails(String message, ThrowingRunnable job) {
        assertEquals(message, assertThrows(BuildException.class, job).getMessage());
    }

    @Test
    public void uploadUnpacksResultAndDeletesProject() throws Exception {
        String files = script("a.js", "var a = 1;") + "," + script("b.js", "var b = 2;");
        File output = new File(tmp.getRoot(), "out");
        JscramblerTest.upload(null, output.getPath(), files, true, 100);
        assertEquals("var a = 1;", Files.readString(new File(output, "a.js").toPath()));
        assertEquals("var b = 2;", Files.readString(new File(output, "b.js").toPath()));
        assertTrue(server.projects.isEmpty());
    }

    @Test
    public void uploadRejectsWrongSecretAndMissingSettings() throws Exception {
        String files = script("a.js", "var a = 1;");
        String output = tmp.getRoot().getPath();
        JscramblerTest.secretKey = "wrong";
        assertFails("M3W: Invalid access key or signature", () -> JscramblerTest.upload(null, output, files, false, 100));
        assertFails("M3W: files is undefined", () -> JscramblerTest.upload(null, output, null, false, 100));
        JscramblerTest.accessKey = null;
        assertFails("M3W: accessKey is undefined", () -> JscramblerTest.upload(null, output, files, false, 100));
        JscramblerTest.accessKey = "key";
        JscramblerTest.port = 0;
        assertFails("M3W: port is undefined", () -> JscramblerTest.upload(null, output, files, false, 100));
    }

    @Test
    public void deleteRemovesOneByIdThenAll() throws Exception {
        JScrambler client = new JScrambler("key", "secret", "127.0.0.1", server.port());
        String[] files = {script("a.js", "var a = 1;")};
        client.post("/code.json", Map.of("files", files));
        client.post("/code.json", Map.of("files", files));
        String first = server.projects.keySet().iterator().next();
        JscramblerTest.delete(false, first);
        assertEquals(1, server.projects.size());
        assertTrue(!server.projects.containsKey(first));
        JscramblerTest.delete(true, null);
        assertTrue(server.projects.isEmpty());
        assertFails("M3W: Project " + first + " not found", () -> JscramblerTest.delete(false, first));
    }
}
