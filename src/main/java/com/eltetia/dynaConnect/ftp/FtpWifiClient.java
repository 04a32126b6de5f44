/*
 * Holds one FTP session to a fixed host and port, used in one of three roles set by type. In the
 * control role it announces this phone with SITEDC01 after login; in the file-list or thumbnail
 * role it broadcasts a success result instead. SITE commands are JSON-serialized, encrypted with
 * the access code and sent from one background thread, so they go out one at a time in queue
 * order. Downloads and uploads run on the caller's thread over the same FTPClient.
 */
package com.eltetia.dynaConnect.ftp;

import android.bluetooth.BluetoothAdapter;
import android.system.ErrnoException;

import com.eltetia.dynaConnect.DynaApp;
import com.eltetia.dynaConnect.bean.FilesBean;
import com.eltetia.dynaConnect.bean.MessageData;
import com.eltetia.dynaConnect.bean.SITEDC01Para;
import com.eltetia.dynaConnect.bean.SITEDCPara;
import com.eltetia.dynaConnect.ftp.wifi.ftpclient.ftp.FTPClient;
import com.eltetia.dynaConnect.ftp.wifi.ftpclient.ftp.FTPClientConfig;
import com.eltetia.dynaConnect.ftp.wifi.ftpclient.ftp.FTPReply;
import com.eltetia.dynaConnect.recordvideo.Device;
import com.eltetia.dynaConnect.util.DESUtil;
import com.eltetia.dynaConnect.util.DeviceUtil;
import com.eltetia.dynaConnect.util.Logs;
import com.google.gson.Gson;

import org.apache.commons.net.ftp.FTP;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class FtpWifiClient {
    private FTPClient ftpClient;
    /**
     * Created lazily by sendSiteCommand and dropped by closeConnect; null means no sender exists
     * yet.
     */
    private ThreadPoolExecutor tcpWriteTextThread; //text 发送
    private String ip;
    private int port;
    private List<FTPFile> list;
    private int type;  //0:控制头  1:文件列表  2:缩略图列表

    public FtpWifiClient(String ip,int port,int type) {
        ftpClient = new FTPClient();
	   this.ip = ip;
	   this.port = port;
	   this.type = type;
    }

    /**
     * Steps run in a fixed order: connect, check the reply, log in, check again, then configure,
     * enter passive mode and set binary type before any transfer. A failed reply at either check
     * disconnects and throws an IOException carrying the code.
     */
    public Socket openConnect() throws IOException {
		Logs.d("wifi ftp openConnect");
    	ftpClient.setControlEncoding("UTF-8");
    	Socket socket = ftpClient.connect(ip, port);
        int reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}

		/**
		 * 用户登录
		 */
		ftpClient.login("dynaConnect",DynaApp.accessCode);
		Logs.d("wifi ftp to login: user:dynaConnect");
		reply = ftpClient.getReplyCode();
		if (!FTPReply.isPositiveCompletion(reply)) {
			ftpClient.disconnect();
			throw new IOException("connect fail: " + reply);
		}

		// Only the first word of the system reply is used, so a reply like "UNIX Type: L8"
		// configures as "UNIX".
		FTPClientConfig conf = new FTPClientConfig(ftpClient.getSystemType().split(" ")[0]);
		ftpClient.configure(conf);

		/**
		 * 进入被动模式
		 */
		ftpClient.enterLocalPassiveMode();

		/**
		 * 传输二进制文件（如视频、音频、可执行程序等）能够正常打开的文件格式
		 */
		ftpClient.setFileType(FTP.BINARY_FILE_TYPE);

		Logs.d("wifi ftp login:"+reply);

		if(type == 0){
            Logs.d("bt name:"+ (BluetoothAdapter.getDefaultAdapter()==null?"":BluetoothAdapter.getDefaultAdapter().getName()));
            SITEDC01Para param = new SITEDC01Para();
            param.setIP(DeviceUtil.getIp());
            param.setPort(port);
            param.setUser("dynaConnect");
            param.setPass(DynaApp.accessCode);
            param.setOSType("A");
            param.setName(BluetoothAdapter.getDefaultAdapter()==null?"":BluetoothAdapter.getDefaultAdapter().getName());
            param.setVersion(Device.getDeviceName());
            sendSITEDC01(param);
        }else if(type ==1){
			MessageData messageData = new MessageData();
			messageData.setCmd("File_FtpClientResult");
			messageData.setCommand(1L);
			FtpClient.sendReceiverMessage(messageData);
		}else if(type ==2){
			MessageData messageData = new MessageData();
			messageData.setCmd("Thumbnail_FtpClientResult");
			messageData.setCommand(1L);
			FtpClient.sendReceiverMessage(messageData);
		}

        return socket;
	}

    public void closeConnect(){
    	    // Queued SITE commands still run; the next sendSiteCommand makes a new executor.
    	    if (tcpWriteTextThread != null) {
    	    	tcpWriteTextThread.shutdown();
    	    	tcpWriteTextThread = null;
    	    }
    	    // Disconnect runs on its own thread so the caller does not wait on the network. The
    	    // FTPClient object is kept, so openConnect can connect it again later.
    	    new Thread(){
    	    	public void run() {
    	    		if(ftpClient != null){
    	    			try {
							ftpClient.disconnect();
							Logs.i("logout");
						} catch (IOException e) {
							e.printStackTrace();
						}
    	    		}
    	    	}
    	    }.start();


    }

	/**
	 * Connects on demand if the session is down, then drops the "." and ".." entries. Each call
	 * returns a fresh list.
	 */
	public List<FTPFile> listFiles(String path) throws IOException{
		if(!ftpClient.isConnected()){
			openConnect();
		}
		list = new ArrayList<FTPFile>();
		FTPFile[] files = ftpClient.listFiles(path);
		for(FTPFile item : files){
			Logs.d("files:"+item);
			if(!item.getName().equals(".") && !item.getName().equals("..")){
				list.add(item);
				Logs.d("list:"+list);
			}
		}

		return list;
	}

	/**
	 * The remote name becomes the local file name under localPath. The canonical-path check
	 * rejects names that would land outside that folder before any file is created.
	 */
	public boolean download(FilesBean files,String localPath) throws IOException{
		String remoteFile = files.getName();

		File local = new File(localPath+"/"+remoteFile);
		if (!isInsideFolder(new File(localPath+"/"), local)) {
			throw new IOException("invalid file name: " + remoteFile);
		}
		Logs.d("localFile.getPath:"+local.getPath());
		OutputStream os = new FileOutputStream(local);
		boolean result = false;
		try {
			if(localPath.contains("PCThumbnail")){
				//缩略图
				result = ftpClient.retrieveFile(files,os,0);
			}else{
				//文件
				result = ftpClient.retrieveFile(files,os,1);
			}
		} finally {
			os.close();
		}

		return result;
	}

	/**
	 * The trailing separator stops a sibling folder from passing the prefix test. For folder
	 * /data/dl, the name ../x resolves to /data/x and fails, and /data/dl2/x fails because it does
	 * not start with /data/dl/.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		if (!folderPath.endsWith(File.separator)) {
			folderPath += File.separator;
		}
		return file.getCanonicalPath().startsWith(folderPath);
	}

	/**
	 * A missing source file throws FileNotFoundException before any transfer starts.
	 */
	public boolean uploadingSingle(FilesBean files) throws IOException, ErrnoException{
		File srcFile = new File(files.getPath());
		InputStream local = new FileInputStream(srcFile);
		boolean result;
		try {
			result = ftpClient.storeFile(files,local);
		} finally {
			local.close();
		}

		return result;
	}

	/**
	 * Always returns true, meaning the command was queued or skipped, not that it was sent. Send
	 * errors surface only in the worker thread, which logs them and calls closeTcp.
	 */
	public boolean  sendSiteCommand(final SITEDCPara sitedcPara,boolean... skipIfBusy){
		if (tcpWriteTextThread == null) {
			tcpWriteTextThread = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedTransferQueue<Runnable>());
		}
		// When any skipIfBusy argument is given, pending work is tasks submitted minus tasks
		// completed, which counts both queued and running tasks; above zero, the command is
		// dropped. Both counts are approximate.
		if (skipIfBusy.length > 0) {
			long count = tcpWriteTextThread.getTaskCount() - tcpWriteTextThread.getCompletedTaskCount();
			if (count > 0) {
				return true;
			}
		}

		tcpWriteTextThread.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if(ftpClient == null) {
						Logs.d("ftpClient is null");
						return;
					}

					if(sitedcPara == null){
						ftpClient.sendSiteCommand("");
					}else{
						String para = new Gson().toJson(sitedcPara);
						Logs.d("wifi ftpdata:"+para);
						// The JSON is encrypted with DynaApp.accessCode, the same value used for
						// the FTP login.
						byte[] data = new DESUtil().encrypt(para,DynaApp.accessCode).getBytes();
						String result = new String(data);
						ftpClient.sendSiteCommand(result);
						// The caller's SITEDCPara is cleared after sending, so reusing that object
						// will not resend its old command or payload.
						sitedcPara.setCmd("");
						sitedcPara.setPara(null);
					}
				} catch (IOException e) {
					e.printStackTrace();
					Logs.d( "sendTcpMsg Exception:" + e.toString());
					closeTcp();
				}
			}
		});

		return true;

	}


	public void sendSITEDC01(Object para){
		SITEDCPara param = new SITEDCPara();
		param.setCmd("SITEDC01");
		param.setPara(para);
		sendSiteCommand(param);
	}

	/**
	 * Closes nothing; it only broadcasts Validate_AcessCodeResult with para "false" and command 1.
	 */
	public void closeTcp(){
			MessageData response = new MessageData();
			response.setCmd("Validate_AcessCodeResult");
			response.setPara("false");
			response.setCommand(1L);
			FtpClient.sendReceiverMessage(response);
	}

}
