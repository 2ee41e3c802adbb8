// A stand-in for the browser: a plain applet viewer that hosts one tunnel3d in a Frame.
// It hands the applet its parameters, document base and status line, and prints what a
// browser would show (status texts, followed links) to standard output.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

public class Viewer extends Frame implements AppletStub, AppletContext
{
    Applet applet;
    URL base;
    Hashtable params = new Hashtable();
    
    // args from first on are NAME=VALUE, split at the first '='
    public Viewer(Applet a, URL documentBase, String args[], int first)
    {
        applet = a;
        base = documentBase;
        for (int i = first; i < args.length; i++)
        {
            int eq = args[i].indexOf('=');
            if (eq >= 0) params.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        applet.setStub(this);
        add("Center", applet);
    }
    
    // as a browser: displayable first, init, shown only once init returns, then start
    public void open(int w, int h)
    {
        addNotify();
        Insets in = insets();
        resize(w + in.left + in.right, h + in.top + in.bottom);
        validate();
        applet.init();
        show();
        applet.start();
    }
    
    public boolean handleEvent(Event e)
    {
        if (e.id == Event.WINDOW_DESTROY)
        {
            applet.stop();
            applet.destroy();
            // halt, not exit: the Thread.stop() in stop() can leave the toolkit's lock held,
            // and exit's shutdown hooks then wait for it for good
            Runtime.getRuntime().halt(0);
        }
        return super.handleEvent(e);
    }
    
    public static void main(String args[]) throws Exception
    {
        URL here = new File(System.getProperty("user.dir")).toURI().toURL();
        new Viewer(new tunnel3d(), here, args, 2).open(Integer.parseInt(args[0]), Integer.parseInt(args[1]));
    }
    
    public boolean isActive() { return true; }
    public URL getDocumentBase() { return base; }
    public URL getCodeBase() { return base; }
    public String getParameter(String name) { return (String) params.get(name); }
    public AppletContext getAppletContext() { return this; }
    /**
     * Resize requests are ignored here, unlike the JDK appletviewer, which resizes the applet's
     * area.
     */
    public void appletResize(int w, int h) { }
    
    public AudioClip getAudioClip(URL url) { return null; }
    public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
    public Applet getApplet(String name) { return null; }
    /**
     * This gives null, where AppletContext promises an enumeration of the document's applets, this
     * one included.
     */
    public Enumeration getApplets() { return null; }
    /**
     * Prints the link instead of loading it, as a browser would.
     */
    public void showDocument(URL url) { System.out.println("showDocument: " + url); }
    public void showDocument(URL url, String target) { System.out.println("showDocument: " + url + " " + target); }
    public void showStatus(String status) { System.out.println("status: " + status); }
    public void setStream(String key, InputStream stream) { }
    public InputStream getStream(String key) { return null; }
    public Iterator getStreamKeys() { return null; }
}
