/*
 * These tests check Start and its GUI panel against a loopback HTTP server that stands in for the
 * update service and records each request. The Start under test is pointed at that server through
 * the noip.url system property. Each test builds a Start, drives it through run, doUpdate, the
 * preferences panel or main, then checks the recorded requests, returned messages and stored
 * settings. Tests set startTime to zero to get past the wait between updates. JUnit makes a new
 * instance per test, so the requests list and answer start fresh each time.
 */
package DalriRel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/**
 * Drives Start and GUI as the host joins them, against an update service on localhost.
 */
public class StartTest {
	HttpServer server;
	/**
	 * Each entry is the raw query, a space, then the User-Agent header, so tests match the query
	 * by prefix and the agent by suffix.
	 */
	List<String> requests = new ArrayList<String>();
	/**
	 * Default body reports code 1 for the configured host, which doUpdate turns into "Success!".
	 */
	String answer = "home.example.com:1";

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, so parallel runs do not collide.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/dns", exchange -> {
			requests.add(exchange.getRequestURI().getRawQuery() + " " + exchange.getRequestHeaders().getFirst("User-Agent"));
			byte[] body = answer.getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// Set after start so the real bound port is known; tests later swap this URL and Start
		// follows it.
		System.setProperty("noip.url", "http://localhost:" + server.getAddress().getPort() + "/dns");
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	Start enabledStart() throws Exception {
		Start s = new Start();
		Properties p = s.getDefaults();
		p.put("enabled", "true");
		p.put("user", "me@example.com");
		p.put("pass", "secret");
		p.put("domain", "home.example.com");
		s.setSettings(p);
		return s;
	}

	Properties info(String ip) {
		Properties info = new Properties();
		info.put("server_ip", ip);
		return info;
	}

	@Test
	public void settingsHandOff() throws Exception {
		Start s = new Start();
		Properties p = s.getDefaults();
		// Copying into a TreeMap sorts the keys, so the string is stable whatever the Properties
		// hash order.
		assertEquals("{domain=, enabled=false, interval=60, pass=, user=, version=4.0.3}", new java.util.TreeMap<Object, Object>(p).toString());
		s.setSettings(p);
		// assertSame shows setSettings keeps the very object passed, not a copy.
		assertSame(p, s.getSettings());
		s.getPrefsPanel();
		p = s.getDefaults();
		p.put("user", "me@example.com");
		s.setSettings(p);
		Properties back = s.getSettings();
		assertEquals("me@example.com", back.getProperty("user"));
		assertEquals("4.0.3", back.getProperty("version"));
	}

	@Test
	public void prefsPanelShowsAndReadsBackSettings() throws Exception {
		Start s = enabledStart();
		GUI g = (GUI) s.getPrefsPanel();
		// The panel's own settings leave out version, which Start adds back when it reads them.
		assertEquals("{domain=home.example.com, enabled=true, interval=60, pass=secret, user=me@example.com}", new java.util.TreeMap<Object, Object>(g.getSettings()).toString());
		Properties p = g.getSettings();
		p.put("interval", "3");
		g.setSettings(p);
		// An interval of 3 is stored as 5, while the non-numeric value below is kept as typed.
		assertEquals("5", s.getSettings().getProperty("interval"));
		p.put("interval", "often");
		g.setSettings(p);
		assertEquals("often", s.getSettings().getProperty("interval"));
	}

	@Test
	public void updateNowSendsOnScreenValuesEvenWithinInterval() throws Exception {
		Start s = enabledStart();
		// This first update starts the interval, so the button press that follows falls inside it.
		s.doUpdate(info("192.0.2.1"));
		GUI g = (GUI) s.getPrefsPanel();
		Properties p = g.getSettings();
		p.put("domain", "work.example.com");
		g.setSettings(p);
		// The message dialog cannot open headless; the request is sent before it.
		g.test_btn_actionPerformed(null);
		assertEquals(2, requests.size());
		// %40 is the URL-encoded @ of the user name, and the hostname is the one typed on the
		// panel, not the saved one.
		assertTrue(requests.get(1), requests.get(1).startsWith("username=me%40example.com&password=secret&hostname=work.example.com "));
	}

	@Test
	public void scheduledRunUpdates() throws Exception {
		Start s = enabledStart();
		assertNull(s.run(info("192.0.2.1")));
		assertEquals(1, requests.size());
	}

	@Test
	public void runSkipsWhenDisabledOnActionWithinIntervalAndForUnchangedIp() throws Exception {
		Start s = enabledStart();
		s.settings.put("enabled", "false");
		s.run(info("192.0.2.1"));
		// Upper-case TRUE still counts as enabled, so the action run below is what stops this
		// send.
		s.settings.put("enabled", "TRUE");
		Properties action = info("192.0.2.1");
		action.put("action", "stop");
		s.run(action);
		assertEquals(0, requests.size());
		s.run(info("192.0.2.1"));
		s.run(info("192.0.2.2"));
		// Only the first of these two sends; the changed IP is held back because the interval has
		// not passed.
		assertEquals(1, requests.size());
		// Clearing startTime makes the interval look elapsed, yet the unchanged IP is still not
		// sent.
		s.startTime = 0;
		s.run(info("192.0.2.1"));
		assertEquals(1, requests.size());
		s.startTime = 0;
		s.run(info("192.0.2.2"));
		assertEquals(2, requests.size());
		// A refused update leaves the last IP, so the same IP is tried again after the interval.
		answer = "home.example.com:5";
		s.startTime = 0;
		s.run(info("192.0.2.3"));
		s.startTime = 0;
		s.run(info("192.0.2.3"));
		assertEquals(4, requests.size());
	}

	@Test
	public void updateSendsEncodedAccountAndReadsAnswer() throws Exception {
		Start s = enabledStart();
		s.settings.put("user", "a b&c");
		assertEquals("Success!", s.doUpdate(info("192.0.2.1")));
		assertTrue(requests.get(0), requests.get(0).startsWith("username=a+b%26c&password=secret&hostname=home.example.com "));
		assertTrue(requests.get(0), requests.get(0).endsWith("/4.0.3 plugin@updater.example"));
	}

	@Test
	public void answerCodesGiveTheirMessageAndInterval() throws Exception {
		String[][] cases = {
			{"1", "Success!", "60"},
			{"2", "Invalid hostname to update.  Stopping plugin...", "900000"},
			{"3", "Invalid username / password.  Stopping plugin...", "900000"},
			{"5", "Too frequent of updates.  Blocked for 1 hour.", "61"},
			{"6", "Account suspended due to violation : http://www.no-ip.com/legal/tos/  Stopping plugin...", "900000"},
			{"7", "Invalid IP.  Stopping plugin...", "900000"},
			{"8", "Disabled / Locked hostname.  Stopping plugin...", "900000"},
			{"9", "Host updated is configured as a web redirect and no update was performed.  Stopping plugin...", "900000"},
			{"10", "Group does not exist.  Stopping plugin...", "900000"},
			{"11", "Unknown Error!", "60"},
			{"13", "Update client support not available for supplied hostname or group.  Stopping plugin...", "900000"},
			{"14", "Hostname supplied does not have offline settings configured. Returned if sending offline=YES on a host that does not have any offline actions configured.  Stopping plugin...", "900000"},
			{"42", "Error : 42.  See http://www.no-ip.com/integrate/response/  Stopping plugin...", "900000"},
		};
		for (String[] c : cases) {
			Start s = enabledStart();
			// The other host comes first and the matching line differs in case and has a space
			// before the code, so the line is picked by hostname ignoring case and the code is
			// trimmed.
			answer = "other.example.com:2\nHOME.example.com: " + c[0] + "\n";
			assertEquals(c[0], c[1], s.doUpdate(info("192.0.2.1")));
			// Stopping codes store 900000, code 5 stores 61, and success or an unknown error keep
			// 60.
			assertEquals(c[0], c[2], s.settings.getProperty("interval"));
		}
	}

	/**
	 * Guards against the stalled connection below hanging the build.
	 */
	@Test(timeout = 50000)
	public void noMatchingLineOrFailedOrStalledConnection() throws Exception {
		Start s = enabledStart();
		answer = "other.example.com:1";
		assertEquals("Unknown Error!", s.doUpdate(info("192.0.2.1")));
		server.stop(0);
		s.startTime = 0;
		// With the server stopped the connection is refused, and the exception text is returned as
		// the message.
		assertTrue(s.doUpdate(info("192.0.2.1")).startsWith("java.net.ConnectException"));
		// A service that takes the connection and never answers.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			System.setProperty("noip.url", "http://localhost:" + silent.getLocalPort() + "/dns");
			s.startTime = 0;
			assertTrue(s.doUpdate(info("192.0.2.1")).startsWith("java.net.SocketTimeoutException"));
		}
		// The failed requests stop their timers, so none is left to interrupt this thread later.
		Thread.sleep(500);
		// Start$1 is Start's first anonymous class, the timer task named above.
		for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
			for (StackTraceElement frame : stack) {
				assertTrue(!frame.getClassName().equals("DalriRel.Start$1"));
			}
		}
	}

	@Test
	public void oneShotUpdate() throws Exception {
		Start.main(new String[0]);
		assertEquals(1, requests.size());
		// main runs with default, empty account fields and sends one request.
		assertTrue(requests.get(0), requests.get(0).startsWith("username=&password=&hostname= "));
	}
}
