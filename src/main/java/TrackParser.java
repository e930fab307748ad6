import java.util.Vector;

/**
 * Reads league responses, whose fields each end with '^'.
 */
public class TrackParser
{

	/**
	 * Returns the fields of a list response in order, three to an entry: name, id and path.
	 */
	public static Vector parseTrackList(String response)
	{
		Vector fields = new Vector();
		int start = 0;
		int end;
		while ((end = response.indexOf('^', start)) != -1)
		{
			fields.addElement(response.substring(start, end).trim());
			start = end + 1;
		}
		return fields;
	}

	/**
	 * Returns the track of a track response, the ints of Track's layout.
	 */
	public static Track parseTrack(String response)
	{
		Vector fields = parseTrackList(response);
		int data[] = new int[fields.size()];
		for (int i = 0; i < data.length; i++)
			data[i] = Integer.parseInt((String) fields.elementAt(i));
		return new Track(data);
	}
}
