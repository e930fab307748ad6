import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A screen of text and images that moves on by its kind after a delay: 1 to the parts menu, 2 to
 * the My car menu, 3 to the race, and otherwise to the main menu.
 */
public class InfoScreen extends Canvas
	implements Runnable
{

	public InfoScreen(GrandPrixMidlet game, Display display)
	{
		this.game = game;
		delay = 0;
		kind = 0;
		buffer = Image.createImage(getWidth(), getHeight());
		bufferGraphics = buffer.getGraphics();
	}

	public void setBackground(int color)
	{
		bufferGraphics.setColor(color);
		bufferGraphics.fillRect(0, 0, getWidth(), getHeight());
		bufferGraphics.setColor(0);
	}

	public void setFont(Font font)
	{
		bufferGraphics.setFont(font);
	}

	public void drawText(int x, int y, String text, int anchor)
	{
		bufferGraphics.drawString(text, x, y, anchor);
	}

	public void drawImage(int x, int y, Image image, int anchor)
	{
		bufferGraphics.drawImage(image, x, y, anchor);
	}

	public void setDelay(int delay)
	{
		this.delay = delay;
	}

	public void setKind(int kind)
	{
		this.kind = kind;
	}

	public void show()
	{
		new Thread(this).start();
	}

	public void paint(Graphics g)
	{
		g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	public void run()
	{
		try
		{
			Thread.sleep(delay);
		}
		catch (InterruptedException _ex) { }
		if (kind == 1)
			game.showPartsMenu();
		else if (kind == 2)
			game.showCarMenu();
		else if (kind == 3)
			game.startCurrentTrack();
		else
			game.showMainMenu();
	}

	private GrandPrixMidlet game;
	private int delay;
	private int kind;
	private Image buffer;
	private Graphics bufferGraphics;
}
