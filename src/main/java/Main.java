/*
 * Runs the application: startApp makes sure a database exists and shows the main menu.
 * commandAction maps each menu index to scanning, protection, update settings, the two text
 * documents, moving to the background, or exit. message and error build an Alert in the shared
 * field mes, which other classes also show directly. show displays that alert over the last screen
 * that was not an alert.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet implements CommandListener {
    public Display display = Display.getDisplay(this);
    /**
     * The most recent alert; BasesUpdater shows it again over the menu after an update.
     */
    public Alert mes;
    /**
     * The last screen that was not an Alert; alerts return here when they are dismissed.
     */
    public Displayable screen;
    public List MENU;

    public Command BACK = new Command("Orqaga", Command.BACK, 5),
            EXIT = new Command("Chiqish", Command.EXIT, 10),
            STOP = new Command("To'xta", Command.STOP, 2);
    private DocViewer textViewer = new DocViewer(this);
    private VirusScanner virusScanner = new VirusScanner(this);

    public static final int ERROR = 0,
            INFO = 1;

    public void startApp() {
        // Called for its side effect: a missing record store makes it install the bundled database
        // before any scan reads it.
        BasesSettings.getBasesVersion();
     
        showMenu();
    }

    public void showMenu() {
        MENU = new List("developer.example", Choice.IMPLICIT);
        MENU.addCommand(EXIT);
        MENU.setCommandListener(this);
        Image icons[] = null;
        try {
            icons = new Image[]{Image.createImage("/images/scan.png"),
                        Image.createImage("/images/protect.png"),
                        Image.createImage("/images/update.png"),
                        Image.createImage("/images/help.png"),
                        Image.createImage("/images/minimaze.png"),
                        Image.createImage("/images/exit.png")
                    };
        } catch (Exception e) {
        }
        MENU.append("Tekshiruv", icons[0]);
        MENU.append("Himoya", icons[1]);
        MENU.append("Yangilash", icons[2]);
        MENU.append("Yordam", icons[3]);
        MENU.append("Dastur haqida", icons[3]);
        MENU.append("Bekitish", icons[4]);
        MENU.append("Chiqish", icons[5]);
        display.setCurrent(MENU);
    }

    public void search() {
        virusScanner.startScan();
    }

    
    public void protect() {
        try {
            Protector.install();
            message("Bajarildi. Endi telefoningiz doimiy himoyada.", Main.INFO);
        } catch (Exception e) {
            error(e);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
    }

    /**
     * Type 2 gives a warning alert. Any type other than 0, 1 or 2 leaves mes unchanged, so the
     * previous alert is shown again.
     */
    public void message(String msg, int type) {
        switch (type) {
            case 2:
                mes = new Alert("Virus topildi", msg, Icons.image("warning.png"), AlertType.WARNING);
                break;
            case INFO:
                mes = new Alert("Ma'lumot", msg, Icons.image("info.png"), AlertType.INFO);
                break;
            case ERROR:
                mes = new Alert("Xatolik", "Xatolik:" + msg, Icons.image("error.png"), AlertType.ERROR);
                break;
        }
        show();
    }

    private void show() {
        try {
            // Skipping alerts keeps screen pointing at a real screen, because Display.setCurrent
            // rejects an Alert as the screen to show next; exceptions from the call are ignored.
            if (!(display.getCurrent() instanceof Alert)) {
                screen = display.getCurrent();
            }
            display.setCurrent(mes, screen);
        } catch (Exception e) {
        }
    }

    public void error(Exception e) {
        mes = new Alert("Xatolik", "Xatolik:" + e, null, AlertType.ERROR);
        show();
    }

    public void commandAction(Command c, Displayable d) {
        if (c == List.SELECT_COMMAND) {
            switch (MENU.getSelectedIndex()) {
                case 0:
                    new VirusScanner(this).startScan();
                    break;
                case 1:
                    protect();
                    break;
                case 2:

                   
                    new BasesSettings(this).showSettings();
                    break;
                case 3:
                    textViewer.show("Yordam", "/doc/help.txt");
                    break;
                case 4:
                    textViewer.show("Dastur haqida", "/doc/about.txt");
                    break;
                // Passing null keeps the current screen but lets the platform move the application
                // to the background.
                case 5:  display.setCurrent(null);
                    break;
                // notifyDestroyed ends the MIDlet without destroyApp being called.
                case 6:notifyDestroyed();
         }
        }else if (c == EXIT) {
            notifyDestroyed();
            
        }

    }
}
