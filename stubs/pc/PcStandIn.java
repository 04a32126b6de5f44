package pc;

import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.bean.SITEDC01Para;
import com.eltetia.dynaConnect.bean.SITEDCPara;
import com.eltetia.dynaConnect.util.DESUtil;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.listing.DirectoryLister;
import org.apache.ftpserver.command.impl.listing.LISTFileFormater;
import org.apache.ftpserver.command.impl.listing.ListArgumentParser;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.DataConnection;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.FtpFile;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.Listener;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.listener.nio.FtpResponseEncoder;
import org.apache.ftpserver.listener.nio.NioListener;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.ConcurrentLoginPermission;
import org.apache.ftpserver.usermanager.impl.TransferRatePermission;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.mina.filter.codec.ProtocolCodecFilter;
import org.apache.mina.filter.codec.textline.TextLineDecoder;
import org.apache.mina.transport.socket.SocketAcceptor;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the PC program that commands the phone (plain Java, no Android).
 * An Apache FtpServer over a folder (user dynaConnect, password the access code) whose SITE
 * command decrypts with the app's DESUtil; on SITEDC01 it logs in to the phone's FTP server and
 * keeps that link for its own commands (typed lines, see {@link #send}); it takes the projection
 * stream on Config.PORT_VIDEO and prints the QR text for the app's ScanActivity.
 * Everything it prints also goes to {@link #lines}, so tests can run it in-process.
 *
 * Usage: PcStandIn folder port accessCode [bindAddress, default 127.0.0.1]
 */
public class PcStandIn {
    public static final String USER = "dynaConnect";

    /** Every line the stand-in printed. */
    public final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
    private final File folder;
    private final String code;
    private final String bind;
    private FtpServer server;
    private ServerSocket video;
    private Link link;
    /** Link work in arrival order (SITEDC01's login before the SITEDC22 answer). */
    private final ExecutorService linkThread = Executors.newSingleThreadExecutor();

    /** The client side towards the phone; opens LIST data connections itself to print raw lines. */
    static class Link extends FTPClient {
        Socket data(String command, String arg) throws IOException {
            return _openDataConnection_(command, arg);
        }
    }

    private PcStandIn(File folder, String code, String bind) {
        this.folder = folder;
        this.code = code;
        this.bind = bind;
    }

    public static PcStandIn start(File folder, int port, String accessCode, String bindAddress) throws Exception {
        if (System.getProperty("org.slf4j.simpleLogger.defaultLogLevel") == null) {
            System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", "warn");
        }
        PcStandIn pc = new PcStandIn(folder, accessCode, bindAddress);
        pc.startServer(port);
        pc.startVideo();
        JsonObject qr = new JsonObject();
        qr.addProperty("scanIp", bindAddress);
        qr.addProperty("scanPort", port);
        qr.addProperty("scanBtMac", "");
        qr.addProperty("scanIsCall", "true");
        qr.addProperty("Acode", accessCode);
        qr.addProperty("Pname", "pc-stand-in");
        pc.print("QR " + qr);
        return pc;
    }

    public static void main(String[] args) throws Exception {
        PcStandIn pc = start(new File(args[0]), Integer.parseInt(args[1]), args[2], args.length > 3 ? args[3] : "127.0.0.1");
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            pc.send(line);
        }
        Thread.currentThread().join();
    }

    void print(String s) {
        System.out.println(s);
        lines.add(s);
    }

    /** Waits for a printed line containing text; null on timeout. */
    public String await(String text, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        for (String s; (s = lines.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (s.contains(text)) {
                return s;
            }
        }
        return null;
    }

    public void stop() throws IOException {
        server.stop();
        linkThread.shutdown();
        video.close();
        if (link != null && link.isConnected()) {
            link.disconnect();
        }
    }

    private void startServer(int port) throws Exception {
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress(bind);
        listener.setPort(port);
        listener.setIdleTimeout(0);
        Listener nio = listener.createListener();
        factory.addListener("default", nio);
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(code);
        user.setHomeDirectory(folder.getAbsolutePath());
        user.setAuthorities(Arrays.<Authority>asList(new WritePermission(),
                new ConcurrentLoginPermission(0, 0), new TransferRatePermission(0, 0)));
        factory.getUserManager().save(user);
        CommandFactoryFactory commands = new CommandFactoryFactory();
        // Replaces Apache FtpServer's own SITE command, so its subcommands such as SITE WHO and
        // SITE STAT no longer work.
        commands.addCommand("SITE", this::site);
        commands.addCommand("LIST", PcStandIn::list);
        factory.setCommandFactory(commands.createCommandFactory());
        server = factory.createServer();
        server.start();
        // MINA's line decoder stops at 1024 characters; the phone's SITE lines (SITEDC03 text up to 3000
        // characters, encrypted) are longer, so the codec takes lines of up to 64 KB.
        Field acceptor = NioListener.class.getDeclaredField("acceptor");
        acceptor.setAccessible(true);
        TextLineDecoder lines = new TextLineDecoder(StandardCharsets.UTF_8);
        lines.setMaxLineLength(64 * 1024);
        ((SocketAcceptor) acceptor.get(nio)).getFilterChain().replace("codec", new ProtocolCodecFilter(new FtpResponseEncoder(), lines));
        print("FTP server on " + bind + ":" + port + " over " + folder.getAbsolutePath());
    }

    /** SITE &lt;DES(gson(SITEDCPara))&gt; from the phone. */
    private void site(FtpIoSession session, FtpServerContext context, FtpRequest request) {
        session.resetState();
        session.write(new DefaultFtpReply(200, "SITE okay"));
        try {
            JsonObject json = JsonParser.parseString(new DESUtil().decrypt(request.getArgument(), code)).getAsJsonObject();
            String cmd = json.get("Cmd").getAsString();
            print("SITE " + cmd + " " + json.get("Para"));
            if ("SITEDC01".equals(cmd)) {
                SITEDC01Para para = new Gson().fromJson(json.get("Para"), SITEDC01Para.class);
                linkThread.execute(() -> connectPhone(para.getIP(), para.getPort()));
            } else if ("SITEDC22".equals(cmd) && "True".equals(json.get("Para").getAsString())) {
                linkThread.execute(() -> sendSite("SITEDC22", "True"));
            }
        } catch (Exception e) {
            print("SITE error " + e);
        }
    }

    /** LIST as Apache FtpServer writes it, with a TAB and the thumbnail path after an image's line. */
    private static void list(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException {
        session.resetState();
        String listing = new DirectoryLister().listFiles(ListArgumentParser.parse(request.getArgument()),
                session.getFileSystemView(), new LISTFileFormater() {
                    @Override
                    public String format(FtpFile file) {
                        String line = super.format(file);
                        if (file.isFile() && file.getName().toLowerCase().matches(".*\\.(jpg|jpeg|png|gif|bmp|webp)")) {
                            line = line.substring(0, line.length() - 2) + "\t" + file.getAbsolutePath() + "\r\n";
                        }
                        return line;
                    }
                });
        session.write(new DefaultFtpReply(150, "Opening data connection"));
        try {
            DataConnection data = session.getDataConnection().openConnection();
            data.transferToClient(session.getFtpletSession(), listing);
            session.write(new DefaultFtpReply(226, "Transfer complete"));
        } catch (Exception e) {
            session.write(new DefaultFtpReply(425, "Can't open data connection"));
        } finally {
            session.getDataConnection().closeDataConnection();
        }
    }

    private synchronized void connectPhone(String ip, int port) {
        try {
            if (link != null && link.isConnected()) {
                link.disconnect();
            }
            link = new Link();
            link.setControlEncoding("UTF-8");
            link.connect(ip, port);
            boolean ok = link.login(USER, code);
            print("LINK " + ip + ":" + port + " login " + ok + " " + link.getReplyString().trim());
            link.enterLocalPassiveMode();
        } catch (IOException e) {
            print("LINK error " + e);
        }
    }

    private synchronized void sendSite(String cmd, Object value) {
        SITEDCPara para = new SITEDCPara();
        para.setCmd(cmd);
        para.setPara(value);
        try {
            link.sendSiteCommand(new DESUtil().encrypt(new Gson().toJson(para), code));
            print("SENT " + cmd + " " + value + " -> " + link.getReplyString().trim());
        } catch (Exception e) {
            print("LINK error " + e);
        }
    }

    /**
     * A typed line for the phone: clip &lt;text&gt;, proj 1|0, list &lt;arg&gt;, rename &lt;from&gt; &lt;to&gt;,
     * pwd, noop, quit.
     */
    public synchronized void send(String line) {
        String[] w = line.trim().split(" ", 2);
        String arg = w.length > 1 ? w[1] : "";
        if (link == null) {
            print("no link to the phone yet");
            return;
        }
        try {
            switch (w[0]) {
                case "clip":
                    sendSite("SITEDC04", arg);
                    break;
                case "proj":
                    sendSite("SITEDC08", arg);
                    break;
                case "list":
                    Socket data = link.data("LIST", arg);
                    print("REPLY " + link.getReplyString().trim());
                    if (data != null) {
                        BufferedReader r = new BufferedReader(new InputStreamReader(data.getInputStream(), StandardCharsets.UTF_8));
                        for (String s; (s = r.readLine()) != null; ) {
                            print("LIST " + s);
                        }
                        data.close();
                        link.completePendingCommand();
                        print("REPLY " + link.getReplyString().trim());
                    }
                    break;
                case "rename":
                    String[] names = arg.split(" ", 2);
                    link.sendCommand("RNFR", names[0]);
                    print("REPLY " + link.getReplyString().trim());
                    link.sendCommand("RNTO", names[1]);
                    print("REPLY " + link.getReplyString().trim());
                    break;
                case "pwd":
                case "noop":
                case "quit":
                    link.sendCommand(w[0].toUpperCase());
                    print("REPLY " + link.getReplyString().trim());
                    break;
                default:
                    print("commands: clip <text>, proj 1|0, list <arg>, rename <from> <to>, pwd, noop, quit");
            }
        } catch (IOException e) {
            print("LINK error " + e);
        }
    }

    /** The projection stream: a 72-byte header (name in 64 bytes, four 16-bit sizes), then the video. */
    private void startVideo() throws IOException {
        video = new ServerSocket();
        video.bind(new InetSocketAddress(InetAddress.getByName(bind), Config.PORT_VIDEO));
        new Thread(() -> {
            try {
                while (true) {
                    Socket s = video.accept();
                    new Thread(() -> receiveVideo(s)).start();
                }
            } catch (IOException e) {
                // closed by stop()
            }
        }).start();
    }

    private void receiveVideo(Socket s) {
        try (Socket socket = s; DataInputStream in = new DataInputStream(socket.getInputStream())) {
            byte[] name = new byte[64];
            in.readFully(name);
            int end = 0;
            while (end < 64 && name[end] != 0) {
                end++;
            }
            print("VIDEO header name=" + new String(name, 0, end, StandardCharsets.UTF_8) + " width="
                    + in.readUnsignedShort() + " height=" + in.readUnsignedShort() + " videoWidth="
                    + in.readUnsignedShort() + " videoHeight=" + in.readUnsignedShort());
            File file = File.createTempFile("projection", ".h264");
            long n;
            try (OutputStream out = new FileOutputStream(file)) {
                n = in.transferTo(out);
            }
            print("VIDEO saved " + n + " bytes to " + file);
        } catch (IOException e) {
            print("VIDEO error " + e);
        }
    }
}
