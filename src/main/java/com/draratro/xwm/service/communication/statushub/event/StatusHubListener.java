package com.draratro.xwm.service.communication.statushub.event;

import java.util.EventObject;

/**
 * Observer of StatusHubCommunicator: the messages from the hub, and the link made or lost.
 */
public interface StatusHubListener {

	void getCommand(StatusHubEvent event);

	void connect(EventObject event);

	void disconnect(EventObject event);
}
