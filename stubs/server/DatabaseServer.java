package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;

/**
 * Stand-in for the app's database server (outside code): a small HTTP server on this machine.
 * GET /db serves the camera list file it is given (text lines as SpeedcamData.parseLine reads them);
 * POST /feedback[?f=name] keeps each post as a file in <folder>/feedback/; any other GET serves the
 * file of that path under <folder> (e.g. files/voices/voices.txt for the voice-packet screen).
 * Start: java -cp target/test-classes server.DatabaseServer <folder> <camera list file> <port>
 * and set the app's setting "db_Server" to http://<this machine>:<port>/
 */
public class DatabaseServer {

    final File folder, cameraList;
    final HttpServer http;
    int posts = 0;

    public DatabaseServer(File folder, File cameraList, int port) throws IOException {
        this.folder = folder;
        this.cameraList = cameraList;
        http = HttpServer.create(new InetSocketAddress(port), 0);
        http.createContext("/", this::handle);
    }

    public DatabaseServer start() {
        http.start();
        return this;
    }

    public void stop() {
        http.stop(0);
    }

    public int port() {
        return http.getAddress().getPort();
    }

    void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (ex.getRequestMethod().equals("POST") && path.equals("/feedback")) {
                File dir = new File(folder, "feedback");
                dir.mkdirs();
                String name = query(ex, "f");
                name = name == null ? "message.txt" : new File(name).getName();
                File out;
                synchronized (this) {
                    out = new File(dir, System.currentTimeMillis() + "-" + (++posts) + "-" + name);
                }
                try (InputStream in = ex.getRequestBody()) {
                    Files.copy(in, out.toPath());
                }
                System.out.println("feedback kept: " + out);
                send(ex, 200, "OK".getBytes());
                return;
            }
            File file = path.equals("/db") ? cameraList : new File(folder, path).getCanonicalFile();
            boolean inside = file == cameraList || file.getPath().startsWith(folder.getCanonicalPath() + File.separator);
            if (ex.getRequestMethod().equals("GET") && inside && file.isFile())
                send(ex, 200, Files.readAllBytes(file.toPath()));
            else
                send(ex, 404, "not found".getBytes());
        } finally {
            ex.close();
        }
    }

    static String query(HttpExchange ex, String key) throws IOException {
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) for (String p : q.split("&"))
            if (p.startsWith(key + "=")) return URLDecoder.decode(p.substring(key.length() + 1), "UTF-8");
        return null;
    }

    static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.sendResponseHeaders(code, body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 3) {
            System.out.println("usage: DatabaseServer <folder> <camera list file> <port>");
            return;
        }
        DatabaseServer s = new DatabaseServer(new File(args[0]).getCanonicalFile(), new File(args[1]), Integer.parseInt(args[2])).start();
        System.out.println("serving " + args[0] + " and the camera list " + args[1] + " on http://127.0.0.1:" + s.port() + "/");
    }
}
