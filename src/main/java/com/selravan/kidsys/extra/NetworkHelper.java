/*
 * Carries the app's socket requests to the configured server. JSON requests use a four-byte
 * big-endian length followed by a UTF-8 body. sendRequest makes a blocking round trip. The request
 * methods queue tasks on a shared pool of 16 threads; when they cannot send, they post an empty
 * message of the request type to the handler. uploadFile and downloadFile use a fixed binary
 * header on port 11647, and getResultCode and parseResult read the JSON replies.
 */
package com.selravan.kidsys.extra;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Message;

import com.selravan.kidsys.extra.net.GetServiceIPParams;
import com.selravan.kidsys.extra.net.LocationResult;
import com.selravan.kidsys.extra.net.Params;
import com.selravan.kidsys.extra.net.Result;
import com.selravan.kidsys.extra.net.SetMonitorParams;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Type;
import java.net.Socket;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

public class NetworkHelper {
	/**
	 * Shared by every asynchronous request and by execute, running up to 16 tasks at once.
	 */
	private static ScheduledExecutorService executor = Executors.newScheduledThreadPool(16);
	private static Gson gson = new Gson();

	/**
	 * Returns the reply's code field. It returns 500 when parsing throws, which includes a null or
	 * malformed string.
	 */
	public static int getResultCode(String resultStr) {
		int code;
		try {
			Result result = gson.fromJson(resultStr, Result.class);
			code=result.code;
		} catch (Exception e) {
			code=500;
		}
		return code;
	}

	/**
	 * Takes the text from just after the 9-character key "result": up to the last closing brace,
	 * then parses it. For example, {"code":0,"result":{"a":1}} yields {"a":1}. For LocationResult,
	 * one more character is dropped at each end.
	 */
	public static <T> T parseResult(Class<T> clazz, String resultStr) {
		int pre =  resultStr.indexOf("\"result\":");
		int end = resultStr.lastIndexOf("}");
		if (clazz.equals(LocationResult.class)){
			pre=pre+1;
			end=end-1;
		}
		String json=resultStr.substring(pre+9, end);
		return gson.fromJson(json, clazz);
	}
	/**
	 * Uses the same slicing for generic types such as lists, without the LocationResult
	 * adjustment.
	 */
	public static <T> T parseResult(Type clazz, String resultStr) {
		int pre =  resultStr.indexOf("\"result\":");
		int end = resultStr.lastIndexOf("}");
		String json=resultStr.substring(pre+9, end);
		return gson.fromJson(json, clazz);
	}
	/**
	 * Blocking call that returns the reply text. It returns null when context is null, no network
	 * is active, or any step throws. Reads time out after 15 seconds.
	 */
	public static String sendRequest(Context context,Params params) {
		Socket socket=null;
		String result=null;
		if (context!=null&& isNetworkAvailable(context)){
			Logger.getGroupLogger().logInfo("联网参数:"+params.getParams());
			try {
				socket=new Socket(GlobalState.serverHost,GlobalState.serverPort);
				socket.setSoTimeout(15000);
				DataOutputStream dos=new DataOutputStream(socket.getOutputStream());
				byte[] paramBuff=params.getParams().getBytes("UTF-8");
				int paramLen=paramBuff.length;
				byte[] lenBuff=new byte[4];
				byte[] fileBuff=new byte[paramLen+4];
				//设置传输数据最前面的四个字节存储数据的总长度
				for (int i = 3; i >= 0; i--) {  
			        int off = i * 8;  
			        // lenBuff[0] gets the highest byte, so a 300-byte body gives 00 00 01 2C.
			        lenBuff[Math.abs(i-3)] = (byte) (paramLen >> off);  
			    }
				System.arraycopy(lenBuff, 0, fileBuff, 0, 4);
				//设置传输的实际数据从第五个字节开始
				System.arraycopy(paramBuff, 0, fileBuff, 4, paramLen);
				dos.write(fileBuff);
				DataInputStream dis=new DataInputStream(socket.getInputStream());
				byte[] readBuffer = new byte[1024 * 100];
				byte[] headBuffer=new byte[4];
				ByteArrayOutputStream retCode=new ByteArrayOutputStream();
				dis.read(headBuffer);
				int readLen = 0;
				int len=(headBuffer[0]&0xff) << 24 | ( (headBuffer[1]&0xff) << 16 ) 
					      | ( (headBuffer[2]&0xff) << 8)  |  (headBuffer[3]&0xff);
				// Reads until the byte count equals the header length or the stream ends.
				while (true) {
					int n = dis.read(readBuffer);
					if (n == -1) {
						break;
					}
					readLen+=n;
					retCode.write(readBuffer, 0, n);
					if (readLen==len){
						break;
					}
				}
				result=new String(retCode.toByteArray(), "UTF-8");
				Logger.getGroupLogger().logInfo("返回结果:"+result);
				dis.close();
				dos.close();
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closing again here covers paths that threw before the close above.
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Without a network, posts an empty message of the request type at once. Otherwise the request
	 * runs on the pool.
	 */
	public static void requestServiceIp(ResultHandler handler,GetServiceIPParams params,Context context) {
		boolean netWorkAvailable=isNetworkAvailable(context);
		if (!netWorkAvailable){
			handler.sendEmptyMessage(params.getType());
		}else{
			executor.execute(new SocketRequestTask(handler, params));
		}
	}
	/**
	 * 服务开启且网络可用时异步请求联网，否则直接向handler发送空消息
	 */
	public static void requestIfEnabled(ResultHandler handler,Params params,Context context){
		if (!GlobalState.serviceEnabled){
			handler.sendEmptyMessage(params.getType());
		} else {
			Logger.getGroupLogger().logError(isNetworkAvailable(context));
			if (!isNetworkAvailable(context)){
				handler.sendEmptyMessage(params.getType());
			}else{
				executor.execute(new SocketRequestTask(handler, params));
			}
		}
	}
	/**
	 * 设置终端监听的Task
	 */
	public static void requestMonitor(ResultHandler handler,SetMonitorParams params,Context context){
		// Without a network, posts an empty message of the request type. Otherwise MonitorTask
		// waits for the reply on the pool.
		boolean netWorkAvailable1 =isNetworkAvailable(context);
		if (!netWorkAvailable1){
			handler.sendEmptyMessage(params.getType());
		} else {
			executor.execute(new MonitorTask(handler, params));
		}
	}
	/**
	 * 启动一个异步任务
	 */
	public static void execute(Runnable runnable){
		executor.execute(runnable);
	}
	
	/**
	 * Same behaviour as requestServiceIp, for any Params.
	 */
	public static void requestOnline(ResultHandler handler,Params params,Context context) {
		boolean netWorkAvailable=isNetworkAvailable(context);
		if (!netWorkAvailable){
			handler.sendEmptyMessage(params.getType());
		}else{
			executor.execute(new SocketRequestTask(handler, params));
		}
	}
	
	
	/**
	 * True only when an active network exists and reports itself available.
	 */
	public static boolean isNetworkAvailable(Context context){
		boolean available=false;
		ConnectivityManager manager=(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info=manager.getActiveNetworkInfo();
		if (info!=null&&info.isAvailable()) available=true;
		return available;
	}
	//上传图片
	public static int uploadFile(String token,String imei,String filePath){
		// Returns 100 when the server's reply byte after its length header is 2. Otherwise, or on
		// any exception, returns -1.
		int state=-1;
		try {
			Socket socket=new Socket(GlobalState.serverHost,11647);
			socket.setSoTimeout(20000);
			DataOutputStream dos=new DataOutputStream(socket.getOutputStream());
			long fileLength=0L;
			File file =new File(filePath);
			byte[] fileBuff=null;
			if (file!=null){
				fileLength=file.length();
				// The whole file is read into memory at once, with its length cast to int.
				fileBuff=new byte[(int) fileLength];
				FileInputStream fis=new FileInputStream(filePath);
				fis.read(fileBuff);
				fis.close();
			}
			byte[] pack=new byte[4];
			// The header is 309 bytes: a 4-byte length, a type byte (2 here), 32 token bytes at
			// offset 5, 16 imei bytes at 37 and 256 bytes for the path at 53. The length counts
			// everything after itself, so it is the file size plus 305.
			byte[] data=new byte[309];
			int fileCode=(int)(fileLength+305);
			//构造数据包的请求头部分
			for (int i = 3; i >= 0; i--) {  
		        int off = i * 8;  
		        pack[Math.abs(i-3)] = (byte) (fileCode >> off);  
		    }
			System.arraycopy(pack, 0, data, 0, 4);
			data[4]=(byte)2;
			byte[] tokenBuff=token.getBytes();
			byte[] imeiBuff=imei.getBytes();
			byte[] nameBuff=filePath.getBytes();
			// Exactly 32 token bytes and 16 imei bytes are copied, so shorter values make
			// arraycopy throw and the method returns -1. A path longer than 256 bytes also throws.
			System.arraycopy(tokenBuff, 0, data, 5, 32);
			System.arraycopy(imeiBuff, 0, data, 37, 16);
			System.arraycopy(nameBuff, 0, data, 53, nameBuff.length);
			dos.write(data);
			dos.write(fileBuff);
			DataInputStream dis=new DataInputStream(socket.getInputStream());
			byte[] pack2=new byte[4];
			byte[] resp=new byte[1];
			dis.read(pack2);
			dis.read(resp);
			dis.close();
			dos.close();
			socket.close();
			if ("2".equals(String.valueOf(resp[0]))){
				state=100;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return state;
	}
	//下载图片
	public static int downloadFile(String token,String imei,String filePath){
		// Returns 101 after writing the received photo to filePath. Returns -1 when the reply
		// holds only its status byte, and -2 for any other reply or exception.
		int state=-1;
		try {
			Socket socket=new Socket(GlobalState.serverHost,11647);
			socket.setSoTimeout(20000);
			DataOutputStream dos=new DataOutputStream(socket.getOutputStream());
			byte[] pack=new byte[4];
			//请求头固定长度：4字节长度 + 1字节类型 + 32字节token + 16字节imei
			int handLen=53;
			byte[] data=new byte[handLen];
			//构造数据包的请求头部分
			for (int i = 3; i >= 0; i--) {  
		        int off = i * 8;  
		        // The length field is 49, the header bytes that follow it.
		        pack[Math.abs(i-3)] = (byte) (handLen-4 >> off);  
		    }
			System.arraycopy(pack, 0, data, 0, 4);
			// The type byte is 1 here, where uploadFile sends 2.
			data[4]=(byte)1;
			byte[] tokenBuff=token.getBytes();
			byte[] imeiBuff=imei.getBytes();
			System.arraycopy(tokenBuff, 0, data, 5, 32);
			System.arraycopy(imeiBuff, 0, data, 37, 16);
			dos.write(data);
			DataInputStream dis=new DataInputStream(socket.getInputStream());
			byte[] readBuffer = new byte[1024 * 100];
			byte[] headBuffer=new byte[4];
			dis.read(headBuffer);
			int readLen = 0;
			int len=(headBuffer[0]&0xff) << 24 | ( (headBuffer[1]&0xff) << 16 ) 
				      | ( (headBuffer[2]&0xff) << 8)  |  (headBuffer[3]&0xff);
			if (len<0){
				throw new IOException("invalid response length: "+len);
			}
			ByteArrayOutputStream received=new ByteArrayOutputStream();
			// Reads no further than the declared length and treats an early end of stream as an
			// error.
			while (readLen<len) {
				int n = dis.read(readBuffer, 0, Math.min(readBuffer.length, len-readLen));
				if (n == -1) {
					throw new IOException("stream ended after " + readLen + " of " + len + " bytes");
				}
				received.write(readBuffer, 0, n);
				readLen+=n;
			}
			byte[] all=received.toByteArray();
			socket.close();
			// A first byte of 1 means success, and the photo starts at index 257. tempLen is -256
			// exactly when the reply is that single byte.
			if (all[0]==1){
				int tempLen=all.length-256-1;
				if(tempLen==-256){
					Logger.getGroupLogger().logInfo("该用户没有上传过图片");
					return state;
				}
				byte[] photoBuffer=new byte[tempLen];
				System.arraycopy(all, 257, photoBuffer, 0, tempLen);
				File file=new File(filePath);
				FileOutputStream fos=new FileOutputStream(file);
				fos.write(photoBuffer);
				fos.close();
				state=101;
				Logger.getGroupLogger().logInfo("下载成功");
				return state;
			}
		} catch (Exception e) {
		}
		Logger.getGroupLogger().logInfo("网络错误");
		return -2;
	}
	/**
	 * Sends one request, then reads framed replies until one has code 0 and posts it under the
	 * request type. The handler is held weakly, so a pending read does not keep it alive.
	 */
	private static class MonitorTask implements Runnable {
		private SetMonitorParams params;
		private WeakReference<ResultHandler> handlerRef;
		
		public MonitorTask(ResultHandler hanlder,SetMonitorParams params) {
			this.handlerRef = new WeakReference<ResultHandler>(hanlder);
			this.params = params;
		}
		
		//读取终端监听接口返回的一条完整数据
		private String readResponse(Socket socket)throws IOException {
			DataInputStream dis=new DataInputStream(socket.getInputStream());
			byte[] readBuff = new byte[1024 * 100];
			byte[] headBuff=new byte[4];
			StringBuffer response=new StringBuffer();
			dis.read(headBuff);
			int readLen = 0;
			int len=(headBuff[0]&0xff) << 24 | ( (headBuff[1]&0xff) << 16 ) 
				      | ( (headBuff[2]&0xff) << 8)  |  (headBuff[3]&0xff);
			// Returns at end of stream or once the declared length has been read.
			while (true) {
				int n = dis.read(readBuff);
				if (n == -1) {
					return response.toString();
				}
				readLen+=n;
				response.append(new String(readBuff, 0, n));
				if (readLen==len){
					return response.toString();
				}
			}
		}
		
		//写出带四字节长度头的请求
		private void writeRequest(Socket socket,String param) throws IOException {
			DataOutputStream dos=new DataOutputStream(socket.getOutputStream());
			byte[] paramBuff = param.getBytes("UTF-8");
			int paramLen = paramBuff.length;
			byte[] lenBuff = new byte[4];
			byte[] fileBuff = new byte[paramLen + 4];
			// 设置前四个字节表示请求消息总长度。
			for (int i = 3; i >= 0; i--) {
				int off = i * 8;
				lenBuff[Math.abs(i - 3)] = (byte) (paramLen >> off);
			}
			System.arraycopy(lenBuff, 0, fileBuff, 0, 4);
			// 设置从第五个字节开始表示的就是PRAM的值
			System.arraycopy(paramBuff, 0, fileBuff, 4, paramLen);
			dos.write(fileBuff);
		}

		@Override
		public void run() {
			Socket socket=null;
			try {
				socket = new Socket(GlobalState.serverHost,GlobalState.serverPort);
				// Each read may block up to a minute; a timeout lands in the catch, which posts an
				// empty message.
				socket.setSoTimeout(1000*60);
				writeRequest(socket, params.getParams());
				String result=null;
				while (true){
					result =readResponse(socket);
					Logger.getGroupLogger().logInfo(result);
					// Replies that fail to parse count as code 500 and are skipped like any other
					// non-zero code.
					int code=NetworkHelper.getResultCode(result);
					if (code==0) break;
				}
				ResultHandler handler=handlerRef.get();
				if (handler!=null){
					Message msg = Message.obtain();
					msg.what = params.getType();
					msg.obj = result;
					handler.sendMessage(msg);
				}
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
				ResultHandler handler=handlerRef.get();
				if (handler!=null){
					handler.sendEmptyMessage(params.getType());
				}
				if (socket != null && !socket.isClosed()) {
					try {
						socket.close();
					} catch (IOException e1) {
						e1.printStackTrace();
					}
				}
			} 
		}
		
	}
	
}
