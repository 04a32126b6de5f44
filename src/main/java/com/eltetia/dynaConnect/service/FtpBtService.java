/*
 * Runs a Bluetooth RFCOMM listener for the service record under Config.UUID_TEXT on one background
 * thread, starting a SessionThread for each accepted connection. The listening task reports by
 * broadcast: ACTION_STARTED once the server socket is open, or ACTION_STOPPED together with
 * stopSelf when it cannot be opened or no adapter exists. onDestroy closes the FtpClient Bluetooth
 * connection and the server socket, which ends the blocked accept, shuts the executor down and
 * then stops each recorded session. A session accepted after that shutdown is quit by the listener
 * itself through its isShutdown check.
 */
package com.eltetia.dynaConnect.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.eltetia.dynaConnect.app.Config;
import com.eltetia.dynaConnect.ftp.FtpClient;
import com.eltetia.dynaConnect.ftp.bt.ftpserver.server.LocalDataSocket;
import com.eltetia.dynaConnect.ftp.bt.ftpserver.server.SessionThread;
import com.eltetia.dynaConnect.util.Logs;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FtpBtService extends Service {

    /**
     * These action strings differ from FtpWifiService's, whose path has an extra segment, so a
     * receiver filtering one server's broadcasts does not get the other's.
     */
    public static final String ACTION_STARTED = "com.eltetia.dynaConnect.service.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.eltetia.dynaConnect.service.FTPSERVER_STOPPED";

    private BluetoothServerSocket btServerSocket;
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
        if (serviceThread == null){
            serviceThread = Executors.newSingleThreadExecutor();
        }
        serviceThread.execute(new Runnable() {
            @Override
            public void run() {
                Logs.d("Creating server thread");
                BluetoothSocket btSocket;
                try {
                    if (BluetoothAdapter.getDefaultAdapter() != null){
                        btServerSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("btServer", UUID.fromString(Config.UUID_TEXT));
                        Logs.d("TODO bt ftp server socket");
                    } else {
                        // Routes the no-adapter case into the same catch as a failed listen, so
                        // both end with ACTION_STOPPED and no accept loop runs.
                        throw new IOException("no Bluetooth adapter");
                    }
                } catch (IOException e) {
                    Logs.w("run: Unable to open port, bailing out.");
                    // On failure, or with no adapter, ACTION_STOPPED is sent and the task returns
                    // without reaching the accept loop.
                    stopSelf();
                    sendBroadcast(new Intent(ACTION_STOPPED));
                    return;
                }

                // Reached only when btServerSocket was opened, so ACTION_STARTED is never sent for
                // a server that cannot accept.
                sendBroadcast(new Intent(ACTION_STARTED));

                try {
                    while (true) {
                        // accept() will block until a client connects to the
                        // socket. If this thread is interrupted while blocked,
                        // an exception will be thrown:
                        btSocket = btServerSocket.accept();

                        Logs.i("bt New connection, spawned thread:" + btSocket);

                        LocalDataSocket localDataSocket = new LocalDataSocket();
                        // Sessions here get type 1; FtpBtFileCmdService sets 2.
                        localDataSocket.setType(1);
                        // Hand this socket off to a new thread and start it:
                        SessionThread newSession = new SessionThread(btSocket, localDataSocket);
                        newSession.start();
                        sessionThreadArrayList.add(newSession);
                        // Accepted just before onDestroy, which may have stopped the listed ones already.
                        if (serviceThread.isShutdown()) {
                            newSession.quit();
                        }
                    }
                } catch (Exception e) {
                    // Reached when close() in onDestroy aborts accept, or on any other failure in
                    // the loop; unlike FtpBtFileCmdService this does not call stopSelf, so only
                    // the task ends.
                    Logs.d("bt Exception in TcpListener");
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Logs.i("call onDestroy...");

        //关闭蓝牙客户端
        FtpClient.closeFtpBtConnect();

        //关闭ftp server
        if(btServerSocket != null){
            try {
                Logs.i("Closing listenSocket");
                btServerSocket.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        if (serviceThread != null){
            // shutdown() comes before the session loop because the listener checks isShutdown
            // after adding each session: a session listed in time is quit by the loop below, and
            // one listed later is quit by the listener.
            serviceThread.shutdown();
        }

        // The index loop re-reads size() on each pass, so a session appended while it runs is also
        // visited; with 2 sessions and a third added after i=0, i runs 0, 1, 2.
        for (int i = 0; i < sessionThreadArrayList.size(); i++) {
            SessionThread sessionThread = sessionThreadArrayList.get(i);
            sessionThread.quit();
            sessionThread.interrupt();
        }
    }

    /**
     * A new instance is returned by each onBind; getStringInfo only returns a fixed text.
     */
    public class MyBinder extends Binder{
        public String getStringInfo(){
            return "bt调用了服务中的方法";
        }
    }

}
