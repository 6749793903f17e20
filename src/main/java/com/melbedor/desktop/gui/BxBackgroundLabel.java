package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.ImageIcon;
import javax.swing.JLabel;

/**
 *
 * The JLabel with the possibility to before set the alignment
 * and to be background supported 
 * 
 **/
public class BxBackgroundLabel extends JLabel {
    private static final Dimension _defSize = new Dimension(70, 20);

    // constants for the labl's alignment
    /** 
     * Sets the label's alignment to the left 
     */
    public final static  int    CAPTION_LEFT = 0;

    /** 
     * Sets the label's alignment to the center 
     */
    public final static  int    CAPTION_CENTER = 1;

    /** 
     * Sets the label's alignment to the right 
     */
    public final static  int    CAPTION_RIGHT = 2;

    // constants for the labl's types
    private final static  int    TYPE_CAPTION = 0;
    private final static  int    TYPE_IMAGE_KEY = 1;
    private final static  int    TYPE_IMAGE_OBJECT = 2;


    private int         _type;
    private Dimension   _size;
    private boolean     _autosize;
    private String      _captionKey;
    private String      _colorKey;
    private String      _imgKey;
    private ImageIcon   _img;
    private int         _alignment;

    /**
     * Constructs and initializes the object of type BxBackgroundLabel.
     * This is an empty constructor. 
     * Use any toolbox's method to fill the object
     */
    public BxBackgroundLabel() {
        // _type is left at 0, which is TYPE_CAPTION, so this label paints an empty caption key
        // until one is set.
        _size = _defSize;
        _autosize = false;
        _captionKey = "";
        _colorKey = "sysFontColor";
        _imgKey = "";
        _img = null;
        _alignment = CAPTION_LEFT;
    }

    /**
     * Constructs and initializes the object of type BxBackgroundLabel.
     * 
     * @param captionKey - caption string key value
     * @param colorKey - color key value
     * 
     */ 
    public BxBackgroundLabel(String captionKey, String colorKey) {
        // Without an explicit size, a caption label gets 30 by 15 pixels.
        _size = new Dimension(30, 15);
        _autosize = false;
        _captionKey = captionKey;
        _colorKey = colorKey;
        _imgKey = "";
        _img = null;
        _alignment = CAPTION_LEFT;
        _type = TYPE_CAPTION;
    }

    /**
     * Constructs and initializes the object of type BxBackgroundLabel.
     * 
     * @param captionKey - caption string key value
     * @param colorKey - color key value
     * @param size - size of label (no more than background image)
     * 
     */ 
    public BxBackgroundLabel(String captionKey, String colorKey,
            Dimension size) {
        _size = size;
        _autosize = false;
        _captionKey = captionKey;
        _colorKey = colorKey;
        _imgKey = "";
        _img = null;
        _alignment = CAPTION_LEFT;
        _type = TYPE_CAPTION;
    }

    /**
     * Constructs and initializes the object of type BxBackgroundLabel.
     * 
     * @param imgKey - img key from reading's XML file
     * @param size - size of label (no more than background image)
     * 
     */ 
    public BxBackgroundLabel(String imgKey, Dimension size) {
        _size = size;
        _autosize = false;
        _captionKey = "";
        // Image labels never look up a color, so the color key stays empty.
        _colorKey = "";
        _imgKey = imgKey;
        _img = null;
        _alignment = CAPTION_LEFT;
        _type = TYPE_IMAGE_KEY;
    }

    
    /**
     * Constructs and initializes the object of type BxBackgroundLabel.
     * 
     * @param img - image object for presenting
     * @param size - size of label (no more than background image)
     * 
     */ 
    public BxBackgroundLabel(ImageIcon img, Dimension size) {
        _size = size;
        _autosize = false;
        _captionKey = "";
        _colorKey = "";
        _imgKey = "";
        _img = img;
        _alignment = CAPTION_LEFT;
        _type = TYPE_IMAGE_OBJECT;
    }

    
    /**
     * Sets caption key.
     * 
     * @param key - name of key according to the presented local language
     * 
     */ 
    public void setCaptionKey(String key) {
        _captionKey = key;
    }

    
    /**
     * Sets color key. The key do the appropriate color that uses by label
     * 
     * @param key - name of key
     * 
     */ 
    public void setColorKey(String key) {
        _colorKey = key;
    }

    
    /**
     * Sets the caption alignment. Can be CAPTION_LEFT, CAPTION_CENTER or CAPTION_RIGHT
     * 
     * @param  alignment - could take 3 parameters: CAPTION_LEFT, CAPTION_CENTER or CAPTION_RIGHT
     * 
     */    
    public void setAlignment(int alignment) {
        _alignment = alignment;
    }
    
    /**
     * If this property set to true, the size for the presented content will
     * be equal the value of the string length.
     * 
     * @param  autosize - the value to determine if the autosizing is enabled or not
     * 
     */                
    public void setAutosize(boolean autosize) {
        _autosize = autosize;
    }

    public void paintComponent(Graphics g) {
        // _type picks the content. An image object is centred in _size, e.g. 50x10 in 70x20 is
        // drawn at (10,5). A skin image key is drawn at the top-left, and anything else draws the
        // localized caption.
        if (_type == TYPE_IMAGE_OBJECT)
            g.drawImage(_img.getImage(), (_size.width - _img.getIconWidth()) / 2, 
                                         (_size.height - _img.getIconHeight()) / 2, null);
        else if (_type == TYPE_IMAGE_KEY)
            g.drawImage(BxSkin.getInstance().getImageSource(_imgKey).getImage(), 0, 0, null);
        else {
            int x = 0;
            FontMetrics fm = g.getFontMetrics();
            String caption = BxLanguage.getInstance().getValue(_captionKey);
            
            // Autosize recomputes _size on every paint from the caption width and font height. The
            // parent is then invalidated so the layout reads the new preferred size, which means
            // the label must already have a parent.
            if (_autosize) {
                _size = new Dimension(fm.stringWidth(BxLanguage.getInstance().getValue(_captionKey)), fm.getHeight());
                this.getParent().invalidate();
            }
            
            // Centre with width 70 and text 30 gives x 20, and right gives x 40. Any other
            // alignment value leaves x at 0, and text wider than _size gives a negative x.
            switch (_alignment) {
                case CAPTION_LEFT: x = 0; break;
                case CAPTION_CENTER: x = (_size.width - fm.stringWidth(caption)) / 2; break;
                case CAPTION_RIGHT: x = _size.width - fm.stringWidth(caption); break;
            }
            
            g.setColor(BxSkin.getInstance().getColor(_colorKey));
            // The baseline centres one text line vertically: height 20, font height 14 and ascent
            // 11 give y 14.
            g.drawString(caption, x, (_size.height - fm.getHeight())/2 + fm.getAscent());
        }
    }
    
    /**
     * The preferred, minimum and maximum sizes all return _size, which autosize may have replaced.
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
