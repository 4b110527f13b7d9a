/*
 * Scans the file systems for files named in the virus database and lets the user delete what it
 * finds. startScan builds the form, and launchScan starts run on a new thread. run reads the
 * stored database line by line as path=name entries and checks each path under every root. Each
 * hit is added to virusList along with a call to soundPlayer, and a hit on autorun.inf also checks
 * the file its Command= line names. showResults then attaches the list and the delete command, and
 * recheck repeats the scan on the same form.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Enumeration;
import java.util.Stack;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public final class VirusScanner extends Thread implements CommandListener {

    public Command backCommand = new Command("Orqaga", Command.BACK, 5),
            exitCommand = new Command("Chiqish", Command.EXIT, 10),
            stopCommand = new Command("To'xta", Command.STOP, 2),
            deleteCommand = new Command("O'chirish", Command.OK, 0),
            recheckCommand = new Command("Qayta tekshirish", Command.OK, 0);
    /**
     * Entries have the form path-virusName; deleteSelected splits them at the last '-' to get the
     * path back.
     */
    public ChoiceGroup virusList = new ChoiceGroup("Viruslar ro'yhati:", Choice.MULTIPLE);
    public StringItem statusItem = new StringItem("Joriy holati:", null);
    public Image virusIcon;
    public Display display;
    public Main main;
    public Form form;
    public InputStreamReader reader;
    public FileConnection connection;
    public SoundPlayer soundPlayer = new SoundPlayer();
    /**
     * Cleared by the stop command. run checks it only after all roots have been scanned for an
     * entry, so stopping takes effect between entries.
     */
    public boolean scanning = true;

    public VirusScanner(Main midlet) {
        display = midlet.display;
        main = midlet;
        try {
            virusIcon = Image.createImage("/images/virus.png");
        } catch (IOException e) {
        }
    }

    public final void startScan() {
        form = new Form("Mobile Antivirus Uz tekshiruvi");
        form.append(Icons.item("seach.png"));
        form.addCommand(stopCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        form.append(statusItem);
        display.setCurrent(form);
        launchScan();
    }

    private void launchScan() {
        scanning = true;
        form.removeCommand(recheckCommand);
        form.addCommand(stopCommand);
        // Item 2, after the icon and statusItem, is the results list from an earlier run, and it
        // is removed before the new scan.
        if (form.size() > 2) {
            form.delete(2);
            form.removeCommand(deleteCommand);
        }
        virusList.deleteAll();
        Thread virusScannerTrd = new Thread(this);
        virusScannerTrd.start();
    }

    /**
     * Returns the characters up to the next newline, without the newline; a carriage return is
     * kept. An empty line or the end of input returns "end", which stops run's loop, as does a
     * line that reads exactly end.
     */
    private String readLine() {

        StringBuffer _lineBuffer = new StringBuffer();

        try {
            int _ch = -1;

            while ((_ch = reader.read()) != -1) {
                if (_ch == '\n') {
                    break;
                } else {
                    _lineBuffer.append((char) _ch);
                }
            }
        } catch (Exception e) {
            System.out.println("conf string error" + e.getMessage());

        }
        if (_lineBuffer.length() != 0) {
            return _lineBuffer.toString();
        } else {
            return "end";
        }
    }

    /**
     * Turns each byte into one char; on failure it reports the error and returns an empty string.
     */
    private String readConfig(String path) {
        String result = "";
        try {

            connection = (FileConnection) Connector.open(path);
            InputStream in = connection.openInputStream();
            StringBuffer buf = new StringBuffer();
            int c;
            while ((c = in.read()) != -1) {
                buf.append((char) c);
            }
            connection.close();
            in.close();

            result = buf.toString();
        } catch (Exception e) {
            main.error(e);
            System.out.println("Xatolik: confString " + e);

        }
        return result;
    }

    private void scanRoots(String scannedPath, String virusName) {

        try {
            Enumeration e = FileSystemRegistry.listRoots();
            while (e.hasMoreElements()) {
                String root = (String) e.nextElement();
                try {

                    FileConnection connection = (FileConnection) Connector.open("file:///" + root + scannedPath);
                    statusItem.setText("Tekshiruv" + root);

                    if (connection.exists() && !connection.isDirectory()) {
                        
                        reportVirus(virusName, connection.getPath().substring(1) + connection.getName());

                    }
                    connection.close();
                } catch (SecurityException se) {
                } catch (IOException ie) {
                    main.error(ie);
                }
            }
        } catch (Exception ex) {
            main.error(ex);
            System.out.println("Xatolik: scanToVirus " + ex);
        }
    }

    private void scanAutorun(String path) {
        String autorun = readConfig(path);
        // For Command=x.exe followed by CR LF, count stops at 13 where the CR is, so the name is
        // substring(8, 13), which is x.exe. Without a Command= entry, indexOf returns -1 and
        // substring throws; reportVirus catches that.
        String cmd = autorun.substring(autorun.indexOf("Command="));
        char m = '\0';
        int count = 0;
        while (count < cmd.length() && (m = cmd.charAt(count)) != ' ' && m != '\r' && m != '\n') {
            count++;
        }
        String virusFile = cmd.substring(cmd.indexOf('=') + 1, count);
        System.out.println("\n Autorun VirusFile : " + virusFile);
        scanRoots(virusFile, "Win32/AutoRun");
    }

    private void reportVirus(String virus, String filePath) {
        // The autorun target is checked first, so a hit on it is listed before the autorun.inf
        // entry itself.
        if (filePath.endsWith("autorun.inf")) {
            try {
                scanAutorun("file:///" + filePath);
            } catch (Exception e) {
            }
        }
        System.out.println("Virus topildi" + virus + " " + filePath);
        virusList.append(filePath + '-' + virus, virusIcon);
        soundPlayer.play("virus.wav");
        statusItem.setText("Virus topildi" + virus + " " + filePath);
    }

    private void showResults() {
        if (virusList.size() != 0) {
            form.append(virusList);
            form.addCommand(deleteCommand);
            statusItem.setText("Qidiruv yakunlandi. Topildi:" + virusList.size() + "aldamchi dastur");
        } else {
            main.message("Virus topilmadi!!!", Main.INFO);
            statusItem.setText("Qidiruv yakunlandi. Havfli obyektlar topilmadi.");
        }
        form.removeCommand(stopCommand);
        form.addCommand(recheckCommand);
    }

    private void deleteSelected() {
        int elem = -1,
                size = virusList.size();
        // Indexes are popped highest first, so deleting one item never shifts an index still
        // waiting to be deleted.
        Stack removeIndexes = new Stack();
        for (int i = 0; i < size; i++) {
            elem = i;
            System.out.println(i);

            if (virusList.isSelected(elem)) {
                String virusFile = virusList.getString(elem);
                virusFile = virusFile.substring(0, virusFile.lastIndexOf('-'));
                System.out.println(virusFile + "o'chirildi");
                try {
                    connection = (FileConnection) Connector.open("file:///" + virusFile);
                    connection.delete();
                    connection.close();
                    removeIndexes.push(new Integer(elem));
                } catch (Exception e) {
                    System.out.println(e.getMessage());
                    main.message("Fayl" + virusFile + " o'chirilmadi", Main.INFO);
                }
            }
        }

        while (!removeIndexes.empty()) {
            virusList.delete(((Integer) removeIndexes.pop()).intValue());
        }

        if (virusList.size() == 0) {
            // When every entry is gone, the empty list is removed from the form at item 2, the
            // same position launchScan clears.
            form.delete(2);
            statusItem.setText("Barcha aldamchi dasturlar (viruslar) o'chirildi");
            form.removeCommand(deleteCommand);
        } else {
            statusItem.setText(virusList.size() + "aldamchi dastur o'chirilmadi.");
        }

    }

    public final void run() {
        String virusName = "";
        String line;
        ByteArrayInputStream bstream;
        try {
            bstream = BasesSettings.getBasesStream();
            reader = new InputStreamReader(bstream, "UTF-8");
            // Skips ten characters before the first entry, which covers the eight-byte version
            // header that getBasesVersion reads and the two characters after it.
            reader.skip(10);
            while (!(line = readLine()).equals("end")) {
                // For a/x.exe=Name the path is a/x.exe and the name is Name. A line without =
                // makes substring throw; the outer catch reports the error and the scan ends.
                String scannedPath = line.substring(0, line.indexOf('='));
                System.out.print(scannedPath + ' ');
                virusName = line.substring(line.indexOf('=') + 1, line.length());
                System.out.println(virusName);
                scanRoots(scannedPath, virusName);
                if (!line.equals("end") && scanning) {
                    continue;
                } else {
                    break;
                }
            }
            main.message("Virus qidiruvi tugallandi", Main.INFO);
            bstream.close();
            reader.close();
        } catch (Exception e) {

            
            main.error(e);
        }

        // Runs after success, stop or failure, so the stop command is always replaced by recheck.
        showResults();
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == stopCommand) {
            scanning = false;
        }
        if (c == exitCommand) {
            main.notifyDestroyed();
        }
        if (c == deleteCommand) {
            deleteSelected();
        }
        if (c == backCommand) {
            display.setCurrent(main.MENU);
        }
        if (c == recheckCommand) {
            launchScan();
        }
    }
}
