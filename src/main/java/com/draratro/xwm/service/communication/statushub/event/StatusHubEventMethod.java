package com.draratro.xwm.service.communication.statushub.event;

/**
 * The methods of the StatusHub protocol, each with the prefix of its line, e.g. "Notify#".
 */
public enum StatusHubEventMethod {
	EXECUTE("Execute#"),
	REQUEST("Request#"),
	NOTIFY("Notify#"),
	READY("Ready#"),
	DISCONNECT("Disconnect#"),
	INSERT("Insert#"),
	DELETE("Delete#"),
	LISTEN("Listen#"),
	UNLISTEN("Unlisten#");

	private final String prefix;

	private StatusHubEventMethod(String prefix) {
		this.prefix = prefix;
	}

	public String prefix() {
		return prefix;
	}
}
