/*
 * Stand-in for the content server (index.json, set lists, thumbnails, banners, samples and zips
 * that lib.cv downloads), which can't be had. Serves a folder on 127.0.0.1: the request path
 * "/PhotoCollage/index.json" is the file PhotoCollage/index.json under the folder, whatever host
 * the app asked for, so the app reaches it through the JVM proxy setting
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT) with its own test-server switch on.
 * "name-LOCALE.json" falls back to "name.json" when the folder has no translation, and
 * "name.zip" is zipped on the fly from the folder "name" when there is no such file.
 * Start: java -cp target/classes contentserver.ContentServer [folder] [port]
 * (defaults: stubs/contentserver/data, 8765).
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ContentServer {
    private final HttpServer mServer;
    private final File mRoot;

    public ContentServer(File root, int port) throws IOException {
        mRoot = root.getCanonicalFile();
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/", this::handle);
    }

    public ContentServer start() {
        mServer.start();
        return this;
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = read(exchange.getRequestURI().getPath());
        if (body == null) {
            exchange.sendResponseHeaders(404, -1);
        } else {
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(body);
            }
        }
        exchange.close();
    }

    byte[] read(String path) throws IOException {
        File file = new File(mRoot, path).getCanonicalFile();
        if (!file.getPath().startsWith(mRoot.getPath() + File.separator)) {
            return null;
        }
        if (file.isFile()) {
            return Files.readAllBytes(file.toPath());
        }
        String name = file.getName();
        if (name.matches(".+-[A-Za-z]{2}(_[A-Za-z]{2})?\\.json")) {
            return read(path.replaceAll("-[A-Za-z]{2}(_[A-Za-z]{2})?\\.json$", ".json"));
        }
        File folder = new File(file.getParentFile(), name.replaceAll("\\.zip$", ""));
        if (name.endsWith(".zip") && folder.isDirectory()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
                for (File f : folder.listFiles()) {
                    if (f.isFile()) {
                        zip.putNextEntry(new ZipEntry(f.getName()));
                        zip.write(Files.readAllBytes(f.toPath()));
                        zip.closeEntry();
                    }
                }
            }
            return bytes.toByteArray();
        }
        return null;
    }

    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/contentserver/data");
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 8765;
        ContentServer server = new ContentServer(root, port).start();
        System.out.println("Content server stand-in serving " + root + " on 127.0.0.1:" + server.getPort());
    }
}
