// Build tool: copies a jar with its class references moved from one package prefix to another (ASM ClassRemapper).
// Used for Mosby 3.1.1 (built on the support library, mapped onto AndroidX) and for the synthetic-view compiler plugin
// (built against the shaded embeddable compiler, mapped onto the plain one that kotlin-maven-plugin runs).
// Usage: java Remap in.jar out.jar [--warn-removed] from=to ...
import org.objectweb.asm.*;
import org.objectweb.asm.commons.ClassRemapper;
import org.objectweb.asm.commons.Remapper;

import java.io.*;
import java.util.*;
import java.util.zip.*;

public class Remap {
    public static void main(String[] args) throws IOException {
        boolean warnRemoved = false;
        Map<String, String> prefixes = new LinkedHashMap<>();
        // Arguments from the third on are options: either --warn-removed, or a from=to prefix pair
        // split at "=". A repeated from keeps its first place in the order but takes the last to.
        for (int i = 2; i < args.length; i++) {
            if (args[i].equals("--warn-removed")) warnRemoved = true;
            else prefixes.put(args[i].split("=")[0], args[i].split("=")[1]);
        }
        Remapper remapper = new Remapper() {
            @Override
            public String map(String name) {
                // The first prefix, in argument order, that starts the name wins, so longer
                // prefixes go first. With a/b/=c/, a/b/X becomes c/X, and names matching no prefix
                // pass unchanged.
                for (Map.Entry<String, String> e : prefixes.entrySet())
                    if (name.startsWith(e.getKey())) return e.getValue() + name.substring(e.getKey().length());
                return name;
            }
        };
        boolean patch = warnRemoved;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(args[0]));
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(args[1]))) {
            Set<String> seen = new HashSet<>();
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                byte[] data = in.readAllBytes();
                String name = e.getName();
                if (name.endsWith(".class")) {
                    ClassReader reader = new ClassReader(data);
                    // Flags 0 copy the frames and stack sizes as read instead of recomputing them,
                    // which holds because only names change.
                    ClassWriter writer = new ClassWriter(0);
                    ClassVisitor visitor = new ClassRemapper(writer, remapper);
                    // errorToWarning wraps the remapper, so it sees the class names as they are in
                    // the input jar.
                    if (patch && name.endsWith("AndroidComponentRegistrar$Companion.class")) visitor = errorToWarning(visitor);
                    reader.accept(visitor, 0);
                    data = writer.toByteArray();
                    // Strips ".class" (six characters), maps the internal name and adds the suffix
                    // back. Other entries keep their name and bytes.
                    name = remapper.map(name.substring(0, name.length() - 6)) + ".class";
                }
                // When two entries end up with one name, only the first is written, since
                // ZipOutputStream rejects a duplicate entry name.
                if (!seen.add(name)) continue;
                out.putNextEntry(new ZipEntry(name));
                out.write(data);
                out.closeEntry();
            }
        }
    }

    // The plugin reports itself "no longer supported" as an ERROR; as a WARNING it still runs.
    private static ClassVisitor errorToWarning(ClassVisitor next) {
        return new ClassVisitor(Opcodes.ASM9, next) {
            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String sig, String[] exc) {
                MethodVisitor mv = super.visitMethod(access, name, desc, sig, exc);
                if (!name.equals("reportRemovedError")) return mv;
                return new MethodVisitor(Opcodes.ASM9, mv) {
                    @Override
                    public void visitFieldInsn(int op, String owner, String field, String d) {
                        // Only GETSTATIC reads of the ERROR constant inside reportRemovedError
                        // change, and the field descriptor is passed on as it was.
                        if (op == Opcodes.GETSTATIC && owner.endsWith("CompilerMessageSeverity") && field.equals("ERROR"))
                            field = "WARNING";
                        super.visitFieldInsn(op, owner, field, d);
                    }
                };
            }
        };
    }
}
