/*
 * Tests Encryption's encrypt and decrypt using a key file whose path comes from the
 * viv.id_crypt_path system property, and the fallback to a key file under viv.installDir when that
 * property is absent. useKey writes a fresh key file for each key, and the @After method clears
 * the property.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.ibm.dataexplorer.vcrypt.VcryptException;

public class EncryptionTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private void useKey(String keyText) throws Exception {
        File keyFile = folder.newFile();
        // The key file holds the Base64 form of the key text followed by a newline.
        Files.write(keyFile.toPath(), (Base64.encode(keyText.getBytes(StandardCharsets.UTF_8)) + "\n").getBytes(StandardCharsets.UTF_8));
        System.setProperty("viv.id_crypt_path", keyFile.getPath());
    }

    @After
    public void clearKey() {
        // Clearing the property keeps one test's key path from leaking into another test.
        System.clearProperty("viv.id_crypt_path");
    }

    @Test
    public void encryptsAndDecryptsWithTheKeyFile() throws Exception {
        useKey("first key");
        String encrypted = Encryption.encrypt("secret text");
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", Encryption.decrypt(encrypted));

        // A second key gives different ciphertext, and decrypting the first key's output throws a
        // VcryptException whose message begins "Data to decrypt was".
        useKey("second key");
        assertNotEquals(encrypted, Encryption.encrypt("secret text"));
        try {
            Encryption.decrypt(encrypted);
            throw new AssertionError("decrypted under another key");
        } catch (VcryptException expected) {
            assertTrue(expected.getMessage().startsWith("Data to decrypt was"));
        }
    }

    @Test(expected = VcryptException.class)
    public void decryptingTextNotMadeByEncryptThrows() throws Exception {
        useKey("first key");
        Encryption.decrypt("this was never encrypted");
    }

    @Test
    public void keyFileFallsBackToTheInstallDirectory() {
        // With no key path property set, the key file resolves to data/static/id_vcrypt under the
        // install directory, as an absolute path.
        System.setProperty("viv.installDir", "/opt/viv");
        try {
            assertEquals(new File("/opt/viv/data/static/id_vcrypt").getAbsolutePath(), Encryption.resolveKeyFile());
        } finally {
            System.clearProperty("viv.installDir");
        }
    }
}
