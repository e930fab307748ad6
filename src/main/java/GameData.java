/*
 * Keeps the saved game in static fields that the rest of the game reads and sets, and copies them
 * to and from the first record of a MIDP record store. load and save walk the fields in the same
 * fixed order, so the byte layout of the record is just that order: six ints, five int points, ten
 * long best times, two UTF strings and the install time. With an empty name and location the
 * record is 24+20+80+2+2+8 = 136 bytes. reset clears the championship fields and then calls save.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * The saved game, kept as one record of a MIDP record store.
 */
public class GameData
{
    public static int currentTrack=1;
    public static int cash=0;
    public static int engines=0;
    public static int turbos=0;
    public static int tuning=0;
    public static int brakes=0;
    /**
     * One entry per driver in the standings.
     */
    public static int [] points=new int[5];
    /**
     * Indexed by track number, so index 0 is not a track.
     */
    public static long [] bestTimes=new long[10];
    public static String playerName="";
    public static String location="";
    
    /**
     * Time of the first run in minutes, or -1 until it is stored.
     */
    public static long installTime=-1;
    
    /**
     * True while nothing has been stored.
     */
    public static boolean fresh=true;
    
    /**
     * Both load and save open the store under this name, creating it when absent.
     */
    private static final String storeName="GrandPrix";

    /**
     * Runs once, when the class is first used, before any load can replace these values.
     */
    static
    {
        // Starting at 1 leaves bestTimes[0] at 0; tracks 1 to 9 start at the time limit until a
        // race sets a record.
        for(int i=1;i<10;i++)
        {
            bestTimes[i]=GrandPrixMidlet.timeLimitMs;
        }
    }
    
    public static void load()
    {
        try
        {
            RecordStore rs=RecordStore.openRecordStore(storeName,true);
            // An empty store leaves every field at its default and fresh true.
            if(rs.getNumRecords()>0)
            {
                // The reads must follow save's write order exactly; moving or adding a field in
                // one method without the other shifts every later value.
                DataInputStream in=new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                currentTrack=in.readInt();
                cash=in.readInt();
                engines=in.readInt();
                turbos=in.readInt();
                tuning=in.readInt();
                brakes=in.readInt();
                for(int i=0;i<5;i++)
                {
                    points[i]=in.readInt();
                }
                for(int i=0;i<10;i++)
                {
                    bestTimes[i]=in.readLong();
                }
                playerName=in.readUTF();
                location=in.readUTF();
                installTime=in.readLong();
                // Set only once every field has been read; an exception midway leaves the fields
                // read so far changed and fresh still true.
                fresh=false;
            }
            rs.closeRecordStore();
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Any exception is swallowed, and fresh then keeps its old value.
     */
    public static void save()
    {
        try
        {
            ByteArrayOutputStream bytes=new ByteArrayOutputStream();
            DataOutputStream out=new DataOutputStream(bytes);
            out.writeInt(currentTrack);
            out.writeInt(cash);
            out.writeInt(engines);
            out.writeInt(turbos);
            out.writeInt(tuning);
            out.writeInt(brakes);
            for(int i=0;i<5;i++)
            {
                out.writeInt(points[i]);
            }
            for(int i=0;i<10;i++)
            {
                out.writeLong(bestTimes[i]);
            }
            out.writeUTF(playerName);
            out.writeUTF(location);
            out.writeLong(installTime);
            byte [] data=bytes.toByteArray();
            
            RecordStore rs=RecordStore.openRecordStore(storeName,true);
            // There is only ever one record, so it is overwritten in place; on a new store
            // addRecord creates it with record ID 1, which load reads.
            if(rs.getNumRecords()>0)
            {
                rs.setRecord(1,data,0,data.length);
            }
            else
            {
                rs.addRecord(data,0,data.length);
            }
            rs.closeRecordStore();
            // Set after the store is closed, so a failed write does not clear fresh.
            fresh=false;
        }
        catch(Exception e)
        {
        }
    }
    
    /**
     * Starts a new championship and stores it. The install time, track records, name and location
     * stay.
     */
    public static void reset()
    {
        currentTrack=1;
        cash=0;
        engines=0;
        turbos=0;
        tuning=0;
        brakes=0;
        for(int i=0;i<5;i++)
        {
            points[i]=0;
        }
        save();
    }
}
