package cc.polka.ticketeaolimpia.Etc.QRCode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

/**
 * Draws contents in the named ZXing BarcodeFormat as a black-on-white Bitmap of the given size.
 */
public class QRCodeEncoder {

    private String contents;
    private String format;
    private int dimension;

    public QRCodeEncoder(String data, Bundle bundle, String type, String format, int dimension) {
        this.contents = data;
        this.format = format;
        this.dimension = dimension;
    }

    /**
     * A format ZXing can't write, or contents that its format refuses, end in a WriterException.
     */
    public Bitmap encodeAsBitmap() throws WriterException {
        BitMatrix result;
        try {
            result = new MultiFormatWriter().encode(contents, BarcodeFormat.valueOf(format), dimension, dimension);
        } catch (IllegalArgumentException e) {
            throw new WriterException(e);
        }

        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }

        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
