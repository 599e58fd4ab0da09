// Stand-in for the dispatch centre (a server that commands the taxis is not rebuilt): a plain
// stand-in that answers the link as the app's code reads it and sends what a person types.
package centre;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

/**
 * Run: java stubs/centre/DispatchCentre.java [port] (default 5000). It listens on 127.0.0.1, prints
 * every line the app sends ("app> "), answers the connect, login, IMEI request and report
 * acknowledgements, and sends each line typed on standard input to the app as it stands. It holds
 * no dispatch of its own: D*, M*, $ commands, L0 and the like are typed.
 */
public class DispatchCentre {
    static OutputStream out = null;     // 最新連線的輸出流, typed lines and the line test go there
    static long lastSent = 0;           // time of the last line sent to the app
    static int seq = 0;                 // 流水編 of the centre's % lines (the app echoes it as "%n")

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 5000;
        ServerSocket server = new ServerSocket(port, 4, InetAddress.getLoopbackAddress());
        System.out.println("Dispatch centre stand-in on 127.0.0.1:" + port + ", type lines to send them");

        // Each typed line goes to the app that connected last.
        startDaemon(() -> {
            try {
                BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
                for (String line; (line = in.readLine()) != null; ) send(null, line);
            } catch (IOException ex) {
            }
        });

        // CheckThread reconnects after ConnectCheckTime (130 s) without a line from the centre, and
        // the app itself reports only every MaxReportTime (300 s) while the car stands, sending no
        // heartbeat. After 60 s of silence the centre sends "$1", the line test the app answers "%A".
        startDaemon(() -> {
            while (true) {
                try { Thread.sleep(5000); } catch (InterruptedException ex) { return; }
                synchronized (DispatchCentre.class) {
                    if (out != null && System.currentTimeMillis() - lastSent >= 60000) send(null, "$1");
                }
            }
        });

        // The app reconnects and fails over: every connection is served, the last one gets typed lines.
        while (true) {
            Socket socket = server.accept();
            new Thread(() -> serve(socket)).start();
        }
    }

    static void startDaemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    static void serve(Socket socket) {
        OutputStream link = null;
        try (socket) {
            link = socket.getOutputStream();
            synchronized (DispatchCentre.class) {
                out = link;
                lastSent = System.currentTimeMillis();
            }
            System.out.println("App connected from " + socket.getRemoteSocketAddress());
            // The app writes CRLF-ended text with the platform charset (UTF-8 on Android).
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            for (String line; (line = in.readLine()) != null; ) {
                System.out.println("app> " + line);
                answer(link, line);
            }
        } catch (IOException ex) {
            System.out.println("Link error: " + ex.getMessage());
        }
        synchronized (DispatchCentre.class) {
            if (out == link) out = null;
        }
        System.out.println("App link closed, waiting for the next connection");
    }

    /**
     * Answers as MainView.Action reads it. "%A" and "%n" are the app's acknowledgements of "$" and
     * "%" lines and need no answer; a report's "RP" request and the rest are left to the person.
     */
    static void answer(OutputStream link, String line) {
        int comma = line.indexOf(',');
        if (line.startsWith("%act=getNewIMEI")) {
            // 取得新設備號碼: 15 digits, which the app saves as "IMEI" and sends as "%" + 15
            send(link, "act=getNewIMEI^newID=" + String.format("%015d", System.currentTimeMillis()));
        } else if (comma >= 0 && comma <= 16) {
            // 連線字串 IMEI,Device_SDK,Version,GPSvalid,Lat,Lon,FleetCode: "0" = 連線成功
            send(link, "0");
        } else if (line.length() >= 60) {
            // Report: the marker at 16 is "L" for a GPS report (answered "L"), otherwise the 流水編
            // digit, which the app waits for before it clears blnSending and stops resending.
            char marker = line.charAt(16);
            if (marker == 'L' || Character.isDigit(marker)) send(link, String.valueOf(marker));
            // 簽到 LI: Action takes only the 流水編 at 1 and the tag L1 at [2,4)
            if (line.startsWith("LI", 58)) {
                synchronized (DispatchCentre.class) {
                    send(link, "%" + seq + "L1");
                    seq = (seq + 1) % 10;
                }
            }
        }
    }

    /**
     * Sends one line to the app (null: to the last connected one) as ReadThread and
     * Helper.Int16toString read it: each byte in hex without leading zero, separated by spaces,
     * CR LF written "d a". Example: "0" is sent as "30 d a".
     */
    static synchronized void send(OutputStream link, String text) {
        if (link == null) link = out;
        if (link == null) {
            System.out.println("No app connected, not sent: " + text);
            return;
        }
        StringBuilder hex = new StringBuilder();
        for (byte b : (text + "\r\n").getBytes(StandardCharsets.UTF_8)) {
            if (hex.length() > 0) hex.append(' ');
            hex.append(Integer.toHexString(b & 0xff));
        }
        try {
            link.write(hex.toString().getBytes(StandardCharsets.US_ASCII));
            link.flush();
            lastSent = System.currentTimeMillis();
            System.out.println("centre> " + text + "   [" + hex + "]");
        } catch (IOException ex) {
            System.out.println("Not sent (" + ex.getMessage() + "): " + text);
        }
    }
}
