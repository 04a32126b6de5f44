/*
 * Runs a TCP server for FTP sessions on DynaApp.port while showing a foreground notification.
 * onCreate first posts the notification through startForeground, then queues one listener task on
 * a single-thread executor. That task binds the server socket, broadcasts ACTION_STARTED or
 * ACTION_STOPPED, and starts a SessionThread for each accepted client, recording it in a shared
 * list. onDestroy removes the notification, closes the FtpClient Wi-Fi connection and the server
 * socket, which ends the blocked accept, shuts the executor down and quits every recorded session.
 * An isShutdown check in the accept loop covers a client accepted after that shutdown.
 */
package com.eltetia.dynaConnect.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.R;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.ftp.wifi.ftpserver.server.LocalDataSocket;
import com.eltetia.dynaConnect.ftp.wifi.ftpserver.server.SessionThread;
import com.eltetia.dynaConnect.util.Logs;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FtpWifiService extends Service {
    public static final String ACTION_STARTED = "com.eltetia.dynaConnect.service.ftpserver.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.eltetia.dynaConnect.service.ftpserver.FTPSERVER_STOPPED";

    /**
     * Assigned on the listener thread; onDestroy reads it on the main thread and closes it only
     * when non-null, that is, after the listener has created it.
     */
    protected ServerSocket serverSocket;
    private ExecutorService serviceThread;
    // Added to by the listener thread while onDestroy may read it on the main thread.
    private List<SessionThread> sessionThreadArrayList = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        Logs.d("onBind");
        return new MyBinder();
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Logs.d("onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate() {
        Logs.d("onCreate");

        // Called before the listener task is queued, so startForeground runs on the main thread
        // during onCreate; it catches its own exceptions, so a notification failure does not keep
        // the server from starting.
        createNotificationChannel();

        if (serviceThread == null){
            serviceThread = Executors.newSingleThreadExecutor();
        }

        serviceThread.execute(new Runnable() {
            @Override
            public void run() {
                Logs.d("Creating server thread");
                Socket clientSocket;
                try {
                    // Created unbound so setReuseAddress can take effect, since it must be set
                    // before bind(); this lets the port be bound again while connections from an
                    // earlier run are still in TIME_WAIT.
                    serverSocket = new ServerSocket();
                    serverSocket.setReuseAddress(true);
                    // A port-only address binds the wildcard address, so clients can connect
                    // through any local interface.
                    InetSocketAddress saddr = new InetSocketAddress(DynaApp.port);
                    serverSocket.bind(saddr);
                    Logs.d("wifi ftp server socket:" + serverSocket.getLocalSocketAddress());
                } catch (IOException e) {
                    Logs.w("run: Unable to open port, bailing out.");
                    // The return keeps the accept loop from running on a socket that was never
                    // bound.
                    stopSelf();
                    sendBroadcast(new Intent(ACTION_STOPPED));
                    return;
                }

                sendBroadcast(new Intent(ACTION_STARTED));

                try {
                    while (true) {
                        // accept() will block until a client connects to the
                        // socket. If this thread is interrupted while blocked,
                        // an exception will be thrown:
                        clientSocket = serverSocket.accept();

                        Logs.i("wifi New connection, spawned thread:");

                        // Unlike the Bluetooth services, this service sets no type on the
                        // LocalDataSocket.
                        LocalDataSocket localDataSocket = new LocalDataSocket();
                        // Hand this socket off to a new thread and start it:
                        SessionThread newSession= new SessionThread(clientSocket, localDataSocket);
                        newSession.start();
                        sessionThreadArrayList.add(newSession);
                        // Accepted just before onDestroy, which may have stopped the listed ones already.
                        if (serviceThread.isShutdown()) {
                            newSession.quit();
                        }
                    }
                } catch (Exception e) {
                    // Closing serverSocket in onDestroy makes accept throw a SocketException,
                    // which ends the listener here without stopping the service.
                    Logs.d("wifi Exception in TcpListener:" + e.getMessage());
                }

            }
        });
    }

    @Override
    public void onDestroy() {
        Logs.i("call onDestroy...");

        cancelNotification();

        //关闭客户端
        FtpClient.closeFtpWifiConnect();
        if(serverSocket != null){
            try {
                Logs.i("Closing listenSocket");
                serverSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (serviceThread != null){
            serviceThread.shutdown();
        }

        // The index loop re-reads size() on each pass, so sessions appended while it runs are quit
        // too.
        for (int i = 0; i < sessionThreadArrayList.size(); i++) {
            SessionThread sessionThread = sessionThreadArrayList.get(i);
            sessionThread.quit();
            sessionThread.interrupt();
        }

    }

    /**
     * Static, unlike the Bluetooth services' binders, so it holds no reference to the service
     * instance.
     */
    public static class MyBinder extends Binder{
        public String getStringInfo(){
            return "wifi调用了服务中的方法";
        }
    }

    /**
     * The channel id passed to setChannelId, to NotificationChannel and to
     * deleteNotificationChannel must be the same string, and the notification id 111 must match
     * cancel(111) in cancelNotification.
     */
    private void createNotificationChannel() {
        try{
            Notification.Builder builder = new Notification.Builder(this);
            builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.dynaconnect))
                .setSmallIcon(R.mipmap.dynaconnect)
                .setContentText(getString(R.string.ftp_running))
                .setWhen(System.currentTimeMillis());

            // Notification channels exist only from API 26 (O); below that the builder is used
            // without one.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                builder.setChannelId("notification_id_ftp");
                NotificationManager notificationManager = null;
                try {
                    notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                NotificationChannel channel;
                // Minimum importance, no lights, no badge and VISIBILITY_SECRET keep the
                // running-server notice low-key and hidden on the lock screen.
                channel = new NotificationChannel("notification_id_ftp", getString(R.string.title_features), NotificationManager.IMPORTANCE_MIN);
                channel.enableLights(false);
                //桌面launcher消息角标
                channel.setShowBadge(false);
                channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
                // If getSystemService threw above, the channel is not created, but the builder
                // still carries its id.
                if (notificationManager != null){
                    notificationManager.createNotificationChannel(channel);
                }
            }
            Notification notification = builder.build();
            notification.defaults = Notification.DEFAULT_SOUND;
            // Runs at any API level; the outer catch means a failure leaves the service running
            // without foreground status.
            startForeground(111, notification);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Undoes createNotificationChannel: from O it deletes the channel, below O it cancels
     * notification 111, and any failure is only printed.
     */
    private void cancelNotification() {
        try{
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null){
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    try {
                        notificationManager.deleteNotificationChannel("notification_id_ftp");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else{
                    notificationManager.cancel(111);
                }
            }
            Logs.d("notificationManager:" + notificationManager);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
}
