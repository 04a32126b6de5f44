/*
 * Runs an Android service that accepts Bluetooth RFCOMM connections and runs each one as a
 * SessionThread whose data socket has type 1, reporting startup through broadcasts. A
 * single-thread executor opens the listening socket and sends ACTION_STARTED only after that
 * succeeds. It then loops on accept and keeps each session in a copy-on-write list. A missing
 * adapter or a failed listen sends ACTION_STOPPED and stops the service instead. onDestroy closes
 * the FtpClient Bluetooth connection, quits the kept sessions, closes the listening socket to end
 * the accept loop, and shuts the executor down.
 */
package com.eltetia.dynaConnect.ftp.bt.ftpserver;

import android.app.Service;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import com.eltetia.dynaConnect.activity.BaseActivity;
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

public class FtpBtService extends Service{
    /**
     * Tells other components whether the listener came up. STARTED follows a successful listen,
     * and STOPPED follows only a failed one, not onDestroy.
     */
    public static final String ACTION_STARTED = "com.eltetia.dynaConnect.ftp.bt.ftpserver.FTPSERVER_STARTED";
    public static final String ACTION_STOPPED = "com.eltetia.dynaConnect.ftp.bt.ftpserver.FTPSERVER_STOPPED";

    private ExecutorService serviceThread;
    protected BluetoothServerSocket btServerSocket;
    /**
     * Copy-on-write lets onDestroy iterate while the worker thread appends, without a
     * ConcurrentModificationException.
     */
    private List<SessionThread> sessionThreadArrayList = new CopyOnWriteArrayList<>();

    @Override
    public IBinder onBind(Intent intent) {
        Logs.d("onBind");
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
        // The executor is created once and reused if already set.
        if(serviceThread==null)
            serviceThread = Executors.newSingleThreadExecutor();

        serviceThread.execute(new Runnable() {
            @Override
            public void run() {
                Logs.d("Creating server thread");
                try {
                    if(BaseActivity.bluetoothAdapter!=null){
                        btServerSocket = BaseActivity.bluetoothAdapter.
                                listenUsingRfcommWithServiceRecord("btServer", UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));

                        Logs.d("TODO bt ftp server socket");
                    } else {
                        // A missing adapter becomes an IOException, so it takes the same path as a
                        // listen failure.
                        throw new IOException("no Bluetooth adapter");
                    }

                } catch (IOException ex) {
                    Logs.w("run: Unable to open port, bailing out.");
                    stopSelf();
                    sendBroadcast(new Intent(ACTION_STOPPED));
                    // Returning here keeps the loop from calling accept on a socket that was never
                    // opened.
                    return;
                }
                sendBroadcast(new Intent(ACTION_STARTED));
                while(true) {
                    BluetoothSocket clientSocket = null;
                    try {
                        // Blocks until a device connects. Closing the socket in onDestroy makes
                        // this throw and ends the loop.
                        clientSocket = btServerSocket.accept();

                        Logs.i("bt New connection, spawned thread:");
                        LocalDataSocket dataSocket = new LocalDataSocket();

                        // Type 1 marks this listener's sessions, while the command-channel service
                        // uses type 2. SessionThread decides what each value means.
                        dataSocket.setType(1);

                        // Every session is kept, so onDestroy quits all of them.
                        SessionThread newSession = new SessionThread(clientSocket, dataSocket);

                        newSession.start();
                        sessionThreadArrayList.add(newSession);

                    } catch (Exception e) {
                        Logs.d("bt Exception in TcpListener");
                        // The loop simply ends here. Unlike the command-channel service, this one
                        // neither stops itself nor broadcasts.
                        break;
                    }
                }

            }
        });

    }

    @Override
    public void onDestroy(){
        Logs.i("call onDestroy...");
        // The client connection is closed before the sessions and the listening socket.
        FtpClient.closeFtpBtConnect();
        // Nothing is removed from the list, so quit reaches every session started since onCreate.
        for (SessionThread newSession : sessionThreadArrayList)
            newSession.quit();
        try {
            if (btServerSocket != null) {
                Logs.i("Closing listenSocket");
                // Closing the socket unblocks the worker's pending accept.
                btServerSocket.close();
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        // shutdown does not interrupt the task; the loop has already ended because of the socket
        // close.
        if (serviceThread != null)
            serviceThread.shutdown();
    }

    public class MyBinder extends Binder{
        public String getStringInfo(){
            // Returns a fixed text to bound callers.
            return "bt调用了服务中的方法";
        }
    }

}
