// Stand-in for the file server that loads the plug-in: it does the host's part and no more.
// Run: java -Dnoip.url=http://localhost:PORT/dns -cp target/classes stubs/Host.java SERVER_IP [SECONDS]
import DalriRel.Start;
import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

public class Host {
	public static void main(String[] args) throws Exception {
		Start start = new Start();
		start.setSettings(start.getDefaults());
		SwingUtilities.invokeAndWait(() -> {
			JPanel panel = start.getPrefsPanel();
			// The panel's layout is null, so its size is the union of its components' bounds.
			Rectangle bounds = new Rectangle();
			for (Component c : panel.getComponents()) {
				bounds = bounds.union(c.getBounds());
			}
			panel.setPreferredSize(new Dimension(bounds.width + 8, bounds.height + 8));
			JButton save = new JButton("Save");
			save.addActionListener(e -> {
				Properties p = start.getSettings();
				System.out.println("Host stores: " + p);
				try {
					start.setSettings(p);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
			});
			JFrame frame = new JFrame("Plug-in preferences");
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.add(panel, BorderLayout.CENTER);
			frame.add(save, BorderLayout.SOUTH);
			frame.pack();
			frame.setVisible(true);
		});
		Properties info = new Properties();
		info.put("server_ip", args[0]);
		long seconds = args.length > 1 ? Long.parseLong(args[1]) : 60;
		new Timer().schedule(new TimerTask() {
			public void run() {
				System.out.println("Host calls run(info) with server_ip=" + args[0]);
				start.run(info);
			}
		}, 0, seconds * 1000);
	}
}
