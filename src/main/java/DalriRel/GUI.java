/*
 * Swing settings panel for a dynamic DNS updater, with fixed-position fields for the user,
 * password, hostname and interval, an enabled checkbox and an Update Now button. setSettings fills
 * the fields from a Properties object, and getSettings reads them back into a new one. The button
 * works only after setParent: it passes the current fields to the parent's setSettings and then
 * calls its testSettings by reflection.
 */
package DalriRel;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.lang.reflect.Method;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

public class GUI extends JPanel {
	private JLabel user_label = new JLabel();
	private JTextField user_field = new JTextField();
	private JPasswordField pass_field = new JPasswordField();
	private JLabel pass_label = new JLabel();
	private JLabel domain_label = new JLabel();
	private JTextField domain_field = new JTextField();
	private JTextField interval_field = new JTextField();
	private JLabel interval_label = new JLabel();
	private JButton test_btn = new JButton();

	/**
	 * Build errors from jbInit are printed and swallowed, so a partly built panel can still be
	 * returned.
	 */
	public GUI() {
		try {
			jbInit();
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Looked up by reflection, so any object with public setSettings(Properties) and
	 * testSettings() methods can be the parent. It stays null until setParent is called.
	 */
	Object parent = null;
	private JPanel settings_panel = new JPanel();
	private JCheckBox enabled_cb = new JCheckBox();

	public void setParent(Object parent) {
		this.parent = parent;
	}

	/**
	 * Both this panel and settings_panel use a null layout, so every child needs explicit bounds.
	 * Field bounds are relative to settings_panel, which sits at (8, 31).
	 */
	void jbInit() throws Exception {
		user_label.setFont(new Font("Arial", Font.PLAIN, 12));
		user_label.setText("No-IP Username (email) :");
		user_label.setBounds(new Rectangle(17, 16, 149, 29));
		this.setLayout(null);
		user_field.setBounds(new Rectangle(164, 18, 330, 22));
		pass_field.setBounds(new Rectangle(119, 49, 215, 22));
		pass_label.setBounds(new Rectangle(17, 47, 105, 29));
		pass_label.setText("No-IP Password :");
		pass_label.setFont(new Font("Arial", Font.PLAIN, 12));
		domain_label.setFont(new Font("Arial", Font.PLAIN, 12));
		domain_label.setText("No-IP Domain To Update :");
		domain_label.setBounds(new Rectangle(17, 77, 153, 29));
		domain_field.setBounds(new Rectangle(164, 79, 330, 22));
		interval_field.setBounds(new Rectangle(165, 110, 169, 22));
		interval_label.setBounds(new Rectangle(17, 108, 150, 29));
		interval_label.setText("Update Interval (minutes) :");
		interval_label.setFont(new Font("Arial", Font.PLAIN, 12));
		test_btn.setBounds(new Rectangle(204, 187, 123, 32));
		test_btn.setToolTipText("");
		test_btn.setText("Update Now");
		test_btn.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(ActionEvent e) {
				test_btn_actionPerformed(e);
			}
		});
		settings_panel.setBorder(BorderFactory.createEtchedBorder());
		settings_panel.setBounds(new Rectangle(8, 31, 526, 146));
		settings_panel.setLayout(null);
		enabled_cb.setText("Enabled");
		enabled_cb.setBounds(new Rectangle(5, 4, 100, 22));
		this.add(settings_panel, null);
		settings_panel.add(user_label, null);
		settings_panel.add(user_field, null);
		settings_panel.add(pass_label, null);
		settings_panel.add(interval_field, null);
		settings_panel.add(domain_field, null);
		settings_panel.add(domain_label, null);
		settings_panel.add(interval_label, null);
		settings_panel.add(pass_field, null);
		this.add(test_btn, null);
		this.add(enabled_cb, null);
	}

	/**
	 * An interval below 5 is raised to 5 and written back to the field, so "2" becomes "5" in both
	 * places. Text that is not an int is stored exactly as typed.
	 */
	public Properties getSettings() {
		Properties p = new Properties();
		p.put("enabled", enabled_cb.isSelected() + "");
		p.put("user", user_field.getText());
		p.put("pass", new String(pass_field.getPassword()));
		p.put("domain", domain_field.getText());
		try {
			int i = Integer.parseInt(interval_field.getText());
			if (i < 5) {
				i = 5;
			}
			interval_field.setText(i + "");
		}
		catch (Exception ex) {
		}
		p.put("interval", interval_field.getText());
		return p;
	}

	/**
	 * Each key must be present, because a missing "enabled" throws NullPointerException. Only
	 * "true", in any case, ticks the box.
	 */
	public void setSettings(Properties p) {
		enabled_cb.setSelected(p.getProperty("enabled").equalsIgnoreCase("true"));
		user_field.setText(p.getProperty("user"));
		pass_field.setText(p.getProperty("pass"));
		domain_field.setText(p.getProperty("domain"));
		interval_field.setText(p.getProperty("interval"));
	}

	/**
	 * The parent gets the on-screen values before testSettings runs. Every failure, including a
	 * null parent, is swallowed silently.
	 */
	void test_btn_actionPerformed(ActionEvent e) {
		Properties p = getSettings();
		try {
			Method setSettings = parent.getClass().getMethod("setSettings", new Class[] {Properties.class});
			setSettings.invoke(parent, new Object[] {p});
			Method testSettings = parent.getClass().getMethod("testSettings", null);
			testSettings.invoke(parent, null);
		}
		catch (Exception ex) {
		}
	}
}
