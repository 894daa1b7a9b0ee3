/*
 * Finds devices on the local network by UDP broadcast. scan sends a text command, waits for a
 * reply, parses it as JSON into a Device and reports it. The listener, which must be set first,
 * hears of the start, each find, each error and the end. stop sets a volatile flag that the loop
 * checks before each round, so another thread can end a scan early, and isScanning shows whether a
 * scan is running.
 */
package com.velnodor.suregna.culab.http;

import com.alibaba.fastjson.JSON;
import com.velnodor.suregna.culab.mode.Device;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

public class DeviceScanner {
	private OnDeviceScanListener onDeviceScanListener;
	private String cmdScan = "udp_device_scan";
	private volatile boolean isScanning=false;
	private volatile boolean isStop=false;
	public OnDeviceScanListener getOnDeviceScanListener() {
		return onDeviceScanListener;
	}

	public void setOnDeviceScanListener(OnDeviceScanListener onDeviceScanListener) {
		this.onDeviceScanListener = onDeviceScanListener;
	}
	public boolean isScanning(){
		return isScanning;
	}
	public void stop(){
		isStop=true;
	}
	/**
	 * Blocks the caller for up to loop rounds, each sending one packet and reading at most one
	 * reply, so with the 1000 ms timeout a silent network costs about one second per round.
	 */
	public void scan(int loop,String broadcastIp,int port) throws Throwable{
		if(onDeviceScanListener==null){
			throw new Throwable("onDeviceScanListener is null,please setOnDeviceScanListener first");
		}
		isScanning=true;
		isStop=false;
		getOnDeviceScanListener().onScanStart();
		DatagramSocket socket = null;

		try {
			socket = new DatagramSocket();
			socket.setBroadcast(true);
			socket.setSoTimeout(1000);
		} catch (Exception e) {
			e.printStackTrace();
			getOnDeviceScanListener().onScanError(e);
		}
		byte[] data = cmdScan.getBytes();
		byte[] recmsg = new byte[1024];

		for (int i = 0; i < loop; i++) {
			// If the socket could not be created the loop exits at once, so the listener gets the
			// error and then onScanFinish.
			if(isStop || socket==null)break;
			try {
				DatagramPacket packet = new DatagramPacket(data, data.length,
						InetAddress.getByName(broadcastIp), port);
				socket.send(packet);

				DatagramPacket packet2 = new DatagramPacket(recmsg,
						recmsg.length);
				socket.receive(packet2);
				byte[] recByte = packet2.getData();
				// Replies of ten bytes or fewer are dropped without any callback.
				if(recByte!=null && packet2.getLength()>10){
					String recStr = new String(recByte, 0, packet2.getLength());

					try {
						Device r = JSON.parseObject(recStr,Device.class);
						r.setIp(packet2.getAddress().getHostAddress());
						r.setPort(packet2.getPort());
						getOnDeviceScanListener().onScanFound(r);
					} catch (Exception e1) {
						getOnDeviceScanListener().onScanError(e1);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
				getOnDeviceScanListener().onScanError(e);
			}
		}
		// onScanFinish receives the current stop flag, so the listener can tell a stopped scan
		// from one that ran all its rounds.
		if(socket!=null)socket.close();
		getOnDeviceScanListener().onScanFinish(isStop);
		isScanning=false;
	} 
}
