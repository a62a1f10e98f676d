/*
 * Decrypts a whole package in memory, then walks its tar entries and keeps only the regular files
 * whose names were requested. Every failure along the way, whether decryption, decompression,
 * malformed tar data or a runtime error, is wrapped in one ArchiveException, so callers cannot
 * tell the causes apart.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import kotlin.text.Charsets;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.tukaani.xz.XZInputStream;

/**
 * Opens a document package: AES-256-GCM (a 12-byte IV first, the document id as AAD) over an XZ
 * stream of a tar archive whose entries are the document's files.
 */
public abstract class ArchiveReader {
    /** The files of the package whose names are in names, by name, in archive order. */
    public static LinkedHashMap extract(byte[] data, byte[] key, String id, Set names) throws ArchiveException {
        try {
            // The package must hold at least the 12-byte IV plus the 16-byte GCM tag, so anything
            // shorter fails before any cipher work.
            if (data.length < 12 + 16) {
                throw new IOException("package too short");
            }
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new GCMParameterSpec(128, Arrays.copyOf(data, 12)));
            // The id is bound as AAD, so a package decrypted under a different id fails the tag
            // check in doFinal.
            cipher.updateAAD(id.getBytes(Charsets.UTF_8));
            byte[] plain = cipher.doFinal(data, 12, data.length - 12);
            LinkedHashMap files = new LinkedHashMap();
            try (TarArchiveInputStream tar = new TarArchiveInputStream(new XZInputStream(new ByteArrayInputStream(plain)))) {
                TarArchiveEntry entry;
                while ((entry = tar.getNextEntry()) != null) {
                    // Directories and unrequested entries are skipped. A name repeated in the
                    // archive keeps its last copy's bytes but the position of its first
                    // appearance, because LinkedHashMap keeps insertion order on a repeated put.
                    if (entry.isFile() && names.contains(entry.getName())) {
                        files.put(entry.getName(), tar.readAllBytes());
                    }
                }
            }
            return files;
        } catch (IOException | GeneralSecurityException | RuntimeException e) {
            throw new ArchiveException("package cannot be opened", e);
        }
    }
}
