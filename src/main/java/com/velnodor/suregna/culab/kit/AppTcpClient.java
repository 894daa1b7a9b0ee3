/*
 * Tracks whether one device, named by deviceCode, is online by asking a TCP server and reporting
 * each answer through a TcpClientCallback. start() runs one thread that connects once and then
 * loops: it sends a query line, reads the reply, and sleeps 20 seconds. start(Handler) instead
 * posts a runnable that starts a one-query TcpThread, and that thread posts the runnable again 30
 * seconds later. Both modes poll the volatile isCancel flag that cancel() sets. Every thread that
 * ends reports onError or onCancel and then onFinish, except a TcpThread whose query failed.
 * setDeviceCode and setCallback must come before either start, which throws otherwise.
 */
package com.velnodor.suregna.culab.kit;

import android.content.Context;
import android.os.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class AppTcpClient implements IAppTcpClient {
	/**
	 * Shared instance built by getInstance; only the Context passed on the first call is kept,
	 * because later calls return the existing object.
	 */
	private static AppTcpClient _instance;

	private Context context;
	/**
	 * Values stored in mState; start() launches a loop thread only from state_idle or
	 * state_finish, and the cancel and end-of-loop paths set state_finish.
	 */
	public static int state_idle = 0;
	public static int state_start = 1;
	public static int state_cancel = 2;
	public static int state_finish = 3;

	private int mState = state_idle;
	/**
	 * Volatile because cancel() writes it on the caller's thread while worker threads read it
	 * between steps; workers clear it again after reporting the cancel.
	 */
	private volatile boolean isCancel = false;

	private final String server = "tcp.server.example";
	private final int port = 18123;
	private TcpClientCallback callback;

	private String deviceCode;

	public TcpClientCallback getCallback() {
		return callback;
	}

	public void setCallback(TcpClientCallback callback) {
		this.callback = callback;
	}

	/**
	 * Loop launched by start(): it connects once, then repeats send, read and sleep on the same
	 * socket until isCancelled() is true. Codes passed to onError: 0 when the socket cannot be
	 * created, 1 when it is not connected, 2 when the streams fail.
	 */
	private class TcpClientThread extends Thread {

		@Override
		public void run() {
			Socket socket;
			try {
				socket = new Socket(server, port);
				// Stored in the outer field so that cancel() can close it; a read blocked on this
				// socket then ends with an IOException instead of waiting out the timeout.
				AppTcpClient.this.socket = socket;
				// A read waits at most 1000 ms; with no reply it throws SocketTimeoutException,
				// which the inner catch below swallows so the loop goes on.
				socket.setSoTimeout(1000);
			} catch (IOException e) {
				e.printStackTrace();
				callback.onError(deviceCode, 0);
				callback.onFinish(deviceCode);
				return;
			}

			if (socket.isConnected()) {
				// cancel() may have arrived during the connect; report it with code 2 and stop
				// before anything is sent.
				if (isCancelled()) {
					try {
						socket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					isCancel = false;
					callback.onCancel(deviceCode, 2);
					callback.onFinish(deviceCode);
					return;
				}
			} else {
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				callback.onError(deviceCode, 1);
				callback.onFinish(deviceCode);
				mState = state_finish;
				return;
			}
			try {
				OutputStream out = socket.getOutputStream();
				InputStream in = socket.getInputStream();
				callback.onStart(deviceCode);
				mState = state_start;
				while (!isCancelled()) {
					// The query is "do__", then the device code, then CRLF; for example, code ABC
					// gives "do__ABC\r\n".
					String strTx = "do__" + deviceCode + "\r\n";
					out.write(strTx.getBytes());
					out.flush();
					if (isCancelled()) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						callback.onCancel(deviceCode, 2);
						callback.onFinish(deviceCode);
						isCancel = false;
						mState = state_finish;
						return;
					}
					try {
						// Only one read of at most 128 bytes per round, so a reply longer than
						// that, or split across packets, is seen only in part.
						byte[] recBuff = new byte[128];
						int recLen = in.read(recBuff);
						if (recLen > 0) {
							byte[] rec = new byte[recLen];
							System.arraycopy(recBuff, 0, rec, 0, recLen);
							String strRx = new String(rec, "UTF-8");
							if (isCancelled()) {
								try {
									socket.close();
								} catch (IOException e) {
									e.printStackTrace();
								}
								callback.onCancel(deviceCode, 2);
								callback.onFinish(deviceCode);
								isCancel = false;
								mState = state_finish;
								return;
							}
							if (!strRx.isEmpty()) {
								// "ok" is checked first, so a reply containing both words counts
								// as online; a reply with neither word triggers no callback.
								if (strRx.contains("ok")) {
									setDeviceOnline(true);
									callback.onDeviceOnLine(deviceCode);
								} else if (strRx.contains("fail")) {
									setDeviceOnline(false);
									callback.onDeviceNotOnLine(deviceCode);
								}
							}
						}
					} catch (IOException e) {
						// read errors and timeouts are ignored, the next round retries
					}

					if (isCancelled()) {
						try {
							socket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						callback.onCancel(deviceCode, 2);
						callback.onFinish(deviceCode);
						isCancel = false;
						mState = state_finish;
						return;
					}
					try {
						// An interrupt only cuts this wait short; the loop carries on unless the
						// cancel flag is set.
						sleep(20000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}

				// Reached when the while condition sees the cancel flag, which is reported with
				// code 3 instead of the 2 used by the in-loop checks.
				try {
					socket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				callback.onCancel(deviceCode, 3);
				callback.onFinish(deviceCode);
				mState = state_finish;
				isCancel = false;
			} catch (IOException e) {
				e.printStackTrace();
				try {
					socket.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
				// A failure getting or writing the streams ends the loop with error code 2.
				callback.onError(deviceCode, 2);
				callback.onFinish(deviceCode);
				mState = state_finish;
			}
		}
	}

	public static AppTcpClient getInstance(Context context) {
		if (_instance == null) {
			synchronized (AppTcpClient.class) {
				_instance = new AppTcpClient(context);
			}
		}
		return _instance;
	}

	private AppTcpClient(Context context) {
		this.context = context;
	}

	@Override
	public void start() throws Exception {
		if (deviceCode == null || deviceCode.isEmpty()) {
			throw new Exception("Device code is null");
		}
		if (callback == null) {
			throw new Exception("TcpClientCallback is null");
		}
		if (mState == state_idle || mState == state_finish) {
			isCancel = false;
			new TcpClientThread().start();
		}
	}

	/**
	 * Handler that runs doTcpSendAndReceive in the per-query mode; set by start(Handler).
	 */
	Handler mHandler = null;
	/**
	 * Incremented by each start(Handler); every TcpThread records the value when it is created and
	 * reschedules only while the value is unchanged. For example, calling start(Handler) twice
	 * moves it from 1 to 2, so a thread created under 1 finishes its query but posts no further
	 * round.
	 */
	private volatile int pollGeneration = 0;

	public void start(Handler handler) throws Exception {
		// Removes any pending delayed round from an earlier start so that two polling chains do
		// not run side by side.
		if (mHandler != null) {
			mHandler.removeCallbacks(doTcpSendAndReceive);
		}

		if (deviceCode == null || deviceCode.isEmpty()) {
			throw new Exception("Device code is null");
		}
		if (callback == null) {
			throw new Exception("TcpClientCallback is null");
		}
		if (mState == state_idle || mState == state_finish) {
			isCancel = false;
		}
		mHandler = handler;
		pollGeneration++;

		handler.post(doTcpSendAndReceive);
	}

	/**
	 * Runs on mHandler but does no network work itself; it starts a TcpThread so the blocking
	 * socket calls stay off the handler's thread.
	 */
	Runnable doTcpSendAndReceive = new Runnable() {

		@Override
		public void run() {
			new TcpThread().start();
		}
	};

	private Socket socket = null;

	// One query per run; reschedules itself every 30 seconds until cancelled
	private class TcpThread extends Thread {
		private final int generation = pollGeneration;

		@Override
		public void run() {
			// Catches a cancel that arrived between posting and running, and ends the chain
			// without opening a socket.
			if (isCancelled()) {
				isCancel = false;
				callback.onCancel(deviceCode, 2);
				callback.onFinish(deviceCode);
				mState = state_finish;
				return;
			}
			Socket tcpSocket;
			try {
				// A local socket, not the socket field, so cancel() cannot close it; this thread
				// sees a cancel only at its flag checks.
				tcpSocket = new Socket(server, port);
				tcpSocket.setSoTimeout(1000);
			} catch (IOException e) {
				e.printStackTrace();
				// A connect failure reports error 0 and returns without rescheduling, so polling
				// stops until start(Handler) is called again.
				callback.onError(deviceCode, 0);
				callback.onFinish(deviceCode);
				return;
			}

			if (!tcpSocket.isConnected()) {
				try {
					tcpSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				callback.onError(deviceCode, 1);
				callback.onFinish(deviceCode);
				return;
			}

			try {
				OutputStream out = tcpSocket.getOutputStream();
				InputStream in = tcpSocket.getInputStream();

				// In this mode onStart fires on every round, not once per start.
				callback.onStart(deviceCode);

				String strTx = "do__" + deviceCode + "\r\n";
				out.write(strTx.getBytes());
				out.flush();

				if (isCancelled()) {
					try {
						tcpSocket.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					callback.onCancel(deviceCode, 2);
					callback.onFinish(deviceCode);
					isCancel = false;
					mState = state_finish;
					return;
				}

				byte[] recBuff = new byte[128];
				// Blocks for at most 1000 ms; a timeout or read failure goes to the catch below as
				// error 4.
				int recLen = in.read(recBuff);
				if (recLen > 0) {
					byte[] rec = new byte[recLen];
					System.arraycopy(recBuff, 0, rec, 0, recLen);
					String strRx = new String(rec, "UTF-8");
					if (isCancelled()) {
						try {
							tcpSocket.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
						callback.onCancel(deviceCode, 2);
						callback.onFinish(deviceCode);
						isCancel = false;
						mState = state_finish;
						return;
					}
					if (!strRx.isEmpty()) {
						if (strRx.contains("ok")) {
							setDeviceOnline(true);
							callback.onDeviceOnLine(deviceCode);
						} else if (strRx.contains("fail")) {
							setDeviceOnline(false);
							callback.onDeviceNotOnLine(deviceCode);
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// Unlike the connect failures, this path sends no onFinish and falls through to
				// the reschedule, so a timed-out round is tried again 30 seconds later.
				callback.onError(deviceCode, 4);
			}

			if (!tcpSocket.isClosed()) {
				try {
					tcpSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}

			if (!isCancelled()) {
				// Only the chain from the latest start(Handler) posts the next round.
				if (generation == pollGeneration)
					mHandler.postDelayed(doTcpSendAndReceive, 30 * 1000);
			} else {
				callback.onCancel(deviceCode, 2);
				callback.onFinish(deviceCode);
				isCancel = false;
				mState = state_finish;
			}
		}
	}

	@Override
	public void cancel() {
		// Only sets the flag, which running threads act on at their next check. Closing the socket
		// field ends the loop thread's blocking I/O; a TcpThread has its own socket and is not
		// affected.
		if (!isCancel) {
			isCancel = true;
		}

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Also removes the pending round from both the stored handler and the given one, so no new
	 * TcpThread starts; a thread already running still reports the cancel at its next check.
	 */
	public void cancel(Handler handler) {
		if (!isCancel) {
			isCancel = true;
		}

		if (mHandler != null) {
			mHandler.removeCallbacks(doTcpSendAndReceive);
		}
		handler.removeCallbacks(doTcpSendAndReceive);

		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// Cleared so that a later cancel does not close the same socket again.
			socket = null;
		}
	}

	@Override
	public boolean isCancelled() {
		return isCancel;
	}

	@Override
	public void setState(int state) {
		mState = state;
	}

	@Override
	public int getState() {
		return mState;
	}

	@Override
	public void setDeviceCode(String deviceCode) {
		this.deviceCode = deviceCode;
	}

	@Override
	public boolean isDeviceOnline() {
		return false;
	}

	@Override
	public void setDeviceOnline(boolean deviceOnline) {
	}
}
