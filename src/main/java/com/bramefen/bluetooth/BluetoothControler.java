/*
 * Drives a Bluetooth client session as an abstract base: it switches the adapter on, discovers
 * nearby devices, optionally pairs with a PIN, opens an RFCOMM socket, and hands the socket's
 * input stream to a subclass through receiveData. Control moves by callbacks and threads. start
 * runs openBlueTooch and then searchRemoteBlueTooch, and DiscoveryWorker polls while broadcast
 * receivers record results. FinishedReceiver then calls devicePair or reports failure, and
 * PinReciver or a bonded device leads to openClientConnection. clientThread then connects and
 * launches ReadThread. Every status change is posted to the BluetoothHandler as a Message whose
 * what is one of the int constants, and shutdownClient undoes the registrations, threads and
 * socket.
 */
package com.bramefen.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Message;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.zip.CRC32;

/**
 * @Description: 蓝牙连接数据交换控制
 */
public abstract class BluetoothControler {

	public static final int BT_END  = 0x226;
	
	/**
	 * The FOUND/UNFOUND codes are posted by the discovery receivers and by searchRemoteBlueTooch
	 * as Message.what, so a handler can branch on them.
	 */
	public static final int UNFOUND_LIKE_DEVICE = 0x12d;
	public static final int UNFOUND_DEVICE = 0x12e;
	
	public static final int FOUND_LIKE_DEVICE = 0x65;
	public static final int FOUND_DEVICE = 0x66;
	
	//setPin中的参数不合理
	public static final int DEVICE_NAME_PIN_NULL = 0x191;
	
	public static final int DEVICE_DATA_TIMEOUT = 0x259;
	
	//系统异常
	public static final int SYSTEM_INFO = 0x258;
	//系统结束
	public static final int SYSTEM_OVER = 0x25a;
	
	public static final int BT_CONNECTION_FAILURE  = 0x1f4;

	public static final int BT_CONNECTION_SUCCEED  = 0xc8;
	//蓝牙打开失败
	public static final int BT_OPEN_FAILURE = 0x1fe;
	//蓝牙打开中
	public static final int BT_OPENING = 0x1ff;
	//蓝牙成功打开
	public static final int BT_OPEN_SUCCEED = 0x200;
	//蓝牙已经打开
	public static final int BT_OPENED = 0x201;
	//蓝牙开始
	public static final int BT_START = 0x202;
	//设备配对失败
	public static final int DEVICE_PAIR_FAILURE = 0x212;
	//设备配对开始
	public static final int DEVICE_PAIR_START = 0x213;
	//设备配对成功
	public static final int DEVICE_PAIR_SUCCEED = 0x214;
	//设备已经配对
	public static final int DEVICE_PAIRED = 0x215;
	//设备配对未知
	public static final int DEVICE_PAIR_NULL = 0x216;	
	//蓝牙搜索开始
	public static final int BT_SEARCH_START = 0x209;
	//蓝牙搜索结束
	public static final int BT_SEARCH_FINISH = 0x20a;
	//蓝牙上下文
	protected Context context;
	//handle
	protected BluetoothHandler btHandler;
	//超时线程
	private BlueToothTimeOutThread timeOutThreadBase;
	//蓝牙搜索超时限制，单位s
	public final int btSearchTimeOut = 12;
	//用于搜索时比较的名称
	private String searchDeviceName = null;
	//设备的配对密码
	private String devicePin = null;
	//查找类似名称
	private String searchLikeName = "adx";
	//找到的设备
	private BluetoothDevice conDevice = null;
	//类似设备设备
	protected boolean isLikeDevice = false;
	//搜索到的设备列表
	private List<BluetoothDevice>devices ;
	//本地蓝牙适配器
	private BluetoothAdapter btAdapter;
	//读接收信息                                              
	protected ReadThread readThread;  
	//客户端蓝牙连接
	private clientThread clientConnectThread = null;
	//蓝牙连接
	private BluetoothSocket socket = null;
	//周边蓝牙设备搜索线程
	private Thread searchThread = null;
	//广播接受等
	private StartedReciver startedReciver ;
	private FoundReciver foundReceiver ;
	private FinishedReceiver finishedReceiver ;
	private PinReciver pinReciver;
	private IntentFilter startedFilter;
	private IntentFilter foundFilter;
	private IntentFilter discoveryFilter;
	/**蓝牙初始化是否完整**/
	protected Boolean connectSuccess=false;
	/**
	 * Set true by start and false by close; reStart only calls start again while it is true,
	 * otherwise it reports BT_END.
	 */
	private boolean isReStart = true;
	/**搜索是否结束*/
	private volatile boolean discoveryFinished;
	
	//构造
	public BluetoothControler(Context ctx,BluetoothHandler handler){
		// Each construction runs init, which also refills the static crc_table shared by all
		// instances.
		context = ctx;
		btHandler = handler;
		init();
	}
	//init
	private void init(){
		// If the device has no Bluetooth hardware this is null, and the adapter calls in
		// openBlueTooch and DiscoveryWorker depend on it.
		btAdapter =  BluetoothAdapter.getDefaultAdapter();  
		startedReciver =new StartedReciver();
		foundReceiver = new FoundReciver();
		finishedReceiver = new FinishedReceiver();
		pinReciver = new PinReciver();		
		//一般需要初始化数据
		devices = new ArrayList<BluetoothDevice>();
		//CRC校验数组
		init_crc_table(); 
	}
	
	//connect 连接蓝牙
	public synchronized void start(){
		// The fixed 2 s pause happens while holding the object lock, so concurrent start or
		// reStart calls queue behind it.
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		if(connectSuccess){
			sendMsg("客户端连接已经建立！",BT_CONNECTION_SUCCEED);
			return ;
		}		
		// A live search thread is only logged and does not stop a new start; only a live client or
		// read thread does.
		if(searchThread != null && searchThread.isAlive()){
			BtToolsUtil.btLog("btInfo", "searchThread仍在运行");
		}
		// A new session starts only when no connect thread and no read thread is alive, which
		// keeps two sockets from being opened at once.
		if(clientConnectThread != null && 
				clientConnectThread.isAlive()){
			BtToolsUtil.btLog("btInfo", "clientConnectThread仍在运行");
		}else if(readThread != null &&
				readThread.isAlive()){
			BtToolsUtil.btLog("btInfo", "readThread仍在运行");
		}else{
			isReStart = true;
			sendMsg("蓝牙开始", BT_START);	
			openBlueTooch();
			searchRemoteBlueTooch();
		}
	}
	
	public synchronized void reStart(){
		// Lets a handler retry after a failure message without reviving a session that close
		// deliberately ended.
		if(isReStart){
			start();
		}else{
			sendMsg("系统成功关闭！",BT_END);	
		}
	}
	/**
	 * 系统终止
	 */
	public synchronized void close(){
		// Clearing conDevice forces the next start to run a fresh discovery instead of
		// reconnecting to the remembered device.
		isReStart = false;
		conDevice = null;
		shutdownClient();
	}
	/**
	 * 
	 * @Description: 打开蓝牙
	 * @return
	 */
	public boolean openBlueTooch(){
		if(btAdapter.isEnabled()){
			sendMsg("蓝牙已开启", BT_OPENED);				
			return true;
		}else{
			if(btAdapter.enable()){//返回ture只能说明命令提交成功
				sendMsg("蓝牙开启中，请稍后...",BT_OPENING);
				// 12 is BluetoothAdapter.STATE_ON. The loop polls every 100 ms for up to 10 s; an
				// adapter that is not on by then is reported as a failure.
				for(int waited = 0; btAdapter.getState()!= 12 && waited < 100; waited++){
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				if(btAdapter.getState()!= 12){
					sendMsg("蓝牙开启失败",BT_OPEN_FAILURE);
					return false;
				}
				sendMsg("蓝牙成功开启", BT_OPEN_SUCCEED);
				return true;
			}else{
				sendMsg("蓝牙开启失败",BT_OPEN_FAILURE);
			}
		}		
		return false;
	}
	/**
	 * 
	 * @Description: 关闭蓝牙
	 * @return
	 */
	public boolean closeBlueTooch(){
		if(btAdapter.disable()){//返回ture只能说明命令提交成功
			sendMsg("蓝牙成功关闭");
			return true;
		}else{
			sendMsg("蓝牙关闭失败");
		}
		return false;		
	}
	
	/**
	 * 
	 * @Description: 搜索设备
	 */
	public synchronized void searchRemoteBlueTooch(){
		// A device remembered from an earlier successful search skips discovery and goes straight
		// to connecting.
		if(conDevice != null){
			sendMsg("conDevice存在",FOUND_DEVICE);
			openClientConnection();
			return;
		}
		discoveryFinished = false;
		// Each filter field is set only when its receiver is registered, and shutdownClient uses a
		// non-null filter as the sign that unregistering is needed.
		startedFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
		//注册事件的类
		context.registerReceiver(startedReciver, startedFilter);
		//Bluetooth上.开启设备搜索，发现设备，绑定版本
		foundFilter = new IntentFilter(BluetoothDevice.ACTION_FOUND);
		context.registerReceiver(foundReceiver, foundFilter);
		//Bluetooth上.开启设备搜索 结束，绑定版本
		discoveryFilter = new IntentFilter(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
		context.registerReceiver(finishedReceiver,discoveryFilter);
	
		// Discovery polling runs on its own thread so this synchronized method returns at once;
		// the receivers registered above do the follow-up work.
		DiscoveryWorker discoveryWorker = new DiscoveryWorker();
		searchThread = new Thread(discoveryWorker);
		searchThread.start();
	} 
	

	
	/**
	 * 
	 * @Description: 配对
	 */
	private void devicePair(){	
		// For an unbonded device, PinReciver is registered before createBond so that the pairing
		// request broadcast it triggers is caught and answered with devicePin.
		if(conDevice.getBondState() == BluetoothDevice.BOND_NONE){
			IntentFilter intent = new IntentFilter(BluetoothDevice.ACTION_PAIRING_REQUEST
				);
			context.registerReceiver(pinReciver, intent);
			try {
				sendMsg("开始配对，请稍后。。。", DEVICE_PAIR_START);
				BluetoothPair.createBond(conDevice.getClass(), conDevice);
			} catch (Exception e) {
				e.printStackTrace();
				context.unregisterReceiver(pinReciver);
				sendMsg("设备配对失败", DEVICE_PAIR_FAILURE);
			}
		}else if(conDevice.getBondState() == BluetoothDevice.BOND_BONDED){
			sendMsg("设备已经配对", DEVICE_PAIRED);
			openClientConnection();
		}else{
			// Any other bond state, such as bonding in progress, is reported as a pairing failure
			// without a retry.
			sendMsg("设备配对失败", DEVICE_PAIR_FAILURE);
		}		
	}
	//客户端连接，阻塞式服务启动
	public Boolean openClientConnection(){
		// A new connect thread is made only while clientConnectThread is null; shutdownClient and
		// a failed connect reset it, while a successful connect leaves it set so later calls just
		// report the open socket.
		if(conDevice != null && clientConnectThread == null ){
			clientConnectThread = new clientThread();
			clientConnectThread.start();
		}else{				
			if(socket != null && socket.isConnected()){
				sendMsg("客户端连接已经建立", BT_CONNECTION_SUCCEED);
			}
		}
		return true;		
	}
	
	//客户端连接，阻塞式服务断开
	public synchronized Boolean closeClientConnection(){
		
		return null;
	}
	
	//关闭客户蓝牙端
	public synchronized void shutdownClient(){
		// Setting discoveryFinished first makes a running DiscoveryWorker leave its loop and
		// cancel discovery.
		discoveryFinished = true;
		// Unregistering a receiver that is not registered throws IllegalArgumentException; only
		// that case is swallowed here, and other messages are rethrown.
		if (startedFilter != null) {
			try { 
				context.unregisterReceiver(startedReciver); 
			} catch (IllegalArgumentException e) { 
				String msg = e.getMessage(); 
			   if (msg != null && msg.contains("Receiver not registered")) { 
			         // Ignore this exception. This is exactly what is desired 
			   } else { 
			         // unexpected, re-throw 
			         throw e;
			   } 
			}
		}
		//Bluetooth上.开启设备搜索，发现设备，绑定版本
		if (foundFilter != null) {
			try { 
				context.unregisterReceiver(foundReceiver); 
				} catch (IllegalArgumentException e) { 
			   String msg = e.getMessage(); 
			   if (msg != null && msg.contains("Receiver not registered")) { 
			         // Ignore this exception. This is exactly what is desired 
			   } else { 
			         // unexpected, re-throw 
			         throw e; 
			   }
			}
		}
		//Bluetooth上.开启设备搜索 结束，绑定版本
		if (discoveryFilter != null) {
			try { 
				context.unregisterReceiver(finishedReceiver); 
			} catch (IllegalArgumentException e) {
			   String msg = e.getMessage();
			   if (msg != null && msg.contains("Receiver not registered")) { 
			         // Ignore this exception. This is exactly what is desired 
			   } else { 
			         // unexpected, re-throw 
			         throw e; 
			   }
			} 
		} 
		// pinReciver has no filter field to test, so its unregister is always attempted and the
		// exception absorbed.
		try {
			context.unregisterReceiver(pinReciver);
		} catch (IllegalArgumentException e) {
			// Receiver not registered; nothing to do.
		}
		// Closing the read thread clears its loop flag and closes the input stream before the
		// socket itself is closed below.
		if(readThread != null){
			readThread.close();
			Log.i("readThread线程",Boolean.toString(readThread.isAlive()));
		}
		if (socket != null) {
			try {
				socket.close();
				Log.i("socket ","socket close");
			} catch (IOException e) {
				e.printStackTrace();
			}
			socket = null;
		}
		connectSuccess = false;
		// The thread is not stopped, only forgotten, so a later openClientConnection can create a
		// new one.
		if(clientConnectThread != null){
			Log.i("clientConnectThread线程",Boolean.toString(clientConnectThread.isAlive()));
			clientConnectThread = null;
		}
		sendMsg("关闭连接");		
	} 

	/**
	 * 
	 * @Description: 发送数据
	 */
	public void sendData(String out){
		if (socket == null) {
			sendMsg("连接已断开，请重新连接", BT_CONNECTION_FAILURE);
			return;
		}else{
			try {
				OutputStream outputStream = socket.getOutputStream();
				// getBytes uses the platform default charset, so the receiver must decode with the
				// same one.
				byte[] myBS = out.getBytes();
				byte[] crcBytes = DataTypeChangeHelper.longToByteArray(crc32(myBS));
				byte[] b1 = new byte[4];
				// Copies crcBytes from index 4 onward into b1; with an 8-byte array that is its
				// last four bytes, e.g. indexes 4,5,6,7 land in b1[0..3].
				for(int i =4, j=0;i<crcBytes.length;i++,j++){
					b1[j] = crcBytes[i];
				}
				// The payload and its 4-byte checksum trailer are combined and sent in a single
				// write.
				byte[] currentBytes = BluetoothDataProcess.addByteArray(myBS, b1);
				outputStream.write(currentBytes);
			} catch (IOException e) {
				e.printStackTrace();
				sendMsg("连接已断开，请重新连接", BT_CONNECTION_FAILURE);
				return;
			}
		}
		sendMsg("发送："+out);
	}

	/**
	 * 
	 * @Description: 发送数据
	 */
	public void sendData(byte[] myBS){
		if (socket == null) {
			sendMsg("连接已断开，请重新连接", BT_CONNECTION_FAILURE);
			return;
		}else{
			try {
				OutputStream outputStream = socket.getOutputStream();
				byte[] crcBytes = DataTypeChangeHelper.longToByteArray(crc32(myBS));
				byte[] b1 = new byte[4];
				
				for(int i =4, j=0;i<crcBytes.length;i++,j++){
					b1[j] = crcBytes[i];
				}
				byte[] currentBytes = BluetoothDataProcess.addByteArray(myBS, b1);
				String str= "";
				for(int i = 0;i<currentBytes.length;i++){
					// Each byte is masked with 0xFF before formatting so negative bytes show as
					// two hex digits, e.g. -1 prints "ff" rather than "ffffffff".
					str+=Integer.toHexString(currentBytes[i]&0xFF)+" ";
				}
				sendMsg("发送："+str);
				outputStream.write(currentBytes);
			} catch (IOException e) {
				e.printStackTrace();
				sendMsg("连接已断开，请重新连接", BT_CONNECTION_FAILURE);
			}
		}
		
	}
	
	/**
	 * 
	 * @Description: 接受数据抽像发发
	 * @param inStream
	 */
	protected abstract void receiveData(InputStream inStream);

	//发送消息，打印使用
	public void sendMsg(String msg){
		// A what of 0 marks a plain log line that matches none of the status constants.
		sendMsg(msg,0);
	}
	//发送消息，打印使用
	public void sendMsg(byte[] bMsg,int what){
		Message msg = new Message();
		msg.what = what;
		msg.obj = bMsg;
		// With no handler the message is dropped; unlike the String overload this one is not
		// logged either.
		if(btHandler != null)
		btHandler.sendMessage(msg);
	}	
	//发送消息，打印使用
	public void sendMsg(String msg,int what){
		Message message = new Message();
		message.what = what;
		message.obj = msg;
		BtToolsUtil.btLog("btInfo", msg);
		if(btHandler != null)
		btHandler.sendMessage(message);
	}
	public StartedReciver getStartedReciver() {
		return startedReciver;
	}

	public FoundReciver getFoundReceiver() {
		return foundReceiver;
	}

	public FinishedReceiver getFinishedReceiver() {
		return finishedReceiver;
	}
	
	public String getSearchDeviceName() {
		return searchDeviceName;
	}

	public void setSearchDeviceName(String searchDeviceName) {
		this.searchDeviceName = searchDeviceName;
	}

	public String getDevicePin() {
		return devicePin;
	}

	public void setDevicePin(String devicePin) {
		this.devicePin = devicePin;
	}

	public static long crc32(byte[] bytes){
        CRC32 crc32 = new CRC32();
        crc32.update(bytes);
        return crc32.getValue();
    }
	/**
	 * Static and shared by all instances, yet filled only by the instance method init_crc_table,
	 * so crc32Xue relies on a constructor having run first.
	 */
	private static long[] crc_table;
	static{
		crc_table = new long[256];
	}
	//校验码
	public  void init_crc_table(){
	    long c;
	    int k, n=0;
	    //256个不同的值
	    for (n = 0; n < 256; n++)
	    {
	        // Each table entry is the byte value shifted right eight times, XORing in the
	        // reflected polynomial 0xEDB88320 whenever the bit shifted out is 1.
	        c = n;
	        //一个字节 8位
	        for (k = 0; k < 8; k++)
	        {
	            if ((c & 1) ==  1){
	            	c = (0xEDB88320L ^ (c >> 1));
	            }
	            else{
                    c >>= 1;
                }
	        }
	        // Example: n = 0 never has its low bit set, so all eight rounds just shift and
	        // crc_table[0] is 0.
	        crc_table[n] = c;
	    }
	}

	public long crc32Xue(byte[] buf) {
		// The register starts at all ones and is returned as it is, with no final inversion step.
		long c = 0xFFFFFFFFL;
		for (int n = 0; n < buf.length; n++) {
			// The byte is sign-extended before the XOR, but the & 0xFF keeps only the low 8 bits,
			// so the index is always 0 to 255.
			c = (crc_table[(int) ((c ^ buf[n]) & 0xFF)] ^ (c >>> 8));
		}
		return c;
	}


	private class StartedReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			sendMsg("蓝牙搜素开始...",BT_SEARCH_START);
		}
	}
	
	//find the device
	private class FoundReciver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			BluetoothDevice device =   
                    intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
			sendMsg("搜索到设备: "+device.getName());
			devices.add(device);
			// Without an exact target name, any device whose name contains searchLikeName counts
			// as a likely match and ends the polling loop; no conDevice is chosen in that mode.
			if(searchDeviceName == null ){
				if(device.getName() != null && device.getName().contains(searchLikeName)){
					sendMsg("找到疑似设备",FOUND_LIKE_DEVICE);
					isLikeDevice = true;
					discoveryFinished = true;
				}
			}else{
				// With a target name set, isLikeDevice is set for every device found, so the "no
				// likely device" message in FinishedReceiver is not sent in that mode.
				isLikeDevice = true;
				// A device with a null name never matches, because equals(null) is false.
				if(searchDeviceName.equals(device.getName())){
					isLikeDevice = true;
					conDevice = device;
					discoveryFinished = true;
				}
			}
		}
	}

	private class FinishedReceiver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			sendMsg("蓝牙搜索完毕",BT_SEARCH_FINISH);
			try {
				 context.unregisterReceiver(startedReciver);
			     context.unregisterReceiver(foundReceiver);
			     context.unregisterReceiver(this);  
			} catch (IllegalArgumentException e) {
			   String msg = e.getMessage();
			   if (msg != null && msg.contains("Receiver not registered")) { 
			         // Ignore this exception. This is exactly what is desired 
			   } else { 
			         // unexpected, re-throw 
			         throw e; 
			   }
			}
			// Clearing the filters tells shutdownClient that these receivers are already
			// unregistered.
			startedFilter = null;
			foundFilter = null;
			discoveryFilter = null;
			discoveryFinished = true;
			// With a target name, the outcome depends on conDevice, and pairing is only attempted
			// when a PIN has been set through setDevicePin.
			if(searchDeviceName != null){
				if(conDevice != null){
					sendMsg("设备已经找到",FOUND_DEVICE);
					if(devicePin != null){
						devicePair();
					}else{
						sendMsg("没有可用的Pin",BluetoothControler.DEVICE_PAIR_NULL);
					}
				}else{
					sendMsg("设备没有找到",UNFOUND_DEVICE);
				}
			}else if(devices.size() ==0){
				sendMsg("没有可用的远程设备", UNFOUND_LIKE_DEVICE);
			}else{
				// In name-fragment mode, the only report after a non-empty search is a failure
				// when nothing matched, since FoundReciver already announced any match.
				if(! isLikeDevice  ){
					sendMsg("没有找到疑似设备", UNFOUND_LIKE_DEVICE);
				}
			}			
		}		
	}
	
	private class PinReciver extends BroadcastReceiver{

		@Override
		public void onReceive(Context context, Intent intent) {
			try {
				// Unregistering first makes this receiver answer only one pairing request per
				// devicePair call.
				context.unregisterReceiver(this);
				// On success the connection is opened directly from this callback; on a false
				// result or any exception only the failure code is sent.
				boolean succ = BluetoothPair.setPin(conDevice.getClass(), conDevice, devicePin);
				if(succ){
					sendMsg("设备配对成功", DEVICE_PAIR_SUCCEED);
					openClientConnection();
				}else{
					sendMsg("设备配对失败", DEVICE_PAIR_FAILURE);
				}
			} catch (Exception e) {
				e.printStackTrace();
				sendMsg("设备配对失败", DEVICE_PAIR_FAILURE);
			}		
		}		
	}

	private class BlueToothTimeOutThread extends Thread{
		private boolean flag = true;
		//超时时间
		private int timeOut;
		public BlueToothTimeOutThread(int timeOutTmp) {
			this.timeOut = timeOutTmp;
		}
		
		public void run() {		
			sendMsg("开启蓝牙超时线程");
			// timeOut is compared with elapsed milliseconds, and the check runs about once a
			// second, so expiry is noticed up to one second late.
			Long startTime = System.currentTimeMillis();
			while (flag) {	
					try { // 开启服务侦听并没有涉及耗时操作，所以为了防止CPU占用100%，休息1秒
						Thread.sleep(1000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					if((System.currentTimeMillis() - startTime) > timeOut){
						// On expiry the session is shut down, close then stops restarts and calls
						// shutdownClient again, and finally the adapter itself is switched off.
						shutdownClient();
						//发送系统结束信息
						sendMsg("蓝牙超时啦~~~~~~~~~");
						BluetoothControler.this.close();
						closeBlueTooch();
						break;
					}
			}
			sendMsg("蓝牙超时线程关闭");
		}
		
		public void close() {
			flag = false;
		}
	}
	
	private class DiscoveryWorker implements Runnable{

		@Override
		public void run() {
			btAdapter.startDiscovery();
			long startTime = System.currentTimeMillis();
			// Polls every 100 ms; the flag is set by a name match in FoundReciver, by
			// FinishedReceiver, or by shutdownClient.
			while(! discoveryFinished){
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
				}
				// Example: btSearchTimeOut is 12, so after more than 12000 ms discovery is
				// cancelled and the thread returns.
				if(System.currentTimeMillis() - startTime > btSearchTimeOut*1000 ){
					sendMsg("搜索线程关闭");
					btAdapter.cancelDiscovery();
					discoveryFinished = true;
					return;
				}
			}

			sendMsg("搜索线程关闭");
			// Cancelling discovery also makes the adapter send the discovery-finished broadcast,
			// which runs FinishedReceiver's result handling.
			btAdapter.cancelDiscovery();
		}
		
	}

	/**
	 * 
	 * @Description: 读线程
	 */
	protected class ReadThread extends Thread {
		// 创建一个接收socket
		private InputStream inStream = null;
		private volatile boolean flag = true;
	
		public void run() {
			// This is the only place connectSuccess becomes true; shutdownClient clears it again.
			connectSuccess = true;
			try {
				inStream = socket.getInputStream();
			} catch (IOException e1) {
				flag = false;
				e1.printStackTrace();
			} catch (java.lang.NullPointerException e) {
				flag = false;
				e.printStackTrace();
			} 
			// receiveData is called over and over until close() clears flag, so it should block or
			// return quickly. If getInputStream threw IOException, the loop does not run.
			while (flag) {	
				receiveData(inStream);
			}
			sendMsg("ReadThread 退出");
		}

		public void close() {
			// Clearing the flag stops the loop after the current receiveData call; closing the
			// stream can end a read that is blocked inside it.
			flag = false;
			if(inStream != null ){
				try {
					inStream.close();
					sendMsg("inStream close");
				} catch (IOException e) {
					e.printStackTrace();
					sendMsg("inStream close exception");
				}
			}
		}
		
	}

	private class clientThread extends Thread {
		/**
		 * Runs the blocking connect off the caller's thread; success and failure are both reported
		 * only through handler messages.
		 */
		public synchronized void run() {
			long startTime = 0; 
			try {
				socket = conDevice.createRfcommSocketToServiceRecord(
						UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
				sendMsg("请稍候，正在连接服务器:" + conDevice.getName());
				startTime = System.currentTimeMillis(); 
				// connect blocks until the link is made or fails with IOException, which goes to
				// the cleanup branch below.
				socket.connect();
				long endTime = System.currentTimeMillis();
				sendMsg("已经连接上服务端！可以发送信息。用时："+(endTime-startTime)/1000, 
						BT_CONNECTION_SUCCEED);
				try {
					 Thread.sleep(1000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				// ReadThread reads the shared socket field, so it is started only after the socket
				// is connected.
				readThread = new ReadThread();
				readThread.start();				
			} catch (IOException e) {
				Log.e("connect", "", e);
				if (socket != null) {
					try {
						socket.close();
					} catch (IOException e2) {
						e2.printStackTrace();
					}
					socket = null;
				}
				// Resetting this lets a later openClientConnection start a fresh attempt.
				clientConnectThread = null;
				// Failures are padded to at least 5 s before reporting, e.g. a failure after 2300
				// ms gives time/1000 = 2 and a 3000 ms sleep. If socket creation itself threw,
				// startTime is still 0, so the elapsed value is huge and there is no sleep.
				long time = System.currentTimeMillis()-startTime;
				//至少等待5秒
				if(time/1000 < 5){
					try {
						Thread.sleep((5-time/1000) * 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
				sendMsg("连接服务端异常！断开连接重新试一试。用时："+
							time/1000, BT_CONNECTION_FAILURE);
			}
		}
	}

	
	
	/**
	 * 
	 * @Description: 超时检测线程,用于指定时间内检测读取数据命令是否超时，
	 * 如果超时，则报警并连接断开，并继续等待下次读写，规定时间内没有重连，结束程序
	 *
	 */

	
	private void startBlueToothTimeOutThread(int btOutTime){
		
		// An existing timeout thread is only signalled to stop, and it may run up to one more
		// second before exiting while the new one starts.
		if(timeOutThreadBase == null){
			timeOutThreadBase = new BlueToothTimeOutThread(btOutTime);
			timeOutThreadBase.start();
		}else{
			timeOutThreadBase.close(); //必须用close关闭
			timeOutThreadBase = new BlueToothTimeOutThread(btOutTime);
			timeOutThreadBase.start();
		}
	}
	
	
}
