/*
 * Builds a small undecorated, always-on-top filter popup owned by a frame, where the user picks a
 * sex, an age range and an online-only flag. The constructor lays out the controls, packs to a
 * fixed 200 by 130 size and shows the window at once. Apply hides the window; callers attach their
 * own listeners to the same button and then read the choices through the getters. The
 * configuration flags isSex and isAge decide which controls are usable, and setOnlineEnabled
 * controls the online box.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxSkin;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JWindow;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BxFilterWindow  extends JWindow 
{
	private final Dimension _def_size = new Dimension(200, 130);

	private Dimension _size;
	private int _minAge;
	private int _maxAge;

	private BxBackgroundButton _btnSubmit;

	private BxBackgroundCheckbox _chbSex;
	private JComboBox _cmbSex;

	private BxBackgroundCheckbox _chbOnline;
	
	private JComboBox _cmbBeginAge;
	private JComboBox _cmbEndAge;

	
	public BxFilterWindow(Frame owner, Point point, int minAge, int maxAge)
	{
		super(owner);
		
		_size = _def_size;
		_minAge = minAge;
		_maxAge = maxAge;

		
		setLocationRelativeTo(null);
		setAlwaysOnTop(true);	
		// Overrides the centring done just above, so the window ends up at the given point.
		setLocation(point);
	
		createGUI();
		pack();

		setVisible(true);
	}
	
	private void createGUI()
	{
		String sAvailableSex = "";
		String[] aSexTypes;
		BxSkin bxSkin = BxSkin.getInstance();
		GridBagConstraints c = new GridBagConstraints();
		JPanel pnlMain;
		BxBackgroundLabel lblBegAge;
		BxBackgroundLabel lblEndAge;

		setContentPane(new BxBackgroundPanel("mainFormWndFilterBackground"));
		
		// Row 0 holds the sex checkbox, row 1 the sex list, row 2 the age from/to pair, row 3 the
		// online checkbox and row 4 the apply button. The one constraints object is reused, so
		// settings carry over from row to row unless reassigned.
		pnlMain = new JPanel(new GridBagLayout());
		pnlMain.setBorder(new EmptyBorder(0, 5, 0, 5));
		pnlMain.setOpaque(false);


		//sex panel
		c.gridx = 0;
		c.gridy = 0;
		c.gridwidth = 2;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 1, 2, 1);

		_chbSex = new BxBackgroundCheckbox("ChbSex", "mainFormChbMaleUp", 
			"mainFormChbMaleHover", "mainFormChbMalePressed", new Dimension(100, 20));
		_chbSex.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					// The checkbox itself is disabled when isSex is off, so clicks only arrive
					// here when isSex is on.
					if (((BxBackgroundCheckbox)e.getSource()).isSelected())
						_cmbSex.setEnabled(true);
					else
						_cmbSex.setEnabled(false);
				}
			}
		);
			
		pnlMain.add(_chbSex, c);

		c.gridy = 1;
		_cmbSex = new JComboBox();
		_cmbSex.setMinimumSize(new Dimension(100, 20));
		_cmbSex.setPreferredSize(new Dimension(100, 20));

		sAvailableSex = BxConfigManager.getStringValue("AvailableSex");
		// The last character of AvailableSex is dropped before splitting on commas, so "a,b,"
		// gives the items a and b; the value must be at least one character long.
		aSexTypes = sAvailableSex.substring(0, sAvailableSex.length() - 1).split(",");
		for(String sSex : aSexTypes)
			_cmbSex.addItem(sSex);

		pnlMain.add(_cmbSex, c);

		_chbSex.setEnabled(BxConfigManager.getBooleanValue("isSex"));
		// The list starts usable only when isSex is set and the checkbox is already ticked.
		_cmbSex.setEnabled(BxConfigManager.getBooleanValue("isSex") && _chbSex.isSelected());

		
		//age panel
		c.gridx = 0;
		c.gridy = 2;
		c.gridwidth = 1;
		c.weightx = 0;
		lblBegAge = new BxBackgroundLabel("ChbAgeFrom", "sysFontColor", new Dimension(70, 20));
		pnlMain.add(lblBegAge, c);

		c.gridx = 1;
		c.weightx = 1.0;	
		_cmbBeginAge = new JComboBox();
		// Items are boxed Integers from minAge to maxAge inclusive, which the casts in getBeginAge
		// and getEndAge rely on. If minAge exceeds maxAge, the list stays empty and nothing is
		// selected.
		for(int i = _minAge; i <= _maxAge; i ++)
			_cmbBeginAge.addItem(i);
		_cmbBeginAge.setEditable(false);
		// The int is boxed to an Integer equal to the first item, so that item is selected.
		_cmbBeginAge.setSelectedItem(_minAge);
		_cmbBeginAge.setPreferredSize(new Dimension(60, 20));		
		_cmbBeginAge.setMinimumSize(_cmbBeginAge.getPreferredSize());
		_cmbBeginAge.setMaximumSize(_cmbBeginAge.getPreferredSize());
		_cmbBeginAge.setBackground(bxSkin.getColor("mainFormCmbBegAgeBgcolor"));
		_cmbBeginAge.setBorder(new LineBorder(bxSkin.getColor("mainFormCmbBegAgeBorder"), 1));
		pnlMain.add(_cmbBeginAge, c);

		c.gridx = 2;
		c.weightx = 0;
		lblEndAge = new BxBackgroundLabel("ChbAgeTo", "sysFontColor", new Dimension(20, 20));
		lblEndAge.setAlignment(BxBackgroundLabel.CAPTION_CENTER);
		pnlMain.add(lblEndAge, c);

		c.gridx = 3;
		c.weightx = 1.0;
		_cmbEndAge = new JComboBox();
		for(int i = _minAge; i <= _maxAge; i ++)
			_cmbEndAge.addItem(i);
		_cmbEndAge.setEditable(false);
		_cmbEndAge.setSelectedItem(_maxAge);
		_cmbEndAge.setPreferredSize(new Dimension(60, 20));
		_cmbEndAge.setMinimumSize(_cmbEndAge.getPreferredSize());
		_cmbEndAge.setMaximumSize(_cmbEndAge.getPreferredSize());
		_cmbEndAge.setBackground(bxSkin.getColor("mainFormCmbEndAgeBgcolor"));
		_cmbEndAge.setBorder(new LineBorder(bxSkin.getColor("mainFormCmbEndAgeBorder"), 1));
		pnlMain.add(_cmbEndAge, c);

		_cmbBeginAge.setEnabled(BxConfigManager.getBooleanValue("isAge"));
		_cmbEndAge.setEnabled(BxConfigManager.getBooleanValue("isAge"));
		
		//online checkbox
		c.gridx = 0;
		c.gridy = 3;
		c.gridwidth = 4;
		
		_chbOnline = new BxBackgroundCheckbox("ChbOnlineOnly", "mainFormChbOnlineUp", 
			"mainFormChbOnlineHover", "mainFormChbOnlinePressed", new Dimension(100, 20));
		// Stays disabled until a caller enables it through setOnlineEnabled.
		_chbOnline.setEnabled(false);
		pnlMain.add(_chbOnline, c);

		//apply button
		c.gridx = 0;
		c.gridy = 4;
		c.gridwidth = 4;
		c.insets = new Insets(2, 1, 4, 1);
		c.anchor = GridBagConstraints.CENTER;

		_btnSubmit = new BxBackgroundButton("BtnApply", "mainFormBtnApplyUp", 
			"mainFormBtnApplyHover", "mainFormBtnApplyPressed", new Dimension(90, 20));
		_btnSubmit.addActionListener(
			new ActionListener()
			{
				public void actionPerformed(ActionEvent e) 
				{
					// Only hides the window, which stays alive so setVisible(Point, boolean) can
					// show it again with the same choices.
					setVisible(false);
				}
			}
		);
		pnlMain.add(_btnSubmit, c);

		setLayout(new BorderLayout());
		add(pnlMain, BorderLayout.CENTER);
	}

	/**
	 * Listeners added here fire on Apply alongside the built-in one that hides the window.
	 */
	public void addButtonActionListener(ActionListener lst)
	{
		_btnSubmit.addActionListener(lst);
	}

	public boolean isSex()
	{
		return _chbSex.isSelected();
	}

	public String getSex()
	{
		// Returns the chosen entry's text even when the sex filter is off, so callers check isSex
		// first.
		return _cmbSex.getSelectedItem().toString();
	}

	public void addSex(String sSex)
	{
		if(sSex == null || sSex.equals(""))
			return;

		_cmbSex.addItem(sSex);
	}	

	public boolean isOnline()
	{
		return _chbOnline.isSelected();
	}

	
	public Integer getBeginAge()
	{
		// Returns null when the list is empty.
		return (Integer) _cmbBeginAge.getSelectedItem();
	}

	public Integer getEndAge()
	{
		return (Integer) _cmbEndAge.getSelectedItem();
	}

	public void setOnlineEnabled(boolean enabled)
	{
		_chbOnline.setEnabled(enabled);
	}

	public void setVisible(Point location, boolean isVisible)
	{
		setLocation(location);
		setVisible(isVisible);
	}

	//overrides
	public Dimension getPreferredSize()
	{
		// pack() uses this fixed size, so the window stays 200 by 130 whatever its contents need.
		return _size;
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
