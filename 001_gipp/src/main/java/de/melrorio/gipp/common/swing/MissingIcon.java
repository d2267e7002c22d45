package de.melrorio.gipp.common.swing;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;

import javax.swing.Icon;

/**
 * This class is used if a icon is missing.<br>
 * It displays a white rectangle (with black stroke) with a red cross
 * and can be used wherever no image could be loaded.
 */
public class MissingIcon implements Icon {
  /**
   * Width and height in pixels when no size is given.
   */
  private static final int DEFAULT_SIZE = 24;
  
  
  /* Width and height of this icon */
  private final int size;
  
  
  /**
   * Create a missing icon with the default size.
   */
  public MissingIcon() {
    this(DEFAULT_SIZE);  // call other constructor
  }
  
  
  /**
   * Create a missing icon with the given size.
   * @param iconSize Width and height of the generated icon.
   */
  public MissingIcon(final int iconSize) {
    // Zero and negative sizes are rejected, so the stroke and inset below work with a positive
    // size.
    if( iconSize<=0 ) {
      throw new IllegalArgumentException( "Icon size must be greater than zero (was \""+ iconSize +"\")" );
    }
    
    size = iconSize;
  }
  
  
  @Override
  public void paintIcon(Component component, Graphics graphics, int xPos, int yPos) {
    //Create a Graphics2D instance to customize
    Graphics2D g2d = (Graphics2D) graphics.create();
    
    //Paint a white rectangle with black stroke
    g2d.setPaint( Color.WHITE );
    // size - 1 keeps the 1-px outline drawn by drawRect inside the size × size area.
    g2d.fillRect( xPos, yPos, size - 1, size - 1 );
    g2d.setPaint( Color.BLACK );
    g2d.drawRect( xPos, yPos, size - 1, size - 1 );
    
    //Set-up the color and stroke to paint
    g2d.setPaint( Color.RED );
    // Integer division: 24 gives a 2-px stroke, and sizes below 10 give a width of 0, the thinnest
    // line BasicStroke draws.
    g2d.setStroke( new BasicStroke( size / 10 ) );
    
    //Paint the red cross...
    int delta = size / 3;
    // The cross is inset by a third of the size on each side: at 24 px it runs from (8,8) to
    // (16,16) relative to the origin.
    g2d.drawLine( xPos+delta, yPos+delta, xPos-delta+size, yPos-delta+size );
    g2d.drawLine( xPos+delta, yPos-delta+size, xPos-delta+size, yPos+delta );
    
    //Dispose the Graphics2D object
    g2d.dispose();
  }
  
  
  @Override
  public int getIconWidth() {
    return size;
  }
  
  
  @Override
  public int getIconHeight() {
    return size;
  }
}
