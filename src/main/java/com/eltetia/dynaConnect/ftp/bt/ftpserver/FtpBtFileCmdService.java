/*
 * Runs an Android service that listens on a Bluetooth RFCOMM channel and hands each accepted
 * connection to its own SessionThread set up as a command-channel session. onCreate gives the
 * listener loop to a single-thread executor, so the blocking accept stays off the main thread.
 * Every started session goes into a copy-on-write list that onDestroy walks, even while the loop
 * may still be adding to it. onDestroy closes the shared client in BaseActivity, then the
 * sessions, the listening socket and the executor.
 */
package com.eltetia.dynaConnect.ftp.bt.ftpserver;

import android.app.Service;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.eltetia.dynaConnect.activity.BaseActivity;
import com.eltetia.dynaConnect.ftp.bt.ftpserver.server.LocalDataSocket;
import com.eltetia.dynaConnect.ftp.bt.ftpserver.server.SessionThread;
import com.eltetia.dynaConnect.util.Logs;

import java.io.IOException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FtpBtFileCmdService extends Service{
    /**
     * The single worker owns the accept loop. It is created in onCreate and shut down in
     * onDestroy.
     */
    private ExecutorService serviceThread;
    /**
     * Assigned on the worker thread and closed from onDestroy, which runs on the main thread.
     */
    protected BluetoothServerSocket btServerSocket;
    /**
     * Copy-on-write lets onDestroy iterate while the accept loop appends, without a
     * ConcurrentModificationException.
     */
    private List<SessionThread> sessionThreadArrayList = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        Logs.d("onBind");
        // Each bind gets a fresh binder that carries no state.
        return new MyBinder();
    }

    @Override
    public boolean onUnbind(Intent intent){
        Logs.d("onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onCreate () {
        Logs.d("onCreate");
        if(serviceThread==null)
            serviceThread = Executors.newSingleThreadExecutor();

        serviceThread.execute(new Runnable() {
            @Override
            public void run() {
                Logs.d("Creating server thread");
                try {
                    // The adapter is a static field shared with BaseActivity, and the listening
                    // socket is opened only when it is set.
                    if(BaseActivity.bluetoothAdapter!=null){
                        btServerSocket = BaseActivity.bluetoothAdapter.
                                listenUsingRfcommWithServiceRecord("btFileCmdServer", UUID.fromString("00001102-0000-1000-8000-00805F9B34FB"));

                       Logs.d("bt ftp server socket");
                    }

                } catch (IOException ex) {
                    Logs.w("run: Unable to open port, bailing out.");
                    stopSelf();
                }
                // Runs once per client. accept blocks until a device connects, and any exception
                // ends the loop, including the one thrown when onDestroy closes the socket.
                while(true){
                    BluetoothSocket clientSocket = null;
                    try {
                        clientSocket = btServerSocket.accept();

                        Logs.i("bt New connection, spawned thread:");
                        // Each client gets its own LocalDataSocket and thread, so sessions run
                        // apart from the listener.
                        LocalDataSocket dataSocket = new LocalDataSocket();

                        // command channel session
                        dataSocket.setType(2);
                        // Every session is kept, so onDestroy quits all of them.
                        SessionThread newSession = new SessionThread(clientSocket, dataSocket);

                        newSession.start();
                        sessionThreadArrayList.add(newSession);

                    } catch (Exception e) {
                        Logs.d("bt Exception in TcpListener");
                        break;
                    }
                }
                // Once the loop ends, the service asks to stop. The system then calls onDestroy if
                // no client is still bound.
                stopSelf();
            }
        });
    }

    @Override
    public void onDestroy(){
        Logs.i("call onDestroy...");
        // The client side is closed first, then the sessions, then the listening socket.
        if(BaseActivity.ftpBtFileCmdClient!=null)
            BaseActivity.ftpBtFileCmdClient.closeConnect();

        // Nothing is ever removed from the list, so quit reaches every session started since
        // onCreate.
        for (SessionThread newSession : sessionThreadArrayList)
            newSession.quit();
        try {
            if (btServerSocket != null) {
                Logs.i("Closing listenSocket");
                // Closing the server socket makes the blocked accept throw, which breaks the
                // worker's loop.
                btServerSocket.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // shutdown does not interrupt the running task; the socket close above is what unblocks
        // it.
        if (serviceThread != null)
            serviceThread.shutdown();
    }
    public class MyBinder extends Binder{
        public String getStringInfo(){
            // Returns a fixed status text to bound callers.
            return "已启动";
        }
    }

}
