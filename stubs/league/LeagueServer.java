// Stand-in for the racing league's web server, which can't be had here: a small HTTP server on the
// loopback address that serves the league pages the game asks for and keeps the times it submits.
// Run: java stubs/league/LeagueServer.java [port]   (port 8765 by default)

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class LeagueServer
{
    /** The league's tracks by id, in the game's track layout, each int ending with '^'. */
    static final String[] NAMES = {"", "Oval", "Kink", "Hook"};
    static final String[] TRACKS = {"",
        "4^1^1^3^0^8^0^0^2^0^8^0^0^2^0^6^7^7^5^0^0^0^0^0^0^1^0^0^3^0^0^0^0^0^0^0^0^0^0^0^0^4^12^330^197^372^203^197^330^203^372^30^197^72^203^130^30^136^72^2^3^8^13^18^17^16^15^10^5^0^1^",
        "4^1^3^0^0^8^0^12^1^3^8^0^0^0^2^8^10^7^7^5^6^5^0^0^0^2^0^0^3^0^0^0^0^0^0^0^0^0^0^0^0^4^16^430^197^472^203^197^330^203^372^30^297^72^303^130^30^136^72^2^7^8^9^14^19^18^17^16^21^20^15^10^5^0^1^",
        "0^0^0^0^0^0^0^4^1^3^4^1^11^0^2^6^7^7^7^5^0^0^0^0^0^3^0^0^4^0^0^0^0^0^0^0^0^0^0^0^0^4^12^397^130^403^172^397^330^403^372^97^330^103^372^130^230^136^272^12^7^8^9^14^19^18^17^16^15^10^11^",
    };

    /** The fastest time submitted for each track id: name, location and time in ms. */
    static final Map<String, String[]> fastest = new HashMap<>();

    public static void main(String[] args) throws Exception
    {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8765;
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/games/racer/", LeagueServer::handle);
        server.start();
        System.out.println("League stand-in on http://127.0.0.1:" + port);
    }

    static synchronized void handle(HttpExchange ex) throws java.io.IOException
    {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = null;
        if (path.endsWith("/list.php"))
        {
            // The second page holds the last track; the first links to it with id -1.
            body = "2".equals(q.get("page")) ? entry(3, "track.php")
                : entry(1, "track.php") + entry(2, "track.php") + "More tracks^-1^/games/racer/list.php?page=2^";
        }
        else if (path.endsWith("/timelist.php"))
            body = entry(1, "fastest.php") + entry(2, "fastest.php") + entry(3, "fastest.php");
        else if (path.endsWith("/track.php") && id(q) > 0)
            body = TRACKS[id(q)];
        else if (path.endsWith("/fastest.php") && fastest.containsKey(q.get("id")))
        {
            String[] best = fastest.get(q.get("id"));
            body = best[0] + "\n" + best[1] + "\n" + best[2] + "\n";
        }
        else if (path.endsWith("/submit.php") && q.containsKey("c") && q.containsKey("d"))
        {
            String[] best = fastest.get(q.get("d"));
            if (best == null || Long.parseLong(q.get("c")) < Long.parseLong(best[2]))
                fastest.put(q.get("d"), new String[] {q.getOrDefault("a", ""), q.getOrDefault("b", ""), q.get("c")});
            body = "OK";
        }
        byte[] bytes = body == null ? new byte[0] : body.getBytes("UTF-8");
        ex.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }

    static String entry(int id, String page)
    {
        return NAMES[id] + "^" + id + "^/games/racer/" + page + "?id=" + id + "^";
    }

    static int id(Map<String, String> q)
    {
        try
        {
            int id = Integer.parseInt(q.get("id"));
            return id < TRACKS.length ? id : -1;
        }
        catch (NumberFormatException e)
        {
            return -1;
        }
    }

    static Map<String, String> query(String raw) throws java.io.IOException
    {
        Map<String, String> q = new HashMap<>();
        if (raw != null)
            for (String pair : raw.split("&"))
            {
                int eq = pair.indexOf('=');
                if (eq > 0)
                    q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        return q;
    }
}
