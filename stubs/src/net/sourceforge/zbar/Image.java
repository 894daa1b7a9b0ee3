// Stand-in for ZBar's Java binding (net.sourceforge.zbar): an image frame handed to the scanner.
package net.sourceforge.zbar;

public class Image {
    final int width;
    final int height;
    private final String format;
    byte[] data;
    int[] crop;

    public Image(int width, int height, String format) {
        this.width = width;
        this.height = height;
        this.format = format;
        crop = new int[]{0, 0, width, height};
    }

    public void setData(byte[] data) {
        this.data = data;
    }

    public void setCrop(int x, int y, int w, int h) {
        crop = new int[]{x, y, w, h};
    }
}
