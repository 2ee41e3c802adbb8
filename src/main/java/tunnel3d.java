/*
 * Draws an animated texture-mapped tunnel into an applet, in one of three shapes: a tunnel, a
 * sphere-like projection, or a ring whose walls ripple with angle. It can also add an animated
 * overlay image and a scrolling or zooming text layer. init reads applet parameters, loads a
 * 256x256 texture into an int array, sizes the pixel buffer and builds the image producer that
 * publishes it, then prepares the text state. start launches a thread whose run loop advances the
 * angles, wave and scroll offsets, fills the pixel buffer cell by cell from a coarse grid of
 * texture coordinates, and composites everything into an offscreen frame that it draws. Mouse
 * handlers on the AWT thread share angleX/angleY and the interaction timer with that loop.
 */
import java.applet.Applet;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.image.DirectColorModel;
import java.awt.image.ImageObserver;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The applet is its own render thread (Runnable) and its own ImageObserver, so image-loading and
 * animation-frame callbacks arrive in imageUpdate and set flags that the render thread polls.
 */
public class tunnel3d extends Applet implements Runnable, ImageObserver
{
    /**
     * Image producer used only when useProducer is false; createRenderSource builds it over the
     * same pixels array that the plot methods write into.
     */
    anfy renderer;
    /**
     * Animated MemoryImageSource over pixels; producefixed calls newPixels on it each frame so the
     * consumers see the new buffer contents.
     */
    MemoryImageSource imageSource;
    /**
     * Set to true only after the MemoryImageSource animation calls in createRenderSource succeed;
     * it selects the publishing path in producefixed and whether CheckAniGIF waits at all.
     */
    boolean useProducer=false;
    Toolkit toolkit;
    /**
     * Extra milliseconds that waitsync sleeps after the 10 ms frame pacing, taken from a
     * parameter.
     */
    int frameDelay;
    long lastFrameTime;
    /**
     * Per-frame texture scroll added to offsetX/offsetY, stored in 16.16 fixed point: a parameter
     * of 2 becomes 131072, which is two texels per frame.
     */
    int moveStepX, moveStepY;
    /**
     * Automatic rotation speed in radians per frame (parameter divided by 5000); run flips the
     * sign of X and Y when the angle reaches its bound.
     */
    double angularVelX, angularVelY, angularVelZ;
    int mouseX, mouseY;
    boolean sphereMode;
    private Image animatedImage;
    int animX, animY;
    boolean mouseEnabled;
    /**
     * Time of the last mouse move; for 2000 ms after it, run leaves the angles to the mouse and
     * pauses automatic rotation.
     */
    long touchTime;
    boolean interacting;
    boolean ringMode;
    int gridWidth, gridHeight;
    /**
     * Ring-mode ripple: waveFreq multiplies the angle around the axis, wavePhase is advanced by
     * wavePhaseStep each frame, and waveAmp swings between ampMin and ampMax by waveAmpStep.
     */
    double waveFreq, wavePhase, wavePhaseStep;
    double waveAmp, waveAmpStep;
    double ampMin, ampMax;
    boolean waveShrinking = false;
    /**
     * Divisor that turns a vertex's distance along the tunnel into shading depth; init sets it
     * from a parameter divided by 10.
     */
    float depthScale;
    /**
     * Base-2 logarithms of the grid cell size; 3 gives 8x8 pixel cells, and init's rounding of the
     * buffer to multiples of 8 relies on this value.
     */
    int gridShiftX=3, gridShiftY=3;
    /**
     * gridShiftX + 8 (11 by default): the horizontal per-pixel step is the cell-wide difference
     * shifted right by this, which both divides by the cell width and drops the 8 extra precision
     * bits stored in gridData.
     */
    int shiftI, shiftJ;
    Frame frame;
    /**
     * cellCountX/cellCountY count grid vertices, one more than the number of cells: a
     * 248-pixel-wide buffer gives 248/8 + 1 = 32 vertices across.
     */
    int cellW, cellH, cellCountX, cellCountY;
    /**
     * Half-angles of the view in radians; init sets them from 45 and 30 degree full fields of
     * view.
     */
    double fovX, fovY;
    int radius;
    double pi, twoPi;
    /**
     * Shading depth bounds, clamped to 1..127 and then held as 16.16 fixed point after init.
     */
    int depthMax, depthMin;
    /**
     * Vertex table filled row by row: 2 ints per vertex (u, v) in plain mode, 3 (u, v, depth) in
     * shaded mode, each in 16.16 fixed point shifted left by 8 more bits.
     */
    int[] gridData;
    boolean shadedMode;
    /**
     * Red, green and blue of each of the 65536 texture texels, split out once so that the shaded
     * plotters can add or scale the channels directly.
     */
    short palR[], palG[], palB[];
    Thread thread;
    Lware statusWindow;
    int frameCounter;
    /**
     * width/height are the applet size; bufWidth/bufHeight are that size divided by scaleFactor
     * and rounded down to a multiple of 8.
     */
    int width, height, bufWidth, bufHeight;
    int gcInterval, threadPriority;
    int texSize, texSizeB;
    /**
     * Number of texture entries (256 * 256); it also sizes the palette arrays.
     */
    int palSize;
    /**
     * Down-scaling factor of the render buffer, clamped to 1..8; above 1, the buffer image is
     * stretched to the full applet size when drawn.
     */
    int scaleFactor = 1;
    /**
     * texture holds 256x256 packed RGB texels, row-major with a stride of 256; pixels is the
     * render buffer, viewWidth * viewHeight packed RGB values.
     */
    int[] texture, pixels;
    private Image bufferImage;
    private Graphics scratchGraphics;
    private Image sourceImage;
    String imageUrl, scaleParam, shadedParam;
    String sphereParam, ringParam, depthMinParam, depthMaxParam;
    String radiusParam, shiftXParam, frameDelayParam, waveFreqParam;
    String wavePhaseParam, ampMinParam, ampMaxParam, wavePhaseStepParam;
    String shiftYParam, speedXParam, speedYParam, speedZParam;
    String waveAmpStepParam, gcParam, priorityParam, depthScaleParam;
    private Image frameImage;
    private Graphics frameGraphics;
    /**
     * aniReady is set by imageUpdate when the overlay image reports a new frame; aniStarted
     * records whether CheckAniGIF saw such a frame, which makes prepaniframe wait for each new
     * frame.
     */
    boolean aniReady = false, aniStarted = false;
    int viewWidth, viewHeight;
    int pixelCount;
    /**
     * When true, mouseDown follows the link; when false, mouseDown shows statusWindow instead.
     */
    boolean localHost = false;
    URL linkUrl;
    boolean openInNewWindow = false;
    /**
     * Sines and cosines of the last rotation angles, filled by rotatevectors.
     */
    double sinA, sinB, sinC, cosA, cosB, cosC;
    /**
     * Three view rays through the top-left, top-right and bottom-left corners of the z = 1 plane;
     * they are reset and rotated at the start of every grid computation, and then reused as the
     * walking row start.
     */
    double vecX, vecY, vecZ;
    double vec2X, vec2Y, vec2Z;
    double vec3X, vec3Y, vec3Z;
    /**
     * Unrotated corner coordinates on the z = 1 plane, built in init from the tangents of the
     * half-angles.
     */
    double cornerX1, cornerY1, cornerX2, cornerY2, cornerX3, cornerY3;
    double angleX, angleY, angleZ;
    /**
     * Accumulated texture scroll in 16.16 fixed point; it is added to every vertex's u and v, so
     * the texture moves around and along the tunnel.
     */
    int offsetX, offsetY;
    boolean shadedPlot;
    String hoverText;
    public static int controlFlag;
    
    /**
     * Always returns true, so AWT keeps sending updates for every image. A FRAMEBITS status for
     * the overlay image marks a fresh frame for prepaniframe.
     */
    public boolean imageUpdate(Image imageIn, int statusIn, int intX, int intY, int intW, int intH)
    {
        if (imageIn == animatedImage)
        {
            if (statusIn==FRAMEBITS)
            {
                aniReady = true;
            }
            return true;
        }
        return true;
    }
    
    /**
     * Hides and drops the status window and releases the overlay and frame images together with
     * the frame's Graphics, then requests a collection.
     */
    public void destroy()
    {
        if (statusWindow != null) statusWindow.hide();
        statusWindow = null;
        if (animatedImage != null) animatedImage.flush();
        animatedImage = null;
        if (frameImage != null) frameImage.flush();
        frameImage = null;
        if (frameGraphics != null) frameGraphics.dispose();
        frameGraphics = null;
        System.gc();
    }
    
    /**
     * When the overlay is known to animate, it wakes waiters and sleeps in 8 ms steps until
     * imageUpdate flags a new frame or the image reports ALLBITS. It then clears the flag so the
     * next call waits again. In every case it draws the current overlay frame at animX/animY into
     * the offscreen frame.
     */
    public synchronized void prepaniframe()
    {
        if (aniStarted)
        {
            notifyAll();
            while (aniReady == false && (checkImage(animatedImage, this) & ALLBITS) == 0)
            {
                Thread.yield();
                try { Thread.sleep(8); }
                catch (InterruptedException e) {}
            }
            aniReady=false;
        }
        frameGraphics.drawImage(animatedImage, animX, animY, this);
    }
    
    /**
     * Starts loading the overlay image. With the MemoryImageSource path, it gives the loader about
     * 300 ms (three 100 ms sleeps) and reports whether a frame arrived in that time. Without that
     * path it returns false at once, so prepaniframe never waits.
     */
    public synchronized boolean CheckAniGIF()
    {
        prepareImage(animatedImage, this);
        if (!useProducer)  return false;
        for (int i=0; i<3; i++)
        {
            notifyAll();
            Thread.yield();
            try { Thread.sleep(100); }
            catch (InterruptedException e) {}
        }
        return aniReady;
    }
    
    /**
     * Calls loadImageFromUrl and, if it throws NoSuchMethodError, calls it once more; an error
     * from the second call is not caught.
     */
    Image loadImage(String imageIn) 
    {
        try { return loadImageFromUrl(imageIn); }
        catch (NoSuchMethodError e) { return loadImageFromUrl(imageIn); }
    }
    
    /**
     * Resolves the name against the document base and tries three sources in turn. First it reads
     * a class resource of that name fully into memory and decodes the bytes. If that yields
     * nothing, it makes up to five attempts with MediaTracker, alternating between the default
     * toolkit and the applet's getImage. If all of that fails, it shows a status message for about
     * 6.25 seconds and returns null. Otherwise it blocks until the image reports a width.
     */
    synchronized Image loadImageFromUrl(String imageUrl)
    {
        URL myURL = null;
        Image my_image = null;
        try  {  myURL = new URL(getDocumentBase(), imageUrl); }
        catch (MalformedURLException e) { }
        try
        {
            try
            {
                // The resolved URL string is used as the resource name; a null stream leaves
                // my_image null and the code goes on to the network attempts below.
                InputStream imageStream = getClass().getResourceAsStream(myURL.toString());
                if (imageStream != null)
                {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
                    byte[] buffer = new byte[512];
                    boolean finished = false;
                    int bytesRead = 0;
                    byte[] raw_image_data = null;
                    try
                    {
                        while (!finished)
                        {
                            // Copies the stream in 512-byte chunks until read returns -1; an
                            // IOException discards anything already read.
                            bytesRead = imageStream.read(buffer, 0, buffer.length);
                            if (bytesRead != -1)
                            {
                                byteStream.write(buffer, 0, bytesRead);
                                byteStream.flush();
                            }
                            else finished = true;
                        }
                        raw_image_data = byteStream.toByteArray();
                        byteStream.close();
                        byteStream = null;
                        imageStream.close();
                        imageStream = null;
                    }
                    catch (IOException x) { raw_image_data = null; }
                    buffer = null;
                    System.gc();
                    if (raw_image_data != null)
                    {
                        // Decodes the whole byte array as an image and starts its preparation with
                        // this applet as observer.
                        my_image = getToolkit().createImage(raw_image_data);
                        prepareImage(my_image, this);
                    }
                }
            }
            catch (NoSuchMethodError e) {  }
        }
        catch (SecurityException e) { }
        if (my_image==null)
        {
            int counter=0;
            while (counter<5)
            {
                try
                {
                    // Even attempts (0, 2, 4) use the default toolkit and odd ones use the
                    // applet's getImage, so five attempts give three of the first kind and two of
                    // the second.
                    if (counter % 2 == 0)my_image = Toolkit.getDefaultToolkit().getImage(myURL);
                    else my_image = getImage(myURL);
                    counter++;
                    MediaTracker tracker = new MediaTracker(this);
                    notifyAll();
                    Thread.currentThread().yield();
                    try
                    {
                        tracker.addImage(my_image, 0);
                        // Blocks until the image has finished loading or has failed; an interrupt
                        // or an error status clears my_image so the loop tries again.
                        tracker.waitForID(0);
                    }
                    catch (InterruptedException e)
                    {
                        my_image = null;
                    }
                    if (tracker.isErrorID(0))
                    {
                        my_image = null;
                    }
                    else
                    {
                        // Success: the value 6 ends the while loop at once.
                        counter = 6;
                    }
                }
                catch (NullPointerException e)
                {
                    // A NullPointerException within an attempt is taken as a failed attempt; it
                    // leaves the counter unchanged and requests a collection before retrying.
                    System.gc();
                }
            }
        }
        if (my_image == null)
        {
            // 25 status messages spaced 250 ms apart keep the failure visible for about 6.25 s
            // before returning null.
            for (int i = 0; i < 25; i++)
            {
                showStatus(decodeText("") + imageUrl + decodeText(""));
                try
                {
                    Thread.currentThread().sleep(250);
                }
                catch (InterruptedException e) {}
            }
            return my_image;
        }
        // getWidth returns a negative value until the image size is known, so the method returns
        // only once the dimensions are available.
        while (my_image.getWidth(this) < 0)
        {
            notifyAll();
            Thread.currentThread().yield();
            try
            {
                Thread.currentThread().sleep(100);
            }
            catch (InterruptedException e) {}
        }
        return my_image;
    }
    
    /**
     * Shows the same status message every 500 ms and has no exit from its loop, so the calling
     * thread stays here for good.
     */
    private final void showStatusLoop()
    {
        while (true)
        {
            showStatus(decodeText(""));
            try { Thread.sleep(500); }
            catch (InterruptedException f) {}
        }
    }
    
    /**
     * Subtracts s from in; a result of at least m is returned as a byte, otherwise it is wrapped
     * to limit - (m - a - 1). With in = 12, s = 10 and m = 0 the result is 2; with in = 5, s = 10,
     * m = 0 and limit = 255, a is -5 and the result is 255 - 4 = 251, which becomes -5 as a byte.
     */
    byte wrapByte(int in, int s, int m, int limit) 
    {
        int a = in - s;
        return (a >= m)  ? (byte) a :  (byte) (limit - ((m - a) - 1));
    }
    
    /**
     * Reads every parameter, sizes the buffers and tables, loads the texture and overlay, and
     * prepares the text and frame images; start must come after it, because run uses all of this
     * state. Several parameters go straight to equalsIgnoreCase or Integer.valueOf, so they must
     * be present and well-formed.
     */
    public void init()
    {
        setLayout(null);
        // addNotify creates the peer now, so that getGraphics and createImage used later in init
        // have a native component to work with.
        addNotify();
        toolkit = getToolkit();
        hoverText = getParameter(decodeText(""));
        String grapple = getParameter(decodeText(""));
        // a missing or wrong parameter keeps the applet in the status loop for good
        if (grapple == null) { showStatusLoop();}
        if (!grapple.startsWith(decodeText(""))){ showStatusLoop();}
        // The status window starts hidden; mouseDown shows it when localHost is false, and run and
        // the host check call its dr method.
        statusWindow = new Lware(this, decodeText(""));
        statusWindow.hide();
        String allnet = null;
        String allnet3 = null;
        // Protocol and host of the page; a SecurityException from either lookup falls back to a
        // fixed value.
        try {allnet = this.getDocumentBase().getProtocol();}
        catch (SecurityException ssss) {allnet = decodeText("");}
        try {allnet3 = this.getDocumentBase().getHost();}
        catch (SecurityException sss) {allnet3 = "";}
        allnet3.toLowerCase();
        allnet.toLowerCase();
        String myconfig;
        // A page whose protocol or host passes these tests counts as local straight away, and the
        // link parameter is read from a different name than in the host-list branch.
        if (allnet.equals(decodeText("")) || allnet3.length() < 1
            || allnet3.startsWith(decodeText("")) || allnet3.equals(decodeText("")))
        {
            localHost = true;
            grapple = getParameter(decodeText(""));
        }
        else
        {
            // Drops the first four characters when the host starts with the tested prefix, before
            // comparing it with the configured entries.
            if (allnet3.startsWith(decodeText(""))){allnet3 = allnet3.substring(4);}
            int ccc = allnet3.length();
            if (ccc > 0)
            {
                char charsh[] = new char[ccc];
                allnet3.getChars(0, ccc, charsh, 0);
                // Every fifth character from index 0 that is '0' becomes '1'; for example "0a0b00"
                // becomes "1a0b01", because only indices 0 and 5 are checked.
                for (int i = 0; i < ccc; i += 5)
                {
                    if (charsh[i] == '0') {charsh[i] = '1';}
                }
                allnet3 = new String(charsh);
            }
            grapple = getParameter(decodeText(""));
            myconfig = grapple;
            if (myconfig != null)
            {
                if (myconfig.length() > 5)
                {
                    grapple.toLowerCase();
                    // the parameter holds a '+'-separated list of host entries
                    int nb = 1;
                    try
                    {
                        for (int iii = 0; iii < grapple.length(); iii++)
                        {
                            if (grapple.charAt(iii) == '+') nb++;
                        }
                    }
                    catch (StringIndexOutOfBoundsException e) { }
                    // au holds the end index of each entry, that is each '+' position and then the
                    // string length; for "a+bc", nb is 2 and au is {1, 4}, so the entries are "a"
                    // and "bc".
                    int [] au = new int [nb];
                    if (nb == 1){ au[0] = grapple.length();}
                    else
                    {
                        int ii = 0;
                        try
                        {
                            for (int iii = 0; iii < grapple.length(); iii++)
                            {
                                if (grapple.charAt(iii) == '+')
                                {
                                    au[ii]=iii;
                                    ii++;
                                }
                            }
                        }
                        catch (StringIndexOutOfBoundsException e) { }
                        au[ii] = grapple.length();
                    }
                    String [] na = new String[nb];
                    int iii = 0;
                    // Cuts each entry from just after the previous '+' up to its end index.
                    for (int ccm=0; ccm<nb; ccm++)
                    {
                        try { na[ccm]=grapple.substring(iii,au[ccm]); }
                        catch (StringIndexOutOfBoundsException e) { }
                        iii=au[ccm]+1;
                    }
                    // The page counts as local if the host equals statusWindow.dr's result for any
                    // one of the entries.
                    for (int ccm=0; ccm<nb; ccm++)
                    {
                        if (allnet3.equals(statusWindow.dr(na[ccm], 0, localHost)))
                            localHost = true;
                    }
                }
            }
            grapple = getParameter(decodeText(""));
        }
        myconfig = grapple;
        if (myconfig!=null)
        {
            if (!(myconfig.equalsIgnoreCase(decodeText(""))))
            {
                // The link URL is resolved against the page; a malformed value leaves linkUrl
                // null, which keeps mouseDown from navigating and keeps the hand cursor off.
                try {linkUrl = new URL(getDocumentBase(), grapple); }
                catch (MalformedURLException ss) {linkUrl = null; }
            }
        }
        myconfig = getParameter(decodeText(""));
        if (myconfig != null && myconfig.equalsIgnoreCase(decodeText(""))) { openInNewWindow = true;}
        // Walks up the container chain to the enclosing Frame so that cursor shape changes can be
        // made there.
        Container p = getParent();
        while (!(p instanceof Frame)) p = p.getParent();
        frame = (Frame) p;
        frame.setCursor(Frame.WAIT_CURSOR);
        String myparam = getParameter(decodeText(""));
        myconfig = myparam;
        if (myconfig!=null)
        {
            if (!(myconfig.equalsIgnoreCase(decodeText(""))))
            {
                // Loads the optional overlay image; its position comes from two parameters that
                // default to "0".
                animatedImage = loadImage(myparam);
                if (animatedImage != null)  {
                    grapple = getParameter(decodeText(""));
                    if (grapple == null) grapple = "0";
                    animX = Integer.valueOf(grapple);
                    grapple = getParameter(decodeText(""));
                    if (grapple == null) grapple = "0";
                    animY = Integer.valueOf(grapple);
                }
                scaleParam = getParameter(decodeText(""));
            }
            else scaleParam = getParameter(decodeText(""));
        }
        else
        {
            scaleParam = getParameter(decodeText(""));
        }
        if (scaleParam == null) scaleParam = "";
        shadedParam = getParameter(decodeText(""));
        // Each mode flag is set from a comparison with a fixed value; the parameter value itself
        // is not kept.
        if (shadedParam.equalsIgnoreCase(decodeText("")))
        {
            shadedMode = true;
        }
        else  {  shadedMode = false; }
        shadedParam = getParameter(decodeText(""));
        if (shadedParam.equalsIgnoreCase(decodeText("")))
        {
            shadedPlot = true;
        }
        else  {  shadedPlot = false; }
        sphereParam = getParameter(decodeText(""));
        if (sphereParam.equalsIgnoreCase(decodeText(""))) 
        {
            sphereMode = true;
        }
        else sphereMode = false;
        ringParam = getParameter(decodeText(""));
        if (ringParam.equalsIgnoreCase(decodeText("")))
        {
            ringMode = true;
        }
        else ringMode = false; 
        imageUrl = getParameter(decodeText(""));
        if (imageUrl.equalsIgnoreCase(decodeText("")))
        {
            mouseEnabled = true;
        }
        else mouseEnabled = false; 
        depthMinParam = getParameter(decodeText(""));
        if (depthMinParam == null) depthMinParam = "";
        depthMaxParam = getParameter(decodeText(""));
        if (depthMaxParam == null) {depthMaxParam = decodeText("");}
        radiusParam = getParameter(decodeText(""));
        if (radiusParam == null) {radiusParam = decodeText("");}
        shiftXParam = getParameter(decodeText(""));
        if (shiftXParam == null) shiftXParam = "";
        shiftYParam = getParameter(decodeText(""));
        if (shiftYParam == null) {shiftYParam = "";}
        speedXParam = getParameter(decodeText(""));
        if (speedXParam == null) {speedXParam = decodeText("");}
        speedYParam = getParameter(decodeText(""));
        if (speedYParam == null) {speedYParam = decodeText("");}
        speedZParam = getParameter(decodeText(""));
        if (speedZParam == null) {speedZParam = decodeText("");}
        
        // Scroll steps are turned into 16.16 fixed point, matching offsetX/offsetY and the grid's
        // texel coordinates.
        moveStepX = Integer.valueOf(shiftXParam).intValue() * 65536;
        moveStepY = Integer.valueOf(shiftYParam).intValue() * 65536;
        // Dividing by 5000 turns the speed parameters into radians per frame: 50 becomes 0.01 rad.
        angularVelX = Double.valueOf(speedXParam) / 5000.0;
        angularVelY = Double.valueOf(speedYParam) / 5000.0;
        angularVelZ = Double.valueOf(speedZParam) / 5000.0;
        frameDelayParam = getParameter(decodeText(""));
        if (frameDelayParam == null)  frameDelayParam = decodeText("");
        frameDelay = Integer.valueOf(frameDelayParam);
        waveFreqParam = getParameter(decodeText(""));
        if (waveFreqParam == null) {waveFreqParam = "";}
        wavePhaseParam = getParameter(decodeText(""));
        if (wavePhaseParam == null) {wavePhaseParam = decodeText("");}
        ampMinParam = getParameter(decodeText(""));
        if (ampMinParam == null) {ampMinParam = "";}
        ampMaxParam = getParameter(decodeText(""));
        if (ampMaxParam == null) {ampMaxParam = decodeText("");}
        wavePhaseStepParam = getParameter(decodeText(""));
        if (wavePhaseStepParam == null) wavePhaseStepParam = "";
        waveAmpStepParam = getParameter(decodeText(""));
        if (waveAmpStepParam == null) {waveAmpStepParam = "";}
        waveFreq = Double.valueOf(waveFreqParam);
        // Phase, amplitude bounds and steps are given in hundredths; an ampMax parameter of 30
        // means the ring radius varies by up to 30%.
        wavePhase = Double.valueOf(wavePhaseParam) / 100.0;
        ampMin = Double.valueOf(ampMinParam) / 100.0;
        ampMax = Double.valueOf(ampMaxParam) / 100.0;
        // The ripple starts at its smallest amplitude and grows first, since waveShrinking starts
        // as false.
        waveAmp = ampMin;
        wavePhaseStep = Double.valueOf(wavePhaseStepParam) / 100.0;
        waveAmpStep = Double.valueOf(waveAmpStepParam) / 100.0;
        depthMin = Integer.valueOf(depthMinParam);
        depthMax = Integer.valueOf(depthMaxParam);
        radius = Integer.valueOf(radiusParam);
        // Depth bounds are clamped to 1..127 and then moved to 16.16 fixed point: 100 becomes
        // 6553600. The plotters read only bits 16 to 23, so values above 127 would double past the
        // 255 light range.
        if (depthMin > 127) depthMin = 127;
        else if (depthMin < 1) {depthMin = 1;}
        if (depthMax > 127) {depthMax = 127;}
        else if (depthMax < 1) {depthMax = 1;}
        depthMax <<= 16; 
        depthMin <<= 16; 
        gcParam = getParameter(decodeText(""));
        priorityParam = getParameter(decodeText(""));
        // A gcInterval of 0 turns periodic collection off, because run compares it with
        // frameCounter only after incrementing, when frameCounter is already at least 1.
        gcInterval = Integer.valueOf(gcParam);
        threadPriority = Integer.valueOf(priorityParam);
        if (gcInterval < 0) gcInterval = 0;
        // The thread priority is clamped to the range that Thread.setPriority accepts, so run's
        // setPriority call does not throw.
        if (threadPriority > Thread.MAX_PRIORITY) {threadPriority = Thread.MAX_PRIORITY;}
        else if (threadPriority < Thread.MIN_PRIORITY) {threadPriority = Thread.MIN_PRIORITY;}
        depthScaleParam = getParameter(decodeText(""));
        if (depthScaleParam == null){ depthScaleParam = decodeText("");}
        // depthScale is the parameter divided by 10, so a value of 10 gives 1.0.
        depthScale = Float.valueOf(depthScaleParam) / 10.0F;
        scaleFactor = Integer.valueOf(scaleParam);
        texSize = 256;
        texSizeB = 256;
        palSize = 65536;
        // The scale factor is kept within 1..8; it divides the applet size to give the render
        // buffer size.
        if (scaleFactor > 8) {scaleFactor = 8;}
        else if (scaleFactor < 1) scaleFactor = 1;
        Dimension vs = size();
        width = vs.width;
        height = vs.height;
        // The buffer size is the applet size divided by the scale, rounded down to a multiple of 8
        // to match the 8-pixel cells. For example, 500x300 at scale 2 gives 250x150 and then
        // 248x144, and the few leftover pixels are never rendered.
        viewWidth = vs.width / scaleFactor;
        viewHeight = vs.height / scaleFactor;
        bufWidth = vs.width / scaleFactor;
        bufHeight = vs.height / scaleFactor;
        int temp_bufWidth = bufWidth - bufWidth % 8;
        int temp_bufHeight = bufHeight - bufHeight % 8;
        if (temp_bufWidth > bufWidth) temp_bufWidth -= 8;
        if (temp_bufHeight > bufHeight) temp_bufHeight -= 8;
        bufWidth = temp_bufWidth;
        viewWidth = temp_bufWidth;
        gridWidth = temp_bufWidth;
        bufHeight = temp_bufHeight;
        viewHeight = temp_bufHeight;
        gridHeight = temp_bufHeight;
        pi = java.lang.Math.PI;
        twoPi = 6.283185307179586;
        // Cell size in pixels, 8x8 with the default shifts; the plotters fill one whole cell per
        // grid square.
        cellW = (1 << gridShiftX); 
        cellH = (1 << gridShiftY); 
        cellCountX = gridWidth / cellW + 1;
        cellCountY = gridHeight / cellH + 1;
        // The fields of view are 45 and 30 degrees, halved and converted to radians; tan gives a
        // corner at x of about 0.414 and y of about 0.268 on the z = 1 plane.
        fovX = 45.0 * (pi / 360.0); 
        fovY = 30.0 * (pi / 360.0); 
        // Top-left, top-right and bottom-left corners of the view plane; computeGrid steps between
        // them to form the ray of each vertex.
        cornerX1 = -java.lang.Math.tan(fovX);
        cornerY1 = +java.lang.Math.tan(fovY); 
        cornerX2 = +java.lang.Math.tan(fovX);
        cornerY2 = +java.lang.Math.tan(fovY); 
        cornerX3 = -java.lang.Math.tan(fovX);
        cornerY3 = -java.lang.Math.tan(fovY); 
        shiftI = gridShiftX + 8;
        shiftJ = gridShiftY + 8;
        pixelCount = viewWidth * viewHeight;
        imageUrl = getParameter(decodeText(""));
        showStatus(decodeText(""));
        // 256 * 256 texels; PixelGrabber below fills it with the top-left 256x256 area of the
        // loaded image, row stride 256.
        texture = new int[65536];
        pixels = new int [viewWidth * viewHeight];
        sourceImage = loadImage(imageUrl);  // get image
        PixelGrabber textureGrab = null;
        if (sourceImage != null)
        {
            textureGrab = new PixelGrabber(sourceImage, 0, 0, texSize, texSizeB, texture, 0, texSize);   // get pixels
            try {textureGrab.grabPixels(); }
            catch (InterruptedException e){}
            // The pixels are copied out of the image, so the image itself is flushed and dropped.
            sourceImage.flush();
        }
        sourceImage = null;
        try
        {
            // createRenderSource is called again if the first call throws NoSuchMethodError.
            createRenderSource();
        }
        catch (java.lang.NoSuchMethodError f)
        {
            createRenderSource();
        }
        // Shaded mode keeps a third value (depth) per vertex, so the grid table is sized for 3
        // ints per vertex instead of 2.
        if (shadedMode) {
            gridData = new int [cellCountX * cellCountY * 3];
        }
        else gridData = new int [cellCountX * cellCountY * 2];
        if (shadedMode)
        {
            palR = new short [palSize];
            palG = new short [palSize];
            palB = new short [palSize];
            // Splits every texel into 8-bit channels so the shaded plotters can brighten or scale
            // each channel without unpacking it per pixel.
            for (int fgc = 0; fgc < palSize; fgc++)
            {
                int col = texture[fgc];
                palR[fgc] = (short) ((col >> 16) & 0xFF);
                palG[fgc] = (short) ((col >>  8) & 0xFF);
                palB[fgc] = (short) (col & 0xFF);
            }
        }
        // scrollinitial must run before the frame image is created, because it sets copyHeight,
        // the extra rows below the visible area that wave text uses as scratch space.
        scrollinitial();
        // The frame image is taller than the applet by copyHeight (0 unless wavy horizontal text
        // is set), and only its top height rows are visible when drawn.
        frameImage = createImage(width, height+copyHeight);
        frameGraphics  = frameImage.getGraphics();
        return;
    }
    
    /**
     * Wraps pixels in an image producer with a 24-bit RGB model and a stride of bufWidth. It uses
     * an animated MemoryImageSource unless a system property starts with a tested prefix or the
     * runtime lacks those methods; in those cases renderer is used instead. Both producers read
     * the shared pixels array, so the plot methods write into it and producefixed only has to
     * signal new pixels.
     */
    void createRenderSource()
    { 
        imageSource = new MemoryImageSource(bufWidth, bufHeight, new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), pixels, 0, bufWidth);
        String th="";
        try
        {
            // A SecurityException or IllegalArgumentException from reading the property leaves a
            // fixed fallback value.
            th= System.getProperty(decodeText(""));
        }
        catch (SecurityException k) {th=decodeText("");}
        catch (IllegalArgumentException k) {th=decodeText("");}
        if (!th.startsWith(decodeText(""))) 
        {
            try
            {
                // Full-buffer animated updates let each newPixels call push the whole buffer to
                // the image.
                imageSource.setAnimated(true);
                imageSource.setFullBufferUpdates(true);
                bufferImage = createImage(imageSource);
                imageSource.newPixels();
                useProducer = true;
            }
            catch (java.lang.NoSuchMethodError e)
            {
                useProducer = false;
            }
        }
        if (!useProducer)
        {
            imageSource=null;
            renderer = new anfy(bufWidth, bufHeight, new DirectColorModel(24, 0xFF0000, 0xFF00, 0xFF), pixels, 0, bufWidth);
            bufferImage = createImage(renderer);
        }
    }
    
    /**
     * Starts one render thread; a second call while it exists does nothing.
     */
    public void start()
    {
        if (thread == null)
        {
            thread = new Thread(this);
            thread.start();
        }
    }
    
    /**
     * Stops the render thread and clears the reference; run's loop also checks that reference on
     * each pass.
     */
    public void stop()
    {
        if (thread != null)
        {
            if (thread.isAlive())  thread.stop();
        }
        thread = null;
    }
    
    /**
     * Render loop, one frame per pass: render pixels, advance the animation state, publish the
     * pixels, composite the scaled buffer, overlay and text into frameImage, draw it, then pace.
     */
    public void run()
    {
        thread.setPriority(threadPriority);
        showStatus("");
        System.gc();
        lastFrameTime = System.currentTimeMillis();
        Graphics g = getGraphics();
        // Finds out once whether the overlay animates; the result decides whether prepaniframe
        // waits for new frames.
        if (animatedImage != null && !aniStarted) aniStarted = CheckAniGIF();
        if (linkUrl != null) { frame.setCursor(Frame.HAND_CURSOR); }
        else { frame.setCursor(Frame.DEFAULT_CURSOR); }
        statusWindow.dr(decodeText(""), 1, localHost);
        while (thread != null)
        {
            if (shadedMode) { renderShaded(); }
            else renderPlain();
            // For 2000 ms after the last mouse move, automatic rotation is paused and the mouse
            // owns the angles; the bounds below are applied only outside that window.
            if (interacting)
            {
                if ((System.currentTimeMillis() - touchTime) > 2000)
                    interacting = false;
            }
            else
            {
                // Outside interaction, the tilts bounce between ±0.5 rad (Y) and ±0.4 rad (X):
                // angleY = 0.52 is clamped to 0.5 and angularVelY changes sign. angleZ is not
                // bounded and keeps turning. Mouse moves can push X and Y past these bounds, and
                // they are snapped back once the pause ends.
                if (angleY > 0.5){ angleY = 0.5;   angularVelY = -angularVelY;}
                else if (angleY < -0.5)  {angleY = -0.5; angularVelY = -angularVelY;}
                if (angleX > 0.4) {  angleX = 0.4; angularVelX = -angularVelX;}
                else if (angleX < -0.4) {  angleX = -0.4; angularVelX = -angularVelX;}
                angleX += angularVelX;
                angleY += angularVelY;
                angleZ += angularVelZ;
            }
            // The ripple amplitude moves up and down between ampMin and ampMax; the direction
            // flips on the frame where it reaches either bound, so it can overshoot by up to one
            // step.
            wavePhase += wavePhaseStep;
            if (!waveShrinking) waveAmp += waveAmpStep;
            else waveAmp -= waveAmpStep;
            if (waveAmp >= ampMax) waveShrinking = true;
            else if (waveAmp <= ampMin) waveShrinking = false;
            // Texture offsets grow by one step each frame and are allowed to wrap around, since
            // only their low bits select texels.
            offsetX += moveStepX;
            offsetY += moveStepY;
            frameCounter++;
            // With gcInterval 30, a collection is requested every 30 frames.
            if (frameCounter == gcInterval)
            {
                System.gc();
                frameCounter = 0;
            }
            try
            {
                producefixed();
            }
            catch (java.lang.NoSuchMethodError e) { }
            // At scale 1 the buffer is copied as it is; otherwise prepscaled waits for the scaled
            // version and drawImage stretches it to the applet size.
            if (scaleFactor == 1) frameGraphics.drawImage(bufferImage, 0, 0, this);
            else
            {
                prepscaled();
                frameGraphics.drawImage(bufferImage, 0, 0, width, height, this);
            }
            if (animatedImage != null) prepaniframe();
            if (scrollEnabled) { scrolltext(frameGraphics); }
            // Draws the composed frame to the screen in one drawImage, so overlay and text appear
            // together with the new tunnel frame.
            g.drawImage(frameImage, 0, 0, this);
            waitsync();
        }
    }
    
    /**
     * Tells the image's consumers that pixels has changed, either through the MemoryImageSource or
     * by restarting production on renderer's consumer.
     */
    public final void producefixed() {
        try
        {
            if (useProducer) { imageSource.newPixels(); }
            else renderer.startProduction(renderer.getConsumer());
        }
        catch (NoSuchMethodError e) { }
    }
    
    /**
     * Requests a width x height rendering of the buffer image and spins, yielding, until
     * checkImage reports FRAMEBITS, ALLBITS, ERROR or ABORT (the 0xF0 bits), so the stretched draw
     * that follows has data.
     */
    public synchronized void prepscaled()
    {
        int status = 0;
        prepareImage(bufferImage, width, height, this);
        notifyAll();
        while (((status & 0xF0) == 0))
        {
            Thread.yield();
            status = checkImage(bufferImage, width, height, this);
        }
    }
    
    /**
     * Flushes the graphics pipeline, then sleeps long enough that at least 10 ms pass since
     * lastFrameTime (at least 1 ms in any case), then sleeps frameDelay more. If a frame took 4
     * ms, it sleeps 6 ms; if it took 15 ms, it sleeps 1 ms. lastFrameTime is reset before the
     * frameDelay sleep, so a frameDelay of 10 or more always leaves the first sleep at 1 ms.
     */
    public synchronized void waitsync()
    {
        Thread.yield();
        toolkit.sync();
        long newdelay;
        newdelay = 10-(System.currentTimeMillis()-lastFrameTime);
        if (newdelay > 0)
        {
            try{ Thread.sleep(newdelay); }
            catch (InterruptedException e) {}
        }
        else
        {
            try{ Thread.sleep(1); }
            catch (InterruptedException e) {}
        }
        lastFrameTime = System.currentTimeMillis();
        try { Thread.sleep(frameDelay); }
        catch (InterruptedException e) {  }
    }
    
    /**
     * Repaints the last rendered buffer with overlay and text but does not render new tunnel
     * pixels; before init has created the buffer image it does nothing.
     */
    public final void paint(Graphics g)
    {
        if (bufferImage != null)
        {
            if (scaleFactor == 1)  frameGraphics.drawImage(bufferImage, 0, 0, this);
            else
            {
                prepscaled();
                frameGraphics.drawImage(bufferImage, 0, 0, width, height, this);
            }
            if (animatedImage != null)  prepaniframe();
            if (scrollEnabled)  scrolltext(frameGraphics);
            g.drawImage(frameImage, 0, 0, this);
        }
    }
    
    /**
     * paint is called directly so that the default update does not clear the background first,
     * which would flicker.
     */
    public final void update(Graphics g) { paint(g); }
    
    /**
     * Rotates all three corner rays in place about the X axis by rx, then about Y by ry, then
     * about Z by rz; swapping this order would give a different view. The sines and cosines are
     * left in the fields.
     */
    public final void rotatevectors(double rx, double ry, double rz)
    {
        sinA = java.lang.Math.sin(rx);
        sinB = java.lang.Math.sin(ry);
        sinC = java.lang.Math.sin(rz);
        cosA = java.lang.Math.cos(rx);
        cosB = java.lang.Math.cos(ry);
        cosC = java.lang.Math.cos(rz);
        double nx, ny, nz;
        ny = vecY * cosA - vecZ * sinA;
        nz = vecY * sinA + vecZ * cosA;
        vecY = ny;
        vecZ = nz;
        nx = vecX * cosB - vecZ * sinB;
        nz = vecX * sinB + vecZ * cosB;
        vecX = nx;
        vecZ = nz;
        nx = vecX * cosC - vecY * sinC;
        ny = vecX * sinC + vecY * cosC;
        vecX = nx;
        vecY = ny;
        ny = vec2Y * cosA - vec2Z * sinA;
        nz = vec2Y * sinA + vec2Z * cosA;
        vec2Y = ny;
        vec2Z = nz;
        nx = vec2X * cosB - vec2Z * sinB;
        nz = vec2X * sinB + vec2Z * cosB;
        vec2X = nx;
        vec2Z = nz;
        nx = vec2X * cosC - vec2Y * sinC;
        ny = vec2X * sinC + vec2Y * cosC;
        vec2X = nx;
        vec2Y = ny;
        ny = vec3Y * cosA - vec3Z * sinA;
        nz = vec3Y * sinA + vec3Z * cosA;
        vec3Y = ny;
        vec3Z = nz;
        nx = vec3X * cosB - vec3Z * sinB;
        nz = vec3X * sinB + vec3Z * cosB;
        vec3X = nx;
        vec3Z = nz;
        nx = vec3X * cosC - vec3Y * sinC;
        ny = vec3X * sinC + vec3Y * cosC;
        vec3X = nx;
        vec3Y = ny;
    }
    
    /**
     * Turns the rotated view corners into per-vertex texture coordinates. Each vertex ray is found
     * by stepping across and down from the top-left ray. u is the angle around the tunnel axis:
     * one full turn is 2^24, which is 256 texels in 16.16. v is the distance along the axis at
     * which the ray meets a cylinder of the given radius. Both get the scroll offsets and an extra
     * shift left by 8 for interpolation precision.
     */
    void computeGrid(double rx, double ry, double rz, int tx, int ty)
    {
        int grc = 0;
        vecX = cornerX1;
        vecY = cornerY1;
        vecZ = 1.0;
        vec2X = cornerX2;
        vec2Y = cornerY2;
        vec2Z = 1.0;
        vec3X = cornerX3;
        vec3Y = cornerY3;
        vec3Z = 1.0; 
        rotatevectors(rx,ry,rz);
        double nx, ny, nz;
        // Per-vertex steps across and down are the corner differences divided by the vertex
        // counts, so vertex j of row i lies at corner1 + j*(across) + i*(down).
        nx = (vec2X - vecX) / cellCountX;
        ny = (vec2Y - vecY) / cellCountX;
        nz = (vec2Z - vecZ) / cellCountX;
        double nxr, nyr, nzr;
        nxr = (vec3X - vecX) / cellCountY;
        nyr = (vec3Y - vecY) / cellCountY;
        nzr = (vec3Z - vecZ) / cellCountY;
        if (sphereMode)
        {
            double sqrt2 = java.lang.Math.sqrt(2.0);
            double ax, ay, az;
            for (int i = 0; i < cellCountY; i++)
            {
                ax = vecX; ay = vecY; az = vecZ;
                for (int j = 0; j < cellCountX; j++)
                {
                    // atan2 gives -π..π; divided by 2π and multiplied by 2^24, an angle of π/2
                    // becomes 4194304, which is column 64 in bits 16 to 23. The shift left by 8
                    // then drops the top 8 bits, which the 256-texel wrap does not use.
                    gridData[grc++] = ((int) ((java.lang.Math.atan2(ay, ax) / (twoPi)) * 16777216) + tx)<<8;
                    double tempz;
                    // The sphere shape uses radius / (ax * √2) in place of the radial distance, so
                    // v depends on the ray's x component alone.
                    tempz = az * (( radius/ (ax *sqrt2)) * 65536);
                    gridData[grc++] = ((int) tempz + ty)<<8;
                    ax += nx; ay += ny; az += nz;
                }
                vecX += nxr; vecY += nyr; vecZ += nzr;
            }
        }
        else if (ringMode)
        {
            for (int i = 0; i < cellCountY; i++)
            {
                double ax, ay, az;
                double rr=0.0;
                ax = vecX; ay = vecY; az = vecZ;
                for (int j = 0; j < cellCountX; j++)
                { 
                    double tempz;
                    rr=java.lang.Math.atan2(ay, ax);
                    gridData[grc++] = ((int) ((rr / twoPi) * 16777216) + tx) << 8;
                    // az * radius / √(ax² + ay²) is where the ray reaches the radius, so rays
                    // closer to the axis get larger v; the sine factor below then varies that
                    // distance with the angle.
                    tempz = az * radius / java.lang.Math.sqrt(ax * ax + ay * ay);
                    // The ring walls ripple: at waveAmp 0.3, v is scaled between 0.7 and 1.3 times
                    // its value, waveFreq times per turn, shifted by wavePhase.
                    tempz = tempz *(1.0+(java.lang.Math.sin((rr* waveFreq+wavePhase))*waveAmp));
                    gridData[grc++] = (((int) (tempz * 65536) + ty) << 8);
                    ax += nx; ay += ny; az += nz;
                }
                vecX += nxr; vecY += nyr; vecZ += nzr;
            }
        }
        else
        {
            for (int i = 0; i < cellCountY; i++)
            {
                double ax, ay, az;
                ax = vecX; ay = vecY; az = vecZ;
                for (int j = 0; j < cellCountX; j++)
                {
                    double tempz;
                    gridData[grc++] = (((int) ((java.lang.Math.atan2(ay, ax) / twoPi) * 16777216) + tx) << 8);
                    tempz = az * ( radius/ java.lang.Math.sqrt((ax * ax + ay * ay))) * 65536;
                    gridData[grc++] = (((int) tempz + ty) << 8);
                    ax += nx; ay += ny; az += nz;
                }
                vecX += nxr; vecY += nyr; vecZ += nzr;
            }
        }
    }
    
    /**
     * Fills pixels one 8x8 cell at a time. The four corner vertices of a cell are interpolated
     * down the left and right edges, and then linearly along each row. Each pixel looks up the
     * texel whose column is bits 16 to 23 of u and whose row is bits 16 to 23 of v, so the texture
     * wraps every 256 texels in both directions.
     */
    void plotPlain()
    {
        final int ccX = (cellCountX - 1);
        final int ccY = (cellCountY - 1);
        int di;
        // Offsets from the top-right vertex (grc after two increments) to the two vertices below
        // the cell: grc + 2*(cellCountX - 1) lands on the bottom-left vertex, and the next pair is
        // the bottom-right one.
        final int twoCC = ccX << 1;
        final int twoCCp1 = (ccX << 1) + 1;
        final int twoCCp2 = (ccX << 1) + 2;
        final int twoCCp3 = (ccX << 1) + 3;
        // After a row of 8 pixels, di moves the output index to the start of the same cell's next
        // row; winc moves one whole cell row down.
        di = (viewWidth - cellW);
        final int winc = (viewWidth * cellH);
        for (int ongrid_y = 0; ongrid_y < ccY; ongrid_y++)
        {
            for (int ongrid_x = 0; ongrid_x < ccX; ongrid_x++)
            {
                int temp_pp = ((ongrid_y * winc) + ongrid_x * cellW);
                int grc = (((ongrid_y * cellCountX) + ongrid_x) << 1); 
                int x_texel_left = gridData[grc];
                grc++;
                int y_texel_left = gridData[grc];
                grc++;
                int x_texel_right = gridData[grc];
                int y_texel_right = gridData[grc + 1];
                // Edge steps per pixel row are the top-to-bottom differences divided by 8 (shift
                // by gridShiftY); they keep the extra 8 fraction bits.
                int x_delta_left_vert = (gridData[grc + twoCC] - x_texel_left) >> gridShiftY;
                int y_delta_left_vert = (gridData[grc + twoCCp1] - y_texel_left) >> gridShiftY;
                int x_delta_right_vert = (gridData[grc + twoCCp2] - x_texel_right) >> gridShiftY;
                int y_delta_right_vert = (gridData[grc + twoCCp3] - y_texel_right) >> gridShiftY;
                for (int iy = 0; iy < cellH; iy++)
                {
                    int left_x = x_texel_left >> 8;
                    int left_y = y_texel_left >> 8;
                    // The per-pixel step is the row's left-to-right difference divided by 2^11:
                    // 2^3 for the 8 pixels and 2^8 to drop the extra precision, matching left_x,
                    // which was also shifted right by 8.
                    int dx = (x_texel_right - x_texel_left) >> shiftI;
                    int dy = (y_texel_right - y_texel_left) >> shiftI;
                    for (int ix = 0; ix < cellW; ix++)
                    {
                        // For left_x = 0x00403000 and left_y = 0x00052000, the column is 0x40 = 64
                        // and the row is 5, giving texel 5*256 + 64 = 1344.
                        pixels[temp_pp++] = (texture[(((left_x & 0xFF0000) >> 16)+ ((left_y & 0xFF0000) >>8))]); 
                        left_x += dx; left_y += dy;
                    }
                    x_texel_left += x_delta_left_vert;
                    y_texel_left += y_delta_left_vert;
                    x_texel_right += x_delta_right_vert;
                    y_texel_right += y_delta_right_vert;
                    temp_pp += di;
                }
            }
        }
    }
    
    void renderPlain()
    {
        // The grid is rebuilt from the current angles and offsets before the plotter reads it, so
        // both always work from the same frame's state.
        computeGrid(angleX, angleY, angleZ, offsetX, offsetY);
        plotPlain();
    }
    
    /**
     * Does what computeGrid does and adds a third value per vertex: shading depth = depthMax - |v
     * distance / depthScale|, clamped to at least depthMin, in 16.16 shifted by 8. The depth is
     * taken before the ty scroll is added, so shading follows distance only. For example, depthMax
     * 100 (6553600), a distance of 10 texels (655360) and depthScale 1.0 give 5898240, which is
     * depth 90.
     */
    void computeGridShaded(double rx, double ry, double rz, int tx, int ty)
    {
        int grc = 0;
        vecX = cornerX1;
        vecY = cornerY1;
        vecZ = 1.0;
        vec2X = cornerX2;
        vec2Y = cornerY2;
        vec2Z = 1.0;
        vec3X = cornerX3;
        vec3Y = cornerY3;
        vec3Z = 1.0;
        rotatevectors(rx,ry,rz);
        double nx, ny, nz;
        nx = (vec2X - vecX) / cellCountX;
        ny = (vec2Y - vecY) / cellCountX;
        nz = (vec2Z - vecZ) / cellCountX;
        double nxr, nyr, nzr;
        nxr = (vec3X - vecX) / cellCountY;
        nyr = (vec3Y - vecY) / cellCountY;
        nzr = (vec3Z - vecZ) / cellCountY;
        if (sphereMode)
        {
            double sqrt2 = java.lang.Math.sqrt(2.0);
            double ax, ay, az;
            for (int i = 0; i < cellCountY; i++)
            {
                ax = vecX; ay = vecY; az = vecZ;
                for (int j = 0; j < cellCountX; j++)
                {
                    double tempz;
                    // The same sphere-mode distance as in computeGrid; it is kept as an int so
                    // that both v and the depth come from one value.
                    tempz = az * (( radius/ (ax * sqrt2)) * 65536);
                    int scaled = (int) tempz;
                    gridData[grc++] = ((int) ((java.lang.Math.atan2(ay, ax) / (twoPi)) * 16777216) + tx)<<8;
                    gridData[grc++] = (scaled + ty)<<8;
                    int depth = depthMax - java.lang.Math.abs((int) (scaled / depthScale));
                    if (depth < depthMin) {depth = depthMin;}
                    gridData[grc++] = depth<<8;
                    ax += nx;
                    ay += ny;
                    az += nz;
                }
                vecX += nxr; vecY += nyr; vecZ += nzr;
            }
        }
        else if (ringMode)
        {
            for (int i = 0; i < cellCountY; i++)
            {
                double ax, ay, az;
                double rr=0.0;
                ax = vecX; ay = vecY; az = vecZ;
                for (int j = 0; j < cellCountX; j++)
                {
                    double tempz;
                    rr=java.lang.Math.atan2(ay, ax);
                    // The same rippled ring distance as in computeGrid; the ripple therefore also
                    // changes the shading.
                    tempz = az * radius / java.lang.Math.sqrt(ax * ax + ay * ay);
                    tempz = tempz *(1.0+(java.lang.Math.sin((rr* waveFreq+wavePhase))*waveAmp));
                    int scaled = (int) (tempz * 65536);
                    gridData[grc++] = ((int) ((rr / twoPi) * 16777216) + tx) << 8;
                    gridData[grc++] = ((scaled + ty) << 8);
                    int depth = depthMax - java.lang.Math.abs((int) (scaled / depthScale));
                    if (depth < depthMin) depth = depthMin;
                    gridData[grc++] = depth<<8;
                    ax += nx;
                    ay += ny;
                    az += nz;
                }
                vecX += nxr; vecY += nyr; vecZ += nzr;
            }
        }
        else
        {
            for (int i = 0; i < cellCountY; i++)
            {
                double ax, ay, az;
                ax = vecX; ay = vecY; az = vecZ;
                for (int j = 0; j < cellCountX; j++)
                {   double tempz;
                    tempz = az * radius / java.lang.Math.sqrt((ax * ax + ay * ay)) * 65536;
                    int scaled = (int) tempz;
                    gridData[grc++] = (((int) ((java.lang.Math.atan2(ay, ax) / twoPi) * 16777216) + tx) << 8);
                    gridData[grc++] = ((scaled + ty) << 8);
                    int depth = depthMax - java.lang.Math.abs((int) (scaled / depthScale));
                    if (depth < depthMin) depth = depthMin;
                    gridData[grc++] = depth<<8;
                    ax += nx;
                    ay += ny;
                    az += nz;
                }
                vecX += nxr;
                vecY += nyr;
                vecZ += nzr;
            }
        }
    }

    /**
     * Like plotPlain, but it also interpolates depth across the cell and brightens each texel by
     * adding light = 255 - 2*depth to every channel, capped at 255. Depth 90 adds 75; depth 127
     * adds 1. Vertices with the largest depth (the nearest) keep the texture colours, and far ones
     * wash toward white.
     */
    void plotShaded()
    {
        final int ccX = (cellCountX - 1);
        final int ccY = (cellCountY - 1);
        int di;
        // Same corner offsets as plotPlain, with a stride of 3 values per vertex: from the
        // top-right vertex, +3*(cellCountX - 1) reaches the bottom-left one.
        final int threeCC = ccX * 3;
        final int threeCCp1 = (ccX * 3) + 1;
        final int threeCCp2 = (ccX * 3) + 2;
        final int threeCCp3 = (ccX * 3) + 3;
        final int threeCCp4 = (ccX * 3) + 4;
        final int threeCCp5 = (ccX * 3) + 5;
        di = (viewWidth - cellW);
        final int winc = (viewWidth * cellH);
        for (int ongrid_y = 0; ongrid_y < ccY; ongrid_y++)
        {
            for (int ongrid_x = 0; ongrid_x < ccX; ongrid_x++)
            {
                int temp_pp = ((ongrid_y * winc) + ongrid_x * cellW);
                int grc = (((ongrid_y * cellCountX) + ongrid_x) * 3); 
                int x_texel_left = gridData[grc];
                grc++;
                int y_texel_left = gridData[grc];
                grc++;
                int z_texel_left = gridData[grc];               
                grc++;
                int x_texel_right = gridData[grc];
                int y_texel_right = gridData[grc + 1];
                int z_texel_right = gridData[grc + 2];
                int x_delta_left_vert = (gridData[grc + threeCC] - x_texel_left) >> gridShiftY;
                int y_delta_left_vert = (gridData[grc + threeCCp1] - y_texel_left) >> gridShiftY;
                int z_delta_left_vert = (gridData[grc + threeCCp2] - z_texel_left) >> gridShiftY;
                int x_delta_right_vert = (gridData[grc + threeCCp3] - x_texel_right) >> gridShiftY;
                int y_delta_right_vert = (gridData[grc + threeCCp4] - y_texel_right) >> gridShiftY;
                int z_delta_right_vert = (gridData[grc + threeCCp5] - z_texel_right) >> gridShiftY;
                for (int iy = 0; iy < cellH; iy++)
                {
                    int left_x = x_texel_left >> 8;
                    int left_y = y_texel_left >> 8;
                    int left_z = z_texel_left >> 8;
                    int dx = (x_texel_right - x_texel_left) >> shiftI;
                    int dy = (y_texel_right - y_texel_left) >> shiftI;
                    int dz = (z_texel_right - z_texel_left) >> shiftI;
                    for (int ix = 0; ix < cellW; ix++)
                    {
                        int texel = (((left_x & 0xFF0000) >> 16)+ ((left_y & 0xFF0000) >>8));
                        // Masking bits 16 to 23 and shifting right by 15 gives twice the integer
                        // depth, so the 1..127 depth range becomes 2..254.
                        int light = 255-((left_z & 0xFF0000) >> 15);
                        int red = palR[texel] + light;
                        int green = palG[texel] + light;
                        int blue = palB[texel] + light;
                        if (red > 255) red = 255;
                        if (green > 255) green = 255;
                        if (blue > 255) blue = 255;
                        pixels[temp_pp++] = red << 16 | green << 8 | blue;
                        left_x += dx; left_y += dy; left_z += dz;
                    }
                    x_texel_left += x_delta_left_vert;
                    y_texel_left += y_delta_left_vert;
                    z_texel_left += z_delta_left_vert;
                    x_texel_right += x_delta_right_vert;
                    y_texel_right += y_delta_right_vert;
                    z_texel_right += z_delta_right_vert;
                    temp_pp += di;
                }
            }
        }
    }
    
    /**
     * Like plotShaded, but it darkens: each channel is multiplied by light = 2*depth and divided
     * by 256. Depth 90 gives light 180, so a red of 200 becomes 140, and the lowest depths fade
     * toward black.
     */
    void plotGradient()
    {
        final int ccX = (cellCountX - 1);
        final int ccY = (cellCountY - 1);
        int di;
        final int threeCC = ccX * 3;
        final int threeCCp1 = (ccX * 3) + 1;
        final int threeCCp2 = (ccX * 3) + 2;
        final int threeCCp3 = (ccX * 3) + 3;
        final int threeCCp4 = (ccX * 3) + 4;
        final int threeCCp5 = (ccX * 3) + 5;
        di = (viewWidth - cellW);
        final int winc = (viewWidth * cellH);
        for (int ongrid_y = 0; ongrid_y < ccY; ongrid_y++)
        {
            for (int ongrid_x = 0; ongrid_x < ccX; ongrid_x++)
            {
                int temp_pp = ((ongrid_y * winc) + ongrid_x * cellW);
                int grc = (((ongrid_y * cellCountX) + ongrid_x) * 3); 
                int x_texel_left = gridData[grc];
                grc++;
                int y_texel_left = gridData[grc];
                grc++;
                int z_texel_left = gridData[grc];
                grc++;
                int x_texel_right = gridData[grc];
                int y_texel_right = gridData[grc + 1];
                int z_texel_right = gridData[grc + 2];
                int x_delta_left_vert = (gridData[grc + threeCC] - x_texel_left) >> gridShiftY;
                int y_delta_left_vert = (gridData[grc + threeCCp1] - y_texel_left) >> gridShiftY;
                int z_delta_left_vert = (gridData[grc + threeCCp2] - z_texel_left) >> gridShiftY;
                int x_delta_right_vert = (gridData[grc + threeCCp3] - x_texel_right) >> gridShiftY;
                int y_delta_right_vert = (gridData[grc + threeCCp4] - y_texel_right) >> gridShiftY;
                int z_delta_right_vert = (gridData[grc + threeCCp5] - z_texel_right) >> gridShiftY;
                for (int iy = 0; iy < cellH; iy++)
                {
                    int left_x = x_texel_left >> 8;
                    int left_y = y_texel_left >> 8;
                    int left_z = z_texel_left >> 8;
                    int dx = (x_texel_right - x_texel_left) >> shiftI;
                    int dy = (y_texel_right - y_texel_left) >> shiftI;
                    int dz = (z_texel_right - z_texel_left) >> shiftI;
                    for (int ix = 0; ix < cellW; ix++)
                    {
                        int texel = (((left_x & 0xFF0000) >> 16)+ ((left_y & 0xFF0000) >>8));
                        int light = ((left_z & 0xFF0000) >>15);
                        // Red is (r*light >> 8) << 16; green needs no shift, because masking
                        // g*light with 0xFF00 already leaves (g*light >> 8) in bits 8 to 15; blue
                        // is (b*light) >> 8.
                        pixels[temp_pp++] = (palR[texel]*light)>>8 << 16 | (palG[texel]*light) & 0x0000FF00 | (palB[texel]*light)>>8;
                        left_x += dx; left_y += dy; left_z += dz;
                    }
                    x_texel_left += x_delta_left_vert;
                    y_texel_left += y_delta_left_vert;
                    z_texel_left += z_delta_left_vert;
                    x_texel_right += x_delta_right_vert;
                    y_texel_right += y_delta_right_vert;
                    z_texel_right += z_delta_right_vert;
                    temp_pp += di;
                }
            }
        }
    }
    
    void renderShaded()
    {
        // The depth grid is built first; shadedPlot then chooses the additive (toward white) or
        // the multiplicative (toward black) plotter.
        computeGridShaded(angleX, angleY, angleZ, offsetX, offsetY);
        if(shadedPlot)
        {
            plotShaded();
        } else{plotGradient();}
    }
    
    /**
     * Text layer state for scrollinitial and the scroll methods: mode 0 moves one line sideways,
     * mode 1 moves lines upward, modes 2 and 3 zoom one line at a time in or out.
     */
    int scrollSpeed, scrollMode;
    String scrollText;
    Font scrollFont, zoomFonts[];
    Color textColor, shadowColor;
    int textBaseY, textX;
    private int swayAmplitude;
    int swayPhase;
    boolean scrollEnabled, shadowEnabled;
    int swayStep, waveAmplitude, waveSpeed;
    int waveFreqStep, waveOffsetsA[], waveOffsetsB[];
    int waveIndex, textY, textLength;
    int fontHeight, fontDescent;
    String lines[];
    int lineY, lineHeight, lineX[];
    float centerX, centerY;
    int panelWidth, panelHeight;
    int zoomIndex, lineIndex, fontCount;
    int fontSizeMin,fontSizeMax;
    /**
     * Extra scratch rows below the visible frame that wavy horizontal text uses; both stay 0 when
     * that feature is off.
     */
    int copyHeight, copyHeight2;
    
    /**
     * Reads the text source and mode, loads the text, and sets up fonts, colours and per-mode
     * state; scrolling stays off when no source is given or loading yields nothing. A mode value
     * that matches none of the four comparisons leaves scrollMode at 0.
     */
    public void scrollinitial() 
    { 
        scrollEnabled = false;
        String st = getParameter(decodeText(""));
        if (st != null && !st.equalsIgnoreCase(decodeText("")))
        {
            String modeStr=getParameter(decodeText(""));
            if(modeStr == null ) modeStr=decodeText("");
            if (modeStr.equals(decodeText(""))) { scrollMode = 0; }
            else if (modeStr.equals(decodeText(""))) scrollMode = 1;
            else if (modeStr.equals(decodeText(""))) { scrollMode = 2;}
            else if (modeStr.equals(decodeText(""))) { scrollMode = 3;}
            if (scrollMode == 0) 
            {
                GetTheString(st, 0);
                if (scrollText != null) { scrollEnabled = true;}
            }
            else
            {
                GetTheString(st, 1);
                if (lines != null) { scrollEnabled = true;}
            }
        }
        if (scrollEnabled)
        {
            String temp = getParameter(decodeText(""));
            if (temp == null) temp="";
            scrollSpeed = Integer.valueOf(temp);
            temp = getParameter(decodeText(""));
            if (temp == null) { temp = decodeText("");}
            int attr=0;
            // Style bits follow the Font constants: 1 adds bold and 2 adds italic, so both
            // together give 3.
            if (getParameter(decodeText("")).equalsIgnoreCase(decodeText(""))) attr++;
            st = getParameter(decodeText(""));
            if (st == null) st = decodeText("");
            if (st.equalsIgnoreCase(decodeText(""))) attr += 2;
            st = getParameter(decodeText(""));
            if (st == null) st = decodeText("");
            int siz=Integer.valueOf(st);
            scrollFont = new Font(temp, attr, siz);
            if(getParameter(decodeText("")).equalsIgnoreCase(decodeText(""))) { shadowEnabled=true; }
            else { shadowEnabled=false; }
            // Text and shadow colours come from three integer parameters each, which must be
            // present and numeric here.
            int red = Integer.valueOf(getParameter(decodeText(""))).intValue();
            int grn = Integer.valueOf(getParameter(decodeText(""))).intValue();
            int blu = Integer.valueOf(getParameter(decodeText(""))).intValue();
            textColor =  new Color(red, grn, blu);
            red = Integer.valueOf(getParameter(decodeText(""))).intValue();
            grn = Integer.valueOf(getParameter(decodeText(""))).intValue();
            blu = Integer.valueOf(getParameter(decodeText(""))).intValue();
            shadowColor = new Color(red, grn, blu);
            int fontSizeNext=0;
            panelWidth = size().width;    
            panelHeight = size().height;
            if(scrollMode == 0)
            {
                st = getParameter(decodeText(""));
                if (st == null) st = "";
                // The baseline is kept within the panel: no higher than fontHeight - fontDescent,
                // so the tops of glyphs stay visible, and no lower than panelHeight - fontDescent.
                textBaseY = Integer.valueOf(st);
                if(textBaseY < 0) textBaseY = 0;
                st = getParameter(decodeText(""));
                if (st == null) st = "";
                swayAmplitude = Integer.valueOf(st);
                st = getParameter(decodeText(""));
                if (st == null) st = "";
                swayStep = Integer.valueOf(st);
                st = getParameter(decodeText(""));
                if (st == null) st = "";
                waveAmplitude = Integer.valueOf(st);
                st = getParameter(decodeText(""));
                if (st == null) st = "";
                waveSpeed = Integer.valueOf(st);
                st = getParameter(decodeText(""));
                if (st == null) st = "";
                waveFreqStep = Integer.valueOf(st);
                FontMetrics fm = getGraphics().getFontMetrics(scrollFont);
                textLength = fm.stringWidth(scrollText);
                fontHeight = fm.getHeight();
                fontDescent = fm.getMaxDescent();
                textX = panelWidth;
                if (textBaseY < fontHeight -fontDescent)
                { 
                    textBaseY = fontHeight -fontDescent;
                }
                else if (textBaseY > panelHeight -fontDescent)
                {
                    textBaseY = panelHeight -fontDescent;
                }
                if (waveAmplitude != 0)
                {
                    // One offset per column plus 360 spare entries, so that waveIndex (0..360)
                    // plus any column below panelWidth stays inside the table. Entry k places the
                    // text strip at amplitude * sin(waveFreqStep * k degrees) above or below the
                    // baseline; waveOffsetsB is the same row measured from the scratch area at row
                    // height.
                    waveOffsetsA = new int[panelWidth + 360];
                    waveOffsetsB = new int[panelWidth + 360];
                    for (int k = 0; k < panelWidth + 360; k++)
                    {
                        waveOffsetsA[k] = (int) (waveAmplitude *
                                                 java.lang.Math.sin((double) waveFreqStep * k * pi
                                                                    / 180.0)) -
                            fontHeight -fontDescent+textBaseY;
                        waveOffsetsB[k] = waveOffsetsA[k] - height;
                    }
                    waveIndex = 360;
                    // The scratch strip must hold one line of text with its descent, plus one row
                    // for the shadow offset.
                    copyHeight = fontHeight + fontDescent + 1;
                    copyHeight2 = copyHeight - 1;
                }
            }
            else if(scrollMode == 1)
            {
                st = getParameter(decodeText(""));
                if (st == null) st = decodeText("");    
                int lineSpacing = Integer.valueOf(st);
                FontMetrics fm = getGraphics().getFontMetrics(scrollFont);
                // Each line advances by the font height plus an extra spacing parameter; every
                // line is centred on its own width, and lineY starts one line below the bottom.
                lineHeight = fm.getHeight() + lineSpacing;
                lineX = new int[lines.length];
                for ( int tempi=0; tempi < lines.length; tempi++)
                {  
                    lineX[tempi] = (panelWidth - fm.stringWidth(lines[tempi])) / 2;
                }
                lineY = -lineHeight;    
            }
            
            else if(scrollMode >= 2)
            {
                st = getParameter(decodeText(""));
                if (st == null) st = "";
                fontSizeMin = Integer.valueOf(st);
                st = getParameter(decodeText(""));
                if (st == null) st = decodeText("");
                fontSizeMax = Integer.valueOf(st);
                // One font per size from fontSizeMin up to fontSizeMax - 1: 10 and 40 give 30
                // fonts of sizes 10 to 39. Mode 3 starts at the largest font and zooms out.
                fontCount = fontSizeMax-fontSizeMin;
                scrollFont = null;
                
                zoomFonts = new Font[fontCount];
                fontSizeNext = fontSizeMin;
                for (int k =0; k < fontCount; k++)
                {  
                    zoomFonts[k] = new Font(temp, attr, fontSizeNext++);
                }
                centerX = panelWidth / 2.0f;
                centerY = panelHeight / 2.0f;
                if (scrollMode == 3)
                {
                    zoomIndex = fontCount - 1;
                }
                else { zoomIndex = 0; }
            }
        }
    }

    /**
     * Modes 2 and 3 both go to zoomscroll, which checks the mode for its direction.
     */
    public void scrolltext(Graphics g)
    {
        switch (scrollMode)
        {
            case 0 :
                horizscroll(g);
                break;
            case 1 :
                vertscroll(g);
                break;
            default:
                zoomscroll(g);
        }
    }

    /**
     * Moves the block of lines up by scrollSpeed each frame; line i is drawn at panelHeight -
     * lineY + i*lineHeight. The reset happens once lineY passes panelHeight + n*lineHeight, which
     * puts the last line at -lineHeight, above the top, before the block starts again below.
     */
    public void vertscroll(Graphics g)
    {
        g.setFont(scrollFont); 
        lineY += scrollSpeed;
        if(lineY > panelHeight + lines.length * lineHeight) lineY = -lineHeight;
        if (shadowEnabled)
        {
            for ( int tempi=0; tempi < lines.length; tempi++)
            {
                String s = lines[tempi];
                int x = lineX[tempi], y = panelHeight - lineY + (tempi * lineHeight);
                // The shadow is drawn one pixel down and to the right, first, so the text colour
                // covers it where they overlap.
                g.setColor(shadowColor); g.drawString(s, x + 1, y + 1);
                g.setColor(textColor); g.drawString(s, x, y);
            }
        }
        else
        {
            g.setColor(textColor);
            for ( int tempi=0; tempi < lines.length; tempi++)
            {
                g.drawString(lines[tempi], lineX[tempi], (panelHeight - lineY + (tempi * lineHeight)));
            }
        }
    }

    /**
     * Draws the current line centred, with the baseline a quarter of the font height below the
     * centre. It then steps the font index by scrollSpeed; once the index leaves the font range,
     * it wraps to the start and moves on to the next line, wrapping back to the first line.
     */
    public void zoomscroll(Graphics g)
    {
        final String s = lines[lineIndex];
        g.setFont(zoomFonts[zoomIndex]);
        FontMetrics fm = g.getFontMetrics(zoomFonts[zoomIndex]);
        final int x = (int) (centerX - fm.stringWidth(s) / 2.0f);
        final int y = (int) (centerY + fm.getHeight() / 4.0f);
        if (shadowEnabled)
        {
            g.setColor(shadowColor);
            g.drawString(s, x + 1, y + 1);
        }
        g.setColor(textColor);
        g.drawString(s, x, y);
        if(scrollMode == 3)
        {
            zoomIndex -= scrollSpeed;
            if (zoomIndex < 0)
            {
                zoomIndex = fontCount - 1;
                lineIndex++;
                if (lineIndex >= lines.length) lineIndex = 0;
            }
        }
        else
        {
            zoomIndex += scrollSpeed;
            if (zoomIndex >= fontCount) 
            {
                zoomIndex = 0;
                lineIndex++;
                if (lineIndex >= lines.length) lineIndex = 0;
            }
        }
    }

    /**
     * Moves one line leftward by scrollSpeed and restarts it at the right edge once its whole
     * width has left on the left. An optional sway lifts the baseline by |swayAmplitude *
     * sin(swayPhase * π / 90)|, with a period of 180 phase units; at swayPhase 45 the lift is the
     * full amplitude.
     */
    public void horizscroll(Graphics g)
    {
        g.setFont(scrollFont);
        if (swayAmplitude == 0)
        {
            textY = textBaseY;
        }
        else
        {
            swayPhase += swayStep;
            final double curSway = java.lang.Math.abs(swayAmplitude * java.lang.Math.sin((swayPhase / 90.0) * pi));
            textY = textBaseY - (int)curSway;
        }
        if (waveAmplitude != 0)
        {
            // For each column, the background under the wave position is copied into the scratch
            // rows below the frame; the text is then drawn there, and each column is copied back
            // to its own wave height.
            for (int i = 0; i < panelWidth; i++)
            {
                int q = waveOffsetsA[waveIndex + i]; 
                g.copyArea(i, q, 1, copyHeight, 0, height - q);
            }
            if (shadowEnabled)
            {
                g.setColor(shadowColor);
                g.drawString(scrollText, textX + 1, height + fontHeight + 1);
            }
            g.setColor(textColor);
            g.drawString(scrollText, textX, height + fontHeight);
            for (int i = 0; i < panelWidth; i++)
            {
                g.copyArea(i, height, 1, copyHeight2, 0, waveOffsetsB[waveIndex + i]);
            }
            // Moving the table start each frame makes the wave travel; the index stays at or below
            // 360, which the table size covers.
            waveIndex -=waveSpeed;
            if (waveIndex < 0) { waveIndex += 360; }
        }
        else
        {
            if (shadowEnabled)
            {
                g.setColor(shadowColor);
                g.drawString(scrollText, textX + 1, 1 + textY);
            }
            g.setColor(textColor);
            g.drawString(scrollText, textX, textY);
        }
        textX -= scrollSpeed;
        if (textX < -textLength) textX = panelWidth;
    }
    
    /**
     * Calls GetTheStringFromUrl and, on NoSuchMethodError, calls it once more with the same
     * arguments.
     */
    public void GetTheString(String sUrl, int mode)
    {
        try { GetTheStringFromUrl(sUrl,mode); }
        catch(NoSuchMethodError e) { GetTheStringFromUrl(sUrl,mode);}
    }
    
    /**
     * Reads the whole text relative to the page. Mode 0 turns every CR and LF into a space and
     * keeps one string in scrollText; any other mode splits on LF into lines, dropping a CR just
     * before each LF. On any I/O or URL failure it returns without setting either field, so
     * scrolling stays off.
     */
    public void GetTheStringFromUrl(String sUrl, int mode)
    {
        try
        {
            URL myURL = new URL(getDocumentBase(), sUrl);
            try
            {
                DataInputStream inS=new DataInputStream(myURL.openStream());
                if (inS != null)
                {
                    ByteArrayOutputStream byteStream = new ByteArrayOutputStream(1024);
                    byte bb1[] = new byte[512];
                    int count = 0;
                    int byteCount = 0;
                    boolean end=false;
                    try
                    {
                        while (!end)
                        {
                            count = inS.read(bb1, 0, 512);
                            if (count == -1) { end=true; }
                            else
                            {
                                byteStream.write(bb1, 0, count);
                                byteStream.flush();
                                byteCount += count;
                            }
                        }
                        byte bb3[] = byteStream.toByteArray();
                        byteStream.close();
                        inS.close();
                        System.gc();
                        if (mode == 0)
                        {
                            // single-line scroller: line breaks become spaces
                            for (int bc=0; bc < byteCount; bc++)
                            {
                                if (bb3[bc] == 13 || bb3[bc] == 10) { bb3[bc] = 32; }
                            }
                            // The bytes are decoded with the platform default charset; if that
                            // constructor is missing, the older high-byte constructor is used
                            // instead.
                            try { scrollText = new String (bb3); }
                            catch(NoSuchMethodError e) {scrollText = new String (bb3, 0);}
                            return;
                        }
                        // The count starts at 1, adds one per LF, and adds one more if the text
                        // does not end in LF; lines gets one fewer. "a\nb" gives 3 and two lines;
                        // "a\nb\n" also gives two lines; an empty file gives none.
                        int lineCount = 1;
                        for (int bc=0; bc < byteCount; bc++)
                        {
                            if (bb3[bc] == 10) { lineCount++; }
                        }
                        if (byteCount > 0 && bb3[byteCount - 1] != 10) lineCount++;
                        lines = new String[lineCount - 1];
                        int lineStart[] = new int[lineCount + 1];
                        int lineLength[] = new int[lineCount + 1];
                        lineStart[0] = 0;
                        int line = 0;
                        byte previous = 0;
                        for (int bc=0; bc < byteCount; bc++)
                        {
                            byte current = bb3[bc];
                            if (current == 10)
                            {
                                lineStart[line + 1] = bc + 1;
                                // a CR before the LF is not part of the line
                                if (previous == 13) lineLength[line] = bc - lineStart[line] - 1;
                                else lineLength[line] = bc - lineStart[line];
                                line++;
                            }
                            previous = current;
                        }
                        // The text after the last LF becomes the final line; a CR there is kept as
                        // part of it.
                        lineLength[line] = byteCount - lineStart[line];
                        try
                        {
                            for (int i = 0; i < lineCount - 1; i++)
                            {
                                try { lines[i] = new String(bb3, lineStart[i], lineLength[i]); }
                                catch (NoSuchMethodError e) { lines[i] = new String(bb3, 0, lineStart[i], lineLength[i]); }
                            }
                        }
                        catch (StringIndexOutOfBoundsException e) { lines = null; }
                        return;
                    }
                    catch (IOException ex) { return; }
                }
            }
            catch (IOException x)
            {
                return;
            }
        }
        catch (MalformedURLException z) {}
    }

    public final boolean mouseEnter(Event e, int x, int y)
    {
        // Stores the entry point as the reference position for mouseMove deltas and shows the
        // hover text in the status bar.
        mouseX=x;
        mouseY=y;
        showStatus(hoverText);
        return true;
    }
    
    public final boolean mouseExit(Event e, int x, int y)
    {
        showStatus("");
        return true;
    }

    /**
     * On a page that is not local, it shows the status window at (100, 100) and brings it to the
     * front instead of following the link. On a local page with a link, it calls the status
     * window's dck and opens the link, in a named target window when openInNewWindow is set. Any
     * exception during this is ignored.
     */
    public final boolean mouseDown(Event e, int x, int y)
    {
        if(!localHost)
        {
            statusWindow.show();
            try { statusWindow.move(100, 100); }
            catch (Exception lkaj) { }
            statusWindow.toFront();
            statusWindow.requestFocus();
            return true;
        }
        try
        {
            if (linkUrl != null) statusWindow.dck();
            else return true;
            if (openInNewWindow)
                getAppletContext().showDocument(linkUrl, getParameter(decodeText("")));
            else
                getAppletContext().showDocument(linkUrl);
        }
        catch (Exception ex) { }
        return true;
    }
    
    /**
     * Each pixel of movement turns the view by 1/400 rad: moving 40 pixels right adds 0.1 to
     * angleY, and moving down lowers angleX. Every move restarts the 2000 ms pause of automatic
     * rotation in run.
     */
    public synchronized boolean mouseMove(Event e, int x, int y)
    {
        if (mouseEnabled)
        {
            touchTime = System.currentTimeMillis();
            interacting = true;
            if (y > mouseY) angleX = angleX - (y - mouseY) / 400.0;
            else if (y < mouseY) angleX = angleX + (mouseY - y) / 400.0;
            if (x > mouseX) angleY = angleY + (x - mouseX) / 400.0;
            else if (x < mouseX) angleY = angleY - (mouseX - x) / 400.0;
            mouseX = x; mouseY = y;
        }
        return true;
    }
    
    /**
     * XORs each character with a repeating five-entry key by position (index modulo 5); applying
     * the same function to its own output gives back the input.
     */
    private static String decodeText(String in) 
    {
        char[] chars = in.toCharArray();
        int length = chars.length;
        int pad[] = { 'h', '{', 'q', ' ', 'm' };
        for(int i = 0; i < length; i ++) chars[i] = (char)(((int)(chars[i])) ^ pad[i % pad.length]);
        return new String(chars);
    }
}
