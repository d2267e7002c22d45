package de.melrorio.gipp.common.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.SystemColor;
import java.awt.event.MouseEvent;
import java.util.Timer;
import java.util.TimerTask;

import javax.swing.JPanel;

/**
 * <p>A simple UI gauge to visualize the current heap size.</p>
 * <p><b>TIP:</b> Optionally, the maximum heap size can be set using the "-Xmx[number][multiplier]" JVM parameter. For
 * example to set the maximum size to approximately 512 MB use: <code>"-Xmx512M"</code>.</p>
 */
public class MemoryGauge extends JPanel {
    /** UID required for deserialization */
    private static final long serialVersionUID = 1L;
    
    /** Number of milliseconds to wait between gauge updates. */
    private final long  updatePeriod   = 3000;
    
    /**
     * System colors follow the platform look and feel.
     */
    private final Color backgroundColor = SystemColor.control;
    private final Color foregroundColor = SystemColor.controlText;
    private final Color normalColor;
    private final Color warnColor;
    private final Color panicColor;
    
    /** Timer that periodically repaints the gauge while it is displayed. */
    private transient Timer timer;
    
    private final double warnPercentage  = 0.75;
    private final double panicPercentage = 0.9;
    
    /**
     * <p>Create a new {@link MemoryGauge} instance.</p>
     * <p>The gauge is automatically updated periodically.</p>
     */
    public MemoryGauge() {
        super();
        
        normalColor = new Color(0xF5F5B5);
        warnColor   = new Color(0xFFBE7D);
        panicColor  = new Color(0xFF0000);
        
        Dimension size;
        int textHeight;
        // The height comes from the font's ascent plus 2 px so one text line fits. It is fixed
        // here and does not follow a later font change.
        textHeight = getFontMetrics(getFont()).getAscent();
        size = new Dimension( 20, textHeight + 2 );
        setMinimumSize( size );
        size = new Dimension( 100, textHeight + 2 );
        setPreferredSize( size );
        // No maximum, so layouts may stretch the gauge freely.
        size = new Dimension( Integer.MAX_VALUE, Integer.MAX_VALUE );
        setMaximumSize( size );
        
        setToolTipText( "Displays current memory usage." );
    }
    
    @Override
    public void addNotify() {
        super.addNotify();
        // run a timer task (parallel) to periodically update the gauge
        timer = new Timer("Periodic update of MemoryGauge", true); //create task as daemon
        // repaint() only queues a paint request, which Swing performs on the event dispatch
        // thread. The daemon timer does not keep the JVM alive.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                repaint();
            }
        };
        // The first update comes after 3 s, then every 3 s. The timer is cancelled when the gauge
        // is removed from its window and started again when it is added.
        timer.schedule( task, updatePeriod, updatePeriod );
    }
    
    @Override
    public void removeNotify() {
        if( timer != null ) {
            timer.cancel();
            timer = null;
        }
        super.removeNotify();
    }
    
    /**
     * <p>Paint the progress bar.</p>
     * <p>This method is automatically triggered by Swing when the frame needs to be redrawn.</p>
     */
    @Override
    protected void paintComponent(Graphics g) {
        Runtime r = Runtime.getRuntime();
        // totalMemory is the current heap size (occupied plus free), so the bar shows heap growth
        // toward maxMemory.
        long usedMemory  = r.totalMemory();
        long maxMemory   = r.maxMemory();
        
        g.setColor( backgroundColor );
        g.fillRect( 0, 0, getWidth() - 1, getHeight() - 1 );
        
        g.setColor( foregroundColor );
        g.drawRect( 0, 0, getWidth() - 1, getHeight() - 1 );
        
        if( (double) usedMemory / maxMemory > panicPercentage ) {
            g.setColor( panicColor );
        }
        else if( (double) usedMemory / maxMemory > warnPercentage ) {
            g.setColor( warnColor );
        }
        else {
            g.setColor( normalColor );
        }
        // Multiplying before dividing keeps the fraction in long arithmetic. Width 100 with 256
        // MiB of 1024 MiB gives 25, minus 1 = 24 px; dividing first would give 0.
        g.fillRect( 0, 0, (int) (getWidth() * usedMemory / maxMemory - 1), getHeight() - 1 );
        
        g.setColor( foregroundColor );
        g.drawRect( 0, 0, (int) (getWidth() * usedMemory / maxMemory - 1), getHeight() - 1 );
        
        /* draw text with used and maximum memory on top of the frame */
        String usageMsg = usedMemory / 1024 / 1024 + " MiByte of " + maxMemory / 1024 / 1024 + " MiByte";
        int textWidth  = g.getFontMetrics().stringWidth( usageMsg );
        int textHeight = g.getFontMetrics().getAscent();
        // print memory usage message if it would fit into the frame
        if( textWidth < getWidth() - 1 && textHeight < getHeight() - 1 ) {
            g.setColor( foregroundColor );
            // Centered horizontally. The baseline is placed so the ascent sits vertically
            // centered, raised by 2 px.
            g.drawString( usageMsg, (getWidth() - textWidth) / 2, getHeight() - (getHeight() - textHeight) / 2 - 2 );
        }
    }
    
    /**
     * <p>Method that is called to display the tool tip (if one was set).</p>
     * <p>The tool tip contains information about heap size and availability.</p>
     */
    @Override
    public String getToolTipText( MouseEvent e ) {
        Runtime r = Runtime.getRuntime();
        // Integer division truncates to whole MiB.
        return "<html>Current heap size is " + r.totalMemory() / 1024 / 1024   + " MiByte (of which " +
                                               r.freeMemory() / 1024 / 1024    + " MiByte are available).<br>" +
               "The heap may grow up to "   + r.maxMemory()   / 1024 / 1024    + " MiByte.</html>";
    }
}
