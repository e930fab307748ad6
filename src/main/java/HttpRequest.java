import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Fetches a URL with an HTTP GET on a thread of its own and hands the response body, or null on
 * any failure, to the game by kind: 0 track list, 1 track, 2 submitted time, 3 time list, 4
 * fastest time.
 */
public class HttpRequest
	implements Runnable
{

	public HttpRequest(GrandPrixMidlet game)
	{
		this.game = game;
	}

	public void request(int kind, String url)
	{
		this.kind = kind;
		this.url = url;
	}

	public void send()
	{
		new Thread(this).start();
	}

	public void run()
	{
		String response = null;
		try
		{
			HttpConnection c = (HttpConnection) Connector.open(url);
			c.setRequestMethod(HttpConnection.GET);
			if (c.getResponseCode() == HttpConnection.HTTP_OK)
			{
				InputStream in = c.openInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				int b;
				while ((b = in.read()) != -1)
					body.write(b);
				in.close();
				response = new String(body.toByteArray(), "UTF-8");
			}
			c.close();
		}
		catch (Exception e) { }
		switch (kind)
		{
		case 0:
			game.showRemoteTrackList(response);
			break;
		case 1:
			game.startRemoteTrack(response);
			break;
		case 2:
			game.ignoreMessage(response);
			break;
		case 3:
			game.showTimeList(response);
			break;
		case 4:
			game.showFastestTimes(response);
			break;
		}
	}

	/**
	 * URL-encodes a text field: letters, digits and "-_.*" stay, a space becomes '+', and every
	 * other UTF-8 byte becomes %XX.
	 */
	public static String encode(String text)
	{
		StringBuffer out = new StringBuffer();
		try
		{
			byte bytes[] = text.getBytes("UTF-8");
			for (int i = 0; i < bytes.length; i++)
			{
				int b = bytes[i] & 0xff;
				if ((b >= 'a' && b <= 'z') || (b >= 'A' && b <= 'Z') || (b >= '0' && b <= '9') || "-_.*".indexOf(b) >= 0)
					out.append((char) b);
				else if (b == ' ')
					out.append('+');
				else
					out.append('%').append(HEX.charAt(b >> 4)).append(HEX.charAt(b & 0xf));
			}
		}
		catch (Exception e) { }
		return out.toString();
	}

	private static final String HEX = "0123456789ABCDEF";
	private GrandPrixMidlet game;
	private int kind;
	private String url;
}
