/*
 * Shows a canvas that paints its own width and height, and lets the user switch it between
 * full-screen and normal mode with three commands. The constructor builds the canvas, attaches the
 * commands with this MIDlet as listener and fetches the Display. startApp then makes the canvas
 * current. Each size the canvas reports through sizeChanged is printed to standard output, so the
 * painted values can be compared with the log after each switch.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public class SampleSetFullScreenMode
    extends MIDlet implements CommandListener
{
    private Display display;
    private Canvas canvas;
    
    private Command fullCommand = new Command("full", Command.OK, 1);
    private Command normalCommand = new Command("normal", Command.CANCEL, 1);
    private Command exitCommand = new Command("exit", Command.EXIT, 1);


    public SampleSetFullScreenMode(){
        // paint reads the size at draw time, so the next repaint after a mode switch shows the new
        // width and height.
        canvas = new Canvas(){
                protected void paint(Graphics g){
                    final int w = getWidth();
                    final int h = getHeight();
                    g.setClip(0,0,w,h);
                    g.setColor(0x00ffffff);
                    g.fillRect(0,0,w,h);
                    g.setColor(0);
                    g.drawLine(0,0,w,h);
                    g.drawString("w = " + w, 0,0, Graphics.TOP|Graphics.LEFT);
                    g.drawString("h = " + h, 0,20, Graphics.TOP|Graphics.LEFT);
                }

                // Only logs the new size; it does not request a repaint itself.
                protected void sizeChanged(int w, int h){
                    System.out.println("sizeChanged called. "
                                       + "w = " + w + " h = " + h);
                }
            };
        canvas.addCommand(fullCommand);
        canvas.addCommand(normalCommand);
        canvas.addCommand(exitCommand);
        canvas.setCommandListener(this);

        display = Display.getDisplay(this);
    }
    
    /**
     * Blocks the calling thread for 50 ms and ignores any Throwable, including interruption.
     */
    private void stepsleep(){
        try{
            Thread.sleep(50);
        }catch(Throwable e){}
    }

    public void commandAction(Command c, Displayable d){
        if( c==fullCommand ){
            canvas.setFullScreenMode(true);
            stepsleep();
        }else if( c==normalCommand ){
            canvas.setFullScreenMode(false);
            stepsleep();
        }else if( c==exitCommand ){
            // Full-screen mode is turned off before the MIDlet signals that it is destroyed.
            canvas.setFullScreenMode(false);
            notifyDestroyed();
        }
    }

    protected void startApp(){ 
        display.setCurrent(canvas);
    }

    protected void pauseApp(){ }

    protected void destroyApp(boolean unconditional){ }
}
