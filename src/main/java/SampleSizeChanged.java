/*
 * Tests whether a canvas is told when its usable area changes as a title or ticker is added or
 * removed. The MIDlet only makes one SampleCanvas current, and the canvas handles its own
 * commands. Each title or ticker command first clears the recorded state and then makes its
 * change. Any sizeChanged call the platform makes afterward sets the status flag and stores the
 * new size. paint then shows the current getWidth/getHeight next to the last reported size.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class SampleSizeChanged extends MIDlet{
    private Display display;
    /**
     * This is the only canvas, and the ticker-removal command reaches it through this field, so
     * the field and the inner class's this are the same instance.
     */
    private Canvas canvas = new SampleCanvas();

    public SampleSizeChanged(){
        display = Display.getDisplay(this);
    }

    protected void startApp(){
        display.setCurrent(canvas);
    }

    protected void pauseApp(){ }

    protected void destroyApp(boolean unconditional){ }

    private class SampleCanvas extends Canvas implements CommandListener
    {
        /**
         * Becomes true only when sizeChanged runs after the last clear or showNotify; paint shows
         * "called." from it.
         */
        private boolean good_status = false;
        private int sizeChanged_count = 0;
        private int sizeChangedToW = 0;
        private int sizeChangedToH = 0;
        private final Ticker ticker = new Ticker("Was sizeChanged called ?");
        private final Command
            addTitleCommand
            = new Command("+Title", "add Title String", Command.OK, 1),
            removeTitleCommand
            = new Command("-Title", "remove Title String", Command.OK, 1),
            addTickerCommand
            = new Command("+Ticker", "add Ticker", Command.OK, 1),
            removeTickerCommand
            = new Command("-Ticker", "remove Ticker", Command.OK, 1);

        private Command exitCommand = new Command("exit", Command.EXIT, 1);

    
        public SampleCanvas(){
            addCommand(addTitleCommand);
            addCommand(removeTitleCommand);
            addCommand(addTickerCommand);
            addCommand(removeTickerCommand);

            addCommand(exitCommand);
            setCommandListener(this);
        }

        public void commandAction(Command c, Displayable d){
            if( c==addTitleCommand ){
                status_clear();
                setTitle("sizeChanged Tests");
            }else if( c==removeTitleCommand ){
                status_clear();
                setTitle(null);
            }else if ( c==addTickerCommand ) {
                status_clear();
                setTicker(ticker);
            }else if ( c==removeTickerCommand) {
                status_clear();
                canvas.setTicker(null);
            }else if( c==exitCommand ){
                notifyDestroyed();
            }
        }
    
        /**
         * Rows are stacked by font height, and the second block is shifted down 2 pixels. With a
         * 16-pixel font the first block's rows sit at 0, 16 and 32, and the second block's at 50,
         * 66 and 82.
         */
        public void paint(Graphics g){
            final int w = getWidth();
            final int h = getHeight();
            final int fh = g.getFont().getHeight();
            final int anchor = Graphics.TOP | Graphics.LEFT;

            g.setClip(0,0,w,h);
            g.setColor(0x00ff0000);
            g.fillRect(0,0,w,h);

            g.setColor(0x00ffffff);
            g.drawString("Canvas Size", 0, 0,
                         anchor);
            g.drawString("width  = " + w,
                         0, fh,
                         anchor);
            g.drawString("height = " + h,
                         0, fh*2,
                         anchor);

            g.setColor(0x0000ffff);
            g.drawString("sizeChanged(): " + (good_status?"called.":""),
                         0, fh*3+2,
                         anchor);
            g.drawString("width  = " + sizeChangedToW, 0, fh*4+2,
                         anchor);
            g.drawString("height = " + sizeChangedToH, 0, fh*5+2,
                         anchor);
        }

        /**
         * Records the reported size and requests a repaint, so the cyan block updates without
         * further input.
         */
        protected void sizeChanged(int w, int h){
            sizeChangedToW = w;
            sizeChangedToH = h;
            sizeChanged_count++;
            good_status = true;
            repaint();
        }

        public void status_clear(){
            good_status = false;
            sizeChanged_count = 0;
            sizeChangedToW = 0;
            sizeChangedToH = 0;
            repaint();
        }

        /**
         * Resets the flag and count each time the canvas becomes visible, but keeps the last
         * reported width and height.
         */
        protected void showNotify(){
            good_status = false;
            sizeChanged_count = 0;
        }
    }
}
