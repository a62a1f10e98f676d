/*
 * Validation for update metadata: two shared patterns check a SHA-256 hex digest and signature
 * text, and parseVersion turns a strict three-part version into a list of three Integers or null.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/**
 * The shape checks of the update check: version numbers and a release's hash and signature.
 */
public abstract class UpdateChecks {
    /** 64 hex digits. */
    public static final TextPattern sha256Pattern = new TextPattern("[0-9a-fA-F]{64}");
    /** An Ed25519 signature (64 bytes) in Base64, padded or not. */
    public static final TextPattern signaturePattern = new TextPattern("[A-Za-z0-9+/_-]{86}(==)?");

    /**
     * The three numbers of "major.minor.patch" (each 0 to 99999), or null for anything else.
     */
    public static List parseVersion(String version) {
        if (!new TextPattern("[0-9]{1,5}\\.[0-9]{1,5}\\.[0-9]{1,5}").matches(version)) {
            return null;
        }
        ArrayList parts = new ArrayList(3);
        // The pattern guarantees three digit-only parts of at most 5 digits, so Integer.valueOf
        // cannot overflow or fail.
        for (Object part : TextHelpers.split(version, new char[] {'.'}, 0, 0)) {
            parts.add(Integer.valueOf((String) part));
        }
        return parts;
    }
}
