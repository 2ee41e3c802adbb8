/*
 * Serves an int pixel array, with its colour model, offset and scan width, as a complete one-frame
 * image. Only one consumer is kept: adding one or starting production replaces the previous one,
 * removing clears it only if it matches, and a resend request simply delivers the whole image
 * again.
 */
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;

public class anfy implements ImageProducer
{
    int width, height, offset, scanSize;
    ColorModel model;
    int[] pixels;
    ImageConsumer consumer;
    
    public anfy(int w, int h, ColorModel cm, int[] pix, int off, int scan)
    {
        width = w;
        height = h;
        model = cm;
        pixels = pix;
        offset = off;
        scanSize = scan;
    }
    
    public ImageConsumer getConsumer() { return consumer; }
    
    public void addConsumer(ImageConsumer ic) { consumer = ic; }
    
    public boolean isConsumer(ImageConsumer ic) { return ic == consumer; }
    
    public void removeConsumer(ImageConsumer ic)
    {
        if (ic == consumer) consumer = null;
    }
    
    // sends the whole pixel array as one frame and keeps the consumer for the next
    public synchronized void startProduction(ImageConsumer ic)
    {
        consumer = ic;
        // A null consumer clears the stored one, and nothing is sent.
        if (ic == null) return;
        ic.setDimensions(width, height);
        ic.setColorModel(model);
        // The hints describe the single setPixels call that follows: all rows, top down, in one
        // pass.
        ic.setHints(ImageConsumer.TOPDOWNLEFTRIGHT | ImageConsumer.COMPLETESCANLINES | ImageConsumer.SINGLEPASS);
        ic.setPixels(0, 0, width, height, model, pixels, offset, scanSize);
        ic.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
    }
    
    public void requestTopDownLeftRightResend(ImageConsumer ic) { startProduction(ic); }
}
