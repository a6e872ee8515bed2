/*
 * Forwards MIDlet lifecycle calls to Gui: the first startApp registers this instance and sets
 * state 1, later ones set state 3, pauseApp sets state 2 before notifyPaused, and destroyApp calls
 * Gui.shutdown.
 */
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class RMIDlet extends MIDlet
{

    public void startApp()
    	    throws MIDletStateChangeException
    	{
    	    if(Gui.midlet == null)
    	    {
    	        Gui.midlet = this;
    	        Gui.setState(1);
    	        return;
    	    } else
    	    {
    	        Gui.setState(3);
    	        return;
    	    }
    	}

    	public void pauseApp()
    	{
    	    Gui.setState(2);
    	    notifyPaused();
    	}

    	public void destroyApp(boolean unconditional)
    	    throws MIDletStateChangeException
    	{
    	    Gui.shutdown();
    	}
}
