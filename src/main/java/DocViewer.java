/*
 * Shows a bundled text resource on a form that has a back command, and returns to the main menu
 * when that command is pressed. The Main object passed in supplies the display, the shared back
 * command and the menu screen.
 */
import java.io.InputStream;
import java.io.InputStreamReader;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

public final class DocViewer implements CommandListener {

    public Main main;

    public DocViewer(Main midlet) {
        main = midlet;
    }

    public final void show(String title, String resource) {
        StringBuffer text = new StringBuffer();
        try {
            // Decodes the resource as UTF-8, one char at a time. If opening or reading fails, the
            // error is printed and the form shows whatever was read so far, possibly nothing.
            InputStream in = this.getClass().getResourceAsStream(resource);
            InputStreamReader reader = new InputStreamReader(in, "UTF-8");
            int c;
            while ((c = reader.read()) != -1) {
                text.append((char) c);
            }
            reader.close();
        } catch (Exception e) {
            System.out.println("Doc Error " + resource + " " + e);
        }
        Form form = new Form(title);
        form.append(text.toString());
        form.addCommand(main.BACK);
        form.setCommandListener(this);
        main.display.setCurrent(form);
    }

    public final void commandAction(Command c, Displayable d) {
        if (c == main.BACK) {
            main.display.setCurrent(main.MENU);
        }
    }
}
