/*
 * Gives the tests byte arrays that mix text with single bytes, and the text captured from
 * System.out. It also gives ways to wait for Swing state that comes later: a condition polled for
 * about ten seconds, which the window lookup builds on, and a recursive component search.
 */
package WelneNex;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.function.Executable;

class TestSupport {

    /** What the code prints on System.out while it runs. */
    static String printed(Executable code) throws Throwable {
        PrintStream old = System.out;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Autoflush passes each println through at once; the finally restores the old stream even
        // when the code throws, and the text is returned only on success.
        System.setOut(new PrintStream(out, true));
        try {
            code.execute();
        } finally {
            System.setOut(old);
        }
        return out.toString();
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 200 polls 50 ms apart, about 10 s; a last check then fails the test through
        // assertTrue if the condition still does not hold.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++)
            Thread.sleep(50);
        assertTrue(condition.getAsBoolean());
    }

    /** The showing window of that title, once it is there. */
    static Window window(String title) throws InterruptedException {
        Window[] found = new Window[1];
        waitFor(() -> {
            // Frame and Dialog are tested separately because each has its own getTitle and Window
            // has none. A FileDialog counts as a Dialog, and when several windows match, the last
            // one found wins.
            for (Window w : Window.getWindows())
                if (w.isShowing() && (w instanceof Frame && title.equals(((Frame) w).getTitle())
                                      || w instanceof Dialog && title.equals(((Dialog) w).getTitle())))
                    found[0] = w;
            return found[0] != null;
        });
        return found[0];
    }

    /** Strings as their bytes, numbers as one byte each. */
    static byte[] bytes(Object... parts) {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (Object p : parts)
            if (p instanceof String)
                b.writeBytes(((String) p).getBytes());
            else
                b.write((Integer) p);
        return b.toByteArray();
    }

    /** All components under c, of that class. */
    static <T> List<T> components(Container c, Class<T> type) {
        List<T> all = new ArrayList<>();
        for (Component child : c.getComponents()) {
            if (type.isInstance(child))
                all.add(type.cast(child));
            // A matching container is both added and searched, so nested matches follow their
            // parent in the list.
            if (child instanceof Container)
                all.addAll(components((Container) child, type));
        }
        return all;
    }
}
