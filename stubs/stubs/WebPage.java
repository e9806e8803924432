package stubs;

import com.sun.net.httpserver.BasicAuthenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * Stand-in printer service: the printer's own web page, on the HTTP port of a printer (80) at the
 * stand-in's loopback address, so a registered printer's stored address reaches it as the app
 * writes it ("http://" + address). "/" is the page made from the printer's state: a mobile page,
 * or an old frameset page when {@link #mobilePage} is false. "/admin/" asks for HTTP basic
 * authentication ({@link #user} / {@link #password}, realm {@link #REALM}). Other paths are 404.
 */
public class WebPage implements Closeable {
    public static final int PORT = 80;
    public static final String REALM = "Administrator";

    private final PrinterStub printer;
    private final HttpServer server;

    /** False: the printer has only the old frameset page. */
    public boolean mobilePage = true;
    public String user = "admin";
    public String password = "printer-admin";

    public WebPage(PrinterStub printer, int port) throws IOException {
        this.printer = printer;
        server = HttpServer.create(new InetSocketAddress(printer.host, port), 0);
        server.createContext("/", this::answerPage);
        server.createContext("/admin/", this::answerAdmin).setAuthenticator(new BasicAuthenticator(REALM) {
            @Override
            public boolean checkCredentials(String name, String pass) {
                return user.equals(name) && password.equals(pass);
            }
        });
        server.start();
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    protected void answerPage(HttpExchange exchange) throws IOException {
        if (!exchange.getRequestURI().getPath().equals("/")) {
            send(exchange, 404, "<html><body>Not found</body></html>");
        } else if (mobilePage) {
            send(exchange, 200, "<html><head><title>" + printer.name + "</title></head><body><h1>" + printer.name
                    + "</h1><p>" + printer.model + "</p><a href=\"/admin/\">Administration</a></body></html>");
        } else {
            send(exchange, 200, "<html><head><title>" + printer.name + "</title></head>"
                    + "<frameset cols=\"25%,75%\"><frame src=\"/menu\"><frame src=\"/status\"></frameset></html>");
        }
    }

    protected void answerAdmin(HttpExchange exchange) throws IOException {
        send(exchange, 200, "<html><body><h1>" + printer.name + "</h1><p>Signed in as "
                + exchange.getPrincipal().getUsername() + "</p></body></html>");
    }

    private static void send(HttpExchange exchange, int code, String html) throws IOException {
        byte[] data = html.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        exchange.sendResponseHeaders(code, data.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(data);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
