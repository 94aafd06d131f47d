/*
 * Runs as a plain main method in two passes. The first loop extracts each AAR into its own
 * directory under target/aar, and skips that work on later runs once a .done marker exists. It
 * then gathers manifest packages and res directories from every directory, cached or fresh. The
 * res directories become -S overlays of a single aapt call and the packages become its
 * --extra-packages. After aapt exits, each package's R.txt is matched against the R.java that aapt
 * generated for that package.
 */
import com.android.tools.build.jetifier.core.config.ConfigParser;
import com.android.tools.build.jetifier.processor.FileMapping;
import com.android.tools.build.jetifier.processor.Processor;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build step (run by maven-antrun-plugin before compiling): Maven puts no AAR on a class path, so this unpacks
 * each AAR of target/aars.txt (jetifying the ones named in args[1]), puts its classes.jar and libs/*.jar into
 * target/classes, links src/main/res and stubs/res with every AAR's res/ through Debian's aapt into R classes and
 * target/resources.ap_, and writes the test_config.properties through which Robolectric reads them.
 */
public class Resources {
    /**
     * Captures the name with its quotes, so the replacement in rewriteIds reuses it verbatim as
     * $1; only self-closing tags with nothing after the name match.
     */
    static final Pattern ID_TAG = Pattern.compile("<id name=(\"[^\"]*\")\\s*/>");
    static final Pattern PACKAGE = Pattern.compile("package=\"([^\"]+)\"");

    /**
     * args[0] is the target directory and args[1] a comma-separated list of AAR file names, with
     * .aar, to jetify.
     */
    public static void main(String[] args) throws Exception {
        Path target = Paths.get(args[0]).toAbsolutePath();
        Path base = target.getParent();
        // Matched against each AAR's bare file name, not its full path.
        Set<String> jetify = new HashSet<>(Arrays.asList(args[1].split(",")));
        Path classes = Files.createDirectories(target.resolve("classes"));
        // aars.txt holds paths joined by the platform path separator; blank pieces are dropped, so
        // an empty file leaves only the app's own resources for aapt.
        List<String> aars = Arrays.stream(Files.readString(target.resolve("aars.txt")).trim().split(File.pathSeparator))
                .filter(s -> !s.isBlank()).collect(Collectors.toList());
        List<String> resDirs = new ArrayList<>();
        Map<String, Path> symbols = new HashMap<>();
        // Insertion order keeps the --extra-packages value stable between runs.
        Set<String> packages = new LinkedHashSet<>(List.of("com.bravazo.picfolio"));
        for (String aar : aars) {
            Path file = Paths.get(aar);
            // For example, foo-1.2.aar unpacks to target/aar/foo-1.2; two AARs with the same file
            // name would share one directory.
            String name = file.getFileName().toString().replaceAll("\\.aar$", "");
            Path dir = target.resolve("aar").resolve(name);
            // The marker is created last, so an extraction that failed midway is redone on the
            // next run; once it exists, the AAR is neither jetified nor copied again, even if the
            // file changed.
            if (!Files.exists(dir.resolve(".done"))) {
                // Only the unzip reads the jetified copy; name and dir still come from the
                // original file name.
                if (jetify.contains(file.getFileName().toString())) file = jetify(file, target);
                unzip(file, dir, e -> true, e -> e);
                List<Path> jars = new ArrayList<>();
                if (Files.exists(dir.resolve("classes.jar"))) jars.add(dir.resolve("classes.jar"));
                if (Files.isDirectory(dir.resolve("libs")))
                    try (Stream<Path> s = Files.list(dir.resolve("libs"))) { s.filter(p -> p.toString().endsWith(".jar")).forEach(jars::add); }
                for (Path jar : jars)
                    unzip(jar, classes, Resources::keepClassEntry, e -> e.endsWith(".kotlin_module")
                            ? "META-INF/" + name + "_" + e.substring(e.lastIndexOf('/') + 1) : e);
                // Must run before the marker, because cached directories are never rewritten.
                if (Files.isDirectory(dir.resolve("res"))) rewriteIds(dir.resolve("res"));
                Files.createFile(dir.resolve(".done"));
            }
            Path manifest = dir.resolve("AndroidManifest.xml");
            if (Files.exists(manifest)) {
                Matcher m = PACKAGE.matcher(Files.readString(manifest));
                // putIfAbsent keeps the first AAR's R.txt when two AARs declare the same package.
                if (m.find()) { packages.add(m.group(1)); symbols.putIfAbsent(m.group(1), dir.resolve("R.txt")); }
            }
            // resDirs follows the order of aars.txt, which becomes the order of the -S overlays.
            if (Files.isDirectory(dir.resolve("res"))) resDirs.add(dir.resolve("res").toString());
        }
        // The name that becomes android_custom_package below is kept out of --extra-packages.
        packages.remove("com.bravazo.photos2");

        Path gen = Files.createDirectories(target.resolve("generated-sources/r"));
        Path manifest = base.resolve("src/main/AndroidManifest.xml");
        Path assets = base.resolve("src/main/assets");
        // -m has aapt write an R.java per package under gen; --auto-add-overlay lets later -S
        // directories add resources that earlier ones lack.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", manifest.toString(), "-S", base.resolve("src/main/res").toString()));
        if (Files.isDirectory(base.resolve("stubs/res"))) { cmd.add("-S"); cmd.add(base.resolve("stubs/res").toString()); }
        for (String res : resDirs) { cmd.add("-S"); cmd.add(res); }
        if (Files.isDirectory(assets)) { cmd.add("-A"); cmd.add(assets.toString()); }
        cmd.addAll(List.of("-I", "/usr/share/android-framework-res/framework-res.apk", "-J", gen.toString(),
                "--extra-packages", String.join(":", packages), "-F", target.resolve("resources.ap_").toString()));
        // A nonzero exit stops the build before any R.java is rewritten.
        Process aapt = new ProcessBuilder(cmd).inheritIO().start();
        if (aapt.waitFor() != 0) throw new IllegalStateException("aapt failed");
        // Each R.java sits at gen/<package with dots as slashes>/R.java.
        for (Map.Entry<String, Path> e : symbols.entrySet())
            ownStyleables(gen.resolve(e.getKey().replace('.', '/')).resolve("R.java"), e.getValue());

        Path config = Files.createDirectories(target.resolve("test-classes/com/android/tools"));
        Properties p = new Properties();
        p.setProperty("android_merged_manifest", manifest.toString());
        p.setProperty("android_merged_assets", assets.toString());
        p.setProperty("android_resource_apk", target.resolve("resources.ap_").toString());
        p.setProperty("android_custom_package", "com.bravazo.photos2");
        try (Writer w = Files.newBufferedWriter(config.resolve("test_config.properties"))) { p.store(w, null); }
    }

    /**
     * As Android's build does, a library's R holds its own styleables (as its R.txt lists them) with the app's ids.
     * aapt merges styleables of one name from two libraries; code that inlined the indexes then reads the wrong ones.
     */
    static void ownStyleables(Path rJava, Path rTxt) throws IOException {
        if (!Files.exists(rJava) || !Files.exists(rTxt)) return;
        String txt = Files.readString(rTxt), java = Files.readString(rJava);
        Map<String, String[]> own = new HashMap<>();
        // Sizes one slot array per styleable from its R.txt element count: "{ 0x7f01, 0x7f02 }"
        // gives length 2 and "{ }" gives 0.
        for (Matcher m = Pattern.compile("int\\[\\] styleable (\\w+) \\{([^}]*)\\}").matcher(txt); m.find(); )
            own.put(m.group(1), new String[m.group(2).trim().isEmpty() ? 0 : m.group(2).split(",").length]);
        // Each index entry such as "int styleable Foo_bar 1" goes to the longest styleable name
        // that prefixes it with an underscore, so Foo_Inner_x lands in Foo_Inner rather than Foo;
        // out-of-range indexes are ignored.
        for (Matcher m = Pattern.compile("int styleable (\\w+) (\\d+)").matcher(txt); m.find(); ) {
            String parent = null;
            for (String s : own.keySet())
                if (m.group(1).startsWith(s + "_") && (parent == null || s.length() > parent.length())) parent = s;
            if (parent != null && Integer.parseInt(m.group(2)) < own.get(parent).length)
                own.get(parent)[Integer.parseInt(m.group(2))] = m.group(1);
        }
        for (Map.Entry<String, String[]> e : own.entrySet()) {
            Matcher a = Pattern.compile("public static final int\\[\\] " + e.getKey() + " = \\{([^}]*)\\};").matcher(java);
            if (!a.find()) continue;
            String[] merged = a.group(1).trim().split("\\s*,\\s*");
            String[] children = e.getValue();
            // Equal length means aapt kept the library's own array; a null slot means an index had
            // no name, so the array can't be rebuilt.
            if (merged.length == children.length || Arrays.asList(children).contains(null)) continue;
            List<String> values = new ArrayList<>();
            for (String child : children) {
                // Each child's index in the merged array selects the id it really refers to: child
                // Foo_bar at merged index 5 takes merged[5].
                Matcher f = Pattern.compile("public static final int " + child + " = (\\d+);").matcher(java);
                // One child missing from R.java leaves this styleable as aapt wrote it.
                if (!f.find()) { values = null; break; }
                values.add(merged[Integer.parseInt(f.group(1))]);
            }
            if (values == null) continue;
            // The matcher runs on the current text in each iteration, so its offsets stay valid
            // after earlier styleables were rewritten.
            java = java.substring(0, a.start(1)) + " " + String.join(", ", values) + " " + java.substring(a.end(1));
            // Children are renumbered 0..n-1 in R.txt order to match the rebuilt array.
            for (int i = 0; i < children.length; i++)
                java = java.replaceFirst("public static final int " + children[i] + " = \\d+;",
                        "public static final int " + children[i] + " = " + i + ";");
        }
        Files.writeString(rJava, java);
    }

    /**
     * Keeps the per-jar manifest, signature files and module-info out of the one classes directory
     * that all jars share.
     */
    static boolean keepClassEntry(String e) {
        return !e.equals("META-INF/MANIFEST.MF") && !e.matches("META-INF/[^/]*\\.(SF|RSA|DSA|EC)")
                && !e.endsWith("module-info.class");
    }

    static Path jetify(Path aar, Path target) throws Exception {
        Path out = Files.createDirectories(target.resolve("aar/jetified")).resolve(aar.getFileName());
        // reversedMode, rewritingSupportLib, useFallbackIfTypeIsMissing, allowAmbiguousPackages, stripSignatures
        Processor processor = Processor.Companion.createProcessor3(ConfigParser.INSTANCE.loadDefaultConfig(),
                false, false, true, false, true, null);
        processor.transform2(Set.of(new FileMapping(aar.toFile(), out.toFile())), true, false);
        return out;
    }

    /** aapt 10 reads no &lt;id name="x"/&gt; (aapt2's form): write it as &lt;item type="id" name="x"/&gt;. */
    static void rewriteIds(Path res) throws IOException {
        try (Stream<Path> s = Files.walk(res)) {
            // Only XML files directly inside a values* directory, such as values or values-v21,
            // are touched.
            for (Path f : s.filter(p -> p.getParent().getFileName().toString().startsWith("values")
                    && p.toString().endsWith(".xml")).collect(Collectors.toList())) {
                String xml = Files.readString(f, StandardCharsets.UTF_8);
                String fixed = ID_TAG.matcher(xml).replaceAll("<item type=\"id\" name=$1/>");
                if (!fixed.equals(xml)) Files.writeString(f, fixed, StandardCharsets.UTF_8);
            }
        }
    }

    interface Rename { String apply(String entry); }

    static void unzip(Path zip, Path into, java.util.function.Predicate<String> keep, Rename rename) throws IOException {
        try (ZipInputStream in = new ZipInputStream(new BufferedInputStream(Files.newInputStream(zip)))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                if (e.isDirectory() || !keep.test(e.getName())) continue;
                Path out = into.resolve(rename.apply(e.getName())).normalize();
                // A renamed path that normalizes outside the target directory, such as ../x, is
                // skipped.
                if (!out.startsWith(into)) continue;
                Files.createDirectories(out.getParent());
                // A later jar overwrites any class an earlier jar wrote.
                Files.copy(in, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
