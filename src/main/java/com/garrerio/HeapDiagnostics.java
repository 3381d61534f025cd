package com.garrerio;

import java.lang.management.BufferPoolMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryPoolMXBean;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Finds what is actually taking the memory. Every class in a live class histogram is
 * mapped to the file it was loaded from and from there to the owning mod, and the
 * bytes are summed per owner.
 */
final class HeapDiagnostics {
    /**
     * Matches rows like "  1:  500  8000  com.foo.Bar (java.base@17)": instances, bytes, class
     * name and an optional module in parentheses. Header and total lines lack the leading "n:" and
     * are skipped.
     */
    private static final Pattern DATA_LINE =
            Pattern.compile("^\\s*\\d+:\\s+(\\d+)\\s+(\\d+)\\s+(\\S+)(?:\\s+\\((.*)\\))?\\s*$");

    /**
     * Only this many of the biggest rows are attributed to an owner. The remaining tail
     * is bucketed as "small classes", so the table still adds up to the whole heap.
     */
    private static final int MAX_ATTRIBUTED_ROWS = 4000;

    private HeapDiagnostics() {
    }

    static final class Report {
        /** Raw histogram text. */
        final String histogram;
        /** One owner line per mod/library, ordered by bytes descending. */
        final String ownerTable;
        final String ownerSummary;

        Report(String histogram, String ownerTable, String ownerSummary) {
            this.histogram = histogram;
            this.ownerTable = ownerTable;
            this.ownerSummary = ownerSummary;
        }
    }

    /**
     * Takes a live class histogram through the diagnostic command MBean inside the
     * same JVM, then parses and attributes it on the calling thread.
     */
    static Report capture() throws Exception {
        String histogram = captureLiveHistogram();
        List<Row> rows = parse(histogram);
        Attribution attribution = attribute(rows);
        // The full report lists every owner; the short summary shows only the top six.
        return new Report(histogram, attribution.table(Integer.MAX_VALUE), attribution.summary(rows));
    }

    /** The raw histogram text. */
    static String captureLiveHistogram() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        ObjectName diagnosticCommand = new ObjectName("com.sun.management:type=DiagnosticCommand");
        // The empty String[] is wrapped in Object[] so it reaches the MBean as a single argument.
        // The signature names the String[] type.
        Object result = server.invoke(diagnosticCommand, "gcClassHistogram",
                new Object[]{new String[0]}, new String[]{"[Ljava.lang.String;"});
        // A null result becomes the text "null", which parses to no rows instead of throwing.
        return String.valueOf(result);
    }

    /** Numbers no class histogram can show: NIO buffers, metaspace and code cache. */
    static String offHeapSummary() {
        StringBuilder sb = new StringBuilder();
        for (BufferPoolMXBean pool : ManagementFactory.getPlatformMXBeans(BufferPoolMXBean.class)) {
            sb.append(String.format(Locale.ROOT, "%s buffers: %d count, %.1f MB used / %.1f MB reserved%n",
                    pool.getName(), pool.getCount(),
                    pool.getMemoryUsed() / 1048576.0, pool.getTotalCapacity() / 1048576.0));
        }
        for (MemoryPoolMXBean pool : ManagementFactory.getMemoryPoolMXBeans()) {
            String name = pool.getName().toLowerCase(Locale.ROOT);
            // Matched on lowercase name substrings, so any pool whose name contains "code" or
            // "metaspace" is listed.
            if (name.contains("metaspace") || name.contains("code")) {
                sb.append(String.format(Locale.ROOT, "%s: %.1f MB used%n",
                        pool.getName(), pool.getUsage().getUsed() / 1048576.0));
            }
        }
        return sb.toString();
    }

    /** One class row of a histogram. */
    private static final class Row {
        final String className;
        final String module;
        final long instances;
        final long bytes;

        Row(String className, String module, long instances, long bytes) {
            this.className = className;
            this.module = module;
            this.instances = instances;
            this.bytes = bytes;
        }
    }

    private static List<Row> parse(String histogram) {
        List<Row> rows = new ArrayList<>();
        // Splitting on \n and dropping \r lets both LF and CRLF output parse.
        for (String line : histogram.split("\n")) {
            Matcher m = DATA_LINE.matcher(line.replace("\r", ""));
            if (m.matches()) {
                // group(4) is null when the row has no module column; ownerOf relies on that.
                rows.add(new Row(m.group(3), m.group(4),
                        Long.parseLong(m.group(1)), Long.parseLong(m.group(2))));
            }
        }
        return rows;
    }

    /** One mod's (or library's) share of the heap dump. */
    private static final class Owner {
        final String name;
        long bytes;
        long instances;
        int classes;

        Owner(String name) {
            this.name = name;
        }
    }

    private static final class Attribution {
        final Map<String, Owner> owners = new HashMap<>();
        long totalBytes;

        /** One owner per line, biggest first. {@code limit} caps how many are shown. */
        String table(int limit) {
            List<Owner> sorted = new ArrayList<>(owners.values());
            sorted.sort((a, b) -> Long.compare(b.bytes, a.bytes));
            StringBuilder sb = new StringBuilder();
            int n = 0;
            for (Owner o : sorted) {
                // n is checked before it increments, so limit rows are printed; Integer.MAX_VALUE
                // prints all.
                if (n++ >= limit) {
                    break;
                }
                // Percentages are of totalBytes, which includes the unassigned tail, so the column
                // adds up to the whole histogram.
                sb.append(String.format(Locale.ROOT, "  %10s  %5.1f%%  %s  (%,d instances, %,d classes)%n",
                        Fmt.bytes(o.bytes), totalBytes > 0 ? 100.0 * o.bytes / totalBytes : 0,
                        o.name, o.instances, o.classes));
            }
            return sb.toString();
        }

        String summary(List<Row> rows) {
            StringBuilder sb = new StringBuilder(table(6));
            sb.append("Biggest single classes:\n");
            // Takes the first five rows in histogram order; nothing here sorts them.
            for (int i = 0; i < Math.min(5, rows.size()); i++) {
                Row r = rows.get(i);
                sb.append(String.format(Locale.ROOT, "  %s  %s%n", Fmt.bytes(r.bytes), r.className));
            }
            sb.append("If one mod dominates this list, start with that one. "
                    + "The full report lists every class.");
            return sb.toString();
        }
    }

    private static Attribution attribute(List<Row> rows) {
        Attribution result = new Attribution();
        Map<Path, String> jarToMod = buildJarIndex();
        Map<String, String> ownerByClass = new HashMap<>();
        ClassLoader loader = HeapDiagnostics.class.getClassLoader();
        int index = 0;
        for (Row row : rows) {
            result.totalBytes += row.bytes;
            // index counts every row, so rows past MAX_ATTRIBUTED_ROWS all go to one bucket
            // without class loading.
            String ownerName = index++ < MAX_ATTRIBUTED_ROWS ? ownerOf(row, loader, jarToMod, ownerByClass)
                    : "(small classes, not assigned)";
            Owner owner = result.owners.computeIfAbsent(ownerName, Owner::new);
            owner.bytes += row.bytes;
            owner.instances += row.instances;
            owner.classes++;
        }
        return result;
    }

    private static String ownerOf(Row row, ClassLoader loader,
                                  Map<Path, String> jarToMod, Map<String, String> cache) {
        if (row.module != null && (row.module.startsWith("java.") || row.module.startsWith("jdk."))
                && (!row.className.startsWith("[") || arrayElement(row.className) != null)) {
            // JDK module column, e.g. java.base@17.0.1; primitive arrays carry one too, but go to their own
            // bucket. Classes of other named modules (mods, libraries) are looked up like the rest.
            int at = row.module.indexOf('@');
            return "JDK (" + (at > 0 ? row.module.substring(0, at) : row.module) + ")";
        }
        String name = row.className;
        // Arrays are charged to their element class: "[[Lcom.foo.Bar;" resolves as "com.foo.Bar".
        boolean array = name.startsWith("[");
        if (array) {
            String element = arrayElement(name);
            if (element == null) {
                // Primitive arrays have no owning class, so they all share one bucket.
                return "Primitive arrays (byte[], int[], ...: textures, chunk data, strings, owner unknown)";
            }
            name = element;
        }
        // Lambda classes are named after their host class followed by "$$Lambda", and can't be
        // loaded by that name, so the host class is looked up instead.
        int lambda = name.indexOf("$$Lambda");
        if (lambda > 0) {
            name = name.substring(0, lambda);
        }
        // JDK package prefixes short-circuit before any class loading.
        if (name.startsWith("java.") || name.startsWith("javax.") || name.startsWith("jdk.")
                || name.startsWith("sun.")) {
            return "JDK";
        }
        // The cache is keyed on the stripped name, so Bar, Bar[] and Bar's lambdas cost one
        // lookup.
        return cache.computeIfAbsent(name, n -> resolveOwner(n, loader, jarToMod));
    }

    private static String arrayElement(String name) {
        int i = 0;
        while (i < name.length() && name.charAt(i) == '[') {
            i++;
        }
        // Primitive element descriptors like "[I" or "[B" return null.
        if (i < name.length() && name.charAt(i) == 'L' && name.endsWith(";")) {
            return name.substring(i + 1, name.length() - 1);
        }
        return null;
    }

    private static String resolveOwner(String className, ClassLoader loader, Map<Path, String> jarToMod) {
        try {
            // initialize=false keeps the lookup from running static initializers. A class this
            // loader can't see throws and falls back to the package name.
            Class<?> c = Class.forName(className, false, loader);
            CodeSource cs = c.getProtectionDomain() == null ? null : c.getProtectionDomain().getCodeSource();
            if (cs == null || cs.getLocation() == null) {
                return fallbackByPackage(className);
            }
            Path location = locationToPath(cs.getLocation().toString());
            if (location == null) {
                return fallbackByPackage(className);
            }
            // An exact path match comes first. The loop then catches classes loaded from a
            // directory under a mod path.
            String mod = jarToMod.get(location);
            if (mod != null) {
                return mod;
            }
            // Location inside a known mod path: attribute it to that mod.
            for (Map.Entry<Path, String> e : jarToMod.entrySet()) {
                // Path.startsWith compares whole name elements, so "/mods/a" doesn't match
                // "/mods/ab.jar".
                if (location.startsWith(e.getKey())) {
                    return e.getValue();
                }
            }
            Path file = location.getFileName();
            return file == null ? fallbackByPackage(className) : "library/jar: " + file;
        } catch (Throwable t) {
            return fallbackByPackage(className);
        }
    }

    private static String fallbackByPackage(String className) {
        if (className.startsWith("net.minecraft.") || className.startsWith("com.mojang.")) {
            return "Minecraft";
        }
        String[] parts = className.split("\\.");
        // "org.example.foo.Bar" becomes "other: org.example.*"; a name without a dot becomes
        // "other".
        return parts.length >= 2 ? "other: " + parts[0] + "." + parts[1] + ".*" : "other";
    }

    private static Path locationToPath(String location) {
        try {
            String s = location;
            // "jar:file:/mods/x.jar!/a/B.class" becomes "file:/mods/x.jar". A URI that isn't a
            // file URI throws in Paths.get and yields null.
            int bang = s.indexOf("!/");
            if (bang > 0) {
                s = s.substring(0, bang);
            }
            if (s.startsWith("jar:")) {
                s = s.substring(4);
            }
            // Absolute and normalized so the lookup matches the absolute keys of the mod index.
            return Paths.get(new URI(s)).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }

    /** Absolute mod file path -> mod name. */
    private static Map<Path, String> buildJarIndex() {
        return Platform.modIndex();
    }
}
