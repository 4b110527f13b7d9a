/*
 * Walks every file-system root and creates a folder named autorun.inf on each root that has no
 * entry of that name yet. An existing file or folder of that name is left as it is.
 */
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

public final class Protector {

    // a folder named autorun.inf keeps a memory-card worm from writing its autorun.inf file
    public static void install() throws Exception {
        Enumeration e = FileSystemRegistry.listRoots();
        while (e.hasMoreElements()) {
            String root = (String) e.nextElement();
            FileConnection connection = (FileConnection) Connector.open("file:///" + root + "autorun.inf");
            if (!connection.exists()) {
                connection.mkdir();
                System.out.println("Himoya " + root);
            }
            connection.close();
        }
    }
}
