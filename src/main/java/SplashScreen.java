import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows the splash image for a short while, then the main menu.
 */
public class SplashScreen extends Canvas
	implements Runnable
{

	public SplashScreen(GrandPrixMidlet game, Display display, Image image)
	{
		this.game = game;
		this.image = image;
	}

	public void show()
	{
		new Thread(this).start();
	}

	public void paint(Graphics g)
	{
		g.setColor(0xffffff);
		g.fillRect(0, 0, getWidth(), getHeight());
		g.drawImage(image, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.VCENTER);
	}

	public void run()
	{
		try
		{
			Thread.sleep(2000);
		}
		catch (InterruptedException _ex) { }
		// The main menu, or the expired menu once the game has expired
		game.showMainMenu();
	}

	private GrandPrixMidlet game;
	private Image image;
}
