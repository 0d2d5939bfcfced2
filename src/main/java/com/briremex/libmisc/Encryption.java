/*
 * Encrypts and decrypts strings through the vcrypt library, using a key read from a file. Each
 * public call resolves the key again. The key file path comes from the viv.id_crypt_path system
 * property. Without it, the path is data/static/id_vcrypt under viv.installDir, or five
 * directories above the working directory. The file's text is trimmed and Base64-decoded into the
 * key bytes, and package-level overloads take a key directly.
 */
package com.briremex.libmisc;

import com.ibm.dataexplorer.vcrypt.VcryptException;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.util.Arrays;

@Deprecated
public class Encryption {

    static String PROPERTY_VIV_ID_CRYPT_LOCATION = "viv.id_crypt_path";
    static String PROPERTY_INSTALL_DIR = "viv.installDir";

    private Encryption() {
    }

    @Deprecated
    public static String encrypt(String data) throws IOException {
        return encrypt(data, resolveKey());
    }

    static String encrypt(String data, byte[] key) throws IOException {
        return com.ibm.dataexplorer.vcrypt.Encryption.encrypt(data, key);
    }

    @Deprecated
    public static String decrypt(String data) throws IOException {
        return decrypt(data, resolveKey());
    }

    static String decrypt(String data, byte[] key) throws IOException {
        try {
            return com.ibm.dataexplorer.vcrypt.Encryption.decrypt(data, key);
        } catch (VcryptException e) {
            // Rethrows as a new VcryptException whose message carries the input text, keeping the
            // original as its cause.
            throw new VcryptException("Data to decrypt was " + data, e);
        }
    }

    static byte[] resolveKey() throws IOException {
        return readBase64KeyFile(resolveKeyFile());
    }

    static String resolveKeyFile() {
        // The fallback path is built even when the property is set, because it is passed as an
        // argument to getProperty.
        return System.getProperty(PROPERTY_VIV_ID_CRYPT_LOCATION, resolveKeyFileFallback());
    }

    private static String resolveKeyFileFallback() {
        // For example, on a system using / this yields ../../../../.., so the result is the
        // working directory plus ../../../../../data/static/id_vcrypt, left unnormalized.
        String fiveDirectoriesUp = String.join(FileSystems.getDefault().getSeparator(), Arrays.asList("..", "..", "..", "..", ".."));
        String installDirectory = System.getProperty(PROPERTY_INSTALL_DIR, fiveDirectoriesUp);
        return FileSystems.getDefault()
                .getPath(installDirectory, "data", "static", "id_vcrypt")
                .toAbsolutePath()
                .toString();
    }

    static byte[] readBase64KeyFile(String fileLocation) throws IOException {
        byte[] fileContents = Files.readAllBytes(new File(fileLocation).toPath());
        String asString = new String(fileContents, StandardCharsets.UTF_8);
        // Trimming drops surrounding whitespace, such as a trailing newline, before decoding.
        return Base64.decode(asString.trim());
    }

}
