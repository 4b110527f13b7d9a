/*
 * Drives the MIDlet's screens through the emulator and checks scanning, deleting, protection, base
 * updates over HTTP and from files, and the help texts. One MIDlet serves the whole class. Before
 * each test the bundled base is reinstalled, the emulated file system is emptied down to fresh
 * roots c and e, and the menu is shown again. Results that arrive on other threads are awaited
 * with waitFor.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class MainTest extends EmulatorTest {

    static byte[] bundled, baseAtStart;

    @BeforeClass
    public static void startMidlet() throws Exception {
        start();
        baseAtStart = BasesSettings.getBasesStream().readAllBytes();
        bundled = Main.class.getResourceAsStream("/bases.sig").readAllBytes();
    }

    @Before
    public void reset() throws Exception {
        new BasesUpdater().installBundledBases();
        // Deletes the deepest paths first so each folder is empty when its turn comes, including
        // the roots, which are then made again.
        Files.walk(root("").toPath()).sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
        root("c").mkdirs();
        root("e").mkdirs();
        main.display.setCurrent(main.MENU);
        waitFor(() -> current() == main.MENU);
    }

    @Test
    public void startInstallsBundledBaseAndShowsMenu() {
        assertArrayEquals(bundled, baseAtStart);
        assertEquals(7, main.MENU.size());
        for (int i = 0; i < 7; i++) {
            assertNotNull(main.MENU.getImage(i));
        }
    }

    @Test
    public void scanFindsFilesAndWhatAutorunStartsAndRecheckFindsThemAgain() throws Exception {
        // The autorun.inf on e names evil.exe, so the test expects evil.exe on c and the
        // autorun.inf itself, both as Win32/AutoRun, while the folder sms.jar must not be
        // reported.
        write("e/autorun.inf", "[autorun]\r\nCommand=evil.exe\r\nIcon=evil.ico\r\n");
        write("c/evil.exe", "x");
        root("c/Others/sms.jar").mkdirs();
        Form form = scan();
        // A recheck of the same form must list the same two findings, each as path-name with an
        // icon, and a count of 2 in the status.
        for (Form shown : new Form[]{form, recheck(form)}) {
            assertEquals(Arrays.asList("c/evil.exe-Win32/AutoRun", "e/autorun.inf-Win32/AutoRun"), findings(shown));
            assertNotNull(((ChoiceGroup) shown.get(2)).getImage(0));
            assertEquals("Qidiruv yakunlandi. Topildi:2aldamchi dastur", status(shown));
        }
        press(form, "Orqaga");
        waitFor(() -> current() == main.MENU);
    }

    @Test
    public void scanWithNothingFoundEndsOnTheScanForm() throws Exception {
        Form form = scan();
        assertEquals("Virus topilmadi!!!", main.mes.getString());
        assertEquals("Qidiruv yakunlandi. Havfli obyektlar topilmadi.", status(form));
        assertEquals(2, form.size());
    }

    @Test
    public void stoppedScanIsRecheckedWhole() throws Exception {
        // The first line is the base version, then one path=name entry per line. 2000 filler
        // entries come before the only one that matches last.bin, so a stop pressed as soon as the
        // scan form appears ends the scan before that file is found.
        StringBuffer base = new StringBuffer("20261210\r\n");
        for (int i = 0; i < 2000; i++) {
            base.append("x" + i + ".bin=Test/X" + i + "\n");
        }
        store(base.append("last.bin=Test/Last\n").toString());
        write("c/last.bin", "x");
        Alert before = main.mes;
        menu(0);
        waitFor(() -> current() instanceof Form);
        press(current(), "To'xta");
        waitFor(() -> main.mes != before);
        Form form = dismissAlerts();
        waitFor(() -> status(form).startsWith("Qidiruv yakunlandi"));
        assertEquals(Collections.emptyList(), findings(form));
        // A recheck scans everything again, so the file the stopped scan missed is now found.
        assertEquals(Arrays.asList("c/last.bin-Test/Last"), findings(recheck(form)));
    }

    @Test
    public void deleteRemovesTickedFilesAndKeepsWhatFails() throws Exception {
        store("20261210\r\nOthers/sms.jar=J2ME/SMSSend\nRECYCLER/auto-run.exe=Win32/AutoRun.Agent\n");
        File sms = write("c/Others/sms.jar", "x");
        File agent = write("e/RECYCLER/auto-run.exe", "x");
        Form form = scan();
        ((ChoiceGroup) form.get(2)).setSelectedFlags(new boolean[]{true, true});
        agent.delete();
        press(form, "O'chirish");
        assertFalse(sms.exists());
        assertEquals(Arrays.asList("e/RECYCLER/auto-run.exe-Win32/AutoRun.Agent"), findings(form));
        assertEquals("1aldamchi dastur o'chirilmadi.", status(form));

        // With the file back in place, a second delete removes it, the findings list goes away and
        // the form is back to two items.
        write("e/RECYCLER/auto-run.exe", "x");
        press(form, "O'chirish");
        assertFalse(agent.exists());
        assertEquals(2, form.size());
        assertEquals("Barcha aldamchi dasturlar (viruslar) o'chirildi", status(form));
    }

    @Test
    public void protectPutsAFolderOnEveryRootAndLeavesAFoundFile() throws Exception {
        write("e/autorun.inf", "[autorun]\r\n");
        // Entry 1 makes autorun.inf a folder on c, where there was none, and leaves the file on e,
        // which the scan that follows still reports.
        menu(1);
        assertTrue(root("c/autorun.inf").isDirectory());
        assertEquals("Bajarildi. Endi telefoningiz doimiy himoyada.", main.mes.getString());
        assertEquals(Arrays.asList("e/autorun.inf-Win32/AutoRun"), findings(scan()));
    }

    @Test
    public void settingsShowTheBaseDateAndTheUpdateWays() throws Exception {
        Form form = settings();
        // Item 1 offers the three update ways in this order, and browse() and the reinstall test
        // pick them by index. Item 2 shows the stored base version.
        assertEquals(Arrays.asList("Internet orqali", "Fayl tizimi", "O'rnatish"), strings((ChoiceGroup) form.get(1)));
        assertEquals("20261201", ((StringItem) form.get(2)).getText());
    }

    @Test
    public void internetUpdateStoresANewerBaseOnly() throws Exception {
        // UpdateServer later serves the files under root("../server") by request path.
        File served = write("../server/JavaME/files/MobileAntivirus/update/bases.dat", "20261215\r\nnew.exe=Win32/New\n");
        int port;
        // A loopback socket that is bound but never accepts leaves the request unanswered. The
        // proxy settings route the MIDlet's HTTP there.
        try (ServerSocket silent = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            port = silent.getLocalPort();
            System.setProperty("http.proxyHost", "127.0.0.1");
            System.setProperty("http.proxyPort", "" + port);
            // a server that has not answered yet must not hold the screen
            Form form = settings();
            // The press runs on its own thread, so the test can check that the press itself
            // returns within five seconds while the download still waits.
            Thread update = new Thread(() -> {
                try {
                    press(form, "Yangilash");
                } catch (Exception e) {
                }
            });
            update.start();
            update.join(5000);
            assertFalse(update.isAlive());
            waitFor(() -> main.mes.getString().equals("Baza yangilanmoqda ..."));
        }
        // Closing the silent socket makes the pending download end with an error message.
        waitFor(() -> main.mes.getString().startsWith("Xatolik:"));
        downloaded();
        // UpdateServer runs as a single-file source program on the same port and is polled until
        // it accepts connections.
        Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/UpdateServer.java",
                "" + port, root("../server").getPath()).inheritIO().start();
        try {
            waitFor(() -> {
                try (Socket s = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception e) {
                    return false;
                }
            });
            press(settings(), "Yangilash");
            // The served base is newer than the bundled one, so it is stored and the settings form
            // shows its version.
            waitFor(() -> "20261215".equals(BasesSettings.getBasesVersion()));
            downloaded();
            assertEquals("20261215", ((StringItem) settings().get(2)).getText());

            // Fetching the same version again stores nothing and reports that no update is needed.
            // That alert is then dismissed back to the menu.
            press(settings(), "Yangilash");
            waitFor(() -> main.mes.getString().equals("Bazani yangilash shart emas. Sizda bazasining eng yangisi o'rnatilgan."));
            downloaded();
            waitFor(() -> current() == main.mes);
            press(Alert.DISMISS_COMMAND, main.mes);
            waitFor(() -> current() == main.MENU);

            // With the file gone the server answers 404, the update ends in an error, and the
            // stored version stays.
            served.delete();
            press(settings(), "Yangilash");
            waitFor(() -> main.mes.getString().startsWith("Xatolik:"));
            downloaded();
            assertEquals("20261215", BasesSettings.getBasesVersion());
        } finally {
            server.destroy();
        }
    }

    @Test
    public void fileUpdateBrowsesRootsAndStoresThePickedSig() throws Exception {
        write("e/bases/new.sig", "20261216\r\nfile.exe=Win32/FromFile\n");
        write("e/bases/readme.txt", "x");
        // The browser reuses one List for each folder, so files stays valid as its title and
        // entries change. Index 1 among the roots is e, and index 0 in a folder is the ... entry
        // that goes up. The readme.txt is expected to be left out.
        List files = open(browse(), 1);
        assertEquals(Arrays.asList("...", "bases/"), strings(files));
        open(files, 1);
        assertEquals(Arrays.asList("...", "new.sig"), strings(files));
        open(files, 0);
        assertEquals("/e/", files.getTitle());
        // Yo'lak opens a TextBox for a path, and O'tish lists that path in the same List.
        press(files, "Yo'lak");
        waitFor(() -> current() instanceof TextBox);
        ((TextBox) current()).setString("/e/bases/");
        press(current(), "O'tish");
        waitFor(() -> current() == files && files.getTitle().equals("/e/bases/"));
        write("e/bases/old.sig", "20261101\r\n");
        press(files, "Yangilash");
        assertEquals(Arrays.asList("...", "new.sig", "old.sig"), strings(files));
        // Mening telefonim leads to a separate roots List, whose Chiqish command returns to the
        // menu.
        press(files, "Mening telefonim");
        waitFor(() -> current() instanceof List && current() != files);
        press(current(), "Chiqish");
        waitFor(() -> current() == main.MENU);

        // Roots, then e, then bases, then new.sig: picking the file stores it as the base and
        // shows an alert.
        open(open(open(browse(), 1), 1), 1);
        assertEquals("20261216", BasesSettings.getBasesVersion());
        press(Alert.DISMISS_COMMAND, main.mes);
        waitFor(() -> current() == main.MENU);
    }

    @Test
    public void reinstallPutsTheBundledBaseBack() throws Exception {
        store("20261111\r\nother.exe=Win32/Other\n");
        Form form = settings();
        ((ChoiceGroup) form.get(1)).setSelectedIndex(2, true);
        press(form, "Yangilash");
        assertArrayEquals(bundled, BasesSettings.getBasesStream().readAllBytes());
    }

    @Test
    public void helpAndAboutShowTheirTextsAndGoBack() throws Exception {
        String[][] docs = {{"Yordam", "/doc/help.txt"}, {"Dastur haqida", "/doc/about.txt"}};
        for (int i = 0; i < 2; i++) {
            menu(3 + i);
            waitFor(() -> current() instanceof Form);
            Form form = (Form) current();
            assertEquals(docs[i][0], form.getTitle());
            assertEquals(new String(Main.class.getResourceAsStream(docs[i][1]).readAllBytes(), "UTF-8"),
                    ((StringItem) form.get(0)).getText());
            press(form, "Orqaga");
            waitFor(() -> current() == main.MENU);
        }
    }

    private static Form settings() throws Exception {
        main.display.setCurrent(main.MENU);
        waitFor(() -> current() == main.MENU);
        menu(2);
        waitFor(() -> current() instanceof Form);
        return (Form) current();
    }

    private static void downloaded() throws Exception {
        // Counts as done once no live thread has a downloadBases frame on its stack, whatever the
        // outcome.
        waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getMethodName().equals("downloadBases")));
    }

    private static List browse() throws Exception {
        Form form = settings();
        ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
        press(form, "Yangilash");
        waitFor(() -> current() instanceof List && ((List) current()).size() == 2);
        return (List) current();
    }

    private static List open(List list, int index) throws Exception {
        String title = list.getTitle();
        list.setSelectedIndex(index, true);
        press(List.SELECT_COMMAND, list);
        // Waits until a List with a new title is current, or until main.mes shows after a file is
        // picked. In the second case the same list is returned.
        waitFor(() -> current() instanceof List && !current().getTitle().equals(title) || current() == main.mes);
        return current() instanceof List ? (List) current() : list;
    }

    private static Form scan() throws Exception {
        Alert before = main.mes;
        menu(0);
        // A new Alert object in main.mes is taken as the sign that the scan has started reporting.
        waitFor(() -> main.mes != before);
        Form form = dismissAlerts();
        waitFor(() -> status(form).startsWith("Qidiruv yakunlandi"));
        return form;
    }

    private static Form recheck(Form form) throws Exception {
        Alert before = main.mes;
        press(form, "Qayta tekshirish");
        waitFor(() -> main.mes != before && status(form).startsWith("Qidiruv yakunlandi"));
        return dismissAlerts();
    }

    private static Form dismissAlerts() throws Exception {
        // Inside the poll, each Alert that comes up is dismissed until a Form is current.
        waitFor(() -> {
            if (current() instanceof Alert) {
                press(Alert.DISMISS_COMMAND, current());
            }
            return current() instanceof Form;
        });
        return (Form) current();
    }

    private static String status(Form form) {
        return ((StringItem) form.get(1)).getText();
    }

    private static java.util.List<String> findings(Form form) {
        // The findings list at item 2 exists only when the form has more than two items. Otherwise
        // an empty list stands for no findings.
        return form.size() > 2 ? strings((ChoiceGroup) form.get(2)) : Collections.<String>emptyList();
    }

    private static void store(String base) throws Exception {
        RecordStore rs = RecordStore.openRecordStore("bases", true);
        // Replaces record 1 of the bases store. base.length() serves as the byte count, so the
        // bases passed here are ASCII, where chars and UTF-8 bytes match.
        rs.setRecord(1, base.getBytes("UTF-8"), 0, base.length());
        rs.closeRecordStore();
    }
}
