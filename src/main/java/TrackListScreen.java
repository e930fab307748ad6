/*
 * Wraps an implicit List of league entries plus a Vector of game indices. Entries are appended to
 * both in step, so a list row and its index share a position. A select maps the chosen row to its
 * index for the game; Back returns to the league menu.
 */
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

/**
 * Lists the league's entries; choosing one hands the game the index it was added with.
 */
public class TrackListScreen
	implements CommandListener
{

	public TrackListScreen(GrandPrixMidlet game, Display display)
	{
		this.game = game;
		indices = new Vector();
		list = new List("Tracks", List.IMPLICIT);
		list.addCommand(new Command("Back", Command.BACK, 1));
		list.setCommandListener(this);
	}

	public void addEntry(String label, int index)
	{
		list.append(label, null);
		// Must stay in step with the append above, or a selection maps to the wrong index.
		indices.addElement(new Integer(index));
	}

	public List getScreen()
	{
		return list;
	}

	public void commandAction(Command c, Displayable s)
	{
		// Looks up the chosen row's position in indices, so entries can be added in any order of
		// index.
		if (c == List.SELECT_COMMAND)
			game.onTrackSelected(((Integer) indices.elementAt(list.getSelectedIndex())).intValue());
		else
			game.showLeagueMenu();
	}

	private GrandPrixMidlet game;
	private List list;
	private Vector indices;
}
