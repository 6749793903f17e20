package com.melbedor.desktop.gui.popup;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Font;
import java.awt.Point;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * System message popup. It may come before the skin and the language are loaded, so it uses
 * neither. A fatal message ends the program when it closes.
 */
public class BxMessagePopup extends BxDefaultPopup {

	private boolean _fatal;

	public BxMessagePopup(String message, Point location) {
		super(null, _defSize, location);
		createGUI(message);
		addWindowListener(new WindowAdapter() {
			public void windowClosed(WindowEvent we) {
				if (_fatal)
					System.exit(1);
			}
		});
		showPopup();
	}

	private void createGUI(String message) {
		JPanel pnlMain = new JPanel(new BorderLayout());
		pnlMain.setBorder(new CompoundBorder(new LineBorder(Color.GRAY), new EmptyBorder(5, 5, 5, 5)));

		JTextArea txtMessage = new JTextArea(message);
		txtMessage.setEditable(false);
		txtMessage.setLineWrap(true);
		txtMessage.setWrapStyleWord(true);
		txtMessage.setOpaque(false);
		txtMessage.setFont(new Font("SansSerif", Font.PLAIN, 11));
		pnlMain.add(txtMessage, BorderLayout.CENTER);

		setContentPane(pnlMain);
	}

	/**
	 * @param fatal true if the program ends when this popup closes
	 */
	public void setFatal(boolean fatal) {
		_fatal = fatal;
	}
}
