/*
 * Paints a panel background from skin images, either one image repeated down the panel or a top
 * image, a repeated middle image and a bottom image. Both constructors read the preferred size
 * from skin rectangles, and paintComponent picks the style by whether the top and bottom keys are
 * set.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxSkin;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JPanel;

/**
 * Panel painted with a skin background, either one tiled image
 * or a top/middle/bottom set with the middle part tiled.
 **/
public class BxBackgroundPanel extends JPanel {

    private String         _keyTop;
    private String         _keyMiddle;
    private String         _keyBottom;
    private Dimension     _size;

    public BxBackgroundPanel(String key) {

        _keyTop = null;
        _keyMiddle = key;
        _keyBottom = null;
        // The single key serves both as the image and as the rectangle whose size becomes the
        // panel's fixed preferred size.
        Rectangle rect = BxSkin.getInstance().getRectangle(key);
        _size = new Dimension(rect.width, rect.height);
    }

    public BxBackgroundPanel(String keyTop, String keyMiddle, String keyBottom) {
        _keyTop = keyTop;
        _keyMiddle = keyMiddle;
        _keyBottom = keyBottom;
        BxSkin bxSkin = BxSkin.getInstance();
        Rectangle rectTop = bxSkin.getRectangle(keyTop);
        Rectangle rectMiddle = bxSkin.getRectangle(keyMiddle);
        Rectangle rectBottom = bxSkin.getRectangle(keyBottom);
        // Width comes from the top rectangle only, and height is the sum of the three. For
        // example, heights 20, 40 and 15 give 75.
        _size = new Dimension(rectTop.width,
                rectTop.height + rectMiddle.height + rectBottom.height);
    }


    public void paintComponent(Graphics g) {
        // The single-key constructor leaves both keys null, so it always gets the tiled style.
        if (_keyTop != null && _keyBottom != null)
            drawDividedBackground(g);
        else
            drawSolidBackground(g);
    }

    public Dimension getPreferredSize() {
        return _size;
    }
    
    public Dimension getMinimumSize() {
        return getPreferredSize();
    }
    
    /**
     * The tiles are spaced by the rectangle height, not the image height. A 40-high rectangle in a
     * 100-high panel draws at 0, 40 and 80.
     */
    private void drawSolidBackground(Graphics g) {
        // startY steps by the rectangle height until the current height is covered. The last
        // tile may run past the bottom edge.
        for (int startY = 0; getSize().height > startY; // we may need cliping
                startY += _size.height)
            g.drawImage(BxSkin.getInstance().getImageSource(_keyMiddle)
                    .getImage(), 0, startY, null);
    }

    private void drawDividedBackground(Graphics g) {
        BxSkin bxSkin = BxSkin.getInstance();

        ImageIcon imgTop = bxSkin.getImageSource(_keyTop);
        ImageIcon imgMiddle = bxSkin.getImageSource(_keyMiddle);
        ImageIcon imgBottom = bxSkin.getImageSource(_keyBottom);

        g.drawImage(imgTop.getImage(), 0, 0, null);

        for (int startY = imgTop.getIconHeight(); getSize().height > startY; // we may need cliping
                startY += imgMiddle.getIconHeight())
            g.drawImage(imgMiddle.getImage(), 0, startY, null);

        // The bottom image is drawn last and pinned to the bottom edge, so it covers any middle
        // tile that ran past it.
        g.drawImage(imgBottom.getImage(), 0, getSize().height
                - imgBottom.getIconHeight(), null);
    }

}
