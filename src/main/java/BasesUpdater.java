/*
 * Copies a virus database into record 1 of the "bases" record store from one of three sources: the
 * bundled resource, an HTTP download, or a file chosen in the file browser. Each path reads the
 * whole source into memory byte by byte and then writes it with the same overwrite-or-add rule.
 * The download path first compares the source's eight-byte header with
 * BasesSettings.getBasesVersion and skips the write when they match. The network and file loads
 * both end by showing the latest alert over the main menu.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.rms.RecordStore;

public final class BasesUpdater {

    public final void installBundledBases() {
        try {
            RecordStore rs = RecordStore.openRecordStore("bases", true);

            InputStream in = this.getClass().
                    getResourceAsStream("/bases.sig");

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = in.read()) != -1) {
                baos.write(i);
            }
            byte[] bases = baos.toByteArray();
            // With exactly one record, record 1 is overwritten in place; otherwise the data is
            // added, which in a newly created empty store gets record ID 1, the ID every reader
            // uses.
            if (rs.getNumRecords() == 1) {
                rs.setRecord(1, bases, 0, bases.length);
            } else {
                rs.addRecord(bases, 0, bases.length);
            }
            rs.closeRecordStore();
            baos.close();
            in.close();

        } catch (Exception e) {
            System.out.println("RC Error " + e);
        }
        
    }
   
    public static void downloadBases(Main main, String url) {
        try {
            main.message("Baza yangilanmoqda ...", Main.INFO);
            HttpConnection bcon = null;
            bcon = (HttpConnection) Connector.open(url);
            InputStream in;
            in = bcon.openInputStream();
            byte verBytes[] = new byte[8];
            in.read(verBytes, 0, 8);
            String ver = new String(verBytes, "UTF-8");

            // If the store is missing, getBasesVersion installs the bundled copy and returns null,
            // so the comparison fails and the download replaces that copy.
            if (ver.equals(BasesSettings.getBasesVersion())) {
                main.message("Bazani yangilash shart emas. Sizda bazasining eng yangisi o'rnatilgan.", Main.INFO);
            } else {
                RecordStore rs = RecordStore.openRecordStore("bases", true);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // the version header was already read from the stream, keep it in the stored bases
                baos.write(verBytes, 0, verBytes.length);
                int i;
                while ((i = in.read()) != -1) {
                    baos.write(i);
                }
                byte[] bases = baos.toByteArray();
                if (rs.getNumRecords() == 1) {
                    rs.setRecord(1, bases, 0, bases.length);
                } else {
                    rs.addRecord(bases, 0, bases.length);
                }
                rs.closeRecordStore();
                baos.close();
            }
            in.close();
            bcon.close();

        } catch (Exception e) {
          main.error(e);
        }

        // Shows the latest alert and returns to the main menu once it is dismissed, whether the
        // update succeeded, was skipped or failed.
        main.display.setCurrent(main.mes, main.MENU);

    }

   /**
    * Stores the file at the given file URL as it is, header included, without comparing its
    * version.
    */
   public static void loadBasesFromFile(Main main, String url) {
        try {
            main.message("Baza yangilanmoqda ...", Main.INFO);
            RecordStore rs = RecordStore.openRecordStore("bases", true);
            FileConnection bcon;
            bcon= (FileConnection) Connector.open(url);
            InputStream in = null;
            in = bcon.openInputStream();
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            int i;
            while ((i = in.read()) != -1) {
                baos.write(i);
            }
            byte[] bases = baos.toByteArray();
            if (rs.getNumRecords() == 1) {
                rs.setRecord(1, bases, 0, bases.length);
            } else {
                rs.addRecord(bases, 0, bases.length);
            }
            rs.closeRecordStore();
            baos.close();
            in.close();
            bcon.close();
        } catch (Exception e) {
          main.error(e);
        }
        
        main.display.setCurrent(main.mes, main.MENU);
    }

}
