/*
 * Runs a Bluetooth RFCOMM listener on one background thread and starts a SessionThread for each
 * connection it accepts. onCreate queues the listening task, which registers a service record
 * under Config.UUID_FILE_CMD, loops on accept and records each started session in a shared list.
 * onDestroy closes the client side through FtpClient, stops every recorded session, then closes
 * the server socket, which ends the blocked accept, and shuts the executor down. A failure while
 * opening or accepting calls stopSelf.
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

public class FtpBtFileCmdService extends Service {

    private BluetoothServerSocket btServerSocket;
    /**
     * Single-thread executor that runs only the listen-and-accept task, so that task holds its
     * thread for as long as it loops.
     */
    private ExecutorService serviceThread;
    /**
     * Every accepted session, so that onDestroy stops all of them.
     */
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
                    // With no adapter, or if listening throws, btServerSocket stays null and the
                    // first accept below throws, so the outer catch calls stopSelf; the
                    // IOException branch calls it as well.
                    if (BluetoothAdapter.getDefaultAdapter() != null){
                        btServerSocket = BluetoothAdapter.getDefaultAdapter().listenUsingRfcommWithServiceRecord("btFileCmdServer", UUID.fromString(Config.UUID_FILE_CMD));
                        Logs.d("bt ftp server socket");
                    }
                } catch (IOException e) {
                    Logs.w("run: Unable to open port, bailing out.");
                    stopSelf();
                }
                try {
                    while (true) {
                        // accept() will block until a client connects to the
                        // socket. If this thread is interrupted while blocked,
                        // an exception will be thrown:
                        btSocket = btServerSocket.accept();

                        Logs.i("bt New connection, spawned thread:" + btSocket);

                        LocalDataSocket localDataSocket = new LocalDataSocket();
                        // This service sets type 2 on each session's LocalDataSocket, where
                        // FtpBtService sets 1.
                        localDataSocket.setType(2);
                        // Hand this socket off to a new thread and start it:
                        SessionThread newSession = new SessionThread(btSocket, localDataSocket);
                        newSession.start();
                        // Listed only after start(), so onDestroy can reach a session only once
                        // its thread is running and it has been added here.
                        sessionThreadArrayList.add(newSession);
                    }
                } catch (Exception e) {
                    // Reached when close() in onDestroy aborts the blocked accept, or on any other
                    // failure in the loop; either way the task ends and the service is stopped.
                    Logs.d("bt Exception in TcpListener");
                    stopSelf();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        Logs.i("call onDestroy...");
        //关闭蓝牙客户端
        FtpClient.closeFtpBtFileCmdConnect();

        // The for-each walks a copy-on-write snapshot, so a session the listener adds while this
        // loop runs is not visited.
        for (SessionThread newSession : sessionThreadArrayList) {
            newSession.quit();
            newSession.interrupt();
        }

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
            serviceThread.shutdown();
        }
    }

    /**
     * A new instance is returned by each onBind; getStringInfo only returns a fixed text.
     */
    public class MyBinder extends Binder{
        public String getStringInfo(){
            return "已启动";
        }
    }

}
