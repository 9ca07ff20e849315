/*
 * Holds the updater's settings and sends the update request to a dynamic DNS service, optionally
 * edited through a GUI panel. The settings Properties is shared state: setSettings replaces it,
 * getSettings refreshes it from the panel, and doUpdate reads it and may rewrite its interval. run
 * and testSettings both end in doUpdate, which is throttled by startTime and skips an address
 * already sent.
 */
package DalriRel;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Properties;

import javax.swing.JOptionPane;
import javax.swing.JPanel;

public class Start implements Serializable {
	Properties settings = new Properties();
	String version = "4.0.3";

	GUI g = null;

	/**
	 * setSettings keeps p itself, so the later server_ip lands in settings too. Because startTime
	 * is 0, the update is attempted at once.
	 */
	public static void main(String[] args) {
		Start s = new Start();
		s.g = new GUI();
		s.g.setVisible(true);

		Properties p = s.getDefaults();
		p.put("enabled", "true");
		p.put("user", "");
		p.put("pass", "");
		p.put("domain", "");
		p.put("interval", "60");
		try {
			s.setSettings(p);
			p.put("server_ip", "127.0.0.1");
			s.doUpdate(p);
		}
		catch (Exception ex) {
		}
	}

	public Properties getDefaults() {
		Properties p = new Properties();
		p.put("enabled", "false");
		p.put("user", "");
		p.put("pass", "");
		p.put("domain", "");
		p.put("interval", "60");
		p.put("version", version);
		return p;
	}

	public void setSettings(Properties p) throws Exception {
		settings = p;
		if (g != null) {
			g.setSettings(settings);
		}
	}

	/**
	 * With a panel attached, settings becomes a new object holding only the panel's keys plus
	 * version, so extra keys such as server_ip are lost.
	 */
	public Properties getSettings() {
		if (g != null) {
			settings = g.getSettings();
		}
		settings.put("version", version);
		return settings;
	}

	public JPanel getPrefsPanel() {
		if (g == null) {
			g = new GUI();
		}
		g.setParent(this);
		g.setSettings(settings);
		return g;
	}

	/**
	 * A missing enabled key throws NullPointerException. An update runs only when info has no
	 * action key, which the sentinel default detects.
	 */
	public Object run(Properties info) {
		if (!settings.getProperty("enabled").equalsIgnoreCase("true")) {
			return null;
		}
		if (info.getProperty("action", "<NOTFOUND>").equalsIgnoreCase("<NOTFOUND>")) {
			try {
				doUpdate(info);
			}
			catch (Exception ex) {
			}
		}
		return null;
	}

	long startTime = 0;
	String last_ip = "";

	/**
	 * Resetting both fields forces doUpdate past its time and same-address checks. Even "Success!"
	 * is shown in an error dialog.
	 */
	public void testSettings() {
		startTime = 0;
		last_ip = "";
		String error = doUpdate(settings);
		JOptionPane.showMessageDialog(null, error, "Alert", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * The result stays "Unknown Error!" when the call is throttled, the address is unchanged, or
	 * no response line matches. The interval is read from settings, not from arg.
	 */
	public String doUpdate(Properties arg) {
		String error = "Unknown Error!";
		Thread threadKiller = null;
		BufferedReader in = null;
		try {
			int interval = Integer.parseInt(settings.getProperty("interval"));
			if (interval < 5) {
				interval = 5;
			}
			// For example, 60 minutes is 3,600,000 ms. startTime is set before the request, so a
			// failed attempt still waits a full interval.
			if ((new Date().getTime() - startTime) > (interval * (60L * 1000))) {
				startTime = new Date().getTime();
				if (!arg.getProperty("server_ip", "<no_ip>").equalsIgnoreCase(last_ip)) {

					// interrupts the calling thread if the update is still running after a minute
					threadKiller = new Thread(new Runnable() {
						// Field initializers run while the Runnable is being built on the calling
						// thread, so this captures the doUpdate caller and not the timer thread.
						Thread thisThread = Thread.currentThread();

						public void run() {
							try {
								Thread.sleep(60000);
								thisThread.interrupt();
							}
							catch (Exception ex) {
							}
						}
					});
					threadKiller.start();

					// The noip.url system property can replace the base URL.
					URL noipURL = new URL(new StringBuffer(System.getProperty("noip.url", "https://dynupdate.no-ip.com/dns")).append("?username=").append(URLEncoder.encode(settings.getProperty("user"), "UTF-8")).append("&password=").append(URLEncoder.encode(settings.getProperty("pass"), "UTF-8")).append("&hostname=").append(URLEncoder.encode(settings.getProperty("domain"), "UTF-8")).toString());
					URLConnection conn = noipURL.openConnection();
					// The interrupt cannot end a blocked connect or read, so each of them is given
					// half of the minute.
					conn.setConnectTimeout(30000);
					conn.setReadTimeout(30000);
					conn.addRequestProperty("User-Agent", new StringBuffer("CrushFTPNoIPPlugin/").append(version).append(" plugin@updater.example").toString());
					in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
					String inputLine = "";
					while ((inputLine = in.readLine()) != null) {
						// Matching is case-insensitive on "hostname:". The status is the trimmed
						// text after the first colon, and a later match overwrites an earlier one.
						if (inputLine.toUpperCase().startsWith(settings.getProperty("domain").toUpperCase() + ":")) {
							String result = inputLine.substring(inputLine.indexOf(":") + 1).trim();
							if (result.equals("0") || result.equals("1")) {
								error = "Success!";
								last_ip = arg.getProperty("server_ip", "<no_ip>");
							}
							else if (result.equals("2")) {
								error = "Invalid hostname to update.  Stopping plugin...";
								// The interval is read as minutes, so 900000 postpones updates by
								// 900,000 minutes, in effect stopping them until the settings are
								// replaced.
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("3") || result.equals("4")) {
								error = "Invalid username / password.  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("5")) {
								error = "Too frequent of updates.  Blocked for 1 hour.";
								// Storing 61 minutes waits just past the one-hour block.
								settings.put("interval", (60 + 1) + "");
							}
							else if (result.equals("6")) {
								error = "Account suspended due to violation : http://www.no-ip.com/legal/tos/  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("7")) {
								error = "Invalid IP.  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("8")) {
								error = "Disabled / Locked hostname.  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("9")) {
								error = "Host updated is configured as a web redirect and no update was performed.  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("10")) {
								error = "Group does not exist.  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("11") || result.equals("12")) {
							}
							else if (result.equals("13")) {
								error = "Update client support not available for supplied hostname or group.  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else if (result.equals("14")) {
								error = "Hostname supplied does not have offline settings configured. Returned if sending offline=YES on a host that does not have any offline actions configured.  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
							else {
								error = "Error : " + result + ".  See http://www.no-ip.com/integrate/response/  Stopping plugin...";
								settings.put("interval", "" + (60 * 15 * 1000));
							}
						}
					}
					in.close();
					// Stops the timer so it cannot interrupt the caller later.
					threadKiller.interrupt();
				}
			}
		}
		catch (Exception ex) {
			error = ex.toString();
			// A failed request stops the timer and closes the reader too.
			if (threadKiller != null) {
				threadKiller.interrupt();
			}
			try {
				if (in != null) {
					in.close();
				}
			}
			catch (Exception e) {
			}
		}
		return error;
	}
}
