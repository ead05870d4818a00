/*
 * MIDlet entry point that creates one shared GameController on first start and forwards pause
 * events to it.
 */
import javax.microedition.midlet.MIDlet;

public class GloftNBAU extends MIDlet
{
  public static GameController game = null;

  public GloftNBAU()
  {
  }

  public void pauseApp()
  {
    game.hideNotify();
  }

  public void startApp()
  {
    // startApp runs again after each resume, so the existing controller is reused.
    if (game == null) {
      game = new GameController(this);
    }
  }

  public void destroyApp(boolean unconditional)
  {
    notifyDestroyed();
  }
}
