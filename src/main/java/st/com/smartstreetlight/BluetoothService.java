/*
 * Runs one RFCOMM connection at a time on a daemon thread and passes its events to a Handler.
 * connect stops any earlier thread and reports STATE_CONNECTING. The new thread then connects,
 * reports STATE_CONNECTED, reads length-prefixed frames and posts each one as MESSAGE_READ; a
 * connect or read failure reports STATE_NONE if that thread is still the current one. write sends
 * through the current thread only while connected and posts MESSAGE_WRITE. The handler must be set
 * before connect, since setState uses it.
 */
package st.com.smartstreetlight;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

/**
 * Classic Bluetooth link to the gateway over RFCOMM (serial port profile). State changes, each
 * frame read and each frame written are reported to the handler last set.
 */
public class BluetoothService {

	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	// Connection states
	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	// Message types sent to the handler
	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_WRITE = 3;

	private Handler mHandler;
	private int mState = STATE_NONE;
	private ConnectedThread mConnectedThread;

	public BluetoothService(Handler handler) {
		mHandler = handler;
	}

	public synchronized void SetHandler(Handler handler) {
		mHandler = handler;
	}

	public synchronized int getState() {
		return mState;
	}

	private synchronized void setState(int state) {
		mState = state;
		// arg1 carries the new state; arg2 is unused and set to -1.
		mHandler.obtainMessage(MESSAGE_STATE_CHANGE, state, -1).sendToTarget();
	}

	public synchronized void connect(BluetoothDevice device) {
		// Closing the old socket makes the old thread's read fail. Its catch then sees that it is
		// no longer mConnectedThread and does not report STATE_NONE over the new attempt.
		stop();
		setState(STATE_CONNECTING);
		mConnectedThread = new ConnectedThread(device);
		mConnectedThread.start();
	}

	public synchronized void stop() {
		if (mConnectedThread != null) {
			mConnectedThread.cancel();
			mConnectedThread = null;
		}
	}

	/**
	 * Writes one frame; dropped when not connected.
	 */
	public void write(byte[] out) {
		// The thread is taken under the lock but written to outside it, so a slow write does not
		// block getState or connect.
		ConnectedThread connectedThread;
		synchronized (this) {
			if (mState != STATE_CONNECTED) {
				return;
			}
			connectedThread = mConnectedThread;
		}
		connectedThread.write(out);
	}

	private class ConnectedThread extends Thread {
		private final BluetoothDevice mDevice;
		private BluetoothSocket mSocket;
		private OutputStream mOutStream;

		ConnectedThread(BluetoothDevice device) {
			mDevice = device;
			// Made a daemon so that a blocked read does not keep the process alive.
			setDaemon(true);
		}

		@Override
		public void run() {
			try {
				mSocket = mDevice.createRfcommSocketToServiceRecord(SPP_UUID);
				mSocket.connect();
				DataInputStream inStream = new DataInputStream(mSocket.getInputStream());
				mOutStream = mSocket.getOutputStream();
				setState(STATE_CONNECTED);
				// Frames start with a six-byte header whose bytes 4 and 5 hold the frame's length,
				// low byte first.
				while (true) {
					byte[] header = new byte[6];
					inStream.readFully(header);
					// Math.max keeps the length at least 6, so a header claiming less gives a
					// frame that is only the header. Example: bytes 4 and 5 of 0x0A and 0x00 give
					// a length of 10, so four more bytes are read.
					int length = Math.max(6, (header[4] & 0xFF) | ((header[5] & 0xFF) << 8));
					byte[] frame = new byte[length];
					System.arraycopy(header, 0, frame, 0, 6);
					// readFully blocks until the whole frame arrives and throws at end of stream,
					// which ends the loop through the catch.
					inStream.readFully(frame, 6, length - 6);
					mHandler.obtainMessage(MESSAGE_READ, length, -1, frame).sendToTarget();
				}
			} catch (IOException e) {
				synchronized (BluetoothService.this) {
					// Only the current thread reports the drop; a thread cancelled by connect or
					// stop stays silent.
					if (mConnectedThread == this) {
						setState(STATE_NONE);
					}
				}
			}
		}

		void write(byte[] buffer) {
			try {
				mOutStream.write(buffer);
				mHandler.obtainMessage(MESSAGE_WRITE, -1, -1, buffer).sendToTarget();
			} catch (IOException e) {
				// A failed write closes the socket, which makes the reading loop fail and report
				// STATE_NONE.
				cancel();
			}
		}

		void cancel() {
			try {
				if (mSocket != null) {
					mSocket.close();
				}
			} catch (IOException e) {
			}
		}
	}
}
