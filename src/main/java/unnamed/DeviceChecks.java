/*
 * Collects the inputs for device-integrity checks and stores them; the constructor runs no check
 * itself. It keeps seven Build properties, each null replaced by an empty string. It also keeps
 * six probe functions taken from DeviceProbes, a language source and a set of accepted
 * signing-certificate digests. Static tables list emulator-related file paths, emulator hardware
 * names, hook-library name fragments and frida names.
 */
package unnamed;

import android.os.Build;

import java.util.List;
import java.util.Map;
import java.util.Set;

public final class DeviceChecks {
    public final ValueProvider loader;
    public final Map<String, String> buildProps;
    public final KeySelector primaryProbe;
    public final KeySelector secondaryProbe;
    public final ValueProvider tertiaryProbe;
    public final ValueProvider quaternaryProbe;
    public final ValueProvider quinaryProbe;
    public final ValueProvider senaryProbe;
    public final ValueProvider languageSource;
    public final Set<String> trustedSigners;

    public DeviceChecks(AssetLoader loader, LanguageSource languageSource) {
        // releaseSigners is declared below the constructor, but as a static field it is set when
        // the class loads, before any instance can be built.
        ValueHelpers.requireNonNullParam(releaseSigners, "releaseSigners");

        String fingerprint = Build.FINGERPRINT;
        String model = Build.MODEL;
        String manufacturer = Build.MANUFACTURER;
        String brand = Build.BRAND;
        String device = Build.DEVICE;
        String product = Build.PRODUCT;
        String hardware = Build.HARDWARE;

        this.loader = loader;
        // Each Build field becomes "" when null, so the map has all seven keys and none of its
        // values is null.
        this.buildProps = MapFactory.mapOf(
            new ObjectPair("fingerprint", fingerprint != null ? fingerprint : ""),
            new ObjectPair("model", model != null ? model : ""),
            new ObjectPair("manufacturer", manufacturer != null ? manufacturer : ""),
            new ObjectPair("brand", brand != null ? brand : ""),
            new ObjectPair("device", device != null ? device : ""),
            new ObjectPair("product", product != null ? product : ""),
            new ObjectPair("hardware", hardware != null ? hardware : ""));
        // Each probe field is assigned a shared static constant from DeviceProbes, so every
        // DeviceChecks instance refers to the same probe objects.
        this.primaryProbe = DeviceProbes.GETPROP;
        this.secondaryProbe = DeviceProbes.FILE_EXISTS;
        this.tertiaryProbe = DeviceProbes.SELF_MAPS;
        this.quaternaryProbe = DeviceProbes.SELF_STATUS;
        this.quinaryProbe = DeviceProbes.DEBUGGER;
        this.senaryProbe = DeviceProbes.XPOSED;
        this.languageSource = languageSource;
        // trustedSigners is the same set object as releaseSigners, not a copy.
        this.trustedSigners = releaseSigners;
    }

    /**
     * Holds exactly one accepted digest string.
     */
    public static final Set<String> releaseSigners = ValueHelpers.singletonSet("71f63b06f216ce9931253f7170a1a2c47e954bd8ae6316b06746206efd15b96d");
    /**
     * Kept as an ordered list, so entries stay in the order written; the paths cover device nodes,
     * sockets, binaries and libraries.
     */
    public static final List<String> emulatorPaths = ArrayHelpers.asList(new String[]{
        "/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud",
        "/system/bin/qemu-props", "/system/lib/libc_malloc_debug_qemu.so", "/sys/qemu_trace",
        "/dev/socket/genyd", "/dev/socket/baseband_genyd",
        "/system/bin/bstshutdown", "/system/xbin/bstk", "/data/.bluestacks.prop",
        "/mnt/windows/BstSharedFolder", "/system/bin/bstsvcmgrtest",
        "/system/bin/nox-prop", "/system/bin/nox-vbox-sf", "/system/lib/libnoxspeedup.so", "/system/bin/noxd",
        "/system/bin/ldinit", "/system/bin/ldmountsf", "/system/lib/libldutils.so",
        "/system/bin/microvirt-prop", "/system/lib/libdroid4x.so", "/system/bin/windroyed", "/system/bin/microvirtd"});
    /**
     * Holds exact lowercase names; a set, so lookups ignore order.
     */
    public static final Set<String> emulatorHardware = ValueHelpers.setOf(new String[]{
        "goldfish", "ranchu", "vbox86", "nox", "ttvm_x86"});
    /**
     * Name fragments, some with file extensions and some without.
     */
    public static final List<String> hookLibraries = ArrayHelpers.asList(new String[]{
        "xposedbridge", "liblspd", "lspd.dex", "edxp", "libriru", "libsandhook", "libwhale", "libpine"});
    public static final Set<String> fridaNames = ValueHelpers.setOf(new String[]{"frida", "frida-port"});
}
