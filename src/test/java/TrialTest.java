/*
 * Launches with a lifetime attribute of 48, moves the recorded install time back to check the days
 * left shown under About, then saves an install time 49 hours ago and restarts to check that only
 * the expired screen and Quit are offered.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class TrialTest
{
    @Test
    public void onceTheLifetimeHasPassedOnlyExpiryAndQuitRemain() throws Exception
    {
        System.setProperty("user.home",Files.createTempDirectory("home").toString());
        String lifetime="Atatio-Game-Lifetime: 48\n";
        Phone.launch(lifetime,new String[] {"--rms","file","--appclassloader","system"});
        Phone.waitFor(List.class,10000);
        // Minutes since the epoch, the unit of GameData.installTime; one minute of slack covers a
        // minute boundary crossed during launch.
        long now=System.currentTimeMillis()/60000;
        assertTrue(Math.abs(GameData.installTime-now)<=1);
        // 90 minutes into the 48 hours, one whole day is left
        GameData.installTime=now-90;
        Phone.choose("About");
        String about=Phone.text(Phone.waitFor(Form.class,2000));
        assertTrue(about,about.endsWith(" Game expires in 1 day(s)"));
        Phone.command("Back");

        // The first run was 49 hours ago
        GameData.installTime=now-49*60;
        // Saving writes the older install time to the record store that the restart reads.
        GameData.save();
        Phone.choose("Quit");
        SavedProgressTest.restart(lifetime);
        assertEquals("Game Expired\nGame expired\nQuit",Phone.text(Phone.current()));
        Phone.choose("Game expired");
        about=Phone.text(Phone.waitFor(Form.class,2000));
        assertTrue(about,about.endsWith(" Game expires in 0 day(s)"));
        Phone.command("Back");
        assertEquals("Game Expired\nGame expired\nQuit",Phone.text(Phone.waitFor(List.class,2000)));
    }
}
