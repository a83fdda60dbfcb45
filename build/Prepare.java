import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * The build's Android step (run by Maven in generate-sources as {@code java build/Prepare.java <basedir>}):
 * <ol>
 * <li>copies src/main/java into target/generated-sources/main-java, less the files that
 *     build/excluded-sources.txt names (first-commit files that do not compile yet);</li>
 * <li>unzips each AAR's classes into target/classes (Robolectric's own AARs into target/test-classes);</li>
 * <li>sanitizes the app's and the AARs' res/ for Debian's aapt 1 and packages them with the manifest and
 *     assets into target/android/resources.ap_, writing the R classes (the AARs' from their R.txt);</li>
 * <li>writes Robolectric's test_config.properties;</li>
 * <li>writes, from build/stub-hosts, the hosts file that maps the stand-in servers' names to this machine
 *     and the TLS key store that they serve and the tests trust (target/stub-tls).</li>
 * </ol>
 */
public class Prepare {
    static final String FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk";
    /** The app's other R packages, as the code imports them. */
    static final String[] EXTRA_PACKAGES = {"com.telvator.bfglib", "co.midalor.sdk", "com.valrabex.cssengine"};

    static Path base, target;

    public static void main(String[] args) throws Exception {
        base = Path.of(args[0]).toAbsolutePath();
        target = base.resolve("target");
        copySources();
        List<Path> aars = list(target.resolve("android/aars"));
        unzipClasses(aars, target.resolve("classes"));
        unzipClasses(list(target.resolve("android/test-aars")), target.resolve("test-classes"));
        packageResources(aars);
        Path config = target.resolve("test-classes/com/android/tools/test_config.properties");
        Files.createDirectories(config.getParent());
        Files.writeString(config,
            "android_merged_manifest=" + base.resolve("src/main/AndroidManifest.xml") + "\n"
            + "android_resource_apk=" + target.resolve("android/resources.ap_") + "\n"
            + "android_custom_package=com.taldevik.acecasino\n");
        stubHosts(args.length > 1 ? args[1] : "127.0.0.1");
    }

    static void stubHosts(String ip) throws Exception {
        List<String> hosts = new ArrayList<>();
        for (String line : Files.readAllLines(base.resolve("build/stub-hosts"))) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) hosts.add(line);
        }
        Path dir = target.resolve("stub-tls");
        Files.createDirectories(dir);
        StringBuilder file = new StringBuilder();
        for (String h : hosts) file.append(ip).append(' ').append(h).append('\n');
        Files.writeString(dir.resolve("hosts"), file);
        Path store = dir.resolve("stub.p12");
        String san = "SAN=" + String.join(",", hosts.stream().map(h -> "dns:" + h).toList());
        Path sanFile = dir.resolve("san");
        if (Files.exists(store) && Files.exists(sanFile) && Files.readString(sanFile).equals(san)) return;
        Files.deleteIfExists(store);
        String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
        Process p = new ProcessBuilder(keytool, "-genkeypair", "-keystore", store.toString(), "-storetype", "PKCS12",
            "-storepass", "stubpass", "-keypass", "stubpass", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048",
            "-validity", "3650", "-dname", "CN=" + hosts.get(0), "-ext", san).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("keytool failed");
        Files.writeString(sanFile, san);
    }

    static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> s = Files.list(dir)) {
            return s.filter(p -> p.toString().endsWith(".aar")).sorted().toList();
        }
    }

    static void copySources() throws IOException {
        Set<String> excluded = new TreeSet<>();
        for (String line : Files.readAllLines(base.resolve("build/excluded-sources.txt"))) {
            line = line.replaceAll("#.*", "").trim();
            if (!line.isEmpty()) excluded.add(line);
        }
        Path src = base.resolve("src/main/java");
        Path out = target.resolve("generated-sources/main-java");
        delete(out);
        try (Stream<Path> s = Files.walk(src)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                String rel = src.relativize(p).toString().replace('\\', '/');
                if (excluded.contains(rel)) continue;
                Path dest = out.resolve(rel);
                Files.createDirectories(dest.getParent());
                Files.copy(p, dest);
            }
        }
    }

    static void delete(Path dir) throws IOException {
        if (!Files.exists(dir)) return;
        try (Stream<Path> s = Files.walk(dir)) {
            for (Path p : s.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
        }
    }

    static void unzipClasses(List<Path> aars, Path out) throws IOException {
        for (Path aar : aars) {
            Path stamp = target.resolve("android/stamps/" + aar.getFileName() + "." + out.getFileName());
            if (Files.exists(stamp) && Files.getLastModifiedTime(stamp).compareTo(Files.getLastModifiedTime(aar)) >= 0
                && Files.isDirectory(out)) continue;
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        Path tmp = Files.createTempFile("aar", ".jar");
                        try (InputStream in = zip.getInputStream(e)) {
                            Files.copy(in, tmp, StandardCopyOption.REPLACE_EXISTING);
                        }
                        unzip(tmp, out);
                        Files.delete(tmp);
                    }
                }
            }
            Files.createDirectories(stamp.getParent());
            Files.writeString(stamp, "");
        }
    }

    static void unzip(Path jar, Path out) throws IOException {
        try (ZipFile zip = new ZipFile(jar.toFile())) {
            for (ZipEntry e : zip.stream().toList()) {
                if (e.isDirectory() || e.getName().startsWith("META-INF/")) continue;
                Path dest = out.resolve(e.getName()).normalize();
                if (!dest.startsWith(out)) continue;
                Files.createDirectories(dest.getParent());
                try (InputStream in = zip.getInputStream(e)) {
                    Files.copy(in, dest, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
    }

    static void packageResources(List<Path> aars) throws Exception {
        Path android = target.resolve("android");
        Path resRoot = android.resolve("res");
        delete(resRoot);
        Path rOut = target.resolve("generated-sources/r");
        delete(rOut);
        Files.createDirectories(rOut);
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
            "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", FRAMEWORK,
            "-J", rOut.toString(),
            "-F", android.resolve("resources.ap_").toString(),
            "--output-text-symbols", android.toString()));
        Path appRes = base.resolve("src/main/res");
        if (Files.isDirectory(appRes)) {
            copySanitized(appRes, resRoot.resolve("app"));
            cmd.addAll(List.of("-S", resRoot.resolve("app").toString()));
        }
        Path assets = base.resolve("src/main/assets");
        if (Files.isDirectory(assets)) cmd.addAll(List.of("-A", assets.toString()));
        // AAR package -> its R.txt
        Map<String, Path> symbols = new LinkedHashMap<>();
        for (Path aar : aars) {
            Path dir = android.resolve("aar/" + aar.getFileName().toString().replaceAll("\\.aar$", ""));
            delete(dir);
            try (ZipFile zip = new ZipFile(aar.toFile())) {
                for (ZipEntry e : zip.stream().toList()) {
                    String n = e.getName();
                    if (e.isDirectory() || !(n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) continue;
                    Path dest = dir.resolve(n);
                    Files.createDirectories(dest.getParent());
                    try (InputStream in = zip.getInputStream(e)) {
                        Files.copy(in, dest);
                    }
                }
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            Path rtxt = dir.resolve("R.txt");
            if (Files.exists(manifest) && Files.exists(rtxt) && Files.size(rtxt) > 0) {
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(manifest));
                if (m.find()) symbols.put(m.group(1), rtxt);
            }
            if (Files.isDirectory(dir.resolve("res"))) {
                Path clean = resRoot.resolve(dir.getFileName());
                copySanitized(dir.resolve("res"), clean);
                cmd.addAll(List.of("-S", clean.toString()));
            }
        }
        cmd.add("--extra-packages");
        cmd.add(String.join(":", EXTRA_PACKAGES));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed: " + String.join(" ", cmd));
        writeLibraryR(symbols, android.resolve("R.txt"), rOut);
    }

    /** Copies a res/ tree, rewriting what aapt 1 (API 29) cannot read. */
    static void copySanitized(Path res, Path out) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator) {
                Path dest = out.resolve(res.relativize(p).toString());
                Files.createDirectories(dest.getParent());
                if (p.toString().endsWith(".xml") && dest.getParent().getFileName().toString().startsWith("values")) {
                    Files.writeString(dest, sanitizeValues(Files.readString(p, StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
                } else if (p.toString().endsWith(".xml")) {
                    Files.writeString(dest, Files.readString(p, StandardCharsets.UTF_8)
                        .replaceAll("\\s+android:lStar=\"[^\"]*\"", ""), StandardCharsets.UTF_8);
                } else {
                    Files.copy(p, dest);
                }
            }
        }
    }

    static String sanitizeValues(String xml) {
        xml = xml.replaceAll("<id name=", "<item type=\"id\" name=");
        // framework attributes newer than API 29
        xml = xml.replaceAll("(?s)<item name=\"android:(windowSplashScreen|lStar)[^\"]*\">.*?</item>", "");
        // a styleable's local stand-in keeps the field ColorStateListItem_android_lStar
        xml = xml.replaceAll("<attr name=\"android:lStar\"\\s*/>", "<attr name=\"android_lStar\" format=\"float\"/>");
        xml = xml.replaceAll("<attr name=\"android:windowSplashScreen[^\"]*\"\\s*/>", "");
        // format= on a framework attribute inside a styleable
        xml = xml.replaceAll("(<attr name=\"android:[^\"]+\")\\s+format=\"[^\"]*\"", "$1");
        xml = xml.replaceAll("<attr format=\"[^\"]*\"\\s+(name=\"android:[^\"]+\")", "<attr $1");
        return xml;
    }

    /** Each AAR's R class: the names of its R.txt with the ids of aapt's final R.txt. */
    static void writeLibraryR(Map<String, Path> symbols, Path finalR, Path out) throws IOException {
        Map<String, String> lines = new LinkedHashMap<>();
        for (String line : Files.readAllLines(finalR)) {
            String[] f = line.split(" ", 4);
            if (f.length == 4) lines.put(f[1] + " " + f[2], line);
        }
        for (Map.Entry<String, Path> e : symbols.entrySet()) {
            String pkg = e.getKey();
            if (pkg.equals("com.taldevik.acecasino") || List.of(EXTRA_PACKAGES).contains(pkg)) continue;
            Map<String, StringBuilder> types = new LinkedHashMap<>();
            for (String line : Files.readAllLines(e.getValue())) {
                String[] f = line.split(" ", 4);
                if (f.length < 4) continue;
                String have = lines.get(f[1] + " " + f[2]);
                if (have == null) continue;
                String[] h = have.split(" ", 4);
                types.computeIfAbsent(f[1], t -> new StringBuilder())
                    .append("    public static final ").append(h[0]).append(' ').append(h[2]).append(" = ")
                    .append(h[0].equals("int[]") ? h[3].replace("{", "new int[] {") : h[3]).append(";\n");
            }
            StringBuilder java = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
            types.forEach((t, body) -> java.append("  public static final class ").append(t).append(" {\n")
                .append(body).append("  }\n"));
            java.append("}\n");
            Path file = out.resolve(pkg.replace('.', '/') + "/R.java");
            Files.createDirectories(file.getParent());
            Files.writeString(file, java.toString());
        }
    }
}
