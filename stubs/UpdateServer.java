// Stand-in for the dynamic-DNS update service, so the plug-in can be tried on this machine.
// Run: java stubs/UpdateServer.java PORT USER:PASSWORD:HOST[,HOST...]...
// Answers GET /dns?username=&password=&hostname= with one line per hostname, <hostname>:<code>:
// 4 unknown user, 3 wrong password, 2 hostname not in the account, 1 updated to the caller's
// address, 0 already at that address.
import com.sun.net.httpserver.HttpServer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public class UpdateServer {
	public static void main(String[] args) throws Exception {
		Map<String, String[]> accounts = new HashMap<>();
		for (int i = 1; i < args.length; i++) {
			String[] account = args[i].split(":", 3);
			accounts.put(account[0], account);
		}
		Map<String, String> ips = new HashMap<>();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/dns", exchange -> {
			Map<String, String> query = new HashMap<>();
			String raw = exchange.getRequestURI().getRawQuery();
			for (String pair : (raw == null ? "" : raw).split("&")) {
				String[] kv = pair.split("=", 2);
				query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], "UTF-8") : "");
			}
			String user = query.getOrDefault("username", "");
			String[] account = accounts.get(user);
			String ip = exchange.getRemoteAddress().getAddress().getHostAddress();
			StringBuffer answer = new StringBuffer();
			for (String host : query.getOrDefault("hostname", "").split(",")) {
				int code;
				if (account == null) {
					code = 4;
				}
				else if (!account[1].equals(query.get("password"))) {
					code = 3;
				}
				else if (!Arrays.asList(account[2].split(",")).contains(host)) {
					code = 2;
				}
				else {
					code = ip.equals(ips.put(host, ip)) ? 0 : 1;
				}
				answer.append(host).append(":").append(code).append("\n");
			}
			System.out.println("GET /dns username=" + user + " hostname=" + query.get("hostname") + " from " + ip + " -> " + answer.toString().trim().replace("\n", " "));
			byte[] body = answer.toString().getBytes("UTF-8");
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		System.out.println("Update service stand-in on http://localhost:" + args[0] + "/dns");
	}
}
