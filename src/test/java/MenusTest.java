/*
 * Walks the game's menus in the emulator: splash and resume, buying parts, standings, the help and
 * about texts, the network switch, profile editing and quitting. Private game state is seeded by
 * reflection before the screens are checked.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenusTest
{
    /**
     * Looks only at fields declared by the object's own class, not inherited ones.
     */
    static void set(Object o,String name,Object value) throws Exception
    {
        Field f=o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(o,value);
    }

    @Test
    public void startShowsTheSplashThenTheMainMenuAndResumesOnTheMenu() throws Exception
    {
        // Uses launch, not start, so the splash screen can be seen before the menu replaces it.
        Phone.launch("",new String[] {"--appclassloader","system"});
        Phone.waitFor(SplashScreen.class,5000);
        List menu=(List)Phone.waitFor(List.class,5000);
        assertEquals("Global Grand Prix\nRace 1 of 9\nMy car\nStandings\nGlobal time trial\nInstructions\nAbout\nQuit",Phone.text(menu));

        Phone.choose("Standings");
        Phone.waitFor(Form.class,2000);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        // Resuming after a pause must show the very same main menu object, not the standings form
        // that was open, nor a new list.
        assertSame(menu,Phone.waitFor(List.class,2000));
    }

    @Test
    public void eachPartBuysItselfWhileTheCashLastsUpToThree() throws Exception
    {
        GrandPrixMidlet game=Phone.start("");
        CarUpgrades car=(CarUpgrades)Phone.field(game,"carUpgrades");
        set(game,"cash",new Integer(12000));
        Phone.choose("My car");
        Phone.choose("Buy parts");
        Phone.waitForText("Cash: $12000",2000);

        Phone.choose("Turbos $5k");
        Phone.waitFor(InfoScreen.class,2000);
        assertEquals("Cash: $7000",Phone.waitFor(List.class,3000).getTitle());
        assertEquals(1,car.turbos);
        assertEquals(0,car.engines);
        Phone.choose("Engine $4k");
        Phone.waitFor(InfoScreen.class,2000);
        assertEquals("Cash: $3000",Phone.waitFor(List.class,3000).getTitle());
        assertEquals(1,car.engines);
        // Each purchase is copied into GameData, so the saved state matches the car.
        assertEquals(1,GameData.turbos);
        assertEquals(1,GameData.engines);
        assertEquals(3000,GameData.cash);

        // Too dear, then at the cap: nothing is bought and no cash is taken
        Phone.choose("Turbos $5k");
        Phone.waitFor(InfoScreen.class,2000);
        assertEquals("Cash: $3000",Phone.waitFor(List.class,3000).getTitle());
        // Setting brakes to the cap of 3 makes even the affordable $1000 purchase a no-op.
        car.brakes=3;
        Phone.choose("Brakes $1k");
        Phone.waitFor(InfoScreen.class,2000);
        assertEquals("Cash: $3000",Phone.waitFor(List.class,3000).getTitle());
        assertEquals(1,car.turbos);
        assertEquals(3,car.brakes);

        // Back leaves the parts list for the My car menu, and View details must return there after
        // its info screen.
        Phone.command("Back");
        Phone.choose("View details");
        Phone.waitFor(InfoScreen.class,2000);
        assertEquals("My car",Phone.waitFor(List.class,3000).getTitle());
    }

    @Test
    public void standingsOrderTheDriversByPoints() throws Exception
    {
        GrandPrixMidlet game=Phone.start("");
        set(game,"points",new int[] {4,12,0,8,4});
        Phone.choose("Standings");
        assertEquals("Standings\n1) Mick Asolo: 12pts\n\n2) Barry Kellow: 8pts\n\n3) Player 1: 4pts\n\n"+
                     "4) Dave Cooltard: 4pts\n\n5) Eddie Bovine: 0pts\n",Phone.text(Phone.waitFor(Form.class,2000)));
        Phone.command("Back");
        assertEquals("Global Grand Prix",Phone.waitFor(List.class,2000).getTitle());
    }

    @Test
    public void instructionsAndAboutTellTheGame() throws Exception
    {
        Phone.start("");
        Phone.choose("Instructions");
        String help=Phone.text(Phone.waitFor(Form.class,2000));
        assertTrue(help,help.indexOf("keys 1 or 4 for left")>0);
        assertTrue(help,help.indexOf("global time trials")>0);
        Phone.command("Back");
        Phone.choose("About");
        String about=Phone.text(Phone.waitFor(Form.class,2000));
        assertTrue(about,about.startsWith("Global Grand Prix\nGlobal Grand Prix (1.0.0)\n"));
        assertTrue(about,about.indexOf("For non-commercial use only")>0);
        // The About text must not show an expiry line.
        assertFalse(about,about.indexOf("expires")>0);
    }

    @Test
    public void withoutTheNetworkTheTimeTrialIsGone() throws Exception
    {
        // This JAD attribute drops the Global time trial entry from the main menu and the
        // time-trial text from the instructions.
        Phone.start("Atatio-Network-Aware: false\n");
        assertEquals("Global Grand Prix\nRace 1 of 9\nMy car\nStandings\nInstructions\nAbout\nQuit",Phone.text(Phone.current()));
        Phone.choose("Instructions");
        String help=Phone.text(Phone.waitFor(Form.class,2000));
        assertFalse(help,help.indexOf("time trials")>0);
        assertFalse(help,help.indexOf("racing-league")>0);
    }

    @Test
    public void identityEditsAndSavesTheNameAndLocation() throws Exception
    {
        Phone.start("");
        Phone.choose("Global time trial");
        Phone.choose("Identity");
        Phone.choose("My name");
        Form name=(Form)Phone.waitFor(NameForm.class,2000);
        assertEquals("Name",name.getTitle());
        ((TextField)name.get(0)).setString("Ann");
        Phone.command("OK");
        // OK confirms with a Done alert before going back to the Identity list.
        assertEquals("Global Grand Prix\nDone",Phone.text(Phone.waitFor(Alert.class,2000)));
        assertEquals("Identity",Phone.waitFor(List.class,4000).getTitle());
        assertEquals("Ann",GameData.playerName);

        Phone.choose("My location");
        Form location=(Form)Phone.waitFor(NameForm.class,2000);
        ((TextField)location.get(0)).setString("Leeds");
        // Back discards the typed text, so the saved location stays empty.
        Phone.command("Back");
        assertEquals("Identity",Phone.waitFor(List.class,2000).getTitle());
        assertEquals("",GameData.location);
    }

    @Test
    public void quitEndsTheGame() throws Exception
    {
        GrandPrixMidlet game=Phone.start("");
        Phone.choose("Quit");
        Thread.sleep(500);
        // Either condition counts as the game having ended, since after quitting the emulator may
        // drop its context or hold another MIDlet.
        assertTrue(MIDletBridge.getMIDletContext(game)==null || MIDletBridge.getCurrentMIDlet()!=game);
    }
}
