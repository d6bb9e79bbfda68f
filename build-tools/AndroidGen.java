/*
 * Generates Android build outputs with aapt and plain text processing. main runs aapt once over
 * the app's res and every unpacked library res folder, producing gen/, assets/, R.txt and
 * resources.ap_. It then loads the app's R.txt into a map keyed by "type name" and uses that map
 * to write an R class per library with the app's final values. Last, it parses each app layout
 * with regular expressions to write one ViewBinding class per layout. The order matters: library R
 * classes depend on the R.txt that aapt just wrote.
 */
import java.io.*;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;

/**
 * Does by hand what the Android Gradle plugin would: runs Debian's aapt on the app's resources and
 * the unpacked AAR resources (R.java, R.txt, resources.ap_), writes each library's R from its R.txt
 * with the app's final ids, and writes the view-binding classes for the app's layouts.
 * Usage: java AndroidGen.java MANIFEST APP_RES AAR_RES_DIR FRAMEWORK_APK OUT_DIR PACKAGE
 */
public class AndroidGen {
    public static void main(String[] a) throws Exception {
        Path manifest = Paths.get(a[0]), res = Paths.get(a[1]), aarRes = Paths.get(a[2]), out = Paths.get(a[4]);
        String pkg = a[5];
        Path gen = out.resolve("gen"), assets = out.resolve("assets");
        Files.createDirectories(gen);
        Files.createDirectories(assets);
        List<Path> libs;
        // Sorting fixes the order of library folders, so the -S order and the generated files are
        // the same on every run.
        try (Stream<Path> s = Files.list(aarRes)) { libs = s.sorted().collect(Collectors.toList()); }
        // -m writes R.java under package folders in gen; --auto-add-overlay lets later -S folders
        // add resources not found in earlier ones. The app's res is listed first, ahead of every
        // library.
        List<String> cmd = new ArrayList<>(List.of("aapt", "package", "-f", "-m", "--auto-add-overlay", "--no-version-vectors",
                "-M", manifest.toString(), "-I", a[3], "-S", res.toString()));
        for (Path lib : libs) if (Files.isDirectory(lib.resolve("res"))) { cmd.add("-S"); cmd.add(lib.resolve("res").toString()); }
        cmd.addAll(List.of("-A", assets.toString(), "-J", gen.toString(), "--output-text-symbols", out.toString(),
                "-F", out.resolve("resources.ap_").toString()));
        Process p = new ProcessBuilder(cmd).inheritIO().start();
        // aapt's output goes straight to this console; a non-zero exit stops the build before any
        // R or binding class is written.
        if (p.waitFor() != 0) throw new IllegalStateException("aapt failed");

        Map<String, String> ids = new HashMap<>();
        for (String line : Files.readAllLines(out.resolve("R.txt"))) {
            // A line like "int id send 0x7f0a0001" splits into type, kind, name and value, keyed
            // "id send". For "int[] styleable Foo { 0x1, 0x2 }" the limit of 4 keeps the whole
            // brace list in the value.
            String[] f = line.split(" ", 4);
            ids.put(f[1] + " " + f[2], line);
        }
        for (Path lib : libs) writeLibraryR(lib, ids, gen, pkg);
        writeBindings(res.resolve("layout"), gen, pkg);
    }

    static void writeLibraryR(Path lib, Map<String, String> ids, Path gen, String appPkg) throws IOException {
        Path rtxt = lib.resolve("R.txt"), man = lib.resolve("AndroidManifest.xml");
        // A library without R.txt or manifest, or with an empty R.txt, gets no R class.
        if (!Files.exists(rtxt) || !Files.exists(man) || Files.size(rtxt) == 0) return;
        Matcher m = Pattern.compile("package=\"([^\"]+)\"").matcher(Files.readString(man));
        // No package attribute, or the app's own package, means no R is written here; aapt already
        // wrote the app's.
        if (!m.find() || m.group(1).equals(appPkg)) return;
        String pkg = m.group(1);
        // TreeMap orders the inner classes by kind name so the file is stable.
        Map<String, StringBuilder> classes = new TreeMap<>();
        for (String line : Files.readAllLines(rtxt)) {
            String[] f = line.split(" ", 4);
            if (f.length < 4) continue;
            // Only symbols the app's R.txt also has are written, each with the app's value. E.g.
            // library "int string hi 0x7f0e0001" and app "int string hi 0x7f120034" give "public
            // static int hi = 0x7f120034;". An int[] value becomes "new int[]{ ... }".
            String app = ids.get(f[1] + " " + f[2]);
            if (app == null) continue;
            String[] v = app.split(" ", 4);
            classes.computeIfAbsent(f[1], k -> new StringBuilder())
                    .append("        public static ").append(v[0].equals("int[]") ? "int[] " : "int ").append(v[2]).append(" = ")
                    .append(v[0].equals("int[]") ? "new int[]" + v[3] : v[3]).append(";\n");
        }
        StringBuilder sb = new StringBuilder("package " + pkg + ";\n\npublic final class R {\n");
        classes.forEach((k, v) -> sb.append("    public static final class ").append(k).append(" {\n").append(v).append("    }\n"));
        Path file = gen.resolve(pkg.replace('.', '/')).resolve("R.java");
        Files.createDirectories(file.getParent());
        Files.writeString(file, sb.append("}\n"));
    }

    /**
     * Matches each opening or self-closing tag name with its attributes; closing tags never match,
     * since "/" is not a letter.
     */
    static final Pattern TAG = Pattern.compile("<([A-Za-z][\\w.]*)([^>]*?)/?>", Pattern.DOTALL);
    static final Pattern ID = Pattern.compile("android:id=\"@\\+?id/([^\"]+)\"");

    static void writeBindings(Path layouts, Path gen, String pkg) throws IOException {
        if (!Files.isDirectory(layouts)) return;
        Path dir = gen.resolve(pkg.replace('.', '/')).resolve("databinding");
        Files.createDirectories(dir);
        List<Path> files;
        try (Stream<Path> s = Files.list(layouts)) { files = s.filter(f -> f.toString().endsWith(".xml")).sorted().collect(Collectors.toList()); }
        for (Path f : files) {
            // E.g. "activity_main.xml" gives layout "activity_main" and class
            // "ActivityMainBinding".
            String layout = f.getFileName().toString().replace(".xml", "");
            String cls = camel(layout, true) + "Binding";
            // Comments and processing instructions such as the XML declaration are removed first,
            // so the first tag found is the root view.
            String xml = Files.readString(f).replaceAll("(?s)<!--.*?-->", "").replaceAll("<\\?.*?\\?>", "");
            Matcher t = TAG.matcher(xml);
            String rootType = null, rootId = null;
            Map<String, String> fields = new LinkedHashMap<>();
            while (t.find()) {
                String type = viewType(t.group(1));
                Matcher id = ID.matcher(t.group(2));
                // The first tag is the root: its id, if any, becomes a field set to rootView
                // itself. Each later tag with an id becomes a field; a repeated id keeps its first
                // position but takes the later tag's type.
                if (rootType == null) { rootType = type; if (id.find()) rootId = id.group(1); continue; }
                if (id.find()) fields.put(id.group(1), type);
            }
            StringBuilder sb = new StringBuilder("package " + pkg + ".databinding;\n\n")
                    .append("import android.view.LayoutInflater;\nimport android.view.View;\nimport android.view.ViewGroup;\n")
                    .append("import androidx.annotation.NonNull;\nimport androidx.annotation.Nullable;\nimport androidx.viewbinding.ViewBinding;\n")
                    .append("import ").append(pkg).append(".R;\n\n")
                    .append("public final class ").append(cls).append(" implements ViewBinding {\n")
                    .append("    @NonNull private final ").append(rootType).append(" rootView;\n");
            if (rootId != null) sb.append("    @NonNull public final ").append(rootType).append(" ").append(camel(rootId, false)).append(";\n");
            fields.forEach((id, type) -> sb.append("    @NonNull public final ").append(type).append(" ").append(camel(id, false)).append(";\n"));
            sb.append("\n    private ").append(cls).append("(@NonNull ").append(rootType).append(" rootView) {\n        this.rootView = rootView;\n");
            if (rootId != null) sb.append("        this.").append(camel(rootId, false)).append(" = rootView;\n");
            // Each field is looked up by its raw id, e.g. id "user_name" gives field userName =
            // findViewById(R.id.user_name).
            fields.forEach((id, type) -> sb.append("        this.").append(camel(id, false)).append(" = rootView.findViewById(R.id.").append(id).append(");\n"));
            // The generated inflate always passes false to the inflater and then adds the root
            // itself when attachToParent is true, so parent must be non-null in that case.
            sb.append("    }\n\n    @Override @NonNull\n    public ").append(rootType).append(" getRoot() {\n        return rootView;\n    }\n\n")
                    .append("    @NonNull\n    public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater) {\n        return inflate(inflater, null, false);\n    }\n\n")
                    .append("    @NonNull\n    public static ").append(cls).append(" inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent, boolean attachToParent) {\n")
                    .append("        View root = inflater.inflate(R.layout.").append(layout).append(", parent, false);\n")
                    .append("        if (attachToParent) parent.addView(root);\n        return bind(root);\n    }\n\n")
                    .append("    @NonNull\n    public static ").append(cls).append(" bind(@NonNull View rootView) {\n")
                    .append("        return new ").append(cls).append("((").append(rootType).append(") rootView);\n    }\n}\n");
            Files.writeString(dir.resolve(cls + ".java"), sb);
        }
    }

    /**
     * A dotted tag is taken as a full class name. View, ViewStub, SurfaceView and TextureView map
     * to android.view, WebView to android.webkit, and every other tag to android.widget.
     */
    static String viewType(String tag) {
        if (tag.contains(".")) return tag;
        if (tag.equals("View") || tag.equals("ViewStub") || tag.equals("SurfaceView") || tag.equals("TextureView")) return "android.view." + tag;
        if (tag.equals("WebView")) return "android.webkit.WebView";
        return "android.widget." + tag;
    }

    /**
     * Drops underscores and uppercases the character after each one; upper decides the first
     * character. E.g. ("btn_send", false) gives "btnSend" and ("main", true) gives "Main".
     * Repeated underscores act as one, and a trailing one is dropped.
     */
    static String camel(String s, boolean upper) {
        StringBuilder sb = new StringBuilder();
        boolean up = upper;
        for (char c : s.toCharArray()) {
            if (c == '_') { up = true; continue; }
            sb.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return sb.toString();
    }
}
