package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.JButton;

/**
 *
 * Button with 3 graphic backgrounds - normal, hovered and pressed.
 * In addition, it contains a caption.
 * 
 **/
public class BxBackgroundButton extends JButton {

    private int _state;
    private String _captionKey;
    private String _imgKey;
    private String _imgHoverKey;
    private String _imgPressedKey;
    private String _toolTipKey;
    private Dimension _size;

    /**
     * Constructs and initializes the object of type BxBackgroundButton.
     * 
     * @param captionKey - the unic key to the caption of the button.
     * Key must be presented in the language pack files.
     * @param imgKey - the unic key to the standard image.
     * Key must be presented in the skin/language xml files.
     * @param imgHoverKey - the unic key to the hovered image.
     * Key must be presented in the skin/language xml files.
     * @param imgPressedKey - the unic key to the pressed button image.
     * Key must be presented in the skin/language xml files.
     * @param size - size of the button
     */
    public BxBackgroundButton(String captionKey,
            String imgKey, String imgHoverKey, String imgPressedKey,
            Dimension size) {
        _captionKey = captionKey;
        _imgKey = imgKey;
        _imgHoverKey = imgHoverKey;
        _imgPressedKey = imgPressedKey;
        _size = size;
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }
    
    /**
     * Sets the unic key to the tool tip text
     * 
     * @param toolTipKey - the unic key to the tool tip text.
     * Key must be presented in the language pack files.
     */
    public void setToolTipText(String toolTipKey) {
        // The raw key goes to super so Swing registers a tooltip, and getToolTipText turns the
        // stored key into localized text.
        super.setToolTipText(toolTipKey);
        _toolTipKey = toolTipKey;
    }
    
    /**
     * Gets tool tip text
     * 
     * @return Returns the localized string of the tool tip text.
     */
    public String getToolTipText() {
        return BxLanguage.getInstance().getValue(_toolTipKey);
    }

    /**
     * Paints component and defines all of the button's graphics 
     * 
     */
    public void paintComponent(Graphics g) {
        BxSkin bxSkin = BxSkin.getInstance();
        BxLanguage bxLanguage = BxLanguage.getInstance();

        // _state 1 is normal, 2 hovered and 3 pressed. It is 0 before any mouse event, which falls
        // to the default and draws the normal image.
        switch (_state) {
        	case 1: g.drawImage(bxSkin.getImageSource(_imgKey).getImage(), 0, 0, null);      break;
        	case 2: g.drawImage(bxSkin.getImageSource(_imgHoverKey).getImage(), 0, 0, null); break;
        	case 3: g.drawImage(bxSkin.getImageSource(_imgPressedKey).getImage(), 0, 0, null); break;
        	default: g.drawImage(bxSkin.getImageSource(_imgKey).getImage(), 0, 0, null);
        }

        
        g.setColor(BxSkin.getInstance().getColor("sysFontColor"));
        FontMetrics fm = g.getFontMetrics();
        // The caption is centred in _size, not the real bounds. Width 100 with text 40 gives x 30,
        // and the baseline adds the ascent to the top of the centred line box.
        g.drawString(bxLanguage.getValue(_captionKey),
                     (_size.width - fm.stringWidth(bxLanguage.getValue(_captionKey)))/2, 
                     (_size.height - fm.getHeight())/2+fm.getAscent());
        
    }

    
    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        int x = e.getX();
        int y = e.getY();
        // The hover test uses the _size edges inclusively, and moving outside that area sets the
        // normal state.
        if  (x >= 0 && x <= _size.width && y >= 0 && y <= _size.height )
            _state = 2;
        else
            _state = 1;
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        // Only a press of the left button sets pressed. Its release, enter, exit and other buttons
        // reset to normal.
        if (e.getID()==MouseEvent.MOUSE_PRESSED && e.getButton()==MouseEvent.BUTTON1)
            _state = 3;
        else
            _state = 1;
        this.validate();
    }
    
    /**
     * The fixed size is returned as the preferred, minimum and maximum size, so layouts neither
     * stretch nor shrink the button.
     */
    public Dimension getPreferredSize() {
        return _size;
    }
    
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    
    public Dimension getMaximumSize() {
        return getPreferredSize();
    }
    
}
