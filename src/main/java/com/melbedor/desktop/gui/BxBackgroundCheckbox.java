package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JCheckBox;

/**
 *
 * CheckBox with 3 graphics backgrounds - normal, hovered and pressed.
 * In addition, it contains a caption.
 * 
 **/
public class BxBackgroundCheckbox extends JCheckBox {

    private int _state;
    private String _captionKey;
    private String _imgKey;
    private String _imgHoverKey;
    private String _imgPressedKey;
    private Dimension _size;

    /**
     * Constructs and initializes the object of type BxBackgroundCheckbox.
     * 
     * @param captionKey - the unic key to the caption of the checkbox.
     * Key must be presented in the language pack files.
     * @param imgKey - the unic key to the standard image.
     * Key must be presented in the skin/language xml files.
     * @param imgHoverKey - the unic key to the hovered image.
     * Key must be presented in the skin/language xml files.
     * @param imgPressedKey - the unic key to the pressed checkbox image.
     * Key must be presented in the skin/language xml files.
     * @param size - size of the checkbox
     */
    public BxBackgroundCheckbox(String captionKey,
            String imgKey, String imgHoverKey, String imgPressedKey,
            Dimension size) {
        _captionKey = captionKey;
        _imgKey = imgKey;
        _imgHoverKey = imgHoverKey;
        _imgPressedKey = imgPressedKey;
        _size = size;
        this.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // Not opaque, so the parent's background shows around the drawn images.
        setOpaque(false);
    }
    
    /**
     * Paints component and defines all of the checkbox's graphics 
     * 
     */
    public void paintComponent(Graphics g) {
        BxSkin bxSkin = BxSkin.getInstance();
        int y;
        ImageIcon img = bxSkin.getImageSource(_imgKey);
        
        // Images are centred vertically in _size using the normal image's height, e.g. 24 - 16
        // gives y 4. The caption starts 6 pixels right of that image.
        y = (_size.height - img.getIconHeight())/2;
        // A checked box always paints the pressed image, overriding any hover state; an unchecked
        // one never does, even when it was unchecked without the mouse.
        if (isSelected())
            _state = 3;
        else if (_state == 3)
            _state = 1;

        switch (_state) {
        	case 1: g.drawImage(img.getImage(), 0, y, null);      break;
        	case 2: g.drawImage(bxSkin.getImageSource(_imgHoverKey).getImage(), 0, y, null); break;
        	case 3: g.drawImage(bxSkin.getImageSource(_imgPressedKey).getImage(), 0, y, null); break;
        	default: g.drawImage(img.getImage(), 0, y, null);
        }

        g.setColor(BxSkin.getInstance().getColor("sysFontColor"));
        FontMetrics fm = g.getFontMetrics();
        g.drawString(BxLanguage.getInstance().getValue(_captionKey),
                     img.getIconWidth() + 6,
                     (_size.height - fm.getHeight())/2 + fm.getAscent());
    }

    
    protected void processMouseMotionEvent(MouseEvent e) {
        super.processMouseMotionEvent(e);
        // While checked, mouse motion is ignored so the pressed look is kept.
        if (isSelected())
            return;
        
        int x = e.getX();
        int y = e.getY();
        if  (x >= 0 && x <= _size.width && y >= 0 && y <= _size.height )
            _state = 2;
        else
            _state = 1;
    }

    protected void processMouseEvent(MouseEvent e) {
        super.processMouseEvent(e);
        // After any mouse event the state follows the selection: pressed when checked, normal
        // otherwise.
        if (isSelected())
            _state = 3;
        else
            _state = 1;
        this.validate();
    }
    
    /**
     * The fixed size is reported for preferred, minimum and maximum so the layout keeps it.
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
