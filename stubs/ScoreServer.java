import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for BublexMania's score server (http://scores.example/scoreservice.php?a=...), which cannot be had
 * here. The game reaches it as its HTTP proxy (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so it gets the
 * game's full URL. It decodes the request the way HighScores encodes it (each character XORed with the one
 * before it, the first with the length, written as hex) and answers from its own tables, kept in memory:
 * valid,name,password / add,name,password,table,score / synchronize,,,table / getpos,id,id...
 * Run: java stubs/ScoreServer.java [port]   (default 8765)
 */
public class ScoreServer implements Runnable {

    private final ServerSocket socket;
    private final Thread thread;
    private final Map<String, String> passwords = new HashMap<>();
    private final List<Row> rows = new ArrayList<>();
    private int lastId = 0;

    private static final class Row {
        final int id;
        final String table;
        final String name;
        final int score;

        Row(int id, String table, String name, int score) {
            this.id = id;
            this.table = table;
            this.name = name;
            this.score = score;
        }
    }

    public ScoreServer(int port) throws IOException {
        socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        thread = new Thread(this, "score server");
        thread.setDaemon(true);
        thread.start();
    }

    public int port() {
        return socket.getLocalPort();
    }

    /** Closes the socket and waits for the server's thread to end: until then a connection may still be taken. */
    public void stop() throws IOException {
        socket.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            throw new IOException(e);
        }
    }

    public void run() {
        while (!socket.isClosed()) {
            try (Socket client = socket.accept()) {
                BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.ISO_8859_1));
                String requestLine = in.readLine();
                for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
                    // headers are not needed
                }
                int start = requestLine == null ? -1 : requestLine.indexOf("?a=");
                String body = start < 0 ? "ss:ER" : answer(decode(requestLine.substring(start + 3).split(" ")[0]));
                byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
                OutputStream out = client.getOutputStream();
                out.write(("HTTP/1.0 200 OK\r\nContent-Type: text/plain\r\nContent-Length: " + bytes.length
                        + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
                out.write(bytes);
                out.flush();
            } catch (IOException e) {
                // the client went away or the server was stopped
            }
        }
    }

    /** Undoes HighScores.xorBytes and toHex: "0x" and two hex digits a character. */
    static String decode(String hex) {
        if (hex.startsWith("0x")) {
            hex = hex.substring(2);
        }
        int length = hex.length() / 2;
        char[] plain = new char[length];
        char previous = (char) length;
        for (int i = 0; i < length; i++) {
            char coded = (char) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            plain[i] = (char) ((coded ^ previous) & 0xFF);
            previous = plain[i];
        }
        return new String(plain);
    }

    synchronized String answer(String request) {
        String[] part = request.split(",", -1);
        switch (part[0]) {
            case "valid":
                return part.length == 3 && checkIn(part[1], part[2]) ? "ss:OK" : "ss:ER";
            case "add":
                if (part.length != 5 || !checkIn(part[1], part[2])) {
                    return "ss:ER";
                }
                rows.add(new Row(++lastId, part[3], part[1], Integer.parseInt(part[4])));
                return "ss:OK" + lastId;
            case "synchronize":
                StringBuilder table = new StringBuilder("ss:OK");
                List<Row> best = ranked(part[part.length - 1]);
                for (int i = 0; i < best.size() && i < 9; i++) {
                    Row row = best.get(i);
                    table.append(i > 0 ? "|" : "").append(row.id).append(',').append(row.name).append(',').append(row.score);
                }
                return table.toString();
            case "getpos":
                StringBuilder positions = new StringBuilder("ss:OK");
                for (int i = 1; i < part.length; i++) {
                    positions.append(i > 1 ? "," : "").append(position(Integer.parseInt(part[i])));
                }
                return positions.toString();
            default:
                return "ss:ER";
        }
    }

    /** Registers a new name with its password; a known name must bring the same password. */
    private boolean checkIn(String name, String password) {
        if (name.isEmpty() || password.isEmpty()) {
            return false;
        }
        String known = passwords.putIfAbsent(name, password);
        return known == null || known.equals(password);
    }

    private List<Row> ranked(String table) {
        List<Row> list = new ArrayList<>();
        for (Row row : rows) {
            if (row.table.equals(table)) {
                list.add(row);
            }
        }
        list.sort((a, b) -> b.score - a.score);
        return list;
    }

    private int position(int id) {
        for (Row row : rows) {
            if (row.id == id) {
                return ranked(row.table).indexOf(row) + 1;
            }
        }
        return 0;
    }

    public static void main(String[] args) throws Exception {
        ScoreServer server = new ScoreServer(args.length > 0 ? Integer.parseInt(args[0]) : 8765);
        System.out.println("score server on 127.0.0.1:" + server.port());
        Thread.currentThread().join();
    }
}
