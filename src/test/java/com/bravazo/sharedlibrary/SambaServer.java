/*
 * Runs a private smbd for the tests. start writes the share's JPEGs and an smb.conf that roots all
 * of smbd's directories under target/smb. It then registers USER with PASSWORD through smbpasswd,
 * launches smbd and waits for port 445 to accept connections. The static smbd Process is the only
 * state start and stop share, so stop ends what start launched, and stop does nothing when no
 * server is running.
 */
package com.bravazo.sharedlibrary;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import javax.imageio.ImageIO;

/** Debian's smbd on 127.0.0.1:445 with its own smb.conf under target/smb, sharing "photos" as the user running the tests. */
final class SambaServer {
    /**
     * SHARE names both the smb.conf section and the share that clients open.
     */
    static final String SHARE = "photos", PASSWORD = "secret-pw";
    static final String USER = System.getProperty("user.name");
    /**
     * The path is absolute because every directory written into smb.conf is built from it, and
     * smbd must find them from wherever it runs.
     */
    static final File DIR = new File("target/smb").getAbsoluteFile();
    private static Process smbd;

    /** The share holds Trips/ (with one photo), beach.jpg (64x48) and hills.jpg (32x24). */
    static void start() throws Exception {
        // If port 445 already answers, some other server owns it and the tests would talk to that
        // server, so start refuses to go on.
        if (portOpen()) throw new IllegalStateException("127.0.0.1:445 is taken (stop the packaged smbd: service smbd stop)");
        File share = new File(DIR, "share");
        new File(share, "Trips").mkdirs();
        jpeg(new File(share, "beach.jpg"), 64, 48);
        jpeg(new File(share, "hills.jpg"), 32, 24);
        jpeg(new File(share, "Trips/boat.jpg"), 16, 16);
        // Each of these folders is named in smb.conf and must exist before smbd starts.
        for (String d : new String[] {"private", "lock", "state", "cache", "pid", "ncalrpc", "binddns"}) new File(DIR, d).mkdirs();
        new File(DIR, "pid/smbd.pid").delete(); // left by a killed run, it would stop smbd
        File conf = new File(DIR, "smb.conf");
        String d = DIR.getPath();
        // With map to guest = Never, a wrong password fails the login instead of falling back to
        // guest, which the logon-failure test needs; read only = yes keeps clients from writing,
        // while tests change files directly on disk.
        Files.write(conf.toPath(), ("[global]\nserver role = standalone server\nsmb ports = 445\ninterfaces = lo\n"
                + "bind interfaces only = yes\ndisable netbios = yes\nserver min protocol = SMB2_02\nmap to guest = Never\n"
                + "load printers = no\nprintcap name = /dev/null\ndisable spoolss = yes\n"
                + "private dir = " + d + "/private\nlock directory = " + d + "/lock\nstate directory = " + d + "/state\n"
                + "cache directory = " + d + "/cache\npid directory = " + d + "/pid\nncalrpc dir = " + d + "/ncalrpc\n"
                + "binddns dir = " + d + "/binddns\npassdb backend = tdbsam:" + d + "/private/passdb.tdb\n"
                + "log file = " + d + "/log.smbd\n[" + SHARE + "]\npath = " + share.getPath() + "\nread only = yes\n")
                .getBytes(StandardCharsets.UTF_8));
        // -c points smbpasswd at this config, so the account goes into private/passdb.tdb; -s
        // reads the password from stdin, once for the new password and once to confirm it.
        Process pw = new ProcessBuilder("smbpasswd", "-c", conf.getPath(), "-s", "-a", USER).redirectErrorStream(true).start();
        pw.getOutputStream().write((PASSWORD + "\n" + PASSWORD + "\n").getBytes(StandardCharsets.UTF_8));
        pw.getOutputStream().close();
        // The merged output is read to its end before waitFor, so smbpasswd cannot block on a full
        // pipe, and the text goes into the error message if it fails.
        String out = new String(pw.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (pw.waitFor() != 0) throw new IOException("smbpasswd: " + out);
        // --foreground keeps smbd as this child process, so destroy in stop ends it; its output
        // goes to smbd.out for the error below.
        smbd = new ProcessBuilder("/usr/sbin/smbd", "--foreground", "-s", conf.getPath())
                .redirectErrorStream(true).redirectOutput(new File(DIR, "smbd.out")).start();
        // This polls every 100 ms for up to 100 tries, about 10 seconds.
        for (int i = 0; i < 100 && !portOpen(); i++) Thread.sleep(100);
        if (!portOpen()) throw new IOException("smbd did not listen: " + new String(Files.readAllBytes(new File(DIR, "smbd.out").toPath())));
    }

    static void stop() throws InterruptedException {
        if (smbd != null) {
            smbd.destroy();
            // waitFor makes stop return only after smbd has exited; clearing the field then makes
            // a second stop do nothing.
            smbd.waitFor();
            smbd = null;
        }
    }

    private static boolean portOpen() {
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress("127.0.0.1", 445), 200);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void jpeg(File file, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        // Red is x*4 and green is y*4, so pixel (10,5) becomes 0x281400; on a 64-pixel width, x*4
        // goes no higher than 252, which still fits in a byte.
        for (int x = 0; x < width; x++) for (int y = 0; y < height; y++) image.setRGB(x, y, x * 4 << 16 | y * 4 << 8);
        ImageIO.write(image, "jpg", file);
    }
}
