/*
 * Draws a skinned toggle button entirely from images. paintComponent picks the normal, hover or
 * pressed image from _state and then paints a localized caption over it. Mouse motion, mouse
 * events and setSelected all rewrite _state, and a selected button always paints as pressed.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxLanguage;
import com.melbedor.desktop.config.BxSkin;

import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.MouseEvent;

import javax.swing.ImageIcon;
import javax.swing.JToggleButton;

public class BxBackgroundToggleButton extends JToggleButton
{
	/**
	 * 1 is normal, 2 is hover and 3 is pressed; the initial 0 paints like 1.
	 */
	private int _state;
	private String _captionKey;
	private String _imgKey;
	private String _imgHoverKey;
	private String _imgPressedKey;
	private Dimension _size;
	/**
	 * False marks a radio-group button, which shifts the caption right and ignores clicks while
	 * selected.
	 */
	private boolean _default;


	public BxBackgroundToggleButton(String captionKey, String imgKey, String imgHoverKey, String imgPressedKey, Dimension size)
	{
		super();
		_captionKey = captionKey;
		_imgKey = imgKey;
		_imgHoverKey = imgHoverKey;
		_imgPressedKey = imgPressedKey;
		_size = size;
		_default = true;
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}

	//если кнопка радиогруппы
	public BxBackgroundToggleButton(String captionKey, String imgKey, String imgHoverKey, String imgPressedKey, Dimension size, boolean isDefault)
	{
		super();
		_captionKey = captionKey;
		_imgKey = imgKey;
		_imgHoverKey = imgHoverKey;
		_imgPressedKey = imgPressedKey;
		_size = size;
		_default = isDefault;
		setCursor(new Cursor(Cursor.HAND_CURSOR));
	}


	/**
	 * super is not called, so only the image and the caption appear. The image is centred
	 * vertically by the normal image's height: a height of 20 and a 16-pixel image give y = 2.
	 */
	public void paintComponent(Graphics g)
	{
		BxSkin bxSkin = BxSkin.getInstance();
		ImageIcon img = bxSkin.getImageSource(_imgKey);
		int y = (_size.height - img.getIconHeight()) / 2;

		if(isSelected())
			_state = 3;

		switch(_state)
		{
			case 3:
				g.drawImage(bxSkin.getImageSource(_imgPressedKey).getImage(), 0, y, null);
				break;
			case 2:
				g.drawImage(bxSkin.getImageSource(_imgHoverKey).getImage(), 0, y, null);
				break;
			case 1:
				g.drawImage(img.getImage(), 0, y, null);
				break;
			default:
				g.drawImage(img.getImage(), 0, y, null);
				break;
		}

		//draw text
		g.setColor(BxSkin.getInstance().getColor("sysFontColor"));

		FontMetrics fm = g.getFontMetrics();
		int x = 10;

		if(!_default) 
			x = 35;

		// Centres the baseline vertically: with height 20, font height 16 and ascent 12, the text
		// sits at 2 + 12 = 14.
		g.drawString(BxLanguage.getInstance().getValue(_captionKey), x, (_size.height - fm.getHeight()) / 2 + fm.getAscent());
	}

	//overrides
	public void setSelected(boolean value)
	{
		super.setSelected(value);

		if(value)
			_state = 3;
		else
			_state = 1;
	}

	protected void processMouseMotionEvent(MouseEvent e)
	{
		super.processMouseMotionEvent(e);

		if(isSelected())
			return;

		int x = e.getX();
		int y = e.getY();

		// Drags can report points outside the button; those points fall back to the normal image.
		if(x < 0 || x > _size.width || y < 0 || y > _size.height)
			_state = 1;
		else
			_state = 2;
	}
	
	protected void processMouseEvent(MouseEvent e)
	{
		// A selected radio-group button swallows every mouse event, so clicking it again cannot
		// deselect it.
		if(!_default && isSelected())
		{
			e.consume();
			return;
		}
	
		super.processMouseEvent(e);

		if(isSelected())
			_state = 3;
		else
			_state = 1;
		
		validate();
	}

	public Dimension getPreferredSize()
	{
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
