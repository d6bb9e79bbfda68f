import java.io.*;
import java.nio.file.*;
import java.util.zip.*;

/**
 * Unpacks the AARs that Maven copied: classes.jar and libs/*.jar are merged into a class folder;
 * res/, R.txt and the manifest go to one folder per AAR, with the few fixes that let Debian's aapt1
 * read newer resources. Usage: java AarUnpack.java AAR_DIR CLASSES_DIR [RES_DIR]
 */
public class AarUnpack {
    public static void main(String[] args) throws IOException {
        Path classes = Paths.get(args[1]);
        Files.createDirectories(classes);
        // listFiles gives null when the path is not a readable directory; the class folder has
        // already been created, so it is left empty.
        File[] aars = new File(args[0]).listFiles((d, n) -> n.endsWith(".aar"));
        if (aars == null) return;
        for (File aar : aars) {
            // Only a trailing ".aar" is removed, e.g. "foo-1.0.aar" becomes the folder name
            // "foo-1.0".
            String name = aar.getName().replaceAll("\\.aar$", "");
            try (ZipFile zip = new ZipFile(aar)) {
                for (ZipEntry e : java.util.Collections.list(zip.entries())) {
                    String n = e.getName();
                    if (e.isDirectory()) continue;
                    if (n.equals("classes.jar") || (n.startsWith("libs/") && n.endsWith(".jar"))) {
                        mergeJar(zip.getInputStream(e), classes);
                    } else if (args.length > 2 && (n.startsWith("res/") || n.equals("R.txt") || n.equals("AndroidManifest.xml"))) {
                        Path out = Paths.get(args[2], name, n);
                        Files.createDirectories(out.getParent());
                        byte[] data = zip.getInputStream(e).readAllBytes();
                        // Only XML under res/ is rewritten, as UTF-8 text; images and other binary
                        // resources are copied byte for byte.
                        if (n.startsWith("res/") && n.endsWith(".xml")) data = fix(n, new String(data, "UTF-8")).getBytes("UTF-8");
                        Files.write(out, data);
                    }
                }
            }
        }
    }

    static String fix(String path, String xml) {
        // In values files, `<id name="x"/>` becomes `<item type="id" name="x"/>`, and attr
        // declarations of android: names lose their format attribute. In every other res XML, each
        // "@id/ reference becomes "@+id/, which declares the id where it is used.
        if (path.startsWith("res/values")) {
            xml = xml.replaceAll("<id name=\"([^\"]*)\"\\s*/>", "<item type=\"id\" name=\"$1\"/>");
            xml = xml.replaceAll("<attr format=\"[^\"]*\" name=\"(android:[^\"]*)\"", "<attr name=\"$1\"");
            return xml;
        }
        return xml.replace("\"@id/", "\"@+id/");
    }

    static void mergeJar(InputStream in, Path classes) throws IOException {
        try (ZipInputStream jar = new ZipInputStream(in)) {
            for (ZipEntry e; (e = jar.getNextEntry()) != null; ) {
                String n = e.getName();
                // Skips the jar manifest and its signature files; every other file is written,
                // replacing one already at that path.
                if (e.isDirectory() || n.equals("META-INF/MANIFEST.MF") || n.matches("META-INF/.*\\.(SF|RSA|DSA)")) continue;
                Path out = classes.resolve(n);
                Files.createDirectories(out.getParent());
                Files.write(out, jar.readAllBytes());
            }
        }
    }
}
