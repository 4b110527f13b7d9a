/*
 * Lets the user walk the device file system and pick a database file to load. The constructor
 * prepares the directory list and then shows the file-system roots. Choosing a root lists that
 * directory, and each listing shows an up entry, subdirectories and files ending in .sig.
 * currentConnection holds the directory listed last, and the up, back, refresh and path actions
 * build their paths from it, so they need a directory to have been listed. Selecting a .sig file
 * passes its URL to BasesUpdater.loadBasesFromFile.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

public final class FileBrowser implements CommandListener {

    public Command exitCommand, backCommand, myPhoneCommand, pathCommand,
            goCommand, refreshCommand;
    public Display display;
    public final List menuList;
    public List rootList, fileList;
    /**
     * Replaced on each listing. getPath plus getName gives the scheme-less form that listDirectory
     * accepts, such as /E:/dir/.
     */
    public FileConnection currentConnection;
    public String currentPath;
    public TextBox pathBox;
    private Image dirIcon, fileIcon, upIcon;
    private Main main;

    public FileBrowser(Main midlet) {
        main = midlet;
        display = main.display;
        menuList = main.MENU;
        myPhoneCommand = new Command("Mening telefonim", Command.SCREEN, 1);
        refreshCommand = new Command("Yangilash", Command.SCREEN, 2);
        exitCommand = new Command("Chiqish", Command.EXIT, 6);
        backCommand = new Command("Orqaga", Command.EXIT, 0);
        pathCommand = new Command("Yo'lak", Command.SCREEN, 3);
        goCommand = new Command("O'tish", Command.OK, 0);

        fileList = new List("File Explorer", List.IMPLICIT);
        fileList.addCommand(exitCommand);
        fileList.addCommand(backCommand);
        fileList.addCommand(myPhoneCommand);
        fileList.addCommand(pathCommand);
        fileList.addCommand(refreshCommand);
        fileList.setCommandListener(this);

        try {
            dirIcon = Image.createImage("/images/FB/dir.png");
            fileIcon = Image.createImage("/images/FB/file.png");
            upIcon = Image.createImage("/images/FB/up.png");
        } catch (Exception ex) {
            System.out.println("" + ex);
        }

        loadRoots();
    }

    /**
     * Builds a new roots list on each call. The list is made current inside the loop, so when
     * there are no roots the display does not change.
     */
    private void loadRoots() {
        rootList = new List("Mening fleshkam", List.IMPLICIT);

        rootList.addCommand(exitCommand);
        rootList.setCommandListener(this);
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {

            try {
                Image rootIcon = Image.createImage("/images/FB/root.png");
                rootList.append((String) e.nextElement(), rootIcon);
            } catch (IOException e2) {
                System.out.println("" + e2);
            }
            display.setCurrent(rootList);
        }
    }

    private void listDirectory(String dirName) {
        fileList.deleteAll();
        fileList.setTitle(dirName);
        fileList.append("...", upIcon);
        try {
            currentConnection = (FileConnection) Connector.open("file://" + dirName, Connector.READ);
            Enumeration listFiles = currentConnection.list("*",true);
            while (listFiles.hasMoreElements()) {
                String fileName = (String) listFiles.nextElement();
                if (fileName.endsWith("/")) {
                    fileList.append(fileName, dirIcon);
                }
                if (fileName.endsWith(".sig")) {
                    fileList.append(fileName, fileIcon);
                }
            }
        } catch (IOException e) {
            main.message("Xotolik" + e,Main.ERROR);
        } catch (SecurityException e) {
            main.message("Xotolik" + e,Main.ERROR);
        } catch (IllegalArgumentException e) {
            main.message("Xotolik" + e,Main.ERROR);
        }

       display.setCurrent(fileList);
    }

  
    private void openSelected() {
        String selectedFileOrDir = fileList.getString(fileList.getSelectedIndex());
        if (selectedFileOrDir.endsWith("/")) {
            listDirectory(currentConnection.getPath() + currentConnection.getName() + selectedFileOrDir);
        }
        if (selectedFileOrDir.endsWith(".sig")) {
            // getURL of a directory already ends with /, so appending the name gives the file's
            // full URL.
            BasesUpdater.loadBasesFromFile(main, currentConnection.getURL() + selectedFileOrDir);          
        }
    }

    
    public final void commandAction(Command c, Displayable s) {
        if (c == List.SELECT_COMMAND && s == rootList) {
            // Root names from FileSystemRegistry look like E:/, so the leading / gives the path
            // form that listDirectory expects.
            currentPath = "/" + rootList.getString(rootList.getSelectedIndex());
            listDirectory(currentPath);
        } else if (c == List.SELECT_COMMAND && s == fileList) {
            if (fileList.getSelectedIndex() == 0) {
                // The parent URL is the current URL without its last segment; when the two are
                // equal the listing is already at a root, so going up returns to the roots list.
                String parentUrl = "file://" + currentConnection.getPath();
                if (!parentUrl.equals(currentConnection.getURL())) {
                    listDirectory(currentConnection.getPath());
                } else {
                    loadRoots();
                }
            } else {
                openSelected();
            }
        } else if (c == backCommand) {
            String parentUrl = "file://" + currentConnection.getPath();
            if (parentUrl.equals(currentConnection.getURL())) {
                loadRoots();
            } else {
                listDirectory(currentConnection.getPath());
            }
            if (s == pathBox) {
                display.setCurrent(pathBox);
            }

        } else if (c == exitCommand) {
            display.setCurrent(menuList);
        } else if (c == goCommand) {
            listDirectory(pathBox.getString());
        } else if (c == pathCommand) {
            pathBox = new TextBox("Yo'lak", currentConnection.getPath() + currentConnection.getName(), 1000, 0);
            pathBox.addCommand(backCommand);
            pathBox.addCommand(goCommand);
            pathBox.setCommandListener(this);
            display.setCurrent(pathBox);
        } else if (c == refreshCommand) {
            listDirectory(currentConnection.getPath() + currentConnection.getName());
        } else if (c == myPhoneCommand) {
            loadRoots();
        }
    }
}
