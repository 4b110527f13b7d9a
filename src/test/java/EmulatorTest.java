/*
 * Test helpers shared by the UI tests. start() launches the MIDlet and keeps it in the static
 * main, and the other helpers act on its display, its menu and the emulated file system under
 * home. Because home and main are static, every test in one JVM works on the MIDlet started last.
 * waitFor polls for results of actions that finish on other threads.
 */
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Vector;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

import org.junit.Assert;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

// Starts Main in MicroEmulator's headless device, with the file roots c and e in a temporary folder,
// and presses the commands of a screen the way the emulator's keys do.
public abstract class EmulatorTest {

    static File home;
    static Main main;

    static Main start() throws Exception {
        // A fresh temporary folder as user.home gives each start its own emulator settings and
        // file system. The roots c and e are made before launch so the MIDlet finds them when it
        // starts.
        home = Files.createTempDirectory("antivirus").toFile();
        System.setProperty("user.home", home.getPath());
        System.setProperty("java.awt.headless", "true");
        root("c").mkdirs();
        root("e").mkdirs();
        Headless.main(new String[]{"--appclassloader", "system", "--impl", "org.microemu.cldc.file.FileSystem", "Main"});
        // Start-up counts as done once the current MIDlet is a Main and it has put a screen on its
        // display.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof Main
                && ((Main) MIDletBridge.getCurrentMIDlet()).display.getCurrent() != null);
        return main = (Main) MIDletBridge.getCurrentMIDlet();
    }

    static File root(String path) {
        // Maps an emulator path such as c/evil.exe to its host file. root("") is the folder that
        // holds every root.
        return new File(home, ".microemulator/filesystem/" + path);
    }

    static File write(String path, String text) throws Exception {
        File file = root(path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes("UTF-8"));
        return file;
    }

    static Displayable current() {
        return main.display.getCurrent();
    }

    static void menu(int index) {
        // Selects the entry and then fires List.SELECT_COMMAND, as an implicit list does when an
        // item is chosen.
        main.MENU.setSelectedIndex(index, true);
        press(List.SELECT_COMMAND, main.MENU);
    }

    static void press(Displayable screen, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection. The first command whose label
        // matches is pressed, and a missing label fails the test.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(screen)) {
            if (((Command) c).getLabel().equals(label)) {
                press((Command) c, screen);
                return;
            }
        }
        Assert.fail("no command " + label + " on " + screen.getTitle());
    }

    static void press(Command c, Displayable screen) {
        MIDletBridge.getMIDletAccess(main).getDisplayAccess().commandAction(c, screen);
    }

    static java.util.List<String> strings(Choice choice) {
        java.util.List<String> strings = new ArrayList<String>();
        for (int i = 0; i < choice.size(); i++) {
            strings.add(choice.getString(i));
        }
        return strings;
    }

    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 500 times at 20 ms, about ten seconds, then checks once more so that a late
        // success still passes.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(20);
        }
        Assert.assertTrue("timed out", condition.getAsBoolean());
    }
}
