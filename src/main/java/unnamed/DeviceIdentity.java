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

    public static String hashIdentifier(String str) {
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.update(SALT);
            Locale locale = Locale.ROOT;
            Checks.requireNonNullNamed(locale, "ROOT");
            String lowerCase = str.toLowerCase(locale);
            Checks.requireNonNullNamed(lowerCase, "toLowerCase(...)");
            byte[] bytes = lowerCase.getBytes(Charsets.US_ASCII);
            Checks.requireNonNullNamed(bytes, "getBytes(...)");
            messageDigest.update(bytes);
            byte[] bArrDigest = messageDigest.digest();
            Checks.requireNonNullNamed(bArrDigest, "digest(...)");
            return ByteArrayUtils.encodeBytes(bArrDigest, ByteFormatter.HEX);
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    public static String resolveDeviceId(String str, Platform platform) {
        String strTrim = null;
        String string = (String) null;
        if (str != null) {
            strTrim = TextHelpers.trim(str).toString();
        }
        if (strTrim == null) {
            strTrim = "";
        }
        if (strTrim.length() >= 8 && !strTrim.equals("9774d56d682e549c")) {
            string = strTrim;
        }
        if (string != null) {
            return hashIdentifier(string);
        }
        String stored = ((MainActivity) platform).getPrefString("deviceRandom");
        if (stored.length() != 64) {
            byte[] bArr = new byte[32];
            new SecureRandom().nextBytes(bArr);
            String generated = ByteArrayUtils.encodeBytes(bArr, ByteFormatter.HEX);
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
