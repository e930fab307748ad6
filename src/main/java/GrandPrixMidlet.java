import java.io.DataInputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * MIDlet holding the championship state: track, cash, points, best times and upgrades. It mirrors
 * that state into GameData for saving and switches screens. Tracks run 1 to 9, and arrays indexed
 * by track or finishing place leave slot 0 unused.
 */
public class GrandPrixMidlet extends MIDlet 
{
    /**
     * Menu screens.
     */
    private static MenuScreen menuScreens=null;
    
    /**
     * Car upgrade data.
     */
    private static CarUpgrades carUpgrades=null;
    
    /**
     * In-memory data list of all tracks from last HTTP request.
     */
    private static Vector trackEntries=null;
    
    /**
     * Game title for display purposes. 
     */
    private String title="Global Grand Prix";
    
    /**
     * Random number generator.
     */
    private Random random=new Random();
    
    /**
     * Whether the championship counts as a new one.
     */
    private boolean newGame=true;
    
    /**
     * First sprite sheet image.
     */
    public static Image carImage;
    
    /**
     * Second sprite sheet image.
     */
    public static Image logoImage;
    
    /**
     * Small 6x6 sprite frames.
     */
    public static Image [] spriteFrames=new Image[7];
    
    /**
     * Amount of player's cash.
     */
    private int cash=0;
    
    /**
     * Current track number.
     */
    private int currentTrack=1;
    
    /**
     * Whether a downloaded track is being raced.
     */
    private boolean customTrack=false;
         
    /**
     * The base Web server URL.
     */
    public static String baseUrl="http://www.racing-league.example";
    
    /**
     * Display for this MIDlet's screens.
     */
    private Display display=null;
    
    /**
     * Cash rewards per track position.
     */
    private int [] cashRewards={0,4000,3000,2000,0,0};
    
    /**
     * Points rewards per track position.
     */
    private int [] pointsRewards={0,12,8,4,0,0};
    
    /**
     * Default track record time (5 mins, in ms).
     */
    public static final  long timeLimitMs=1000*60*5;    
    
    /**
     * Current saved track best times.
     */
    private long []bestTimes={0,timeLimitMs,timeLimitMs,timeLimitMs,timeLimitMs,timeLimitMs,timeLimitMs,timeLimitMs,timeLimitMs,timeLimitMs};

    /**
     * Current saved driver points.
     */
    private int [] points={0,0,0,0,0};
    
    /**
     * Driver names.
     */
    private String [] driverNames={"Player 1","Mick Asolo","Eddie Bovine","Barry Kellow","Dave Cooltard"};

    
    /**
     * Player details.
     */
     private String playerName="";
     private String location="";
            
    /**
     * Shared race screen, reused for every race.
     */
    private static RaceCanvas raceScreen=null;
    
    /**
     * Licensee name loaded from the JAD, or null.
     */
    public String licensee=getAppProperty("Atatio-Licencee-Name");

    /**
     * Version loaded from the JAD.
     */
    public String version=getAppProperty("MIDlet-Version");

    /**
     * Lifetime of the game (in hours) from the JAD, or null or "-1" for none.
     */
    public String lifetime=getAppProperty("Atatio-Game-Lifetime");
    
    /**
     * Network flag from the JAD; "false" disables network features.
     */
    public String networkAware=getAppProperty("Atatio-Network-Aware");

    /**
     * League web server URL from the JAD, or null for the default.
     */
    public String leagueUrl=getAppProperty("Atatio-League-URL");

    /**
     * True if network features are offered.
     */
    public boolean networkEnabled=true;
    
    public boolean lifetimeExpired=false;
    
    /**
     * Track list modes.
     */
    private static final int MODE_TIMES=1;
    private static final int MODE_TRACKS=2;
    
    /**
     * Fetch the track list, or the time list?
     */
    private int listMode=0;
    
    /**
     * Game ID in league.
     */
    private static String gameId="3410";
    
    /**
     * Last id of track selected.
     */
    private int lastTrackId=-1;
    
    public GrandPrixMidlet()
    {
        display=Display.getDisplay(this);
       
        try
        {
            carImage=Image.createImage("/a1.png");
            logoImage=Image.createImage("/a2.png");
        }
        catch(Exception e)
        {
        }

        // menuScreens and carUpgrades must exist before loadSavedState, which writes into both.
        menuScreens=new MenuScreen(this,display);
        raceScreen=new RaceCanvas(this,display);
        
        carUpgrades=new CarUpgrades();
        TrackLoader.preloadTracks();
        
        // GameData.load must run before loadSavedState copies its fields and before installTime is
        // read below.
        GameData.load();
        loadSavedState();

        // Any saved progress means this is not a new game
        if( !(GameData.fresh) &&
            ((cash!=0) ||
             (carUpgrades.engines!=0) ||
             (carUpgrades.turbos!=0) ||
             (carUpgrades.tuning!=0) ||
             ((carUpgrades.brakes!=0) && (currentTrack==1))
            )
          )
        {
            // Cash, engines, turbos or tuning always count as progress. Brakes count only while on
            // track 1.
            newGame=false;
        }

        // Cut the small sprite frames from the sprite sheet
        for(int i=0;i<7;i++)
        {
            // These are seven 6x6 frames side by side along row 59 of the sheet, at x = 0, 6, ...
            // 36.
            spriteFrames[i]=cropImage(carImage,i*6,59,6,6);
        }
        
        // Disable network features if the JAD says so
        if( (networkAware!=null) && (networkAware.equals("false")) )
        {
            // Only the exact string "false" turns network features off. A missing property leaves
            // them on.
            networkEnabled=false;
        }
        if(leagueUrl!=null)
        {
            baseUrl=leagueUrl;
        }
        
        // If the game has a limited lifetime, store the time of the first
        // run, or show the expired menu once the lifetime has passed
        if( (lifetime!=null) && (!lifetime.equals("-1")) )
        {
            // An installTime of -1 marks the first run, and it is stored in minutes since the
            // epoch. A lifetime of "48" allows 2880 minutes after that. lifetime must be a decimal
            // integer, or parseInt throws.
            if(GameData.installTime==-1)
            {
                GameData.installTime=System.currentTimeMillis()/60000;    // Store in mins
                GameData.save();
            }
            else
            {
                // Current time in minutes
                long timePlayedMins=System.currentTimeMillis()/60000;
                
                // Activate expired game menu if so
                if( timePlayedMins-GameData.installTime > (60*Integer.parseInt(lifetime)) )
                { 
                    menuScreens.setMenu(5);
                }
            }
        }
    }

    public void loadSavedState()
    {   
        // Load current track number
        currentTrack=GameData.currentTrack;
        // menuScreens must already exist, since the race number is pushed to it here.
        menuScreens.setRaceNumber(currentTrack);

        // Load upgrades
        carUpgrades.engines=GameData.engines;
        carUpgrades.turbos=GameData.turbos;
        carUpgrades.tuning=GameData.tuning;
        carUpgrades.brakes=GameData.brakes;
        
        // Load cash
        cash=GameData.cash;
        
        // Load driver points
        for(int i=0;i<5;i++)
        {
            points[i]=GameData.points[i];
        }
        
        // Load best times
        for(int i=1;i<10;i++)
        {
            // Slot 0 of bestTimes is unused, because tracks are numbered 1 to 9.
            bestTimes[i]=GameData.bestTimes[i];               
        }
        
        // Load driver name
        playerName=GameData.playerName;
        location=GameData.location;
    }

    /**
     * Reads a resource as 16-bit big-endian values into the array.
     */
    public void loadShorts(short [] dest,String name)
    {
        try
        {
            DataInputStream in=new DataInputStream(getClass().getResourceAsStream(name));
            for(int i=0;i<dest.length;i++)
            {
                dest[i]=in.readShort();
            }
            in.close();
        }
        catch(Exception e)
        {
        }
    }

    public String getTitle() { return title; }
    
    public void showCarMenu()
    {
        menuScreens.setMenu(MenuScreen.CAR_MENU);
        display.setCurrent(menuScreens.getList());
    }

    public void showCarDetails()
    {
        InfoScreen scr=new InfoScreen(this,display);
        scr.setFont(Font.getFont(Font.FACE_SYSTEM,Font.STYLE_BOLD,Font.SIZE_MEDIUM));
        scr.setBackground(0xFFFFFF);
        scr.drawText(48,2,"Car details",Graphics.TOP|Graphics.HCENTER);
        scr.drawText(48,16,"Turbos:  "+carUpgrades.turbos+"/3",Graphics.TOP|Graphics.HCENTER);
        scr.drawText(48,28,"Engines: "+carUpgrades.engines+"/3",Graphics.TOP|Graphics.HCENTER);
        scr.drawText(48,40,"Tuning:  "+carUpgrades.tuning+"/3",Graphics.TOP|Graphics.HCENTER);
        scr.drawText(48,52,"Brakes:  "+carUpgrades.brakes+"/3",Graphics.TOP|Graphics.HCENTER);
        scr.setDelay(2000);
        scr.setKind(2);
        scr.show();        
        display.setCurrent(scr);
    }

    public void showLeagueMenu()
    {
        menuScreens.setMenu(MenuScreen.TRACKS_MENU);
        display.setCurrent(menuScreens.getList());        
    }

    public void showPartsMenu()
    {
        menuScreens.setMenu(MenuScreen.PARTS_MENU);
        display.setCurrent(menuScreens.getList());        
    }
    
    public void restartChampionship()
    {
        newGame=true;
        GameData.reset();
        loadSavedState();
        showTrackIntro();
    }

    /**
     * Displays the track intro screen (track layout, laps count and track
     * time).
     */
    public void showTrackIntro()
    {
        // Show the intro unless this would restart a championship on the
        // first track that already has progress, in which case ask first
        if( ((currentTrack!=1)||(newGame==true)) ||
            ( (cash==0) && 
              (carUpgrades.engines==0) && (carUpgrades.brakes==0) &&
              (carUpgrades.tuning==0) && (carUpgrades.turbos==0) &&
              (points[0]==0)
            )
          )
        {
            // A championship starting on the first track has no points
            if(currentTrack==1)
            {
                // Starting track 1 begins a championship, so every driver's points are cleared.
                for(int i=0;i<5;i++)
                {
                    points[i]=0;
                }
            }
            customTrack=false;
            // Clearing newGame means a later return to track 1 with progress goes through the
            // confirmation form.
            newGame=false;
                        
            // Load the track and get the lap count
            Image trackImg=TrackLoader.renderThumbnail(currentTrack);
            int trackLaps=TrackLoader.getTrackLaps(currentTrack);
            
            InfoScreen scr=new InfoScreen(this,display);
            scr.setFont(Font.getFont(Font.FACE_SYSTEM,
                                         Font.STYLE_BOLD,
                                         Font.SIZE_SMALL));
            scr.setBackground(0xFFFFFF);
            scr.drawText(48,5,"Track "+currentTrack,Graphics.TOP|Graphics.HCENTER);
            scr.drawText(48,44,"Track record",Graphics.TOP|Graphics.HCENTER);
            scr.drawText(48,54,formatTime(bestTimes[currentTrack]),Graphics.TOP|Graphics.HCENTER);
            scr.drawImage(94,15,trackImg,Graphics.TOP|Graphics.RIGHT);
            scr.drawText(2,15,"Laps "+trackLaps,Graphics.TOP|Graphics.LEFT);
            scr.setDelay(2000);
            scr.setKind(3);
            scr.show();
            display.setCurrent(scr);
            
            System.gc();
        }
        else
        {
            // Warn user that this restarts the championship
            Form mf=new MessageForm(this,title,true,2);
            // restartChampionship resets GameData and calls this method again with newGame set,
            // which then takes the first branch.
            mf.append("Restarting the championship will remove any upgrades "+
                        "you may have made to your car. OK to continue?");
            display.setCurrent(mf);
        }
    }

    /**
     * Ignores a server response.
     */
    public void ignoreMessage(String msg) { }

    /**
     * Processes timelist data. 
     * @param response
     */
    public void showTimeList(String response)
    {
        // The fallback has the same three-field shape, with id -1 and the time list path, so
        // choosing it requests the time list again.
        if(response==null)
            response="Not available^-1^/games/racer/timelist.php^";
        
        // Parse response and store the entry data
        trackEntries=TrackParser.parseTrackList(response);
        
        TrackListScreen scr=new TrackListScreen(this,display);
        // trackEntries stores three elements per entry, so only the first of each three is listed.
        // Each is tagged with its index, which onTrackSelected later receives.
        for(int i=0;i<trackEntries.size();)
        {
            String data=(String)trackEntries.elementAt(i);
            scr.addEntry(data,i);
            i+=3;
        }
        display.setCurrent(scr.getScreen());        
    }
    
    /**
     * Shows the fastest time. 
     * @param response
     */
    public void showFastestTimes(String response)
    {
        // A null response means the request failed, so the main menu is shown.
        if(response==null)
        { 
            showMainMenu();
            return;
        }
        
        // Parse the response
        int pos=-1;
        int newpos=0;
        int field=1;
        String name="";
        String location="";
        String time="";
        // Fields are newline-terminated lines in the order name, location, time in ms. Text after
        // the last '\n' is dropped, as are lines beyond the third. A non-numeric time throws
        // NumberFormatException.
        while( (newpos=response.indexOf('\n',pos+1))!=-1 )
        {
            String value=response.substring(pos+1,newpos);
            switch(field)
            {
                case 1: name=value; break;
                case 2: location=value; break;
                case 3: time=formatTime(Long.parseLong(value)); break;
            }
            pos=newpos;
            ++field;
        }
        
        // Build the display string
        Form mf=new MessageForm(this,"Fastest time",false,3);
        mf.append("Fastest time\n\n");
        mf.append(name+"\n");
        mf.append(location+"\n");
        mf.append(time);

        display.setCurrent(mf);
    }
    
    public void refreshTrackList()
    {
        // Set the mode
        listMode=MODE_TIMES;
        
        // Display the entries
        TrackListScreen scr=new TrackListScreen(this,display);
        // trackEntries must already be filled by an earlier list response. The mode is forced to
        // MODE_TIMES whichever list it holds.
        for(int i=0;i<trackEntries.size();)
        {
            String data=(String)trackEntries.elementAt(i);
            scr.addEntry(data,i);
            i+=3;
        }
        display.setCurrent(scr.getScreen());        
    }
    
    public void startCurrentTrack()
    {
        Track track=TrackLoader.loadTrack(currentTrack);
        raceScreen.configure(track,carUpgrades);
        display.setCurrent(raceScreen);           // Switch to game screen
        raceScreen.startGameLoop();
    }
    
    /**
     * Loads the default track list.
     */
    public void loadTrackList()
    {
        loadDefaultTrackList(); 
    }
    
    public void loadDefaultTrackList()
    {
        fetchTrackList("/games/racer/list.php");        
    }
    
    public void fetchTrackList(String url)
    {
        // Set the list mode
        listMode=MODE_TRACKS;

        // Display a dummy connection screen
        ConnectingCanvas ccv=new ConnectingCanvas();
        ccv.start();
        display.setCurrent(ccv);
    
        // Fetch the data from the server
        HttpRequest req=new HttpRequest(this);
        req.request(0,baseUrl+url);
        req.send();       
    }
    
    public void showRemoteTrackList(String response)
    {
        // The fallback has id -1 and the track list path, so choosing it requests the track list
        // again.
        if(response==null)
            response="Not available^-1^/games/racer/list.php^";

        // Parse response and store the entry data
        trackEntries=TrackParser.parseTrackList(response);
        
        // Display the entries
        TrackListScreen scr=new TrackListScreen(this,display);
        for(int i=0;i<trackEntries.size();)
        {
            String data=(String)trackEntries.elementAt(i);
            scr.addEntry(data,i);
            i+=3;
        }
        display.setCurrent(scr.getScreen());        
    }
    
    /**
     * Displays the race screen for the specified request (starts the game).
     */
    public void startRemoteTrack(String response)
    {
        if(response==null)
        {
            showMainMenu();
            return;
        }
        
        // Parse the response data
        Track track=TrackParser.parseTrack(response);
        customTrack=true;
        raceScreen.configure(track,carUpgrades);
        display.setCurrent(raceScreen);           // Switch to game screen
        raceScreen.startGameLoop();        
    }
    
    /**
     * Start the specified track (either fetch another list or fetch the
     * track from the server).
     * @param index
     */
    public void onTrackSelected(int index)
    {
        // MODE_TIMES is set by fetchTimeList and refreshTrackList, and MODE_TRACKS by fetchTrackList.
        // The mode chooses request kind 4 or 1 below.
        if(listMode==MODE_TIMES)
        {
            // An id of "-1" marks an entry that links to another time list
            String url=(String)trackEntries.elementAt(index+2);
            // index is the first slot of a three-element entry, so index+1 holds the id and
            // index+2 the server path.
            if( ((String)trackEntries.elementAt(index+1)).equals("-1") )
            {
                // Table view for top times
                fetchTimeList(url);
            }
            else
            {
                // Any id other than "-1" must parse as an int, or Integer.parseInt below throws
                // NumberFormatException. lastTrackId keeps it for submitTime.
                ConnectingCanvas ccv=new ConnectingCanvas();
                ccv.start();
                display.setCurrent(ccv);
                
                // Store the current track ID for later HTTP submission
                lastTrackId=Integer.parseInt((String)trackEntries.elementAt(index+1));
                
                // Load the track
                HttpRequest req=new HttpRequest(this);
                req.request(4,baseUrl+url);
                req.send();
            }
        }
        else
        {
            // An id of "-1" marks an entry that links to another track list
            String url=(String)trackEntries.elementAt(index+2);
            if( ((String)trackEntries.elementAt(index+1)).equals("-1") )
            {
                // List view
                fetchTrackList(url);
            }
            else
            {
                // Display a dummy connection screen
                ConnectingCanvas ccv=new ConnectingCanvas();
                ccv.start();
                display.setCurrent(ccv);
                
                // Store the track ID for later HTTP submission
                lastTrackId=Integer.parseInt((String)trackEntries.elementAt(index+1));
    
                // Fetch the data from the server
                HttpRequest req=new HttpRequest(this);
                req.request(1,baseUrl+url);
                req.send();                        
            }
        }
    }

    public void showHelp()
    {
        Form mf=new MessageForm(this,title);
        mf.append("Race in the 9 track grand prix series to earn championship "+
                  "points, and cash with which to improve your car. You must "+
                  "finish 1st, 2nd or 3rd to progress.");

        if(networkEnabled)
        {
            mf.append(" You can then race your upgraded car in the global " +
                      "time trials to see how you rate against mobile players "+
                      "around the world.");
        }
        
        mf.append(" Your car will auto-accelerate, you can steer using keys "+
                  "1 or 4 for left, and keys 3 or 6 for right. To stop "+
                  "accelerating press 5, and to brake use 8.");

        if(networkEnabled)
        {
            mf.append(" You can view further information, including fastest " +
                      "times at www.racing-league.example");
        }
        
        display.setCurrent(mf);
    }
    
    public void showAbout()
    {
        String copy="Copyright Example Studio Ltd. 2002. All rights reserved.";
        // Without a licensee property the non-commercial notice is added.
        if(licensee==null)
            copy=copy+" For non-commercial use only. info@studio.example";
        else
            copy=copy+" Distributed under licence by "+licensee+".";
            

        if( (lifetime!=null) && !(lifetime.equals("-1")) )
        {
            // Format the number of days remaining on the screen
            long timePlayedMins=System.currentTimeMillis()/60000;    // Current time
            timePlayedMins-=GameData.installTime;                   // Time since first run
            long lifeMins=(60*Integer.parseInt(lifetime));          // Lifetime in minutes
            // Integer division truncates. A 48 hour lifetime with 90 minutes played gives
            // (2880-90)/1440 = 1 day.
            long timeRemainingDays=(lifeMins-timePlayedMins)/(24*60);
            // Once the lifetime has passed the count would go negative, so it is shown as 0.
            if(timeRemainingDays<0)
            {
                timeRemainingDays=0;
            }

            // Update the copyright message
            copy=copy+" Game expires in "+timeRemainingDays+
                      " day(s)";
        }
        
        Form mf=new MessageForm(this,title);
        mf.append(title+" ("+version+")\n");
        mf.append(copy);
        display.setCurrent(mf);
    }
    
    public void loadTimeList()
    {
        fetchTimeList("/games/racer/timelist.php");
    }
    
    public void fetchTimeList(String url)
    {
        // Set the list mode
        listMode=MODE_TIMES;

        // Display a dummy connection screen
        ConnectingCanvas ccv=new ConnectingCanvas();
        ccv.start();
        display.setCurrent(ccv);
     
        // Fetch the data from the server
        HttpRequest req=new HttpRequest(this);
        req.request(3,baseUrl+url);
        req.send();       
    }
    
    public void showIdentityMenu()
    {
        menuScreens.setMenu(MenuScreen.IDENTITY_MENU);
        display.setCurrent(menuScreens.getList());        
    }

    public void showMainMenu()
    {
        menuScreens.setMenu(MenuScreen.MAIN_MENU);
        display.setCurrent(menuScreens.getList());        
    }

    public void exitGame()
    {
        try
        {
            // notifyDestroyed does not call destroyApp, so it is called here first. Its exception
            // is ignored so the exit still goes ahead.
            destroyApp(false);
        }
        catch(MIDletStateChangeException e)
        {
        }
        
        notifyDestroyed();
    }
    
    /**
     * Returns a non-negative random integer below the given range.
     * @param range Upper bound (exclusive).
     */
    public int randomInt(int range)
    {
        int rnd=random.nextInt();
        if(rnd<0)
        {
            // Negative draws are negated before the modulo. range must not be 0, or % throws
            // ArithmeticException.
            rnd=rnd*-1;
        }
        return (rnd % range);
    }

    /**
     * Formats a long (milliseconds) time into "m:ss.t" format.
     * @param time
     * @return
     */
    public String formatTime(long time)
    {   
        // Get tenths of a second
        long tenths=(time % 1000)/100;
        // Worked example: 83456 ms gives tenths 4 and 83 secs, which becomes 1 min 23 s, shown as
        // "1:23.4". For non-negative times tenths is a single digit 0 to 9.
        String tenthsStr=tenths+"";
        tenthsStr=tenthsStr.substring(0,1);
        
        // Get secs and mins
        int secs=(int)time/1000;
        int mins=0;
        if(secs>=60)
        {
            mins=secs/60;
            secs=secs%60;
        }

        // Pad out leading 0 zero if seconds less than 10
        String secsStr=secs+"";
        if(secsStr.length()==1)
        {
            // Seconds below 10 get a leading zero, so 65000 ms shows as "1:05.0".
            secsStr="0"+secsStr;
        }

        // Assemble
        return mins+":"+secsStr+"."+tenthsStr;
    }
    
     /**
      * Finish the player's race in the specified position. Skip storing the 
      * race position if a downloaded track was raced.
      * @param position
      */   
     public void finishRace(int position,long time)
     {
        // Downloaded tracks only submit the time
        if(customTrack==true)
        {
            // Downloaded tracks leave cash, points, records and the track counter untouched.
            // submitTime sends lastTrackId and does not use this position.
            submitTime(position,time);
            return;
        }
        
        // Store cash and points
        String topLine="";
        String bottomLine="";
        // position must be 1 to 5. Both reward tables leave slot 0 unused, and places 4 and 5 earn
        // nothing.
        cash+=cashRewards[position];
        points[0]+=pointsRewards[position];
        
        // Dish out points to the other drivers, skipping the player's position
        int pos=randomInt(5)+1;    
        // Each other driver takes one of the finishing places 1 to 5. The places are handed out in
        // turn from a random start, wrapping 6 back to 1 and skipping the player's place, so the
        // four drivers share the four places the player did not take. With position 2 and a start
        // of 5, drivers 1 to 4 get places 5, 1, 3 and 4 and score 0, 12, 4 and 0.
        for( int i=1; i<5 ;i++ )
        {
            if(pos==6) pos=1;
            if(pos==position) pos+=1;
            // This second wrap is needed when skipping the player's place turns 5 into 6.
            if(pos==6) pos=1;
            points[i]+=pointsRewards[pos];
            pos+=1;    
        }
        
        // If a record was set, set top and bottom of lines accordingly
        if(time<bestTimes[currentTrack])
        {
            bestTimes[currentTrack]=time;
            topLine="New Track";
            bottomLine="Record";
        }

        String positionLine="Position "+RaceCanvas.placeNames[position];
        if(position==1)
        {
            positionLine="Winner";
        }

        String pointsLine=pointsRewards[position]+" pts.";
        
        // 1st to 3rd progresses to next track...
        if(position<=3)
        {
            // The track only advances after the record check and rewards above, so a new record is
            // stored against the track just raced.
            currentTrack++;
            if(currentTrack>9)
            {
                // A top-three finish on track 9 ends the championship and the next one starts on
                // track 1. The player counts as champion on a tie too, since every test is >=.
                currentTrack=1;
                
                // Display champion
                if( (points[0]>=points[1]) && 
                    (points[0]>=points[2]) &&
                    (points[0]>=points[3]) &&
                    (points[0]>=points[4])
                  )
                {
                    pointsLine="!!! CHAMPION !!!";
                }
            }

            // Get the medal image
            Image medal=cropImage(GrandPrixMidlet.logoImage,41,0,38,54);
            
            // Set up the info screen
            InfoScreen scr=new InfoScreen(this,display);
            scr.setBackground(0xFFFFFF);
            scr.drawImage(96,65,medal,Graphics.BOTTOM|Graphics.RIGHT);
            scr.setFont(Font.getFont(Font.FACE_SYSTEM,
                                         Font.STYLE_BOLD,
                                         Font.SIZE_SMALL));
            scr.drawText(48,2,positionLine,Graphics.TOP|Graphics.HCENTER);
            scr.drawText(48,12,formatTime(time),Graphics.TOP|Graphics.HCENTER);
            scr.drawText(2,22,topLine,Graphics.TOP|Graphics.LEFT);
            scr.drawText(2,32,bottomLine,Graphics.TOP|Graphics.LEFT);
            scr.drawText(2,44,"$"+cashRewards[position],Graphics.TOP|Graphics.LEFT);
            scr.drawText(2,54,pointsLine,Graphics.TOP|Graphics.LEFT);
            scr.setDelay(2800);
            scr.show();
            
            // Switch to info screen
            display.setCurrent(scr);

            // Store the new track, cash, points and best times
            GameData.currentTrack=currentTrack;
            // GameData is updated field by field and then saved, so the stored track, cash, points
            // and times match memory. The menu race number follows currentTrack.
            GameData.cash=cash;
            for(int i=0;i<5;i++)
            {
                GameData.points[i]=points[i];
            }
            for(int i=0;i<10;i++)
            {
                GameData.bestTimes[i]=bestTimes[i];
            }
            menuScreens.setRaceNumber(currentTrack);
            GameData.save();
        }
        else
        {
            // Start the track back at 1...
            currentTrack=1;
            
            // Store the new track, cash, points and best times
            GameData.currentTrack=currentTrack;
            // Finishing outside the top three sends the player back to track 1 but keeps cash and
            // upgrades. showTrackIntro clears the points when it next starts track 1.
            GameData.cash=cash;
            for(int i=0;i<5;i++)
            {
                GameData.points[i]=points[i];
            }
            for(int i=0;i<10;i++)
            {
                GameData.bestTimes[i]=bestTimes[i];
            }
            menuScreens.setRaceNumber(currentTrack);
            GameData.save();

            // Switch to the main menu
            Alert gameOver=new Alert(title,positionLine+"\nGame over",null,AlertType.INFO);
            gameOver.setTimeout(2000);
            display.setCurrent(gameOver,menuScreens.getList());
        }
    }

    /**
     * HTTP Submit the specified time on the track last chosen from the list.
     * @param position
     * @param time
     */
    public void submitTime(int position,long time)
    {
        // Submit the result to the game league server
        // Version and licensee are sent along with the time. A null version or licensee is sent as
        // "Not_Available".
        String sentVersion=(version==null) ? "Not_Available" : version;
        String sentLicensee=(licensee==null) ? "Not_Available" : licensee;
            
        // Text fields go through HttpRequest.encode, while time and lastTrackId are sent as plain
        // numbers. lastTrackId is the id stored when the track was chosen from the list.
        String url=GrandPrixMidlet.baseUrl+"/games/racer/submit.php?g="+gameId+
                "&a="+HttpRequest.encode(playerName)+
                "&b="+HttpRequest.encode(location)+
                "&c="+time+
                "&d="+lastTrackId+
                "&e="+HttpRequest.encode(sentVersion)+
                "&f="+HttpRequest.encode(sentLicensee);
        HttpRequest req=new HttpRequest(this);
        req.request(2,url);
        req.send();                        

        // Show the time, then the menu
        Alert results=new Alert(title,"Your time\n"+formatTime(time),null,AlertType.INFO);
        // The alert appears straight away without waiting for the server reply, then gives way to
        // the menu list.
        results.setTimeout(2000);
        display.setCurrent(results,menuScreens.getList());
    }
    
    protected void pauseApp()
    {
    }

    protected void startApp() throws MIDletStateChangeException
    {
        // There is no current screen only on the first start. A resume after pauseApp shows the
        // menu list instead of the splash.
        if (display.getCurrent() == null)
        {
            try
            {
                // Load the splash screen image
                Image splashImage=cropImage(logoImage,79,0,95,65);
                SplashScreen splash=new SplashScreen(this,display,splashImage);
                display.setCurrent(splash);
                splash.show();
            }
            catch (Exception e) 
            {
            }
        }
        else
        {
            display.setCurrent(menuScreens.getList());
        }
    }

    protected void destroyApp(boolean unconditional)
                              throws MIDletStateChangeException
    {
    }
    
    /**
     * Allow the user to edit their name. Show a name form and pass back 
     * control at a later time via the saveProfileField call.
     */
    public void editName()
    {
        NameForm name=new NameForm(this,"Name",playerName);
        display.setCurrent(name);        
    }
    
    /**
     * Allow the user to edit their location. Show a name form and pass back
     * control at a later time via the saveProfileField call.
     */
    public void editLocation()
    {
        NameForm name=new NameForm(this,"Location",location);
        display.setCurrent(name);        
    }

    /**
     * Stores the specified field and displays the Identity menu.
     */
    public void saveProfileField(String field,String value)
    {
        // Fields other than "Name" and "Location" change nothing, but still save and show the
        // confirmation.
        if( field.equals("Name") )
        {
            playerName=value;
            GameData.playerName=value;
        }
        else
        {
            if( field.equals("Location") )
            {
                location=value;
                GameData.location=value;
            }
        }
        GameData.save();

        // Show confirm, and menu when dismissed
        Alert res=new Alert(title,"Done",null,AlertType.CONFIRMATION);
        res.setTimeout(2000);
            
        menuScreens.setMenu(MenuScreen.IDENTITY_MENU);
        display.setCurrent(res,menuScreens.getList());        
    }

    /**
     * Returns a formatted string of the player's current cash.
     */
    public String getCashText()
    {
        return "Cash: $"+cash;
    }
    
    /**
     * Shows the info screen used to buy the specified upgrades, and returns
     * true if the upgrade could be bought.
     */
    public boolean buyUpgrade(String name,int price,Image image,int level)
    {
        InfoScreen buy=new InfoScreen(this,display);
        buy.setFont(Font.getFont(Font.FACE_SYSTEM,
                                         Font.STYLE_BOLD,
                                         Font.SIZE_SMALL));
        buy.drawImage(96,65,image,Graphics.BOTTOM|Graphics.RIGHT);
        buy.setDelay(1500);
        buy.setKind(1);
        boolean ok=false;
        
        // Buy the upgrade if the player can afford it
        if(cash>=price)
        {
            // Each upgrade is capped at level 3. At the cap, nothing is bought and no cash is
            // taken.
            if(level<3)
            {
                // level is a local copy, and the increment only feeds the text shown. Callers must
                // bump their own counter when true is returned. Cash is deducted here but saved by
                // the caller.
                ++level;
                cash-=price;
                buy.drawText(2,2,name+" bought",Graphics.TOP|Graphics.LEFT);
                buy.drawText(2,18,level+"/3",Graphics.TOP|Graphics.LEFT);
                ok=true;
            }
            else
            {
                buy.drawText(2,2,"You have",Graphics.TOP|Graphics.LEFT);
                buy.drawText(2,18,level+"/3",Graphics.TOP|Graphics.LEFT);
            }
        }
        else
        {
            buy.drawText(2,2,"You can't afford",Graphics.TOP|Graphics.LEFT);
            buy.drawText(2,18,"$"+price,Graphics.TOP|Graphics.LEFT);
        }

        buy.show();
        display.setCurrent(buy);        
        return ok;
    }

    public void buyEngine()
    {
        if(buyUpgrade("Engine",4000,cropImage(logoImage,0,0,40,38),carUpgrades.engines)==true)
        {
            // The counter and the reduced cash go to GameData together before save, so a purchase
            // is stored as a whole.
            ++carUpgrades.engines;
            GameData.engines=carUpgrades.engines;
            GameData.cash=cash;
            GameData.save();
        }
    }
    
    public void buyTurbos()
    {
        if(buyUpgrade("Turbos",5000,cropImage(carImage,54,0,41,41),carUpgrades.turbos)==true)
        {
            ++carUpgrades.turbos;
            GameData.turbos=carUpgrades.turbos;
            GameData.cash=cash;
            GameData.save();
        }
    }
    
    public void buyBrakes()
    {
        if(buyUpgrade("Brakes",1000,cropImage(carImage,0,0,38,56),carUpgrades.brakes)==true)
        {
            ++carUpgrades.brakes;
            GameData.brakes=carUpgrades.brakes;
            GameData.cash=cash;
            GameData.save();
        }
    }
    
    public void buyTuning()
    {
       if(buyUpgrade("Tuning",2000,cropImage(carImage,95,0,40,48),carUpgrades.tuning)==true)
       {
           ++carUpgrades.tuning;
           GameData.tuning=carUpgrades.tuning;
           GameData.cash=cash;
           GameData.save();
       }
    }
    
    /**
     * Crops and returns a new image from the specified region of the original.
     * @param original
     * @param x
     * @param y
     * @param width
     * @param height
     * @return
     */
    public static Image cropImage(Image original,int x,int y,int width,int height)
    {        
        Image image=Image.createImage(width,height);
        // Drawing the original at (-x,-y) puts its (x,y) corner at the new image's origin, and the
        // new image's size crops the rest. Areas beyond the original stay white, as new mutable
        // images start white.
        image.getGraphics().drawImage(original,x*-1,y*-1,Graphics.LEFT | Graphics.TOP);
        return image;
    }

    /**
     * Displays current champ standings.
     */
    public void showStandings()
    {
        // Get the position order of the drivers
        int [] pos={0,1,2,3,4};
        for(int i=0;i<5;i++)
        {
            for(int j=0;j<4;j++)
            {
                // This bubble sort orders driver indices by points, highest first. Five passes
                // over the four neighbouring pairs are enough to order five entries. Swapping only
                // on strictly fewer points keeps tied drivers in index order, so the player is
                // listed ahead of anyone on equal points.
                if(points[pos[j]]<points[pos[j+1]])
                {
                    int tmp=pos[j+1];
                    pos[j+1]=pos[j];
                    pos[j]=tmp;
                }
            }
        }
        
        // Format the text and display
        Form mf=new MessageForm(this,"Standings",false,2);
        // points.length is 5, matching driverNames and pos.
        for(int i=0;i<points.length;i++)
        {
            String line=(i+1)+") "+driverNames[pos[i]];
            mf.append(line+": "+points[pos[i]]+"pts\n");
        }
        
        display.setCurrent(mf);    
    }
}
