package unnamed;

import kotlin.text.Charsets;
import com.meltenia.app.MainActivity;

import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Locale;

public abstract class DeviceIdentity {

    public static final byte[] SALT;

    static {
        byte[] bytes = "MelteNia-device-v1\u0000".getBytes(Charsets.UTF_8);
        Checks.requireNonNullNamed(bytes, "getBytes(...)");
        SALT = bytes;
    }

    public static String hashIdentifier(String identifier) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(SALT);
            String lowerCase = identifier.toLowerCase(Locale.ROOT);
            Checks.requireNonNullNamed(lowerCase, "toLowerCase(...)");
            byte[] bytes = lowerCase.getBytes(Charsets.US_ASCII);
            Checks.requireNonNullNamed(bytes, "getBytes(...)");
            messageDigest.update(bytes);
            byte[] digest = messageDigest.digest();
            Checks.requireNonNullNamed(digest, "digest(...)");
            return ByteArrayUtils.encodeBytes(digest, ByteFormatter.HEX);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String resolveDeviceId(String androidId, Platform platform) {
        String trimmed = null;
        String deviceId = null;
        if (androidId != null) {
            trimmed = TextHelpers.trim(androidId).toString();
        }
        if (trimmed == null) {
            trimmed = "";
        }
        if (trimmed.length() >= 8 && !trimmed.equals("9774d56d682e549c")) {
            deviceId = trimmed;
        }
        if (deviceId != null) {
            return hashIdentifier(deviceId);
        }
        String stored = ((MainActivity) platform).getPrefString("deviceRandom");
        if (stored.length() != 64) {
            byte[] randomBytes = new byte[32];
            new SecureRandom().nextBytes(randomBytes);
            String generated = ByteArrayUtils.encodeBytes(randomBytes, ByteFormatter.HEX);
            MainActivity mainActivity = (MainActivity) platform;
            mainActivity.savePreference("deviceRandom", generated);
            stored = generated;
        }
        return hashIdentifier(stored);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
