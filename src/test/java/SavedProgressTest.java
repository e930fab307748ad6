/*
 * Plays a first run of the game on file-backed record stores, buying brakes after the first race
 * and setting a name and location, then quits and restarts it in a fresh class loader to check
 * that track, cash, parts, points, best times and identity come back. The first run shares the
 * test's own GameData class, so its static fields serve as the expected values, while the
 * restarted run's class is read by reflection.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SavedProgressTest
{
    /**
     * Starts the game again, its classes loaded anew as the emulator loads a MIDlet, on the
     * record stores the last run left.
     */
    static Class restart(String attributes) throws Exception
    {
        // Loading from target/classes gives the restarted MIDlet a class loader apart from the
        // test's, so its static fields are not the ones the first run set.
        Phone.launch(attributes,new String[] {"--rms","file","--appclasspath","target/classes"});
        Phone.waitFor(List.class,10000);
        return MIDletBridge.getCurrentMIDlet().getClass().getClassLoader().loadClass("GameData");
    }

    @Test
    public void progressRecordsNameAndLocationSurviveARestart() throws Exception
    {
        // A fresh temporary home directory, so no record stores from earlier runs are found.
        System.setProperty("user.home",Files.createTempDirectory("home").toString());
        Phone.launch("",new String[] {"--rms","file","--appclassloader","system"});
        Phone.waitFor(List.class,10000);
        Phone.choose("Race 1 of 9");
        Phone.drive(false);
        Phone.waitForText("Race 2 of 9",8000);
        Phone.choose("My car");
        Phone.choose("Buy parts");
        Phone.choose("Brakes $1k");
        Phone.waitForText("Cash: $"+(GameData.cash),4000);
        Phone.command("Back");
        Phone.command("Back");
        Phone.choose("Global time trial");
        Phone.choose("Identity");
        Phone.identity("My name","Ann");
        Phone.identity("My location","Leeds");
        Phone.command("Back");
        Phone.command("Back");
        Phone.choose("Quit");

        Class saved=restart("");
        assertEquals("Global Grand Prix\nRace 2 of 9\nMy car\nStandings\nGlobal time trial\nInstructions\nAbout\nQuit",Phone.text(Phone.current()));
        assertEquals(2,saved.getField("currentTrack").getInt(null));
        assertEquals(GameData.cash,saved.getField("cash").getInt(null));
        assertEquals(1,saved.getField("brakes").getInt(null));
        assertArrayEquals(GameData.points,(int[])saved.getField("points").get(null));
        assertArrayEquals(GameData.bestTimes,(long[])saved.getField("bestTimes").get(null));
        assertEquals("Ann",saved.getField("playerName").get(null));
        assertEquals("Leeds",saved.getField("location").get(null));
        Phone.choose("Global time trial");
        Phone.choose("Identity");
        Phone.choose("My name");
        assertEquals("Ann",((TextField)((Form)Phone.waitFor(Form.class,2000)).get(0)).getString());
    }
}
