import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Displayable;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs the league stand-in of stubs/league on this machine and the game pointed at it.
 */
public class TimeTrialTest
{
    static Process league;
    static String url;

    @BeforeClass
    public static void startLeague() throws Exception
    {
        // Binding port 0 lets the system pick an unused port, which is then closed so the server
        // can bind it.
        ServerSocket free=new ServerSocket(0);
        int port=free.getLocalPort();
        free.close();
        url="http://127.0.0.1:"+port;
        league=new ProcessBuilder(System.getProperty("java.home")+"/bin/java","stubs/league/LeagueServer.java",""+port).inheritIO().start();
        // Polls up to 300 times, 100 ms apart, until the server accepts a connection; after about
        // 30 seconds the loop ends without an error.
        for(int i=0;i<300;i++)
        {
            try
            {
                new Socket("127.0.0.1",port).close();
                return;
            }
            catch(Exception e)
            {
                Thread.sleep(100);
            }
        }
    }

    @AfterClass
    public static void stopLeague()
    {
        league.destroy();
    }

    static String get(String path) throws Exception
    {
        HttpURLConnection c=(HttpURLConnection)new URL(url+path).openConnection();
        if(c.getResponseCode()!=200)
        {
            return null;
        }
        InputStream in=c.getInputStream();
        // The \A delimiter makes the whole stream one token.
        String body=new java.util.Scanner(in,"UTF-8").useDelimiter("\\A").next();
        in.close();
        return body;
    }

    @Test
    public void aDownloadedTrackIsRacedAndItsTimeSubmittedThenShownAsTheFastest() throws Exception
    {
        GrandPrixMidlet game=Phone.start("Atatio-League-URL: "+url+"\n");
        Phone.choose("Global time trial");
        Phone.choose("Identity");
        Phone.identity("My name","Ann Lee");
        Phone.identity("My location","Leeds & York");
        Phone.command("Back");

        Phone.choose("List tracks");
        Phone.waitFor(ConnectingCanvas.class,2000);
        assertEquals("Tracks\nOval\nKink\nMore tracks",Phone.waitForText("Oval",5000));
        Phone.choose("More tracks");
        assertEquals("Tracks\nHook",Phone.waitForText("Hook",5000));
        Phone.choose("Hook");
        RaceCanvas race=Phone.drive(false);
        long time=race.finishedMillis;
        assertEquals("Global Grand Prix\nYour time\n"+game.formatTime(time),Phone.text(Phone.waitFor(Alert.class,4000)));
        Phone.waitForText("List tracks",4000);
        // The championship is untouched by a time trial
        assertEquals(1,GameData.currentTrack);
        assertEquals(0,GameData.cash);
        // Gives the game's submission time to reach the server before it is queried.
        Thread.sleep(500);
        assertEquals("Ann Lee\nLeeds & York\n"+time+"\n",get("/games/racer/fastest.php?id=3"));

        Phone.choose("Fastest times");
        Phone.waitForText("Hook",5000);
        Phone.choose("Hook");
        String fastest=Phone.text(Phone.waitFor(MessageForm.class,5000));
        assertEquals("Fastest time\nFastest time\n\n\nAnn Lee\n\nLeeds & York\n\n"+game.formatTime(time),fastest);
        Phone.command("Back");
        Phone.choose("Fastest times");
        Phone.choose("Oval");
        Phone.waitForText("Race 1 of 9",5000);

        // With the league gone, the lists say so, and choosing that tries again
        league.destroy();
        league.waitFor();
        Phone.choose("Global time trial");
        Phone.choose("List tracks");
        assertEquals("Tracks\nNot available",Phone.waitForText("Not available",5000));
        Displayable failed=Phone.current();
        Phone.choose("Not available");
        // The retry fails at once, so the connecting screen may come and go between two looks
        long end=System.currentTimeMillis()+5000;
        while(Phone.current()==failed && System.currentTimeMillis()<end)
            Thread.sleep(20);
        assertTrue("no new request",Phone.current()!=failed);
        Phone.waitForText("Not available",5000);
        Phone.command("Back");
        Phone.choose("Fastest times");
        Phone.waitForText("Not available",5000);
    }
}
