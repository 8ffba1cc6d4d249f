// Stand-in for the futsal site behind MainActivity.appUrl, which can't be reached here.
// A small HTTP server that the app reaches when the JVM's http.proxyHost/http.proxyPort point at it:
// it answers ?com=mobileMenu with the JSON menu read from the file named on its command line,
// and any other page with a small HTML page that names the page, the query and the cookies it got;
// ?com=login&email=E starts a session: its answer sets the cookie utente=E.
// Run: java stubs/FutsalSite.java stubs/menu.json 8080
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FutsalSite {

    public static void main(String[] args) throws IOException {
        ServerSocket server = start(args[0], Integer.parseInt(args[1]));
        System.out.println("Futsal site stand-in on port " + server.getLocalPort() + ", menu " + args[0]);
    }

    public static ServerSocket start(String menuFile, int port) throws IOException {
        ServerSocket server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    answer(socket, menuFile);
                } catch (Exception e) {
                    if (server.isClosed()) return;
                }
            }
        }).start();
        return server;
    }

    // one request a connection: "GET http://host/path?query HTTP/1.1", as a client sends it to a proxy
    static void answer(Socket socket, String menuFile) throws Exception {
        BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.ISO_8859_1));
        URI uri = new URI(in.readLine().split(" ")[1]);
        String cookies = "";
        for (String header = in.readLine(); !header.isEmpty(); header = in.readLine()) {
            if (header.regionMatches(true, 0, "Cookie:", 0, 7)) cookies = header.substring(7).trim();
        }
        String query = uri.getRawQuery() == null ? "" : uri.getRawQuery();
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        String status = "200 OK";
        String type = "text/html; charset=utf-8";
        String setCookie = "";
        byte[] body;
        if (("&" + query + "&").contains("&com=mobileMenu&")) {
            try {
                body = Files.readAllBytes(Paths.get(menuFile));
                type = "application/json; charset=utf-8";
            } catch (IOException e) {
                status = "404 Not Found";
                body = ("No menu: " + e).getBytes(StandardCharsets.UTF_8);
            }
        } else {
            if (("&" + query).contains("&com=login&") && query.contains("&email=")) {
                setCookie = "Set-Cookie: utente=" + query.split("&email=")[1].split("&")[0] + "; Path=/\r\n";
            }
            body = ("<html><body><h1>Page " + path + "</h1><p>Query: " + query + "</p><p>Cookie: " + cookies
                    + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\n" + setCookie + "Connection: close\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
        out.write(body);
        out.flush();
    }
}
