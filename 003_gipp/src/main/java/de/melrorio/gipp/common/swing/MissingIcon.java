package de.melrorio.gipp.common.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * Creates a missing icon that looks like the thing the browsers do if the image
 * is missing. By default it's a 24x24 pixel icon with a red cross that looks
 * like the "not allowed here" icon that Windows likes to use. This class can
 * also be used as a 16x16 icon. You can pass in other sizes, if you must, and
 * it will scale itself to fit.
 *
 */
public class MissingIcon implements Icon
{

    /**
     * The default size of the icon.
     */
    private static final int DEFAULT_SIZE = 24;
    /**
     * The size of the icon.
     */
    private final int size;

    public MissingIcon()
    {
        this(DEFAULT_SIZE);
    }

    /**
     * @param size The size of the height and width of the icon. Must be
     *             greater than 0.
     */
    public MissingIcon( final int size )
    {
        super();
        // A zero or negative size would give a degenerate icon and a negative rectangle.
        if( size <= 0 )
            throw new IllegalArgumentException( "Icon size must be greater than zero (was \"" + size + "\")" );
        this.size = size;
    }

    public void paintIcon( Component c, Graphics g, int x, int y )
    {
        // Works on a copy so that the paint and stroke changes do not leak into the caller's
        // Graphics; the copy is released by dispose().
        final Graphics2D g2 = (Graphics2D)g.create();
        g2.setPaint( Color.WHITE );
        // drawRect covers width + 1 pixels, so size - 1 keeps the outline inside size pixels.
        g2.fillRect( x, y, size - 1, size - 1 );
        g2.setPaint( Color.BLACK );
        g2.drawRect( x, y, size - 1, size - 1 );
        g2.setPaint( Color.RED );
        // Integer division: 24 gives 2, 16 gives 1, and sizes below 10 give 0, which draws the
        // thinnest line.
        g2.setStroke( new BasicStroke( size / 10 ) );

        // The cross spans the middle third: 24 gives lines from offset 8 to 16.
        final int delta = size / 3;
        g2.drawLine( x + delta, y + delta, x + size - delta, y + size - delta );
        g2.drawLine( x + delta, y + size - delta, x + size - delta, y + delta );
        g2.dispose();
    }

    public int getIconWidth()
    {
        return size;
    }

    public int getIconHeight()
    {
        return size;
    }
}
