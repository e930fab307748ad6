/*
 * Plays the championship in the emulator through Phone. Two tests drive whole races and check
 * track, cash, points, records and restart. A third runs race frames by hand to compare the car's
 * speed under each upgrade.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.List;

import org.junit.Test;

public class ChampionshipTest
{
    /**
     * Indexed by finishing place: 1st $4000, 2nd $3000, 3rd $2000, and nothing for 4th or lower.
     * Index 0 is unused.
     */
    static int [] cashRewards={0,4000,3000,2000,0,0};

    /**
     * Reads the race's private rank field by reflection, where 1 means first.
     */
    static int rank(RaceCanvas race) throws Exception
    {
        return ((Integer)Phone.field(race,"rank")).intValue();
    }

    /**
     * Chains three stages on one game: a clean race 1 that advances, a poor race 2 that ends the
     * championship, and the prompt that race 1 then shows.
     */
    @Test
    public void aCleanRaceLeadsOnAPoorOneEndsItAndRace1AsksBeforeARestart() throws Exception
    {
        Phone.start("");
        Phone.choose("Race 1 of 9");
        Phone.waitFor(InfoScreen.class,2000);
        RaceCanvas race=Phone.drive(false);
        int place=rank(race);
        assertTrue("a clean drive on a new car places "+place,place<=3);
        Phone.waitFor(InfoScreen.class,2000);
        Phone.waitForText("Race 2 of 9",5000);
        assertEquals(2,GameData.currentTrack);
        assertEquals(cashRewards[place],GameData.cash);
        // Points go to points[0], the player's entry: 12, 8 or 4 for places 1 to 3.
        assertEquals(new int[] {0,12,8,4}[place],GameData.points[0]);
        // The first finish on track 1 must replace its starting time limit as the record.
        long record=race.finishedMillis;
        assertEquals(record,GameData.bestTimes[1]);

        Phone.choose("Race 2 of 9");
        race=Phone.drive(true);
        assertTrue(rank(race)>3);
        String over=Phone.text(Phone.waitFor(Alert.class,2000));
        // Any place after third ends the championship with an alert naming the place.
        assertEquals("Global Grand Prix\nPosition "+RaceCanvas.placeNames[rank(race)]+"\nGame over",over);
        Phone.waitForText("Race 1 of 9",4000);
        assertEquals(1,GameData.currentTrack);
        // Game over sends the player back to race 1 but keeps the cash won.
        assertEquals(cashRewards[place],GameData.cash);

        // With progress, race 1 asks first: Back keeps it, OK starts a new championship
        Phone.choose("Race 1 of 9");
        // Race 1 now shows a confirm form instead of starting, because the championship has
        // progress.
        Phone.waitFor(MessageForm.class,2000);
        Phone.command("Back");
        Phone.waitForText("Race 1 of 9",2000);
        assertEquals(cashRewards[place],GameData.cash);
        Phone.choose("Race 1 of 9");
        Phone.waitFor(MessageForm.class,2000);
        Phone.command("OK");
        Phone.waitFor(InfoScreen.class,2000);
        assertEquals(0,GameData.cash);
        assertEquals(0,GameData.points[0]);
        // A restart clears cash and points but keeps the track record.
        assertEquals(record,GameData.bestTimes[1]);
        ((RaceCanvas)Phone.waitFor(RaceCanvas.class,4000)).stop();
    }

    /**
     * A full upgrade set and track 9 are forced by reflection. Winning there must wrap the
     * championship back to race 1 instead of moving to a tenth race.
     */
    @Test
    public void aTopThreeOnTrack9EndsTheChampionship() throws Exception
    {
        GrandPrixMidlet game=Phone.start("");
        CarUpgrades car=(CarUpgrades)Phone.field(game,"carUpgrades");
        car.engines=car.turbos=car.tuning=car.brakes=3;
        Field track=GrandPrixMidlet.class.getDeclaredField("currentTrack");
        track.setAccessible(true);
        track.setInt(game,9);
        game.showTrackIntro();
        RaceCanvas race=Phone.drive(false);
        assertTrue(rank(race)<=3);
        Phone.waitFor(InfoScreen.class,2000);
        Phone.waitForText("Race 1 of 9",5000);
        assertEquals(1,GameData.currentTrack);
    }

    /**
     * Runs the race loop's frames by hand from the start, on track 3's long straight, and gives the
     * car's speed in the 15 frames after the countdown, with the key pressed from frame 8.
     */
    static int [] speeds(int engines,int turbos,int tuning,int brakes,int key) throws Exception
    {
        // Uses the MIDlet already running, so a test must call Phone.start first.
        GrandPrixMidlet game=(GrandPrixMidlet)org.microemu.MIDletBridge.getCurrentMIDlet();
        CarUpgrades car=new CarUpgrades();
        car.engines=engines;
        car.turbos=turbos;
        car.tuning=tuning;
        car.brakes=brakes;
        RaceCanvas race=new RaceCanvas(game,null);
        // Each call builds a fresh race on the same track, so speeds from separate calls can be
        // compared frame by frame.
        race.configure(TrackLoader.loadTrack(3),car);
        int [] speeds=new int[15];
        // The 25 negative frames cover the countdown and are run but not recorded.
        for(int frame=-25;frame<speeds.length;frame++)
        {
            if(frame==8)
            {
                // Pressed once and never released, so the key stays held from frame 8 to the end.
                race.keyPressed(key);
            }
            race.updateFrame();
            if(frame>=0)
            {
                speeds[frame]=((Integer)Phone.field(race,"speed")).intValue();
            }
        }
        return speeds;
    }

    @Test
    public void eachUpgradeMakesTheCarAccelerateRunOrBrakeBetter() throws Exception
    {
        Phone.start("");
        int none=0;
        int [] plain=speeds(0,0,0,0,none);
        // At frame 5, before any key, turbos alone must already give more speed than a bare car.
        assertTrue(speeds(0,3,0,0,none)[5]>plain[5]);
        // Engines on top of turbos must reach at least 90 by frame 14, while turbos alone stay at
        // or under 62.
        assertTrue(speeds(3,3,0,0,none)[14]>=90);
        assertTrue(speeds(0,3,0,0,none)[14]<=62);
        // Braking with 8, and coasting with 5 against the drag, from frame 8
        int [] braked=speeds(0,3,0,0,Canvas.KEY_NUM8);
        int [] brakedHarder=speeds(0,3,0,3,Canvas.KEY_NUM8);
        // speeds[7] is the last frame before the key, so each comparison measures the loss after
        // it.
        assertTrue(braked[14]<braked[7]);
        assertTrue(brakedHarder[14]<braked[14]);
        int [] coasted=speeds(0,3,0,0,Canvas.KEY_NUM5);
        int [] coastedTuned=speeds(0,3,3,0,Canvas.KEY_NUM5);
        assertTrue(coasted[14]<coasted[7]);
        // Tuning cuts the drag, so a tuned car coasts faster than an untuned one; braking must
        // lose more than coasting.
        assertTrue(coastedTuned[14]>coasted[14]);
        assertTrue(braked[14]<coasted[14]);
    }
}
