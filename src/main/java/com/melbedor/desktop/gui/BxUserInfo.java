/*
 * Builds a fixed-size Swing card for one user. The card has a 48x48 avatar, a column of three rows
 * (nickname, optional age and sex, online status), a column of IM, video and mail buttons, and an
 * optional divider underneath. All layout is done once, in the constructor, through createGUI and
 * createButtonsPanel. Only the status label is kept in a field, so setStatus can change it later.
 * A left click on the avatar or the nickname opens the user's profile URL, the IM and video
 * buttons hand off to BxWindowManager, and the mail button opens a web page built from
 * configuration values.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxConfigManager;
import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;
import com.melbedor.desktop.gui.flash.BxWindowManager;
import com.melbedor.desktop.profile.BxUser;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Locale;

import javax.swing.BoxLayout;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

public class BxUserInfo extends JPanel {
	
	/**
	 * Default size used by the first three constructors. getSize returns this shared object
	 * itself, while getPreferredSize returns a copy of it.
	 */
	public static final Dimension _def_size = new Dimension(210, 70);
	
    private BxUser _owner;
    private BxUser _user;
    /**
     * Status row label, created in createGUI. It is the only child kept after construction, so
     * setStatus can recolor and re-caption it.
     */
    private BxBackgroundLabel _lblOnline;
    /**
     * These five flags are combined with global BxConfigManager switches to decide which buttons,
     * the status text and the divider appear; they are read only while the GUI is built.
     */
    private boolean _isIm;
    private boolean _isMail;
    private boolean _isVideo;
    private boolean _isStatus;
    private boolean _isDivider;
    private Dimension _size;

    /**
     * Uses empty placeholder users. _isVideo is not set here, so it keeps its default of false and
     * the video button never shows on this card.
     */
    public BxUserInfo () {
    	
        _owner = new BxUser ();
        _user = new BxUser ();

        _isIm = true;
        _isMail = true;
        _isStatus = true;
        _isDivider = true;

        _size = _def_size;
        
        createGUI ();
    }
    
    /**
     * Turns on all five per-card flags, so only the global configuration and the user data limit
     * what appears.
     */
    public BxUserInfo (BxUser owner, BxUser user) {

        _owner = owner;
        _user = user;

        _isMail = true;
        _isIm = true;
        _isVideo = true;
        _isStatus = true;
        _isDivider = true;

        _size = _def_size;

        createGUI ();
    }

    /**
     * params is a bit mask: bit 0 mail, bit 1 IM, bit 2 video, bit 3 status, bit 4 divider, and
     * higher bits are ignored. Example: 0x0B (binary 01011) enables mail, IM and status and leaves
     * video and the divider off.
     */
    public BxUserInfo (BxUser owner, BxUser user, int params) {

        _owner = owner;
        _user = user;

        _isMail = (params & 0x01) == 1;
        _isIm = ((params >> 1) & 0x01) == 1;
        _isVideo = ((params >> 2) & 0x01) == 1;
        _isStatus = ((params >> 3) & 0x01) == 1;
        _isDivider = ((params >> 4) & 0x01) == 1;

        _size = _def_size;

        createGUI ();
    }

    /**
     * Same bit mask as above. The given Dimension is stored, not copied, so later changes the
     * caller makes to it show through getSize and the preferred size.
     */
    public BxUserInfo (BxUser owner, BxUser user, int params, Dimension size) {

        _owner = owner;
        _user = user;
        
        _isMail = (params & 0x01) == 1;
        _isIm = ((params >> 1) & 0x01) == 1;
        _isVideo = ((params >> 2) & 0x01) == 1;
        _isStatus = ((params >> 3) & 0x01) == 1;
        _isDivider = ((params >> 4) & 0x01) == 1;
        
        _size = size;
        
        createGUI ();
    }
    
    private void createGUI ()
    {
        BxSkin bxSkin = BxSkin.getInstance();
        BxLanguage bxLanguage = BxLanguage.getInstance();
        Color foreColor = bxSkin.getColor("sysFontColor");
		// One constraints object is reused for every cell, and each add changes only some fields.
		// As a result, gridy 0, gridheight 4 and weighty 1.0 set for the avatar also apply to the
		// info and button columns until the divider overrides them.
		GridBagConstraints c = new GridBagConstraints ();
		
		setLayout(new GridBagLayout ());
		setBorder(new EmptyBorder(2, 3, 0, 3));
		setOpaque(false);

        // avatar
        ImageIcon thumbnail = _user.getThumbnail ();
        // Uses the user's thumbnail when there is one; otherwise the label is built from the skin
        // key.
        BxBackgroundLabel lblImage = (thumbnail != null) ?
        			new BxBackgroundLabel (thumbnail, new Dimension(48, 48)) : new BxBackgroundLabel("sysProfileImage", new Dimension (48, 48));
		// A single listener is shared by the avatar and the nickname, and only mouseClicked does
		// anything.
		MouseListener mLst = new MouseListener () {
			public void mouseReleased (MouseEvent e) {
			}
			public void mousePressed (MouseEvent e) {
			}
			public void mouseExited (MouseEvent e) {
			}
			public void mouseEntered (MouseEvent e) {
			}
			public void mouseClicked (MouseEvent e) {

				if (e.getButton () == MouseEvent.BUTTON1) {
                    String profile = _user.getProfile ();
                    // Clicks are ignored unless the profile passes isWebUrl, so a null or
                    // non-http(s) value never reaches exec.
                    if (!isWebUrl (profile))
                        return;
                    try {
						// rundll32 with url.dll is a Windows command, so opening the profile
						// depends on running on Windows. Failures are only printed.
						Runtime.getRuntime ().exec ("rundll32 url.dll,FileProtocolHandler " + profile.trim ());
					} catch (IOException ex) {
						ex.printStackTrace ();
					}
				}
			}
		};
        lblImage.addMouseListener(mLst);
		lblImage.setCursor(new Cursor (Cursor.HAND_CURSOR));
		// Preferred, minimum and maximum are all pinned to 48x48 so GridBagLayout cannot stretch
		// or squeeze the avatar.
		lblImage.setPreferredSize(new Dimension(48,48));
        lblImage.setMinimumSize(lblImage.getPreferredSize());
        lblImage.setMaximumSize(lblImage.getPreferredSize ());
		lblImage.setBorder(new LineBorder(Color.DARK_GRAY));
		lblImage.setToolTipText(bxLanguage.getValue("UIProfileAlt"));
		c.gridx = 0;
		c.gridy = 0;
		c.gridheight = 4;
		c.weightx = 0.0;
		c.weighty = 1.0;
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets (0, 2, 0, 2);
		add(lblImage, c);

        // nickname - add info - status
        JPanel pnlInfo = new JPanel(new GridLayout (3,1));
		pnlInfo.setOpaque(false);
        c.gridx = 1;
        c.weightx = 1.0;
		c.fill = GridBagConstraints.HORIZONTAL;
		c.insets = new Insets (0, 0, 0, 0);
		add(pnlInfo, c);
		
        // nickname
		JLabel lblNickname = new JLabel(_user.getNickname());
		lblNickname.setForeground(foreColor);
		lblNickname.setFont(new Font("SansSerif", Font.BOLD, 11));
		lblNickname.addMouseListener(mLst);
		lblNickname.setCursor(new Cursor (Cursor.HAND_CURSOR));
		lblNickname.setToolTipText(bxLanguage.getValue("UIProfileAlt")); 
		pnlInfo.add(lblNickname);
		
		// additional info panel
		JPanel pnlAddInfo = new JPanel ();
		pnlAddInfo.setLayout(new BoxLayout(pnlAddInfo, BoxLayout.X_AXIS));
		pnlAddInfo.setOpaque(false);
		// Age is shown as a number label followed by a second label built from the "UIYearsOld"
		// key.
		if (BxConfigManager.getBooleanValue("isAge")) {
	        pnlAddInfo.add(new BxBackgroundLabel(Integer.toString(_user.getAge()), "sysFontColor", new Dimension(18, 14)));
	        BxBackgroundLabel lblYearsOld = new BxBackgroundLabel("UIYearsOld", "sysFontColor", new Dimension(27, 14));
	        lblYearsOld.setAlignment (BxBackgroundLabel.CAPTION_CENTER);
	        pnlAddInfo.add(lblYearsOld);
		}
		if (BxConfigManager.getBooleanValue("isSex"))
		        pnlAddInfo.add(new BxBackgroundLabel(_user.getSex(), "sysFontColor", new Dimension(70, 14)));
		pnlInfo.add(pnlAddInfo);
		
		// status
		_lblOnline = new BxBackgroundLabel();
		// When _isStatus is false the label is still added but left empty. A later setStatus call
		// fills it anyway.
		if (_isStatus) setStatus (_user.isOnline());
		pnlInfo.add(_lblOnline);
		
		// buttons panel
        c.gridx = 2;
        c.weightx = 0.0;
        c.fill = GridBagConstraints.NONE;
        // The button column takes no extra width (weightx 0) and keeps its natural size (fill
        // NONE).
        add(createButtonsPanel (), c);
        
        // divider
		if (bxSkin.isDivider() && _isDivider) {
            c.gridx = 0;
            c.gridy = 4;			
            c.gridwidth = 3;
            c.weighty = 0.0;
            c.weightx = 0.0;
            c.gridheight = 1;
            c.insets = new Insets (0, 0, 0, 0);
            add(new BxDivider(200), c);
		}
    }

    /**
     * Stacks the IM, video and mail buttons in rows 0 to 2 of their own GridBag panel. Every
     * button is added, and the ones not allowed are hidden with setVisible(false).
     */
    private JPanel createButtonsPanel ()
    {
		GridBagConstraints c = new GridBagConstraints ();
		JPanel pnlButtons = new JPanel(new GridBagLayout ());
		pnlButtons.setOpaque(false);
	
        // instant message
        BxBackgroundButton btnIm = new BxBackgroundButton ("",
													 "sysImButton",
													 "sysImButton",
													 "sysImButton", new Dimension (16, 11));
		btnIm.setCursor(new Cursor (Cursor.HAND_CURSOR));
		btnIm.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				// Passes the owner's id and password and the shown user's id.
				BxWindowManager.openIM (_owner.getId(), _owner.getPassword(), _user.getId ());
			}
		});
		btnIm.setToolTipText ("UIImAlt");
		// IM appears only when it is enabled globally and on the card, the user is online at
		// construction time, and the card is not the owner's own. setStatus later does not change
		// this visibility.
		if (BxConfigManager.getBooleanValue("isIm") && _isIm && _user.isOnline () && _owner.getId () != _user.getId ())
		    btnIm.setVisible (true);
		else
		    btnIm.setVisible (false);
  		c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1.0;
        c.weighty = 1.0;
		c.insets = new Insets (3, 0, 3, 0);
        pnlButtons.add (btnIm, c);
        
        // video button
        BxBackgroundButton btnVideo = new BxBackgroundButton ("",
					 "sysVideoButton",
					 "sysVideoButton",
					 "sysVideoButton", new Dimension (16, 11));
		btnVideo.setCursor(new Cursor (Cursor.HAND_CURSOR));
		btnVideo.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent e) {
				BxWindowManager.openVideo (_user.getId ());
			}
		});
		btnVideo.setToolTipText ("UIVideoAlt");
		// Unlike IM, video does not require the user to be online.
		if (BxConfigManager.getBooleanValue("isVideo") && _isVideo && _owner.getId () != _user.getId ())
		    btnVideo.setVisible (true);
		else
		    btnVideo.setVisible (false);
        c.gridy = 1;
        pnlButtons.add(btnVideo, c);

        // button Mail to user
        BxBackgroundButton btnMail = new BxBackgroundButton ("",
					 "sysMailButton",
					 "sysMailButton",
					 "sysMailButton", new Dimension (16, 11));
		btnMail.setCursor(new Cursor (Cursor.HAND_CURSOR));
		btnMail.addActionListener(new ActionListener () {
			public void actionPerformed (ActionEvent e) {
        		try {
		            // The URL is base plus parser plus a query. Both nicknames are URL-encoded as
		            // UTF-8, and String.valueOf turns a null nickname into the text "null" first.
		            // The IOException catch also covers the encoding exception URLEncoder can
		            // throw.
		            String urlRayHomeParser = BxConfigManager.getStringValue ("UrlRayHome") + BxConfigManager.getStringValue ("Parser");
		            Runtime.getRuntime ().exec ("rundll32 url.dll,FileProtocolHandler " + urlRayHomeParser + "?module=" + BxConfigManager.getStringValue ("AppName") + "&action=redirect&location=goToNewMsg&id=" + _owner.getId () + "&nick=" + URLEncoder.encode (String.valueOf (_owner.getNickname ()), "UTF-8") + "&rid=" + _user.getId () + "&rnick=" + URLEncoder.encode (String.valueOf (_user.getNickname ()), "UTF-8"));
        		} catch (IOException ex) {
                    ex.printStackTrace ();
        		}
			}
		});
        btnMail.setToolTipText ("UIMailAlt");
		// Mail needs only the global mailbox switch and the card flag, so it also shows on the
		// owner's own card.
		if (BxConfigManager.getBooleanValue ("isMailbox") && _isMail)
		    btnMail.setVisible (true);
		else
		    btnMail.setVisible (false);
        c.gridy = 2;
        pnlButtons.add (btnMail, c);

        return pnlButtons;
    }
    
    /**
     * Returns the configured size, not the component's current bounds.
     */
    public Dimension getSize () {
    	return _size;
    }

    private static boolean isWebUrl (String url) {
        if (url == null)
            return false;
        String lower = url.trim ().toLowerCase (Locale.ENGLISH);
        return (lower.startsWith ("http://") || lower.startsWith ("https://"))
            && lower.indexOf (' ') < 0 && lower.indexOf ('"') < 0;
    }

    /**
     * true shows the online color and text keys, false shows the offline ones. The label resolves
     * both keys itself.
     */
    public void setStatus (boolean status) {

        String colorKey;
        String messageKey;
        
        if (status) {
            colorKey = "sysOnlineFontColor";
            messageKey = "TxtOnline";
        } else {
            colorKey = "sysOfflineFontColor";
            messageKey = "TxtOffline";
        }

        _lblOnline.setColorKey(colorKey);
        _lblOnline.setCaptionKey(messageKey);
    }

    public String getSex () {
        return _user.getSex ();
    }

    public int getAge () {
        return _user.getAge ();
    }

    public BxUser user () {
        return _user;
    }
    
    /**
     * Returns a copy so a caller that resizes the result cannot change _size.
     */
    public Dimension getPreferredSize () {
    	return new Dimension(_size);
    }
    
    /**
     * Minimum and maximum equal the preferred size, so layouts keep the card fixed.
     */
    public Dimension getMaximumSize () {
    	return getPreferredSize ();
    }
    
    public Dimension getMinimumSize () {
    	return getPreferredSize ();
    }    
}
