/*
 * End-to-end tests of the import scanner, run through the entry point against a temporary project.
 * Each test writes sources under the standard source layout, points the user.dir property at the
 * project, and then checks the rewritten files along with what was printed to standard output and
 * standard error. Standard streams and user.dir are swapped before each test and restored
 * afterwards, so captured output stays per test.
 */
package io.github.syvilin;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MainTest {

    @TempDir
    Path project;

    /**
     * Saved at construction so restore can undo the global changes made by runIn and capture.
     */
    private final String userDir = System.getProperty("user.dir");
    private final PrintStream stdout = System.out;
    private final PrintStream stderr = System.err;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final ByteArrayOutputStream err = new ByteArrayOutputStream();

    @BeforeEach
    void capture() {
        // Autoflush makes each println reach the buffer before the assertions read it.
        System.setOut(new PrintStream(out, true));
        System.setErr(new PrintStream(err, true));
    }

    @AfterEach
    void restore() {
        // The system property is JVM-wide, so leaving it set would redirect later tests.
        System.setProperty("user.dir", userDir);
        System.setOut(stdout);
        System.setErr(stderr);
    }

    private Path write(String name, String source) throws Exception {
        Path file = project.resolve("src/main/java/demo/" + name);
        Files.createDirectories(file.getParent());
        return Files.writeString(file, source);
    }

    private void runIn(Path dir) {
        System.setProperty("user.dir", dir.toString());
        Main.main(new String[0]);
    }

    @Test
    void addsMissingImportsAndKeepsOldOnes() throws Exception {
        // The file only uses a fully qualified name, so the assertion at the end expects its bytes
        // to stay unchanged.
        String date = "package demo;\nclass Date { java.util.Date d; }\n";
        Path dateFile = write("Date.java", date);
        // An explicit demo.Date import is expected despite the java.util wildcard; the non-ASCII
        // comment checks that the encoding survives the rewrite.
        Path app = write("App.java", "package demo;\nimport java.util.*;\n// Grüße\n"
                + "class App { Date h; List l; java.io.File f; java.awt.List box; }\n");
        runIn(project);
        String source = Files.readString(app);
        String printed = out.toString();
        assertTrue(printed.contains("File: " + app));
        for (String name : new String[] {"demo.Date", "java.io.File"}) {
            assertTrue(source.contains("import " + name + ";"), source);
            assertTrue(printed.contains(" import " + name + ";"), printed);
        }
        assertTrue(source.contains("import java.util.*;") && source.contains("Grüße"), source);
        // No import ending in List may appear, since one List comes from the wildcard and the
        // other is fully qualified.
        assertFalse(source.contains("List;"), source);
        assertEquals(date, Files.readString(dateFile));
    }

    @Test
    void leavesUnparsableAndUnresolvableFilesAlone() throws Exception {
        String broken = "package demo;\nclass Broken {\n";
        String lone = "package demo;\nclass Lone { Missing m; }\n";
        String plain = "class Plain { Plain next; }\n";
        Path brokenFile = write("Broken.java", broken);
        Path loneFile = write("Lone.java", lone);
        Path plainFile = write("Plain.java", plain);
        runIn(project);
        assertEquals(broken, Files.readString(brokenFile));
        assertEquals(lone, Files.readString(loneFile));
        assertEquals(plain, Files.readString(plainFile));
        // Output should be empty when no file is rewritten.
        assertEquals("", out.toString());
    }

    @Test
    void reportsInvalidProjectDirectory() {
        runIn(project.resolve("missing"));
        assertTrue(err.toString().contains("Invalid project directory"));
    }
}
