/*
 * Runs a background thread that holds a line-based TCP connection to a status hub on the local
 * machine, turns each received line into a StatusHubEvent and passes it to at most one registered
 * listener. In run, startConnection opens the socket and streams and fires the listener's connect
 * event, receiveCommand reads lines until the stream ends or fails, and endConnection closes
 * everything and fires disconnect. After each attempt, failed or ended, the thread waits one
 * second and tries again while running stays true. The send methods build prefixed,
 * colon-separated lines and write them through the shared writer, and a write failure also clears
 * connecting. stopRunning clears running and closes the socket so a blocked read returns.
 */
package com.draratro.xwm.service.communication.statushub;

import com.draratro.xwm.common.log.CustomLogger;
import com.draratro.xwm.common.log.LogMarkerId;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEvent;
import com.draratro.xwm.service.communication.statushub.event.StatusHubEventMethod;
import com.draratro.xwm.service.communication.statushub.event.StatusHubListener;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.EventObject;

/**
 * StatusHub Communicator
 * 
 * [Implemented Feature]
 *   1. Receive commands from StatusHub and read commands and Notify#.
 *   2. Register listener for received commands and notify commands from StatusHub.  
 *   3. Send Execute# and Request#. 
 *   4. Send Listen# and Unlisten#.
 */
public class StatusHubCommunicator extends Thread {

	/**
	 * One logger is shared by all instances.
	 */
	private static CustomLogger logger = new CustomLogger(StatusHubCommunicator.class);

	// Observer
	private StatusHubListener listener = null;
	
	// Command from StatusHub
	private volatile Socket socket = null;	// Socket
	/**
	 * The reader and writer are replaced on every successful connection and are never reset to
	 * null after a disconnect.
	 */
	private BufferedReader is = null;	// Input stream
	private BufferedWriter os = null;	// Output stream

	private static final String HOST_NAME = "localhost";	// Host name of StatusHub
	/**
	 * The connection always targets this fixed host and port.
	 */
	private static final int PORT_NUM = 9500;	// Port number of StatusHub
	
	/**
	 * Cleared only by stopRunning; both outer and inner loops check it.
	 */
	private volatile boolean running = false;
	/**
	 * Set true after each successful connect and cleared by a read or write failure, which ends
	 * the inner read loop.
	 */
	private volatile boolean connecting = false;
	/**
	 * Limits repeated warnings: after the first failed attempt in a streak it is set false, so
	 * later failures are silent until a connection succeeds and sets it back to true.
	 */
	private boolean showErrorMsg = true;
	
	@Override
	public void run(){
		logger.info(LogMarkerId.OUTPUT, "[run] Start thread (ID : " + this.getId() + ")");
		running = true;
		
		while(running) {
			// Each pass of the outer loop opens a new socket.
			if (startConnection()) {
				showErrorMsg = true;
				connecting = true;
				while(running && connecting) {
					StatusHubEvent readData = receiveCommand();
					if(readData != null) {
						logger.info(LogMarkerId.INPUT, "[run] Get message from StatusHub : " + readData.getTableName() + " : " + readData.getRowId());
						if(listener != null) {
							listener.getCommand(readData);
						}
					}
				}
				// Reached when the hub closes the stream, a read or write fails, or stopRunning is
				// called.
				endConnection();
				
			} else if(showErrorMsg) {
				logger.warn(LogMarkerId.OUTPUT, "[run] Failed to start communication with StatusHub");
			}
			
			// The one-second wait also follows a normal disconnect, so a reconnect never happens
			// sooner than this.
			if(running){
				if(showErrorMsg){
					logger.warn(LogMarkerId.OUTPUT, "[run] Retry to start communication with StatusHub...");
					showErrorMsg = false;
				}
				try {
					sleep(1000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
		
		logger.info(LogMarkerId.OUTPUT, "[run] End thread (ID : " + this.getId() + ")");
	}
	
	/**
	 * Stop running
	 */
	public void stopRunning(){
		logger.info(LogMarkerId.INPUT, "[stopRunning] Stop running");
		running = false;
		// Closing the socket makes a readLine blocked in the run thread throw, so receiveCommand
		// clears connecting and the loop can see that running is false.
		if(socket != null && !(socket.isClosed())){
			try {
				socket.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	private StatusHubEvent receiveCommand() {
		try {	
			String line;
			// readLine returns null at end of stream, which means the hub closed the connection. A
			// line that cannot be parsed also yields null here, but the connection stays open.
			if ((line = is.readLine()) != null) {
				logger.info(LogMarkerId.INPUT, "[receiveCommand] Receive : " + line);
				return parseStatusHubCommand(line);
			} else {
				logger.warn(LogMarkerId.INPUT, "[receiveCommand] Receive null");
				connecting = false;
			}
		} catch (Exception e) {
			logger.warn(LogMarkerId.INPUT, "[receiveCommand] Failed to receive command");
			connecting = false;
			e.printStackTrace();
		}	
		return null;
	}
	
	private StatusHubEvent parseStatusHubCommand(String command) {
		logger.info(LogMarkerId.INPUT, "[parseStatusHubCommand] Parse command : " + command);
		if(command != null){
			// Prefixes are tested in this order and the first match wins. A line matching none of
			// them is dropped.
			if(command.startsWith(StatusHubEventMethod.NOTIFY.prefix())) {
				String msg = command.substring(StatusHubEventMethod.NOTIFY.prefix().length());
				// With limit 4, any colons after the third are kept in the value. For example,
				// after the prefix "t:5::a:b" splits into "t", "5", "", "a:b", so the column
				// becomes "value" and the value becomes "a:b".
				String[] token = msg.split(":", 4);
				if(token.length >= 4) {
					String columnName;
					if(token[2].isEmpty()){
						columnName = "value";	 
					} else {
						columnName = token[2];
					}
					return new StatusHubEvent(this, StatusHubEventMethod.NOTIFY, token[0], token[1], columnName, token[3]);
				} else {
					logger.warn(LogMarkerId.INPUT, "[parseStatusHubCommand] Illegal format : " + msg);
				}
			}
			else if(command.startsWith(StatusHubEventMethod.READY.prefix())) {
				String msg = command.substring(StatusHubEventMethod.READY.prefix().length());
				String[] token = msg.split(":", 4);
				// The payload must contain no colon at all: "tbl" passes, while "tbl:" splits into
				// two tokens and is rejected.
				if(token.length == 1) {
					return new StatusHubEvent(this, StatusHubEventMethod.READY, token[0], null, null, null);
				} else {
					logger.warn(LogMarkerId.INPUT, "[parseStatusHubCommand] Illegal format : " + msg);
				}
			}
			else if(command.startsWith(StatusHubEventMethod.DISCONNECT.prefix())) {
				String msg = command.substring(StatusHubEventMethod.DISCONNECT.prefix().length());
				String[] token = msg.split(":", 4);
				if(token.length == 1) {
					return new StatusHubEvent(this, StatusHubEventMethod.DISCONNECT, token[0], null, null, null);
				} else {
					logger.warn(LogMarkerId.INPUT, "[parseStatusHubCommand] Illegal format : " + msg);
				}
			}
			else if(command.startsWith(StatusHubEventMethod.INSERT.prefix())) {
				String msg = command.substring(StatusHubEventMethod.INSERT.prefix().length());
				String[] token = msg.split(":", 4);
				// Only the table and row fields are used; any further fields are ignored.
				if(token.length >= 2) {
					return new StatusHubEvent(this, StatusHubEventMethod.INSERT, token[0], token[1], null, null);
				} else {
					logger.warn(LogMarkerId.INPUT, "[parseStatusHubCommand] Illegal format : " + msg);
				}
			}
			else if(command.startsWith(StatusHubEventMethod.DELETE.prefix())) {
				String msg = command.substring(StatusHubEventMethod.DELETE.prefix().length());
				String[] token = msg.split(":", 4);
				if(token.length >= 2) {
					return new StatusHubEvent(this, StatusHubEventMethod.DELETE, token[0], token[1], null, null);
				} else {
					logger.warn(LogMarkerId.INPUT, "[parseStatusHubCommand] Illegal format : " + msg);
				}
			}
		}
		
		return null;
	}
	

	/**
	 * Register listener
	 * 
	 * @param listener listener
	 */
	public void addStatusHubListener(StatusHubListener listener) {
		logger.debug(LogMarkerId.INFO, "[addStatusHubListener] Add listener");
		// Replaces any listener already registered.
		this.listener = listener;
	}
	
	/**
	 * Remove listener
	 * 
	 * @param listener listener
	 */
	public void removeStatusHubListener(StatusHubListener listener) {
		logger.debug(LogMarkerId.INFO, "[removeStatusHubListener] Remove listener");
		// Clears the listener whatever argument is passed.
		this.listener = null;
	}
	
	/**
	 * Send message to register status hub
	 * 	 
	 * @param tableName table id with listening status
	 * @return true: success / false:failed
	 */
	public boolean sendListenMessage(String tableName) {
		return sendMessage(StatusHubEventMethod.LISTEN.prefix() + tableName);
	}
	
	/**
	 * Send unregister message to status hub
	 * 
	 * @param tableName table name for listen status
	 * @return true: success / false:failed
	 */
	public boolean sendUnlistenMessage(String tableName) {
		return sendMessage(StatusHubEventMethod.UNLISTEN.prefix() + tableName);
	}
	
	/**
	 * Send Request# message
	 * 
	 * @param table table name in database
	 * @param rowId id of target row
	 * @param columnName column name
	 * @param value value of column
	 */
	public void sendRequestMessage(String table, String rowId, String columnName, String value) {
		// A failed send is only logged; the caller receives no result.
		String message = StatusHubEventMethod.REQUEST.prefix() + table + ":" + rowId + ":" + columnName + ":" + value;
		if(!sendMessage(message)){
			logger.warn(LogMarkerId.OUTPUT, "[sendRequestMessage] Failed to send Request# message");
		}
	}
	
	/**
	 * Send Execute# message
	 * 
	 * @param table table name in database
	 * @param command command
	 */
	public void sendExecuteMessage(String table, String command) {
		String message = StatusHubEventMethod.EXECUTE.prefix() + table + ":" + command;
		if(!sendMessage(message)){
			logger.warn(LogMarkerId.OUTPUT, "[sendExecuteMessage] Failed to send Execute# message");
		}
	}
	
	/**
	 * Send message to status hub
	 * 
	 * @param message message for send
	 * @return true: success / false:failed
	 */
	public boolean sendMessage(String message) {
		try{
			// This holds before the first connection. After a disconnect the old writer is still
			// set, so the write throws and the method returns false through the catch block.
			if(socket == null || os == null) {
				logger.warn(LogMarkerId.OUTPUT, "[sendCommand] socket is null");
			} else {
				logger.info(LogMarkerId.OUTPUT, "[sendCommand] Send message : " + message);
				os.write(message);
				os.newLine();
				os.flush();
				return true;
			}
		}catch(Exception e){
			logger.warn(LogMarkerId.OUTPUT, "[sendCommand] Failed to send message");
			// Ends the reader loop once its current read returns, which leads to a reconnect.
			connecting = false;
			e.printStackTrace();			
		}
		return false;
	}
		
	private boolean endConnection() {
		boolean ret = true;
		try{
			logger.info(LogMarkerId.OUTPUT, "[endConnection] End communication with StatusHub");
			// If one close throws, the remaining closes are skipped, but the listener's disconnect
			// event is still fired.
			os.close();
            is.close();
            socket.close();
		}catch(Exception e){
			logger.warn(LogMarkerId.OUTPUT, "[endConnection] Failed to end communication with StatusHub");
			e.printStackTrace();	
			ret = false;
		}
		if(listener != null){
			listener.disconnect(new EventObject(this));
		}
		
		return ret;
	}
	
	private boolean startConnection() {
		try {
			socket = new Socket();
			// The connect attempt waits up to 30 seconds before failing.
			socket.connect(new InetSocketAddress(HOST_NAME, PORT_NUM), 30000);
			os = new BufferedWriter(new OutputStreamWriter(socket.getOutputStream()));
			is = new BufferedReader(new InputStreamReader(socket.getInputStream()));
			
			if(listener != null){
				// The connect event is fired on this thread after the streams exist, so the
				// listener can send messages from within it.
				listener.connect(new EventObject(this));
			}
			
			logger.info(LogMarkerId.OUTPUT, "[startConnection] Start communication with StatusHub");
		} catch (Exception e) {
			if(showErrorMsg){
				logger.warn(LogMarkerId.OUTPUT, "[startConnection] Failed to start communication with StatusHub");
			}
			return false;
		}
		
		return true;
	}
}
