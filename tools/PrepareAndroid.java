/*
 * Reads two path-separator lists of AAR files from the target dir. Each AAR's jars are unpacked
 * into classes or test-classes, and its res/ files are copied, with values XML patched, into
 * target/aar-res/<name>. Package names are collected from the manifests of main AARs. One aapt run
 * then builds resources.ap_ from the app's res overlaid with every AAR res dir, and writes R
 * sources into generated-sources/aapt. Finally the stub keystore is created only if the fourth
 * argument's file does not exist, and a nonzero exit from aapt or keytool stops the build with an
 * exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * Build step run by Maven (exec) before Kotlin compiles: puts every AAR's classes.jar and libs/*.jar
 * on the class paths (test-only AARs into test-classes), compiles the app's and the AARs' resources
 * with Debian's aapt into target/resources.ap_ and their R classes, and makes the self-signed TLS key
 * that the stubs/ servers use.
 *
 * Args: project dir, target dir, framework-res.apk, stub keystore.
 */
public class PrepareAndroid {
    private static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");
    private static final Pattern ID_ITEM = Pattern.compile("<id name=\"([^\"]+)\"\\s*(/>|>\\s*</id>)");

    public static void main(String[] args) throws Exception {
        Path project = Path.of(args[0]);
        Path target = Path.of(args[1]);
        // An AAR listed in all but not in main has its jars unpacked into test-classes; its
        // resources still go to aapt, but its package gets no R class.
        Set<String> main = paths(target.resolve("aars-main.txt"));
        Set<String> all = paths(target.resolve("aars-all.txt"));
        Path resRoot = target.resolve("aar-res");
        List<String> resDirs = new ArrayList<>();
        Set<String> packages = new LinkedHashSet<>();
        for (String aar : all) {
            Path classes = target.resolve(main.contains(aar) ? "classes" : "test-classes");
            // Only a trailing .aar is cut, e.g. /m/foo.aar gives foo, which names the AAR's folder
            // under aar-res.
            String name = Path.of(aar).getFileName().toString().replaceAll("\\.aar$", "");
            Path res = resRoot.resolve(name);
            boolean hasRes = false;
            try (ZipFile zip = new ZipFile(aar)) {
                Enumeration<? extends ZipEntry> entries = zip.entries();
                while (entries.hasMoreElements()) {
                    ZipEntry entry = entries.nextElement();
                    String path = entry.getName();
                    if (entry.isDirectory()) continue;
                    // && binds tighter than ||, so this matches classes.jar at the root or any
                    // .jar under libs/; entries with the same class path overwrite what earlier
                    // jars wrote.
                    if (path.equals("classes.jar") || path.startsWith("libs/") && path.endsWith(".jar")) {
                        try (InputStream in = zip.getInputStream(entry)) { unpack(in, classes); }
                    } else if (path.startsWith("res/")) {
                        hasRes = true;
                        Path out = res.resolve(path);
                        Files.createDirectories(out.getParent());
                        byte[] bytes = zip.getInputStream(entry).readAllBytes();
                        // The prefix also matches qualified folders such as res/values-v21; other
                        // res files are copied byte for byte.
                        if (path.startsWith("res/values")) bytes = fixValues(new String(bytes, StandardCharsets.UTF_8));
                        Files.write(out, bytes);
                    } else if (path.equals("AndroidManifest.xml") && main.contains(aar)) {
                        // Only the first package="…" in the manifest is taken; a manifest without
                        // one adds nothing.
                        Matcher m = PACKAGE.matcher(new String(zip.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
                        if (m.find()) packages.add(m.group(1));
                    }
                }
            }
            // Entries keep their res/ prefix, so the folder aapt reads is <name>/res.
            if (hasRes) resDirs.add(res.resolve("res").toString());
        }
        Path gen = target.resolve("generated-sources/aapt");
        Files.createDirectories(gen);
        // aapt scans -S folders left to right and takes the first match, so the app's own res wins
        // over any AAR's; --auto-add-overlay lets later folders add resources the app lacks.
        List<String> command = new ArrayList<>(List.of("aapt", "package", "-f", "--auto-add-overlay", "--no-version-vectors", "-m",
                "-M", project.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[2],
                "-S", project.resolve("src/main/res").toString()));
        for (String dir : resDirs) { command.add("-S"); command.add(dir); }
        // The app's package is dropped here because -M already makes aapt generate its R.
        packages.remove("ru.bratador.ozonfbs");
        command.addAll(List.of("--extra-packages", String.join(":", packages), "-J", gen.toString(),
                "-F", target.resolve("resources.ap_").toString()));
        run(command);
        // The hand-written R.java stays; res/values/public.xml pins its ids.
        Files.deleteIfExists(gen.resolve("ru/bratador/ozonfbs/R.java"));
        Path keystore = Path.of(args[3]);
        // The key is made once and kept across builds; its passwords match the changeit fallback
        // that StubHttps uses when no trust store password is set.
        if (!Files.exists(keystore)) {
            run(List.of("keytool", "-genkeypair", "-alias", "stubs", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit"));
        }
    }

    private static Set<String> paths(Path file) throws IOException {
        Set<String> out = new LinkedHashSet<>();
        // The file is trimmed and then split on the platform path separator; blank parts are
        // skipped and duplicates collapse in file order.
        for (String p : Files.readString(file).trim().split(java.io.File.pathSeparator)) if (!p.isBlank()) out.add(p);
        return out;
    }

    /** aapt v1 refuses {@code <id name="x"/>} and the API 31 attribute android:lStar (framework-res is API 29). */
    private static byte[] fixValues(String xml) {
        // For example, <id name="a"/> and <id name="a"></id> both become <item name="a"
        // type="id"/>.
        String fixed = ID_ITEM.matcher(xml).replaceAll("<item name=\"$1\" type=\"id\"/>");
        StringBuilder out = new StringBuilder();
        // Split with -1 keeps trailing empty parts, and every kept line gets '\n' back; any line
        // that mentions android:lStar is dropped whole.
        for (String line : fixed.split("\n", -1)) {
            if (!line.contains("android:lStar")) out.append(line).append('\n');
        }
        return out.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static void unpack(InputStream jar, Path dir) throws IOException {
        ZipInputStream zip = new ZipInputStream(jar);
        for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
            if (entry.isDirectory()) continue;
            Path out = dir.resolve(entry.getName());
            Files.createDirectories(out.getParent());
            // readAllBytes on a ZipInputStream reads only the current entry, up to the next one.
            Files.write(out, zip.readAllBytes());
        }
    }

    private static void run(List<String> command) throws Exception {
        // With inheritIO, the tool's output and errors go straight into the build log.
        Process process = new ProcessBuilder(command).inheritIO().start();
        if (process.waitFor() != 0) throw new IllegalStateException("failed: " + command.get(0));
    }
}
