/*
 * Shows the virus-database settings screen and gives other classes read access to the stored
 * database. showSettings builds a form with three update sources and the installed version.
 * commandAction passes the chosen source to BasesUpdater or FileBrowser, or returns to the main
 * menu. The database is record 1 of the "bases" record store, and its first eight bytes are read
 * as the version; a missing store makes getBasesVersion install the bundled copy.
 */
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

public final class BasesSettings implements ItemCommandListener, CommandListener {

    public Main main;
    public Display display;
    public Form form;
    public Command updateCommand = new Command("Yangilash", Command.OK, 0);

    public Command backCommand = new Command("Orqaga", Command.BACK, 0);
    public StringItem createdDateItem = new StringItem("Baza yaratilgan sana", null);

    /**
     * The selected index picks the source in commandAction: 0 downloads over HTTP, 1 opens the
     * file browser, and 2 reinstalls the copy bundled with the application.
     */
    public ChoiceGroup updateTypeGroup = new ChoiceGroup("Yangilash turi", Choice.POPUP);

    public BasesSettings(Main midlet) {
        main = midlet;
        display = main.display;
    }

    public final void commandAction(Command c, Displayable s) {
        if (c == updateCommand) {
            switch (updateTypeGroup.getSelectedIndex()) {
                case 0:

                    // The download runs on its own thread so the network read does not block the
                    // thread that delivers commands; downloadBases shows its own progress and
                    // result alerts.
                    new Thread() {
                        public void run() {
                            BasesUpdater.downloadBases(main, "http://update-server.example:80/JavaME/files/MobileAntivirus/update/bases.dat");
                        }
                    }.start();
                    break;
                case 1:
                       
                    new FileBrowser(main);
                    break;
                case 2:
                    BasesUpdater bu = new BasesUpdater();
                    // Runs on the calling thread and reports failures only to standard output, so
                    // the screen gives no feedback for this choice.
                    bu.installBundledBases();
                    break;
            }
        } else if (c == backCommand) {
            display.setCurrent(main.MENU);
        }
    }

    public final void commandAction(Command c, Item itc) {
    }

    public final void showSettings() {
        form = new Form("Bazani yangilashni sozlash");
        form.addCommand(backCommand);
        form.addCommand(updateCommand);
        form.setCommandListener(this);
        form.append(Icons.item("basesl.png"));

        // An image stays null if loading fails, and a failure part-way leaves the later ones null;
        // those choices are then appended without an icon.
        Image updateIcon = null,
                fileIcon = null,
                basesIcon = null;
        try {
            updateIcon = Image.createImage("/images/update.png");
            fileIcon = Image.createImage("/images/file.png");
            basesIcon = Image.createImage("/images/bases.png");
        } catch (IOException e) {
        }
        updateTypeGroup.append("Internet orqali", updateIcon);
        updateTypeGroup.append("Fayl tizimi", fileIcon);
        updateTypeGroup.append("O'rnatish", basesIcon);
        form.append(updateTypeGroup);

        // When no version can be read the text is null, so the item shows empty; on a missing
        // store this call also installs the bundled database.
        createdDateItem.setText(BasesSettings.getBasesVersion());
        form.append(createdDateItem);

        display.setCurrent(form);
    }

    /**
     * Opens the store only if it already exists and decodes the first eight bytes of record 1 as
     * UTF-8. A missing store installs the bundled database but still returns null for this call;
     * any other failure, including a record shorter than eight bytes, is printed and also returns
     * null.
     */
    public static String getBasesVersion() {
        String ver = null;
        try {
            RecordStore rs = RecordStore.openRecordStore("bases", false);
            byte record[] = rs.getRecord(1);
            byte verdate[] = new byte[8];

            for (int i = 0; i < 8; i++) {
                verdate[i] = record[i];
            }
            ver = new String(verdate, "UTF-8");
            System.out.println(ver);

            rs.closeRecordStore();
        } catch (RecordStoreNotFoundException e) {
            System.out.println("RC basesStatus nfe Error " + e);

            BasesUpdater bu = new BasesUpdater();
            bu.installBundledBases();

        } catch (Exception e) {

            System.out.println("RC basesStatus Error " + e);

        }
        return ver;
    }

    /**
     * Wraps all of record 1, version header included, in a stream; when the store or record cannot
     * be read it returns null instead of throwing, so callers must handle null.
     */
    public static ByteArrayInputStream getBasesStream() {
        ByteArrayInputStream bstream;
        try {
            RecordStore rs = RecordStore.openRecordStore("bases", false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            bstream = new ByteArrayInputStream(data);
            return bstream;
        } catch (Exception e) {
            System.out.println("RC bases Error " + e);
            return null;
        }

    }
}
