/*
 * Shows one line of notice text centred in a small window; dr in mode 1 replaces the text, and dck
 * or closing the window only hides it, so the window can be shown again.
 */
import java.applet.Applet;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Label;

// the applet's notice window
public class Lware extends Frame
{
    Label label;
    
    public Lware(Applet owner, String text)
    {
        super(text);
        label = new Label(text, Label.CENTER);
        add("Center", label);
        resize(320, 100);
    }
    
    // mode 0: the host a registration entry stands for; the codes are hidden, so none registers one
    // mode 1: the notice text goes into the window
    public String dr(String text, int mode, boolean registered)
    {
        if (mode == 1)
        {
            label.setText(text);
            return text;
        }
        // Every other mode, 0 included, gives null, and registered is never read.
        return null;
    }
    
    public void dck() { hide(); }
    
    public boolean handleEvent(Event e)
    {
        if (e.id == Event.WINDOW_DESTROY)
        {
            hide();
            return true;
        }
        return super.handleEvent(e);
    }
}
