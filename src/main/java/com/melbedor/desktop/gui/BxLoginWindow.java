/*
 * Shows the login frame as a lazily created single instance: init builds and displays it,
 * getInstance returns it (null before init), and showWindow brings it back. The saved login and
 * password from the configuration prefill the fields. The remember checkbox decides whether the
 * submit button writes the typed values back or clears them before the frame is disposed. getLogin
 * and getPassword hand out the typed values and wipe the fields afterwards unless remember is
 * ticked. The closed flag is only stored here; callers set and read it.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BxLoginWindow extends JFrame  implements BxRepaintable
{
	private final Dimension _def_size = new Dimension(220, 170);
	private final Dimension _def_txtsize = new Dimension(90, 20);

	private JTextField		_txtLogin;
	private JPasswordField	_txtPassword;
	private BxBackgroundCheckbox _chbRemember;

	private boolean _closed = false;

	private String _login;
	private String _password;

	/**
	 * Set once by init and never reset here.
	 */
	private static BxLoginWindow _instance = null;


	public static void init()
	{
		if(_instance == null)
			_instance = new BxLoginWindow();
	}

	public static BxLoginWindow getInstance()
	{
		return _instance;
	}

	public static boolean isCreated()
	{
		return _instance != null;
	}

	
	/**
	 * Does nothing before init; otherwise clears the closed flag, shows the frame and restores it
	 * from minimised.
	 */
	public static void showWindow()
	{
		if(_instance != null)
		{
			_instance.setClosed(false);
			_instance.setVisible(true);
			_instance.setState(NORMAL);
		}
	}

	private BxLoginWindow()
	{
		// Missing settings become empty strings, so the equals checks in createGUI cannot hit
		// null.
		if ((_login = BxConfigManager.getStringValue("UserLogin")) == null)
			_login = "";
		if ((_password = BxConfigManager.getStringValue("UserPassword")) == null)
			_password = "";
	
		//set decorations
		setTitle(BxLanguage.getInstance().getValue("LFCaption"));
		setIconImage(new ImageIcon(BxConfigManager.getStringValue("iconFileName")).getImage());
		setResizable(false);
		// Closing disposes the frame but keeps _instance, so showWindow can display it again.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		setLocationRelativeTo(null);

		createGUI();

		setVisible(true);
		pack();
	}

	private void createGUI()
	{
		BxSkin bxSkin = BxSkin.getInstance();
		Color foreColor = bxSkin.getColor("sysFontColor");

		GridBagConstraints c = new GridBagConstraints();
	    BxBackgroundPanel panelMain = new BxBackgroundPanel("logFormBackground");
		
		panelMain.setBorder(new EmptyBorder(10, 20, 10, 20));
		// Row 0 holds the login label and field, row 1 the password label and field, row 2 the
		// remember checkbox across both columns, and row 3 register on the left and submit on the
		// right. The shared constraints carry fill, anchor and span between rows until reassigned.
		panelMain.setLayout(new GridBagLayout());

		panelMain.setOpaque(false);

//label 1
		_txtLogin = new JTextField();
		_txtLogin.setBorder(new LineBorder(bxSkin.getColor("logFormTxtLoginBorder"), 1));
		_txtLogin.setBackground(bxSkin.getColor("logFormTxtLoginBgcolor"));		
		_txtLogin.setPreferredSize(_def_txtsize);		
		_txtLogin.setMinimumSize(_txtLogin.getPreferredSize());		
		_txtLogin.setMaximumSize(_txtLogin.getPreferredSize());
		_txtLogin.setText(_login);

		c.gridx = 0;
		c.gridy = 0;
		c.weightx = 0.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(5, 0, 5, 0);

		panelMain.add(new BxBackgroundLabel("LFLoginField", "sysFontColor", new Dimension(70, 20)), c);

		c.gridx = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panelMain.add(_txtLogin, c);

//label 2
		_txtPassword = new JPasswordField();
		_txtPassword.setBorder(new LineBorder(bxSkin.getColor("logFormTxtPasswordBorder"), 1));
		_txtPassword.setBackground(bxSkin.getColor("logFormTxtPasswordBgcolor"));		
		_txtPassword.setPreferredSize(_def_txtsize);		
		_txtPassword.setMinimumSize(_txtPassword.getPreferredSize());		
		_txtPassword.setMaximumSize(_txtPassword.getPreferredSize());
		_txtPassword.setText(_password);

		c.gridx = 0;
		c.gridy = 1;
		c.weightx = 0.0;
		// The login field left fill at HORIZONTAL, so it is reset for the label.
		c.fill = GridBagConstraints.NONE;
		panelMain.add(new BxBackgroundLabel("LFPasswordField", "sysFontColor", new Dimension(70, 20)), c);

		c.gridx = 1;
		c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		panelMain.add(_txtPassword, c);

//checkbox
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 2;
		c.fill = GridBagConstraints.NONE;

		_chbRemember = new BxBackgroundCheckbox("LFRememberPassword", "logFormChbRememberUp", 
			"logFormChbRememberHover", "logFormChbRememberPressed", new Dimension(140, 20));
		_chbRemember.setOpaque(false);
		_chbRemember.setForeground(foreColor);
		_chbRemember.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					// While the box is ticked the password field is locked, so its current text is
					// what gets saved and returned.
					if (_chbRemember.isSelected())
						_txtPassword.setEnabled(false);
					else
						_txtPassword.setEnabled(true);						
				}
			}
		);

		// Remember starts ticked only when both a login and a password were saved.
		if (!_login.equals("") && !_password.equals(""))
		{
			_chbRemember.setSelected(true);
			_txtPassword.setEnabled(false);
		}
		else
		{
			_chbRemember.setSelected(false);
			_txtPassword.setEnabled(true);
		}

		panelMain.add(_chbRemember, c);

//button 1

		BxBackgroundButton btnRegister = new BxBackgroundButton("LFRegisterButton", "logFormBtnRegisterUp", 
			"logFormBtnRegisterHover", "logFormBtnRegisterPressed", new Dimension(70, 20));
		btnRegister.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					try
					{
						// Runs the Windows rundll32 URL handler on the home page address followed
						// by the registration page path, opening it in the default handler; a
						// launch failure is only printed.
						Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler " +	BxConfigManager.getStringValue("scriptHomePage") + 
							BxConfigManager.getStringValue("scriptRegPage"));
					}
					catch (IOException ex) {ex.printStackTrace();}
				}
			}
		);

		c.gridx = 0;
		c.gridy = 3;
		// Resets the span of two left by the checkbox row.
		c.gridwidth = 1;
		c.anchor = GridBagConstraints.WEST;

		panelMain.add(btnRegister, c);


//button 2
		BxBackgroundButton btnLogin = new BxBackgroundButton("LFSubmitButton", "logFormBtnSubmitUp", 
			"logFormBtnSubmitHover", "logFormBtnSubmitPressed", new Dimension(70, 20));
		btnLogin.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					// With remember ticked, the typed login and password are written to the
					// configuration; otherwise both saved entries are blanked, so the next start
					// shows empty fields.
					if (_chbRemember.isSelected())
					{
						BxConfigManager.setRegValue("UserLogin", _txtLogin.getText());
						BxConfigManager.setRegValue("UserPassword", new String(_txtPassword.getPassword()));
					}
					else
					{
						BxConfigManager.setRegValue("UserLogin", "");
						BxConfigManager.setRegValue("UserPassword", "");
					}

					// Only disposes the frame; the closed flag is not changed here.
					dispose();
				}
			}
		);
		c.gridx = 1;
		c.anchor = GridBagConstraints.EAST;
		panelMain.add(btnLogin, c);


		this.getContentPane().add(panelMain, BorderLayout.CENTER);
	}

	/**
	 * Rereads the caption for the current language and forces an immediate repaint.
	 */
	public void repaintGUI()
	{
		//set decorations
		setTitle(BxLanguage.getInstance().getValue("LFCaption"));
		//any repaint operations
		update(getGraphics());
	}


	public String getLogin()
	{
		String login = _txtLogin.getText();
		// Without remember the field is cleared after reading, so a second call returns an empty
		// string.
		if (!_chbRemember.isSelected())
			_txtLogin.setText("");
		return login;
	}

	public String getPassword()
	{
		String password = new String(_txtPassword.getPassword());
		
		// Follows the same rule as getLogin: unless remember is ticked, reading empties the
		// password field.
		if (!_chbRemember.isSelected())
			_txtPassword.setText("");
		return password;
	}

	public boolean isClosed()
	{
		return _closed;
	}

	public void setClosed(boolean value)
	{
		_closed = value;
	}

	//overrides
	public Dimension getPreferredSize()
	{
		// Fixed 220 by 170 size used for pack and layout.
		return _def_size;
	}

	public Dimension getMinimumSize()
	{
		 return getPreferredSize();
	}

	public Dimension getMaximumSize()
	{
		return getPreferredSize();
	}
}
