/*
 * Clicks the project builder's create button with a chosen architecture and checks the folder it
 * fills. create() answers the folder dialog from a second thread, while the click waits in that
 * dialog on the event thread, and it returns what was printed. The tests compare the copied
 * makefile and the template files, renamed after the folder, byte for byte, and check that a
 * missing makefile leaves the folder empty.
 */
package WelneNex;

import static WelneNex.TestSupport.printed;
import static WelneNex.TestSupport.window;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.FileDialog;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.DefaultComboBoxModel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/** Runs in templates/, the folder that holds the templates (see the pom). */
@Timeout(60)
class ProjectBuilderTest {

    /** "Create project" for that architecture, giving the folder in the dialog. */
    static String create(String architecture, Path folder) throws Throwable {
        ProjectBuilder pb = new ProjectBuilder();
        Thread answer = new Thread(() -> {
            try {
                FileDialog fd = (FileDialog) window("Give a foldername");
                fd.setDirectory(folder.getParent() + File.separator);
                fd.setFile(folder.getFileName().toString());
                // Hiding the dialog after setting its directory and file stands for the user's OK
                // and lets the click go on with that path.
                fd.setVisible(false);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        answer.start();
        String out = printed(() -> SwingUtilities.invokeAndWait(() -> {
            // An architecture missing from the list is added first, so that setSelectedItem can
            // pick it even when it has no template.
            if (((DefaultComboBoxModel<?>) pb.combo.getModel()).getIndexOf(architecture) < 0)
                pb.combo.addItem(architecture);
            pb.combo.setSelectedItem(architecture);
            pb.but_create.doClick();
        }));
        answer.join();
        return out;
    }

    @Test
    void createProjectCopiesTheArchitecturesMakefileAndNamesFilesAfterTheFolder() throws Throwable {
        Path demo = Files.createTempDirectory("projects").resolve("demo");
        assertTrue(create("Koala", demo).contains("Creation of project completed!"));
        // The chosen architecture's makefile is copied as plain makefile, while template.dcp and
        // template.ses take the folder's name, demo.
        assertArrayEquals(Files.readAllBytes(Path.of("makefile.Koala")), Files.readAllBytes(demo.resolve("makefile")));
        assertArrayEquals(Files.readAllBytes(Path.of("template.dcp")), Files.readAllBytes(demo.resolve("demo.dcp")));
        assertArrayEquals(Files.readAllBytes(Path.of("template.ses")), Files.readAllBytes(demo.resolve("demo.ses")));
        assertArrayEquals(Files.readAllBytes(Path.of("main.c")), Files.readAllBytes(demo.resolve("main.c")));
    }

    @Test
    void missingTemplateStopsCreation() throws Throwable {
        Path demo = Files.createTempDirectory("projects").resolve("demo");
        String out = create("Nowhere", demo);
        assertTrue(out.contains("file makefile.Nowhere not found!"), out);
        // Files.list throws if demo does not exist, so this also expects the folder to be made
        // before the missing makefile stops the copying.
        try (var files = Files.list(demo)) {
            assertEquals(0, files.count());
        }
    }
}
