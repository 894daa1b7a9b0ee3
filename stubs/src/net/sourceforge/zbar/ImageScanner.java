// Stand-in for ZBar's Java binding (net.sourceforge.zbar): the native decoder is a device-side library, so this
// plain stand-in decodes nothing (scanImage returns 0 symbols); codes are then typed in by hand.
package net.sourceforge.zbar;

public class ImageScanner {
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
    }

    public int scanImage(Image image) {
        results = new SymbolSet();
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
