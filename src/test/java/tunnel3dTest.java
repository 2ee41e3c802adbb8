/*
 * Runs the tunnel3d applet inside Viewer and checks what it prints, the pixels it renders and the
 * fields its loop updates. The texture is always a 256 by 256 checkerboard of A and B, so unlit
 * output may hold only those two colours. Standard output goes into one buffer for the whole class
 * and is never cleared, so checks compare counts or look at its tail.
 */
import static org.junit.Assert.*;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.URL;
import java.util.Arrays;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

// Each test starts the applet as a page does: through the viewer stand-in, with the
// parameter "" set to V and the files it names written into a temporary document base.
public class tunnel3dTest
{
    /**
     * These are 24-bit RGB values without alpha, so frame and render mask pixels to match them.
     */
    static final int A = 0xFFC040, B = 0x2040A0;
    static PrintStream console = System.out;
    static ByteArrayOutputStream out = new ByteArrayOutputStream();
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    Viewer viewer;
    tunnel3d applet;
    
    @BeforeClass public static void capture() { System.setOut(new PrintStream(out, true)); }
    
    @AfterClass public static void release() { System.setOut(console); }
    
    @After public void close() throws Exception
    {
        halt();
        if (viewer != null) viewer.dispose();
    }
    
    /**
     * The squares are 32 pixels wide: an even sum of x >> 5 and y >> 5 gives A, so (40, 10) sums
     * to 1 and gives B.
     */
    static int texel(int x, int y) { return (((x >> 5) + (y >> 5)) & 1) == 0 ? A : B; }
    
    void texture(String name) throws Exception
    {
        BufferedImage im = new BufferedImage(256, 256, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 256; y++)
            for (int x = 0; x < 256; x++) im.setRGB(x, y, texel(x, y));
        ImageIO.write(im, "png", new File(dir.getRoot(), name));
    }
    
    URL base() throws Exception { return dir.getRoot().toURI().toURL(); }
    
    void open(String v) throws Exception
    {
        texture(v);
        applet = new tunnel3d();
        // The argument "=" + v gives an empty parameter name with the value v, which is also the
        // texture file's name.
        viewer = new Viewer(applet, base(), new String[] {"=" + v}, 0);
        viewer.open(400, 300);
    }
    
    /**
     * Counts frames as steps of moveStepX in offsetX, polling every 25 ms at most 200 times before
     * failing.
     */
    void frames(int n) throws Exception
    {
        int from = applet.offsetX;
        for (int i = 0; i < 200 && applet.offsetX - from < n * applet.moveStepX; i++) Thread.sleep(25);
        assertTrue(applet.offsetX - from >= n * applet.moveStepX);
    }
    
    // ends the render loop (it runs while thread != null) without Thread.stop(), which could
    // kill it inside the toolkit's lock; hides the window and waits out the paints queued before
    void halt() throws Exception
    {
        if (viewer != null) viewer.hide();
        // The thread is read before the field is cleared so that it can still be joined.
        Thread t = applet == null ? null : applet.thread;
        if (applet != null) applet.thread = null;
        if (t != null) t.join(2000);
        new Robot().waitForIdle();
    }
    
    Object field(String name) throws Exception
    {
        // Access checks are turned off so that non-public fields can be read.
        java.lang.reflect.Field f = tunnel3d.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(applet);
    }
    
    // renders one frame as paint() does, and reads back the frame image
    int[] frame() throws Exception
    {
        halt();
        ((Graphics) field("frameGraphics")).clearRect(0, 0, 400, 300);
        applet.renderPlain();
        applet.producefixed();
        applet.paint(applet.getGraphics());
        int[] rgb = new int[400 * 300];
        new PixelGrabber((Image) field("frameImage"), 0, 0, 400, 300, rgb, 0, 400).grabPixels();
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }
    
    /**
     * Renders with the mode that shadedMode picks and returns a masked copy, which later renders
     * leave unchanged.
     */
    int[] render()
    {
        if (applet.shadedMode) applet.renderShaded();
        else applet.renderPlain();
        int[] rgb = applet.pixels.clone();
        for (int i = 0; i < rgb.length; i++) rgb[i] &= 0xFFFFFF;
        return rgb;
    }
    
    /**
     * Overlapping hits count too, because the search resumes one character on: "aa" in "aaa"
     * counts 2.
     */
    static int count(String text)
    {
        String s = out.toString();
        int n = 0;
        for (int i = s.indexOf(text); i >= 0; i = s.indexOf(text, i + 1)) n++;
        return n;
    }
    
    /**
     * Without the parameter, open must keep blocking and printing status lines. The stuck thread
     * is then stopped, and a normal start must still run frames.
     */
    @Test public void startsOnlyBehindTheCreditCheck() throws Exception
    {
        applet = new tunnel3d();
        viewer = new Viewer(applet, base(), new String[0], 0);
        Thread t = new Thread() { public void run() { viewer.open(400, 300); } };
        t.setDaemon(true);
        t.start();
        Thread.sleep(2000);
        int shown = count("status: ");
        Thread.sleep(1100);
        assertTrue(t.isAlive());
        assertTrue(count("status: ") > shown);
        while (t.getState() != Thread.State.TIMED_WAITING) Thread.sleep(1);
        // The thread is stopped only in a timed wait, not while it may hold the toolkit's lock.
        t.stop();
        viewer.dispose();
        open("1");
        frames(2);
    }
    
    /**
     * Frames must change over time, hold only A and B, and match the renderer's output in the
     * checked area.
     */
    @Test public void tunnelMapsTheTextureThroughAnfyAndMoves() throws Exception
    {
        open("1");
        frames(2);
        int[] earlier = render();
        applet.start();
        frames(2);
        int[] shown = frame();
        int[] pixels = render();
        assertFalse(Arrays.equals(earlier, pixels));
        for (int i = 0; i < pixels.length; i++) assertTrue(pixels[i] == A || pixels[i] == B);
        // The checked area starts at x 264, clear of the 256-pixel overlay drawn from x 1.
        for (int y = 8; y < 296; y++)
            for (int x = 264; x < 400; x++) assertEquals(pixels[y * 400 + x], shown[y * 400 + x]);
    }
    
    @Test public void scaledRenderingCoversTheApplet() throws Exception
    {
        // The value "2" should give a 200 by 144 buffer, yet the shown frame must be texture down
        // to its last row.
        open("2");
        assertEquals(200, applet.bufWidth);
        assertEquals(144, applet.bufHeight);
        frames(2);
        int[] shown = frame();
        for (int y = 8; y < 300; y++)
            for (int x = 264; x < 400; x++) assertTrue(shown[y * 400 + x] == A || shown[y * 400 + x] == B);
    }
    
    @Test public void overlayIsDrawnAtVV() throws Exception
    {
        open("1");
        frames(1);
        int[] shown = frame();
        // The overlay is the texture, unscaled, with its corner at (1, 1).
        for (int y = 8; y < 256; y++)
            for (int x = 0; x < 256; x++) assertEquals(texel(x, y), shown[(y + 1) * 400 + x + 1]);
        // an overlay that sends no more frames, as one that has played out, does not stall the frame
        applet.aniStarted = true;
        // On its own thread, a stall shows as a thread that is still alive after the 2 s join.
        Thread t = new Thread() { public void run() { applet.prepaniframe(); } };
        t.setDaemon(true);
        t.start();
        t.join(2000);
        boolean stalled = t.isAlive();
        applet.aniReady = true;
        assertFalse(stalled);
    }
    
    @Test public void scrollerReadsLinesAndScrollsAcross() throws Exception
    {
        open("1");
        halt();
        assertTrue(applet.scrollEnabled);
        FileOutputStream f = new FileOutputStream(new File(dir.getRoot(), "t"));
        f.write("ab\r\ncd\nef\n".getBytes());
        f.close();
        // Mode 0 turns each line-ending character into a space, so "\r\n" gives two spaces.
        applet.GetTheString("t", 0);
        assertEquals("ab  cd ef ", applet.scrollText);
        // Mode 1 drops line endings and gives no empty last entry, whether or not the file ends in
        // a newline.
        applet.GetTheString("t", 1);
        assertArrayEquals(new String[] {"ab", "cd", "ef"}, applet.lines);
        f = new FileOutputStream(new File(dir.getRoot(), "t"));
        f.write("ab\ncd".getBytes());
        f.close();
        applet.GetTheString("t", 1);
        assertArrayEquals(new String[] {"ab", "cd"}, applet.lines);
        Graphics g = applet.getGraphics();
        // textX moves left by scrollSpeed and, once at -textLength, restarts at 400, the applet's
        // width.
        applet.textX = 5;
        applet.horizscroll(g);
        assertEquals(5 - applet.scrollSpeed, applet.textX);
        applet.textX = -applet.textLength;
        applet.horizscroll(g);
        assertEquals(400, applet.textX);
    }
    
    @Test public void mouseShowsTextFollowsLinkAndTurns() throws Exception
    {
        open("1");
        halt();
        // The status line shows the parameter value on entry and clears on exit; a click opens "1"
        // against the document base and hides the notice window.
        applet.mouseEnter(null, 10, 10);
        assertTrue(out.toString().endsWith("status: 1\n"));
        applet.mouseExit(null, 10, 10);
        assertTrue(out.toString().endsWith("status: \n"));
        applet.statusWindow.show();
        applet.mouseDown(null, 10, 10);
        assertTrue(out.toString().endsWith("showDocument: " + new URL(base(), "1") + "\n"));
        assertFalse(applet.statusWindow.isVisible());
        applet.mouseEnabled = true;
        double ax = applet.angleX, ay = applet.angleY;
        // Moving from (10, 10) to (50, -10) adds 0.05 to angleX and 0.1 to angleY; moving back
        // restores both.
        applet.mouseMove(null, 50, -10);
        assertEquals(ax + 0.05, applet.angleX, 1e-9);
        assertEquals(ay + 0.1, applet.angleY, 1e-9);
        applet.mouseMove(null, 10, 10);
        assertEquals(ax, applet.angleX, 1e-9);
        assertEquals(ay, applet.angleY, 1e-9);
    }
    
    /**
     * Each mode switch, each waveAmp change and each offsetX step of 32 << 16 must change the
     * image.
     */
    @Test public void renderingModesMapAndLightTheTexture() throws Exception
    {
        open("1");
        halt();
        int[] tunnel = render();
        applet.sphereMode = true;
        assertFalse(Arrays.equals(tunnel, render()));
        applet.sphereMode = false;
        applet.ringMode = true;
        applet.waveAmp = 0;
        int[] ring = render();
        applet.waveAmp = 0.5;
        assertFalse(Arrays.equals(ring, render()));
        ring = render();
        applet.offsetX += 32 << 16;
        assertFalse(Arrays.equals(ring, render()));
        applet.ringMode = false;
        // the shaded parts that init sets up when the page asks for them
        applet.shadedMode = true;
        applet.gridData = new int[applet.cellCountX * applet.cellCountY * 3];
        applet.palR = new short[65536];
        applet.palG = new short[65536];
        applet.palB = new short[65536];
        for (int i = 0; i < 65536; i++)
        {
            applet.palR[i] = (short) ((applet.texture[i] >> 16) & 0xFF);
            applet.palG[i] = (short) ((applet.texture[i] >> 8) & 0xFF);
            applet.palB[i] = (short) (applet.texture[i] & 0xFF);
        }
        // Each plot mode must move some pixel off A and B. With shadedPlot true, every channel
        // stays at or above A's or B's; with it false, at or below.
        for (int plot = 0; plot < 2; plot++)
        {
            applet.shadedPlot = plot == 0;
            int[] lit = render();
            boolean changed = false;
            for (int i = 0; i < lit.length; i++)
            {
                changed |= lit[i] != A && lit[i] != B;
                assertTrue(applet.shadedPlot ? above(lit[i], A) || above(lit[i], B) : above(A, lit[i]) || above(B, lit[i]));
            }
            assertTrue(changed);
        }
        applet.ringMode = true;
        ring = render();
        applet.offsetX += 32 << 16;
        assertFalse(Arrays.equals(ring, render()));
    }
    
    /**
     * Each 8-bit channel of c must be at least base's: 0xFFBF40 is not above A, because its green
     * 0xBF is below 0xC0.
     */
    static boolean above(int c, int base)
    {
        for (int s = 0; s < 24; s += 8)
            if (((c >> s) & 0xFF) < ((base >> s) & 0xFF)) return false;
        return true;
    }
    
    @Test public void stopEndsTheThreadAndDestroyDropsTheImages() throws Exception
    {
        open("1");
        frames(1);
        Thread t = applet.thread;
        // stop() only once the thread waits to enter one of the applet's synchronized methods,
        // outside the toolkit's lock
        synchronized (applet)
        {
            while (t.getState() != Thread.State.BLOCKED || !t.getStackTrace()[0].getClassName().equals("tunnel3d")) Thread.sleep(1);
            // Holding the applet's monitor keeps the thread blocked there until stop has been
            // called.
            applet.stop();
        }
        t.join(2000);
        assertFalse(t.isAlive());
        Lware notice = applet.statusWindow;
        notice.show();
        // destroy must hide the shown notice window and clear frameImage.
        applet.destroy();
        assertFalse(notice.isVisible());
        assertNull(field("frameImage"));
    }
    
    @Test public void anglesBounceAtTheirLimits() throws Exception
    {
        open("1");
        halt();
        // Both angles start past a limit, with velocities pushing outward; after two frames each
        // must have turned back, with its velocity negated.
        double v = applet.angularVelY;
        applet.angleY = 0.6;
        applet.angleX = -0.6;
        applet.angularVelX = -v;
        applet.start();
        frames(2);
        halt();
        assertTrue(applet.angleY < 0.5 && applet.angularVelY == -v);
        assertTrue(applet.angleX > -0.4 && applet.angularVelX == v);
    }
}
