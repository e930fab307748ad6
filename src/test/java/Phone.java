import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs the game in MicroEmulator without a display, as org.microemu.app.Headless starts a MIDlet,
 * and plays it through its screens and keys.
 */
public class Phone
{
    /**
     * Starts the game with a JAD of the given extra attribute lines and waits for the main menu.
     */
    public static GrandPrixMidlet start(String attributes) throws Exception
    {
        launch(attributes,new String[] {"--appclassloader","system"});
        waitFor(List.class,10000);
        return (GrandPrixMidlet)MIDletBridge.getCurrentMIDlet();
    }

    /**
     * Starts the game from a JAD of the given extra attribute lines, with the emulator options
     * given, and returns at once.
     */
    public static void launch(String attributes,String [] options) throws Exception
    {
        File jad=File.createTempFile("game",".jad");
        FileWriter w=new FileWriter(jad);
        w.write("MIDlet-1: Global Grand Prix, , GrandPrixMidlet\nMIDlet-Name: Global Grand Prix\n"+
                "MIDlet-Vendor: Example Studio Ltd.\nMIDlet-Version: 1.0.0\n"+attributes);
        w.close();
        String [] args=new String[options.length+3];
        System.arraycopy(options,0,args,0,options.length);
        args[options.length]="GrandPrixMidlet";
        args[options.length+1]="--propertiesjad";
        args[options.length+2]=jad.getPath();
        Headless.main(args);
    }

    public static DisplayAccess display()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current()
    {
        return display().getCurrent();
    }

    /**
     * Waits until the current screen is of the given type, and returns it.
     */
    public static Displayable waitFor(Class type,long ms) throws Exception
    {
        long end=System.currentTimeMillis()+ms;
        while(System.currentTimeMillis()<end)
        {
            Displayable d=current();
            if(type.isInstance(d))
            {
                return d;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no "+type.getName()+" on screen but "+current());
    }

    /**
     * Waits for a list holding the label and chooses it.
     */
    public static void choose(String label) throws Exception
    {
        long end=System.currentTimeMillis()+10000;
        while(System.currentTimeMillis()<end)
        {
            Displayable d=current();
            if(d instanceof List)
            {
                List list=(List)d;
                for(int i=0;i<list.size();i++)
                {
                    if(list.getString(i).equals(label))
                    {
                        list.setSelectedIndex(i,true);
                        display().commandAction(List.SELECT_COMMAND,list);
                        return;
                    }
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no entry "+label+" on "+text(current()));
    }

    /**
     * Gives the current screen's command of the given label.
     */
    public static void command(String label) throws Exception
    {
        Displayable d=current();
        Method m=Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector commands=(Vector)m.invoke(d);
        for(int i=0;i<commands.size();i++)
        {
            Command c=(Command)commands.elementAt(i);
            if(c.getLabel().equals(label))
            {
                display().commandAction(c,d);
                return;
            }
        }
        throw new AssertionError("no command "+label+" on "+text(d));
    }

    /**
     * The text a screen shows: its title and its entries, items or message, one a line.
     */
    public static String text(Displayable d)
    {
        StringBuffer s=new StringBuffer(d.getTitle()==null ? "" : d.getTitle());
        if(d instanceof List)
        {
            for(int i=0;i<((List)d).size();i++)
            {
                s.append("\n"+((List)d).getString(i));
            }
        }
        if(d instanceof Form)
        {
            for(int i=0;i<((Form)d).size();i++)
            {
                Item item=((Form)d).get(i);
                s.append("\n"+(item instanceof StringItem ? ((StringItem)item).getText() : ((TextField)item).getString()));
            }
        }
        if(d instanceof Alert)
        {
            s.append("\n"+((Alert)d).getString());
        }
        return s.toString();
    }

    /**
     * Waits until a screen's text holds the given text, and returns that text.
     */
    public static String waitForText(String part,long ms) throws Exception
    {
        long end=System.currentTimeMillis()+ms;
        while(System.currentTimeMillis()<end)
        {
            Displayable d=current();
            if(d!=null && text(d).indexOf(part)>=0)
            {
                return text(d);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no "+part+" on "+text(current()));
    }

    /**
     * On the Identity menu, edits one entry to the value and saves it with OK.
     */
    public static void identity(String entry,String value) throws Exception
    {
        choose(entry);
        ((TextField)((Form)waitFor(NameForm.class,2000)).get(0)).setString(value);
        command("OK");
        waitForText("My location",4000);
    }

    public static Object field(Object o,String name) throws Exception
    {
        Field f=o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /**
     * Drives the race on screen with the number keys until it ends, steering for the middle of
     * the road a little ahead along a straight, and wide round the bend of a corner tile. A poor
     * driver holds 5, to stop accelerating, every other half second. It takes the race loop over
     * from the game's thread and runs its frames as RaceCanvas.run does, with the keys set before
     * each frame but without its 15 ms pace, so a slow or busy machine drives the same race, in a
     * shorter time. Returns the race screen.
     */
    public static RaceCanvas drive(boolean poor) throws Exception
    {
        RaceCanvas race=(RaceCanvas)waitFor(RaceCanvas.class,10000);
        Thread loop=null;
        for(long end=System.currentTimeMillis()+10000;loop==null && System.currentTimeMillis()<end;Thread.sleep(1))
        {
            loop=(Thread)field(race,"gameThread");
        }
        race.stop();
        loop.join();
        Track track=(Track)field(race,"level");
        int cells=track.startCells.length;
        int held=-1;
        int moved=0;
        boolean coasting=false;
        // A frame lasts 15 ms, so 33 frames are half a second
        for(int frame=0;frame<12000 && ((Integer)field(race,"finishCountdown")).intValue()!=0;frame++)
        {
            if(poor && coasting!=(frame/33%2==0))
            {
                coasting=!coasting;
                if(coasting)
                {
                    race.keyPressed(Canvas.KEY_NUM5);
                }
                else
                {
                    race.keyReleased(Canvas.KEY_NUM5);
                }
            }
            int x=((Integer)field(race,"playerX")).intValue();
            int y=((Integer)field(race,"playerY")).intValue();
            int heading=((Integer)field(race,"playerHeading")).intValue();
            int sector=track.gridIndex[x/100+(y/100)*5];
            int [] in=track.startCells[2*sector];
            int [] out=track.startCells[(2*sector+2)%cells];
            double aimX;
            double aimY;
            if(in[1]==out[1])
            {
                aimX=x+25*Integer.signum(out[0]-in[0]);
                aimY=in[1];
            }
            else if(in[0]==out[0])
            {
                aimX=in[0];
                aimY=y+25*Integer.signum(out[1]-in[1]);
            }
            else
            {
                // The bend turns about the tile corner that the entry and exit edges share, wide of the
                // rivals, who cut straight across it
                int tileX=x/100*100;
                int tileY=y/100*100;
                int cornerX=tileX+((in[0]-tileX==50 ? out[0]-tileX : in[0]-tileX)>50 ? 100 : 0);
                int cornerY=tileY+((in[1]-tileY==50 ? out[1]-tileY : in[1]-tileY)>50 ? 100 : 0);
                double from=Math.atan2(in[1]-cornerY,in[0]-cornerX);
                double to=Math.atan2(out[1]-cornerY,out[0]-cornerX);
                double turn=Math.IEEEremainder(to-from,2*Math.PI);
                double angle=Math.atan2(y-cornerY,x-cornerX)+0.5*Math.signum(turn);
                aimX=cornerX+58*Math.cos(angle);
                aimY=cornerY+58*Math.sin(angle);
            }
            int want=race.headingIndex((int)Math.round(Math.toDegrees(Math.atan2(aimX-x,y-aimY)))+360);
            // A car turned against a wall is held back; squared to the road it gets going again
            if(coasting || ((Integer)field(race,"speed")).intValue()>=20)
            {
                moved=frame;
            }
            int heldBack=frame-moved;
            if(heldBack>20)
            {
                want=(want/4+heldBack/53%2)*4%16;
            }
            int turn=(want-heading+16)%16;
            int key=turn==0 ? -1 : (turn<8 ? Canvas.KEY_NUM3 : Canvas.KEY_NUM1);
            if(key!=held)
            {
                if(held!=-1)
                {
                    race.keyReleased(held);
                }
                if(key!=-1)
                {
                    race.keyPressed(key);
                }
                held=key;
            }
            race.updateFrame();
            race.repaint();
            race.serviceRepaints();
        }
        if(held!=-1)
        {
            race.keyReleased(held);
        }
        if(coasting)
        {
            race.keyReleased(Canvas.KEY_NUM5);
        }
        return race;
    }
}
