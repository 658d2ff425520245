package com.calvolia.m3w.ant.task;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.Arrays;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.Project;
import org.apache.tools.ant.ProjectHelper;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ChromePackExtensionTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File pem(String type, byte[] der) throws Exception {
        File file = tmp.newFile(type.replace(' ', '_') + ".pem");
        Files.writeString(file.toPath(), "-----BEGIN " + type + "-----\n"
                + Base64.getMimeEncoder(64, new byte[] {'\n'}).encodeToString(der) + "\n-----END " + type + "-----\n");
        return file;
    }

    @Test
    public void packsSignedCrxThroughExampleBuildFile() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        File zip = tmp.newFile("ext.zip");
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(zip.toPath()))) {
            out.putNextEntry(new ZipEntry("manifest.json"));
            out.write("{\"name\": \"m3w\", \"version\": \"1.0\", \"manifest_version\": 2}".getBytes(StandardCharsets.UTF_8));
        }
        File crx = new File(tmp.getRoot(), "ext.crx");
        Project project = new Project();
        project.init();
        project.setUserProperty("ext_pem", pem("PRIVATE KEY", keys.getPrivate().getEncoded()).getPath());
        project.setUserProperty("ext_zip", zip.getPath());
        project.setUserProperty("ext_crx", crx.getPath());
        ProjectHelper.configureProject(project, new File("example/build.xml"));
        project.executeTarget("crx");

        byte[] bytes = Files.readAllBytes(crx.toPath());
        ByteBuffer header = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("Cr24", new String(bytes, 0, 4, StandardCharsets.US_ASCII));
        assertEquals(2, header.getInt(4));
        int keyLength = header.getInt(8);
        int signatureLength = header.getInt(12);
        assertArrayEquals(keys.getPublic().getEncoded(), Arrays.copyOfRange(bytes, 16, 16 + keyLength));
        byte[] zipBytes = Files.readAllBytes(zip.toPath());
        assertArrayEquals(zipBytes, Arrays.copyOfRange(bytes, 16 + keyLength + signatureLength, bytes.length));
        Signature signature = Signature.getInstance("SHA1withRSA");
        signature.initVerify(keys.getPublic());
        signature.update(zipBytes);
        assertTrue(signature.verify(Arrays.copyOfRange(bytes, 16 + keyLength, 16 + keyLength + signatureLength)));
    }

    @Test
    public void rejectsMissingAndUnparsableKey() throws Exception {
        ChromePackExtensionTask task = new ChromePackExtensionTask();
        task.setProject(new Project());
        task.setExt_zip(tmp.newFile("ext.zip").getPath());
        task.setExt_crx(new File(tmp.getRoot(), "ext.crx").getPath());
        assertEquals("M3W: ext_pem[chrome extension privatekey pem file] is required",
                assertThrows(BuildException.class, task::execute).getMessage());
        String publicPem = pem("PUBLIC KEY", KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic().getEncoded()).getPath();
        task.setExt_pem(publicPem);
        assertEquals("M3W: " + publicPem + " parse error", assertThrows(BuildException.class, task::execute).getMessage());
    }
}
