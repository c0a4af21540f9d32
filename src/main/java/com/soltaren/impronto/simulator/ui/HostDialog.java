/*
 * Modal dialog for a host name, port and RMI name, preset from the constructor arguments. OK
 * closes the dialog only once the host resolves and the port parses; otherwise the problem is
 * shown in the title. Cancel closes it and marks the result empty, so getHostName returns null.
 */
package com.soltaren.impronto.simulator.ui;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.net.InetAddress;
import java.net.UnknownHostException;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

public class HostDialog extends JDialog {

	public HostDialog(Frame frame, String title, String host, int port, String name) {
		super(frame, title, true);
		this.port = port;
		Container content = getContentPane();
		JPanel panel = new JPanel();
		panel.setLayout(new GridLayout(3, 2));
		panel.add(new JLabel("Hostname:", SwingConstants.RIGHT));
		hostName = new JTextField(host);
		panel.add(hostName);
		panel.add(new JLabel("Port:", SwingConstants.RIGHT));
		portNumber = new JTextField(Integer.toString(port));
		panel.add(portNumber);
		rmiName = new JTextField(name);
		panel.add(new JLabel("RMI Name:", SwingConstants.RIGHT));
		panel.add(rmiName);
		content.add(panel);
		JPanel buttons = new JPanel();
		buttons.setLayout(new FlowLayout());
		JButton ok = new JButton("OK");
		ok.setMnemonic(KeyEvent.VK_O);
		ok.addActionListener(new OkListener(title));
		buttons.add(ok);
		JButton cancel = new JButton("Cancel");
		cancel.setMnemonic(KeyEvent.VK_C);
		cancel.addActionListener(new CancelListener(title));
		buttons.add(cancel);
		content.add(buttons, BorderLayout.SOUTH);
		content.validate();
		content.setVisible(true);
		pack();
	}

	class OkListener implements ActionListener {
		OkListener(String title) {
			this.title = title;
		}

		final String title;

		public void actionPerformed(ActionEvent e) {
			try {
				// Resolving the name is the host check and may perform a lookup. The parsed port
				// is discarded, since only its validity matters. Restoring the title clears an
				// earlier error message.
				address = InetAddress.getByName(hostName.getText());
				Integer.parseInt(portNumber.getText());
				setTitle(title);
				dispose();
			} catch (UnknownHostException e1) {
				setTitle("Unknown host");
			} catch (NumberFormatException e1) {
				setTitle("Port must be numeric");
			}
		}
	}

	class CancelListener implements ActionListener {
		CancelListener(String title) {
			this.title = title;
		}

		final String title;

		/**
		 * Typed field values are left as they are; getHostName returns null after cancelling.
		 */
		public void actionPerformed(ActionEvent e) {
			address = null;
			setTitle(title);
			dispose();
		}
	}

	String getRMIName() {
		return rmiName.getText();
	}

	/**
	 * Parses the field again, so text that failed OK's check and was left after Cancel throws
	 * NumberFormatException here.
	 */
	int getPort() {
		return Integer.parseInt(portNumber.getText());
	}

	/**
	 * A null result means the dialog was cancelled or never accepted.
	 */
	String getHostName() {
		return address == null ? null : hostName.getText();
	}

	private int port;
	private InetAddress address;
	private JTextField hostName;
	private JTextField portNumber;
	private JTextField rmiName;
}
