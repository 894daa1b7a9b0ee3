// Stand-in for ZBar's Java binding (net.sourceforge.zbar): the scanner, decoding with zxing. It reads the luminance
// (Y800) inside the image's crop, clipped to the frame, along its rows and then along its columns (the crop turned
// a quarter), and keeps one symbol per code found. The density settings are not used: every line is read.
package net.sourceforge.zbar;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.LuminanceSource;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

public class ImageScanner {
    private final MultiFormatReader reader = new MultiFormatReader();
    private SymbolSet results = new SymbolSet();

    public void setConfig(int symbology, int config, int value) {
    }

    public int scanImage(Image image) {
        results = new SymbolSet();
        int left = Math.max(0, image.crop[0]), top = Math.max(0, image.crop[1]);
        int w = Math.min(image.width, image.crop[0] + image.crop[2]) - left;
        int h = Math.min(image.height, image.crop[1] + image.crop[3]) - top;
        if (w <= 0 || h <= 0) {
            return 0;
        }
        byte[] turned = new byte[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                turned[x * h + h - 1 - y] = image.data[(top + y) * image.width + left + x];
            }
        }
        for (LuminanceSource source : new LuminanceSource[]{new PlanarYUVLuminanceSource(image.data, image.width, image.height, left, top, w, h, false),
                new PlanarYUVLuminanceSource(turned, h, w, 0, 0, h, w, false)}) {
            try {
                for (Result code : new GenericMultipleBarcodeReader(reader).decodeMultiple(new BinaryBitmap(new HybridBinarizer(source)))) {
                    results.symbols.add(new Symbol(code.getText()));
                }
                break;
            } catch (NotFoundException e) {
                // nothing along this direction
            }
        }
        return results.symbols.size();
    }

    public SymbolSet getResults() {
        return results;
    }
}
