/*
 * Shows one text field for a single profile value and hands the edited text back to the game on
 * OK; any other command returns to the Identity menu without saving.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

/**
 * Edits one profile field; OK saves it, Back returns to the Identity menu.
 */
public class NameForm extends Form
	implements CommandListener
{

	/**
	 * The field name is both the form title and the text field label, and is passed back on OK;
	 * input is capped at 32 characters.
	 */
	public NameForm(GrandPrixMidlet game, String field, String value)
	{
		super(field);
		this.game = game;
		this.field = field;
		text = new TextField(field, value, 32, TextField.ANY);
		append(text);
		okCommand = new Command("OK", Command.OK, 1);
		addCommand(okCommand);
		addCommand(new Command("Back", Command.BACK, 1));
		setCommandListener(this);
	}

	public void commandAction(Command c, Displayable s)
	{
		// Only the Back command is added besides OK, so every other command discards the edit.
		if (c == okCommand)
			game.saveProfileField(field, text.getString());
		else
			game.showIdentityMenu();
	}

	private GrandPrixMidlet game;
	private String field;
	private TextField text;
	private Command okCommand;
}
