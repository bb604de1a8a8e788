/*
 * Runs a Bluetooth RFCOMM server and turns the fixed 9-byte packets that clients send into sensor,
 * event or touch callbacks on one listener. The constructor starts an accept thread at once, and
 * that thread starts a new reading thread for each client. All of these threads share the volatile
 * mRunning flag. stopServer clears the flag and closes the server socket, which ends the accept
 * loop. Each reading loop checks the flag only between packets. Listener callbacks run on the
 * reading threads, not on the caller's thread.
 */
package com.lorletix.bluetooth.inputreceiver;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.UUID;

public class InputForwarding {
	/**
	 * Packet types, taken from byte 0 of each packet; a packet with any other type byte is read
	 * and dropped.
	 */
	private static final byte COMMAND_TYPE_SENSOR = 0;
	private static final byte COMMAND_TYPE_TOUCH = 1;
	private static final byte COMMAND_TYPE_EVENT = 2;
	
	private static final String TAG = "BluetoothInputForwarding";
	
	private static InputForwarding sInputForwarding;
	
    private static final String NAME = "com.lorletix.bluetooth.Controller";
    /**
     * Clients must connect with this service UUID.
     */
    private static final UUID APP_UUID = UUID.fromString("003828c4-9e52-494d-9721-cb3e1e0bc514");

    /**
     * Volatile because the caller's thread writes it and the accept and reading threads read it.
     */
    private volatile boolean mRunning = false;
    
    private BluetoothAdapter mBluetoothAdapter;
    /**
     * Assigned on the accept thread but closed by stopServer on the caller's thread.
     */
    private BluetoothServerSocket mServerSocket;

    private InputForwardingListener mListener;
    
    /**
     * Creates the shared instance and starts listening right away.
     */
    public static void init(InputForwardingListener listener) {
    	sInputForwarding = new InputForwarding(listener);
    }
    
    public static void destroy() {    	
    	if( sInputForwarding != null ) {
    		sInputForwarding.stopServer();
    		sInputForwarding = null;
    	}
    }
    
    public InputForwarding(InputForwardingListener listener) {
    	mListener = listener;
    	
        startServer();
    }

	public void stopServer() {
		// Cleared before the socket is closed, so the loops that see it stop instead of starting
		// another accept or read.
		mRunning = false;
		// The server socket is created on a background thread and may not exist yet. That thread
		// then sees the cleared flag and closes the socket itself.
		if (mServerSocket == null) {
			return;
		}
		try {
			mServerSocket.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
    private void startServer() {
    	
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        mRunning = true;
        Thread socketThread = new Thread(new Runnable() {

			@Override
			public void run() {
				try {
					// Registers a service record under NAME and APP_UUID so clients can find this
					// server.
					mServerSocket = mBluetoothAdapter.listenUsingRfcommWithServiceRecord(NAME, APP_UUID);
					
					while(mRunning) {
						Log.v(TAG, "startServer() : wait for client");
						// Blocks until a client connects. When stopServer closes the socket, this
						// throws, and control goes to the catch.
						BluetoothSocket socket = mServerSocket.accept();
						
						// Returns at once because reading runs on its own thread, so more clients
						// can connect while one is being read.
						serverSide(socket);
					}
					
					// Reached only when an accept returns after mRunning has been cleared.
					mServerSocket.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			}});
        
        socketThread.start();
    }

    private void serverSide(final BluetoothSocket socket) {
    	
    	Thread serverThread = new Thread(new Runnable() {

			@Override
			public void run() {

				Log.v(TAG, "serverSide() : connected");
				InputStream is = null;

				try {
					is = socket.getInputStream();

					// Returns when the stream ends, when a read fails, or after a packet once
					// mRunning is false.
					updateFromStream(is);

				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if(is != null) {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			
			}});
    	serverThread.start();
	}

	protected void updateFromStream(InputStream is) {
        // Packet layout: byte 0 is the type and bytes 1 to 8 are a big-endian payload.
        byte buffer[] = new byte[9];
        
		while (mRunning) {
            try {

                // A read may return part of a packet, so reading goes on until all 9 bytes are in.
                int len = 0;
                while (len != -1 && len < buffer.length) {
                    int n = is.read(buffer, len, buffer.length - len);
                    // A result of -1 means end of stream, and any partial packet read so far is
                    // dropped.
                    len = n == -1 ? -1 : len + n;
                }
                if (len == -1) {
                    break;
                }
                
                byte type = buffer[0];
                if( type == COMMAND_TYPE_SENSOR ) {
                	// ByteBuffer reads big-endian by default, and each short is sign-extended, so
                	// bytes 0x01 0xF4 give 500 and 0xFF 0xFF give -1.
                	int rotX 	= ByteBuffer.wrap(buffer, 1, 2).getShort();
                	int rotY 	= ByteBuffer.wrap(buffer, 3, 2).getShort();
                	int rotZ 	= ByteBuffer.wrap(buffer, 5, 2).getShort();
                	int rotW 	= ByteBuffer.wrap(buffer, 7, 2).getShort();
                	mListener.onSensor(rotX, rotY, rotZ, rotW);
                } else if( type == COMMAND_TYPE_EVENT ) {
                	// The event is a 4-byte int in bytes 1 to 4; bytes 5 to 8 are ignored.
                	int evt	= ByteBuffer.wrap(buffer, 1, 4).getInt();
                	mListener.onEvent(evt);
                } else if( type == COMMAND_TYPE_TOUCH) {
                	int touchX = ByteBuffer.wrap(buffer, 1, 2).getShort();
                	int touchY = ByteBuffer.wrap(buffer, 3, 2).getShort();
                	// Touch values are sent multiplied by 1000, so 500 becomes 0.5f. The short
                	// range limits results to -32.768 to 32.767.
                	float x = touchX / 1000.0f;
                	float y = touchY / 1000.0f;
                	mListener.onTouch(x, y);
                }       
                
            } catch (IOException e) {
                e.printStackTrace();
                // A read error ends only this client's loop; the server keeps accepting.
                break;
            }
        }
	}
}
