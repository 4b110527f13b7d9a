/*
 * Loads pictures from the /images/ resource folder, either as a bare Image or wrapped in a
 * centered ImageItem labelled with its file name.
 */
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.Item;

public final class Icons {

    public static Image image(String name) {
        try {
            return Image.createImage("/images/" + name);
        } catch (Exception e) {
            System.out.println("Icon Error " + name + " " + e);
            return null;
        }
    }

    public static Item item(String name) {
        return new ImageItem(null, image(name), ImageItem.LAYOUT_CENTER, name);
    }
}
