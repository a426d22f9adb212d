/*
 * Runs the Python stub media server as a child process for a test, serving a fresh temporary copy
 * of stubs/media-server so a test can delete or change files without touching the originals. The
 * constructor copies the files, starts server.py with the port, the copy's directory and any extra
 * options, then blocks until the server's first output line, so the object only exists once the
 * server is ready. Closing the server, as try-with-resources does, ends the process and waits for
 * it.
 */
package com.lannerel.lilxan;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the media server stand-in of stubs/media-server for a test, serving a copy of its files
 * that the test may change.
 */
final class MediaServer implements AutoCloseable {
    final File dir;
    final int port;
    private final Process process;

    MediaServer(int port, String... options) throws IOException {
        this.port = port;
        this.dir = Files.createTempDirectory("media-server").toFile();
        for (File file : new File("stubs/media-server").listFiles()) {
            Files.copy(file.toPath(), new File(dir, file.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        List<String> command = new ArrayList<>(Arrays.asList("python3", "stubs/media-server/server.py",
                "--port", String.valueOf(port), "--dir", dir.getPath()));
        command.addAll(Arrays.asList(options));
        process = new ProcessBuilder(command).redirectErrorStream(true).start();
        // Error output is merged into this stream, so a failed start puts the first error line
        // into the exception message; a null line means the process ended without output.
        String line = new BufferedReader(new InputStreamReader(process.getInputStream())).readLine();
        if (line == null || !line.startsWith("Serving")) {
            throw new IOException("The media server did not start: " + line);
        }
    }

    /**
     * The port the sample playlist names.
     */
    static MediaServer sample(String... options) throws IOException {
        return new MediaServer(8765, options);
    }

    /**
     * Binding port 0 lets the system pick an unused port, which is released again at once, so it
     * is only known to be free at that moment.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    String url(String path) {
        return "http://localhost:" + port + "/" + path;
    }

    @Override
    public void close() throws InterruptedException {
        process.destroy();
        process.waitFor();
    }
}
