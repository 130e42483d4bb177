/*
 * Adds missing single-type imports to the Java sources under the working directory. run builds a
 * parser whose symbol resolver finds JDK classes by reflection and project classes under
 * src/main/java. scanDirectory then walks every folder from the working directory down and hands
 * each .java file to scanFile. scanFile resolves each class or interface type reference and keeps
 * the qualified names from named packages. It adds those not yet imported whose simple name
 * clashes with no other name, prints them and rewrites the file.
 */
package io.github.syvilin;

import com.github.javaparser.JavaParser;
import com.github.javaparser.ParserConfiguration;
import com.github.javaparser.ast.CompilationUnit;
import com.github.javaparser.ast.ImportDeclaration;
import com.github.javaparser.ast.type.ClassOrInterfaceType;
import com.github.javaparser.resolution.types.ResolvedReferenceType;
import com.github.javaparser.resolution.types.ResolvedType;
import com.github.javaparser.symbolsolver.JavaSymbolSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.CombinedTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.JavaParserTypeSolver;
import com.github.javaparser.symbolsolver.resolution.typesolvers.ReflectionTypeSolver;

import java.io.File;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class ImportScanner {

    public static void run() {
        try {
            String projectPath = System.getProperty("user.dir");
            File projectDir = new File(projectPath);

            if (!projectDir.exists() || !projectDir.isDirectory()) {
                System.err.println("Invalid project directory: " + projectDir);
                return;
            }

            CombinedTypeSolver typeSolver = new CombinedTypeSolver();
            typeSolver.add(new ReflectionTypeSolver());
            // Only types declared under src/main/java resolve from project sources, although the
            // scan also visits .java files outside that folder.
            typeSolver.add(new JavaParserTypeSolver(new File(projectPath + "/src/main/java")));

            JavaSymbolSolver symbolSolver = new JavaSymbolSolver(typeSolver);
            ParserConfiguration config = new ParserConfiguration().setSymbolResolver(symbolSolver);
            JavaParser parser = new JavaParser(config);

            scanDirectory(projectDir, parser);

        } catch (Exception e) {
            // Any failure stops the whole scan, and files already rewritten stay changed.
            throw new RuntimeException(e);
        }
    }

    private static void scanDirectory(@NotNull File dir, JavaParser parser) throws Exception {
        // listFiles returns null when a directory cannot be read, so requireNonNull then aborts
        // with a NullPointerException rather than skipping it.
        for (File file : Objects.requireNonNull(dir.listFiles())) {
            if (file.isDirectory()) {
                scanDirectory(file, parser);
            } else if (file.getName().endsWith(".java")) {
                scanFile(file, parser);
            }
        }
    }

    private static void scanFile(File file, @NotNull JavaParser parser) throws Exception {
        // A file whose parse yields no compilation unit is left untouched.
        CompilationUnit cu = parser.parse(file).getResult().orElse(null);
        if (cu == null) return;

        Set<String> imports = new HashSet<>();

        for (ClassOrInterfaceType type : cu.findAll(ClassOrInterfaceType.class)) {
            try {
                // A type the combined solver cannot find throws here and is dropped by the catch
                // below.
                ResolvedType resolvedType = type.resolve();
                if (resolvedType.isReferenceType()) {
                    ResolvedReferenceType refType = resolvedType.asReferenceType();
                    // types of the unnamed package cannot be imported
                    if (!refType.getTypeDeclaration().orElseThrow().getPackageName().isEmpty()) {
                        imports.add(refType.getQualifiedName());
                    }
                }
            } catch (Exception ignored) {
                // types that cannot be resolved are skipped
            }
        }

        if (!imports.isEmpty()) {
            System.out.println("File: " + file.getPath());

            Set<String> existingImports = new HashSet<>();
            cu.getImports().forEach(i -> existingImports.add(i.getNameAsString()));

            // a simple name already taken by another type in this file cannot be imported again
            Set<String> named = new HashSet<>(imports);
            cu.getImports().stream().filter(i -> !i.isAsterisk()).forEach(i -> named.add(i.getNameAsString()));
            // Only top-level types are added, so a nested type's simple name does not count as
            // taken.
            cu.getTypes().forEach(t -> t.getFullyQualifiedName().ifPresent(named::add));

            boolean modified = false;

            for (String imp : imports) {
                String simpleName = imp.substring(imp.lastIndexOf('.') + 1);
                // With candidate java.util.List and java.awt.List also in named, both have simple
                // name List, so each sees the other and neither is added; a name without a dot
                // keeps its whole text, since lastIndexOf gives -1.
                boolean taken = named.stream().anyMatch(n -> !n.equals(imp) && n.substring(n.lastIndexOf('.') + 1).equals(simpleName));
                if (!existingImports.contains(imp) && !taken) {
                    // addFirst places each new import before the existing ones, so later additions
                    // end up above earlier ones.
                    cu.getImports().addFirst(new ImportDeclaration(imp, false, false));
                    System.out.println(" import " + imp + ";");
                    modified = true;
                }
                if (modified) {
                    // The file is overwritten with the unit's printed form, which holds every
                    // import added so far.
                    try (FileWriter fw = new FileWriter(file, StandardCharsets.UTF_8)) {
                        fw.write(cu.toString());
                    }
                }
            }
        }
    }
}
