/*
 * Paints a one-pixel horizontal line in the skin's divider colour across the top of a label. Its
 * size is fixed at the given width (75 by default) by 1 pixel.
 */
package com.melbedor.desktop.gui;

import com.melbedor.desktop.config.BxSkin;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JLabel;

public class BxDivider extends JLabel
{
	private final int _def_width = 75;
	private int _width;

	public BxDivider()
	{
		_width = _def_width;
	}

	public BxDivider(int width)
	{
		_width = width;
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		g.setColor(BxSkin.getInstance().getColor("sysDividerColor"));
		g.drawLine(0, 0, _width, 0);
	}

	public Dimension getPreferredSize()
	{
		return new Dimension(_width, 1);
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
