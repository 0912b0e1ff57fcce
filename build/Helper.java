/*
 * Prepares the project's AAR dependencies for a plain Maven build. main walks the AARs under
 * target/aars in sorted order and expands each one's jars into target/classes. It gathers each
 * AAR's non-empty res folder and, where R.txt holds symbols, its manifest package, and feeds both
 * into a single aapt package call that writes resources.ap_ and R.java sources under generated-r.
 * javac then compiles those sources into target/classes. Test AARs only add classes to
 * test-classes. list, unpack and unzip are main's file helpers, and a failing aapt or javac run
 * ends the build with an exception.
 */
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import javax.tools.ToolProvider;

/**
 * Build helper that Maven runs before compiling (java Helper.java BASEDIR FRAMEWORK_RES_APK).
 * Maven puts no AAR on a class path, so this unpacks the AARs that the dependency plugin copied to
 * target/aars (app) and target/test-aars (tests), puts their classes into target/classes and
 * target/test-classes, links the resources with aapt into target/resources.ap_ and compiles the
 * generated R classes into target/classes.
 */
public class Helper {
    /**
     * args[0] is the project base directory and args[1] the framework resource APK that aapt links
     * against with -I; a missing argument throws ArrayIndexOutOfBoundsException before anything is
     * written.
     */
    public static void main(String[] args) throws Exception {
        Path base = Path.of(args[0]);
        Path target = base.resolve("target");
        Path gen = target.resolve("generated-r");
        Path classes = target.resolve("classes");
        // -m writes R.java into package directories under -J, and --output-text-symbols writes
        // R.txt into the same folder. With several -S folders aapt gives precedence to the first
        // match, so the app's own res, listed first, wins over an AAR's resource of the same name;
        // --auto-add-overlay also lets later folders add resources the app lacks.
        List<String> aapt = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay",
                "-M", base.resolve("src/main/AndroidManifest.xml").toString(), "-I", args[1],
                "-J", gen.toString(), "-F", target.resolve("resources.ap_").toString(),
                "--output-text-symbols", gen.toString(),
                "-S", base.resolve("src/main/res").toString()));
        // Manifest packages of AARs that declare symbols; aapt writes an extra R class for each,
        // so library code finds its ids under its own package.
        List<String> packages = new ArrayList<>();
        // list sorts the AARs, so the -S order, and with it which AAR wins a clash, stays the same
        // between runs.
        for (Path aar : list(target.resolve("aars"))) {
            Path dir = unpack(aar, target, classes);
            Path res = dir.resolve("res");
            if (Files.isDirectory(res) && !list(res).isEmpty()) {
                aapt.add("-S");
                aapt.add(res.toString());
            }
            Path symbols = dir.resolve("R.txt");
            // An AAR whose R.txt is missing or empty declares no resources and so gets no R class
            // of its own.
            if (Files.exists(symbols) && Files.size(symbols) > 0) {
                // The package comes from the first package="..." attribute in the manifest text,
                // matched by regex rather than an XML parser; without a match nothing is added.
                Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(dir.resolve("AndroidManifest.xml")));
                if (m.find()) packages.add(m.group(1));
            }
        }
        // Test AARs only contribute classes; their resources and packages take no part in the aapt
        // call.
        for (Path aar : list(target.resolve("test-aars"))) unpack(aar, target, target.resolve("test-classes"));
        aapt.add("--extra-packages");
        // For example, packages [a.b, c.d] are passed as a.b:c.d.
        aapt.add(String.join(":", packages));
        // aapt writes R.java and R.txt into gen, so the folder must exist before it runs.
        Files.createDirectories(gen);
        // inheritIO puts aapt's output into the Maven log, and a nonzero exit stops the build
        // before javac runs.
        if (new ProcessBuilder(aapt).inheritIO().start().waitFor() != 0) throw new IllegalStateException("aapt failed");
        List<String> javac = new ArrayList<>(List.of("-nowarn", "-d", classes.toString()));
        try (Stream<Path> files = Files.walk(gen)) {
            // Every R.java under gen is compiled in one javac run, one file for each package that
            // aapt wrote with -m.
            javac.addAll(files.filter(p -> p.getFileName().toString().equals("R.java")).map(Path::toString).collect(Collectors.toList()));
        }
        // Null streams make the compiler use the standard streams, and run returns 0 on success.
        if (ToolProvider.getSystemJavaCompiler().run(null, null, null, javac.toArray(new String[0])) != 0)
            throw new IllegalStateException("javac of R failed");
    }

    /**
     * Returns a directory's entries sorted by path, or an empty list when dir is not a directory,
     * so a missing aars, test-aars or libs folder means no work.
     */
    private static List<Path> list(Path dir) throws IOException {
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.list(dir)) {
            return files.sorted().collect(Collectors.toList());
        }
    }

    /** Unzips one AAR under target/aar-unpacked and its classes.jar and libs/*.jar into classes. */
    private static Path unpack(Path aar, Path target, Path classes) throws IOException {
        // Each AAR gets a folder named after its file, for example target/aar-unpacked/x.aar.
        Path dir = target.resolve("aar-unpacked").resolve(aar.getFileName().toString());
        // With classJar false, META-INF is kept and the whole archive, including res, R.txt,
        // AndroidManifest.xml and classes.jar, lands in dir.
        unzip(Files.newInputStream(aar), dir, false);
        // The jars expand into a single shared folder with REPLACE_EXISTING, so a class that
        // appears in several jars ends up as the copy from the last jar expanded.
        unzip(Files.newInputStream(dir.resolve("classes.jar")), classes, true);
        for (Path jar : list(dir.resolve("libs"))) unzip(Files.newInputStream(jar), classes, true);
        return dir;
    }

    /** For class jars, META-INF is skipped but for the Kotlin module files that extension functions need. */
    private static void unzip(InputStream in, Path to, boolean classJar) throws IOException {
        try (ZipInputStream zip = new ZipInputStream(in)) {
            // getNextEntry returns null at the end of the archive, which ends the loop.
            for (ZipEntry e; (e = zip.getNextEntry()) != null; ) {
                String name = e.getName();
                // Directory entries are skipped because each file's parent folders are created on
                // demand. In a class jar, META-INF/MANIFEST.MF is skipped while
                // META-INF/x.kotlin_module is kept.
                if (e.isDirectory() || (classJar && name.startsWith("META-INF/") && !name.endsWith(".kotlin_module"))) continue;
                Path out = to.resolve(name).normalize();
                // normalize removes .. segments, and any entry that would land outside to, such as
                // ../x.class, is skipped.
                if (!out.startsWith(to)) continue;
                Files.createDirectories(out.getParent());
                // ZipInputStream reports end of stream at the end of the current entry, and
                // Files.copy does not close the stream, so the loop can go on to the next entry.
                Files.copy(zip, out, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
