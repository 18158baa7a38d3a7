/*
 * Drives the WebSocket handler directly through a proxy session and plays the StatusHub side on a
 * loopback server socket. It checks each line the app writes to the hub and each JSON message the
 * handler sends back. Messages go out in order: an execute, an owner change through the REST API,
 * a read, a request, an unknown group, a panel group, another execute and the close. The proxy's
 * sendMessage feeds the received queue, which nextMessage drains. The user field links the test to
 * the cleanup, which deletes the account and drops the status table.
 */
package com.draratro.xwm.service.communication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.draratro.xwm.WebAppTestBase;
import com.draratro.xwm.service.communication.websocket.XwmWebSocketHandler;
import com.draratro.xwm.service.security.CustomUserDetails;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.UsernamePasswordAuthenticationToken;
import org.springframework.web.socket.CloseStatus;
import org.springframework.web.socket.TextMessage;
import org.springframework.web.socket.WebSocketSession;

import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * The WebSocket handler and CommunicationManager with a StatusHub peer on localhost:9500. The
 * user's switcher is set to 2, so that the status table "SWR2.KEYER" is the test's own.
 */
class CommunicationManagerTest extends WebAppTestBase {

	@Autowired
	private XwmWebSocketHandler handler;

	/**
	 * A blocking queue lets nextMessage wait for a notification the handler may send after
	 * handleMessage has already returned.
	 */
	private final BlockingQueue<String> received = new LinkedBlockingQueue<String>();
	/**
	 * Stays null until the test creates the account, so the cleanup only deletes an account that
	 * exists.
	 */
	private CustomUserDetails user;

	@AfterEach
	void dropStatusTableAndUser() {
		// Runs after every test, passing or failing, so the next run can create the table again;
		// IF EXISTS covers a test that failed before creating it.
		jdbcTemplate.execute("DROP TABLE IF EXISTS \"SWR2.KEYER\"");
		if (user != null) {
			accountDao.deleteAccount(user.getAccount().getId());
		}
	}

	/**
	 * Only getId, getPrincipal and sendMessage answer with real values; every other
	 * WebSocketSession method returns null from the handler.
	 */
	private WebSocketSession session(String id) {
		// The principal wraps the test's CustomUserDetails with no credentials, so the handler
		// sees this user as the session's owner.
		UsernamePasswordAuthenticationToken principal = new UsernamePasswordAuthenticationToken(user, null, user.getAuthorities());
		return (WebSocketSession) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { WebSocketSession.class },
				(proxy, method, args) -> switch (method.getName()) {
				case "getId" -> id;
				case "getPrincipal" -> principal;
				case "sendMessage" -> {
					// Only the text payload is kept; a message that is not a TextMessage would
					// fail this cast.
					received.add(((TextMessage) args[0]).getPayload());
					yield null;
				}
				default -> null;
				});
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> nextMessage() throws Exception {
		// poll gives null after ten seconds with nothing queued, and readValue then throws, so a
		// missing notification fails the test instead of hanging it.
		String message = received.poll(10, TimeUnit.SECONDS);
		return new ObjectMapper().readValue(message, Map.class);
	}

	@Test
	void readRequestAndExecuteGoThroughTheStatusHubAndNotificationsComeBack() throws Exception {
		// The columns me, key and param come back as rowIds and value, valid and range as values,
		// as the expected notifications show.
		jdbcTemplate.execute("CREATE TABLE \"SWR2.KEYER\" (me text, key text, param text, value text, valid boolean, range text)");
		jdbcTemplate.update("INSERT INTO \"SWR2.KEYER\" VALUES ('1', '1', 'clip', '10', true, '0-100'), ('1', '2', 'clip', '20', false, '0-100')");
		user = createUser("ws.user", "abc12345");

		// Backlog 1 on port 9500; accept waits at most ten seconds for the app's hub link.
		try (ServerSocket hubServer = new ServerSocket(9500, 1, InetAddress.getLoopbackAddress())) {
			hubServer.setSoTimeout(10000);
			Socket hub = hubServer.accept();
			// Bounds each readLine below, so a line the app never writes fails the test by
			// timeout.
			hub.setSoTimeout(10000);
			BufferedReader fromApp = new BufferedReader(new InputStreamReader(hub.getInputStream()));
			PrintWriter toApp = new PrintWriter(hub.getOutputStream(), true);

			WebSocketSession session = session("ws-1");
			handler.afterConnectionEstablished(session);
			// The owner is still the default switcher 1 here, so the execute goes to SWR1.KEYER.
			handler.handleMessage(session, new TextMessage("{\"method\":\"execute\",\"group\":\"KEYER\",\"rowIds\":{\"command\":\"AutoTrans\"}}"));
			assertEquals("Execute#SWR1.KEYER:AutoTrans", fromApp.readLine());

			// Moves this user to switcher 2 while the session stays open; every later message
			// addresses SWR2 without reconnecting.
			mvc.perform(json(post("/menu-setup/owner"), user, "{\"targetSwr\":2,\"targetPanel\":1}"));
			handler.handleMessage(session, new TextMessage("{\"method\":\"read\",\"group\":\"KEYER\",\"rowIds\":{\"key\":\"2\"}}"));
			assertEquals("Listen#SWR2.KEYER", fromApp.readLine());
			// The read notification only arrives after the hub answers Ready for the table it was
			// asked to listen on.
			toApp.println("Ready#SWR2.KEYER");
			// The row whose key is 2 comes back with valid as the boolean false, split into rowIds
			// and values.
			assertEquals(Map.of("method", "notify", "group", "KEYER", "rowIds", Map.of("me", "1", "key", "2", "param", "clip"),
					"values", Map.of("value", "20", "valid", false, "range", "0-100")), nextMessage());

			handler.handleMessage(session, new TextMessage("{\"method\":\"request\",\"group\":\"KEYER\","
					+ "\"rowIds\":{\"me\":\"1\",\"key\":\"1\",\"param\":\"clip\"},\"values\":{\"value\":\"55\"}}"));
			// Row ids are joined with dots in me.key.param order, then the column and value
			// follow: "1.1.clip:value:55".
			assertEquals("Request#SWR2.KEYER:1.1.clip:value:55", fromApp.readLine());
			toApp.println("Notify#SWR2.KEYER:1.1.clip:value:55");
			// The hub's Notify line becomes a notify carrying only the changed column.
			assertEquals(Map.of("method", "notify", "group", "KEYER", "rowIds", Map.of("me", "1", "key", "1", "param", "clip"),
					"values", Map.of("value", "55")), nextMessage());

			// The unknown group writes nothing to the hub: the next readLine gets the
			// SnapshotRecall line, not a line for NOPE.
			handler.handleMessage(session, new TextMessage("{\"method\":\"request\",\"group\":\"NOPE\",\"rowIds\":{},\"values\":{\"value\":\"1\"}}"));
			handler.handleMessage(session, new TextMessage("{\"method\":\"request\",\"group\":\"SnapshotRecall\","
					+ "\"rowIds\":{\"param\":\"recall\",\"reg_no\":\"3\"},\"values\":{\"value\":\"1\"}}"));
			// SnapshotRecall goes to the panel table PNL1, since the target panel stayed 1, with
			// row ids param and reg_no joined as "recall.3".
			assertEquals("Request#PNL1.SnapshotRecall:recall.3:value:1", fromApp.readLine());
			handler.handleMessage(session, new TextMessage("{\"method\":\"execute\",\"group\":\"KEYER\",\"rowIds\":{\"command\":\"Cut\"}}"));
			assertEquals("Execute#SWR2.KEYER:Cut", fromApp.readLine());

			// Closing the session makes the app stop listening on the table the read started.
			handler.afterConnectionClosed(session, CloseStatus.NORMAL);
			assertEquals("Unlisten#SWR2.KEYER", fromApp.readLine());
		}
	}
}
