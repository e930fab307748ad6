import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

/**
 * A text form with Back, and OK when it asks to restart the championship. Back goes to the Global
 * time trial menu when back is 3, and to the main menu otherwise.
 */
public class MessageForm extends Form
	implements CommandListener
{

	public MessageForm(GrandPrixMidlet game, String title)
	{
		this(game, title, false, 2);
	}

	public MessageForm(GrandPrixMidlet game, String title, boolean confirm, int back)
	{
		super(title);
		this.game = game;
		this.back = back;
		backCommand = new Command("Back", Command.BACK, 1);
		okCommand = new Command("OK", Command.OK, 1);
		addCommand(backCommand);
		if (confirm)
			addCommand(okCommand);
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s)
	{
		if (c == okCommand)
			game.restartChampionship();
		else if (back == 3)
			game.showLeagueMenu();
		else
			game.showMainMenu();
	}

	private GrandPrixMidlet game;
	private int back;
	private Command backCommand;
	private Command okCommand;
}
