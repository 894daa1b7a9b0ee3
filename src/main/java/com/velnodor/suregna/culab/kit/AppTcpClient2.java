/*
 * Asks the same server synchronously over one socket kept across calls. init() opens the socket,
 * the query methods send one line each and turn the reply into a TCP_ status code, and deInit()
 * closes it. Each call blocks for at most the 1000 ms read timeout. Without init(), or after
 * deInit(), the query methods return TCP_NULL.
 */
package com.velnodor.suregna.culab.kit;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AppTcpClient2 {
	private final String server = "tcp.server.example";
	private final int port = 18123;
	/**
	 * One connection shared by init, the queries and deInit; null means not initialised.
	 */
	private Socket socketTcp = null;

	public static final int TCP_NULL = 0;
	public static final int TCP_SEND_ERROR = 1;
	public static final int TCP_RECEIVE_ERROR = 2;
	public static final int TCP_SUCCESS = 3;
	public static final int TCP_DISCONNECT = 4;
	public static final int TCP_ONLINE = 5;
	public static final int TCP_NOT_ONLINE = 6;

	public boolean init() {
		// An existing socket is reused, so repeated init() calls open only one connection.
		if (null == socketTcp) {
			try {
				socketTcp = new Socket(server, port);
				socketTcp.setSoTimeout(1000);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
		}
		return true;
	}

	public void deInit() {
		if (null != socketTcp) {
			try {
				socketTcp.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Nulling it lets the next init() reconnect and makes the query methods return
			// TCP_NULL until then.
			socketTcp = null;
		}
	}

	/**
	 * Sends "ado__", the code and CRLF. Returns TCP_SUCCESS only when the reply contains "ok"; any
	 * other reply, an empty read or a timeout gives TCP_SEND_ERROR.
	 */
	public int sendDeviceNotOnline(String deviceCode) {
		int nRet = TCP_NULL;

		if (null == socketTcp)
			return nRet;

		if (socketTcp.isConnected()) {
			String strTx = "ado__" + deviceCode + "\r\n";
			try {
				OutputStream out = socketTcp.getOutputStream();
				InputStream in = socketTcp.getInputStream();

				out.write(strTx.getBytes());
				out.flush();

				byte[] recBuff = new byte[128];
				int recLen = in.read(recBuff);
				if (recLen > 0) {
					byte[] rec = new byte[recLen];
					System.arraycopy(recBuff, 0, rec, 0, recLen);
					String strRx = new String(rec, "UTF-8");
					if (strRx.contains("ok"))
						nRet = TCP_SUCCESS;
					else
						nRet = TCP_SEND_ERROR;
				} else
					nRet = TCP_SEND_ERROR;

				// The streams stay open: closing either one would close the socket that later
				// queries share. deInit() closes it.
			} catch (IOException e) {
				e.printStackTrace();
				nRet = TCP_SEND_ERROR;
			}
		} else {
			nRet = TCP_DISCONNECT;
		}
		return nRet;
	}

	// 设备连接状态
	public int getDeviceOnlineStatus(String deviceCode) {
		int nRet = TCP_NULL;

		if (null == socketTcp)
			return nRet;

		if (socketTcp.isConnected()) {
			// Preset to TCP_SUCCESS, so a reply with neither "ok" nor "fail", or no bytes at all,
			// returns TCP_SUCCESS rather than an online state.
			nRet = TCP_SUCCESS;
			String strTx = "do__" + deviceCode + "\r\n";
			try {
				OutputStream out = socketTcp.getOutputStream();
				InputStream in = socketTcp.getInputStream();

				out.write(strTx.getBytes());
				out.flush();

				byte[] recBuff = new byte[128];
				int recLen = in.read(recBuff);
				if (recLen > 0) {
					byte[] rec = new byte[recLen];
					System.arraycopy(recBuff, 0, rec, 0, recLen);
					String strRx = new String(rec, "UTF-8");
					if (!strRx.isEmpty()) {
						if (strRx.contains("ok")) {
							nRet = TCP_ONLINE;
						} else if (strRx.contains("fail")) {
							nRet = TCP_NOT_ONLINE;
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A write failure and a read timeout both end up here as TCP_SEND_ERROR.
				nRet = TCP_SEND_ERROR;
			}
		} else {
			nRet = TCP_DISCONNECT;
		}

		return nRet;
	}
}
