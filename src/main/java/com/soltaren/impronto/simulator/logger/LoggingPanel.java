/*
 * Shows incoming device events as lines in a read-only, wrapping text area that keeps at most a
 * set number of entries. Each event becomes one line built from its timestamp prefix, name and
 * call parameters, as the three display flags allow. Once the count reaches the limit, the oldest
 * lines are cut from the top before the new one is added, and the view scrolls to the end.
 */
package com.soltaren.impronto.simulator.logger;

import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.ActiveEventListener;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

/**
 * A simple event viewer
 */
public class LoggingPanel extends ActiveEventListener {

 	private JTextArea textArea = new JTextArea(24, 48);
 	private Document doc = textArea.getDocument();

 	private JScrollPane scrollPane =
 	        new JScrollPane(textArea,
 	                JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
					JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);

 	/**
 	 * Default limit, replaced by GraphicalLoggingPanel with the value passed to its constructor.
 	 */
 	private int lineCount = 100;
 	/**
 	 * Counts appended entries, not wrapped screen rows; the trimming loop in onEvent relies on it
 	 * matching the number of newline-ended lines in the text area.
 	 */
 	private int displayedLines = 0;
 	private RemoteVStack stack = null;
 	private List events;
 	private boolean displayTimestamp = true;
 	private boolean displayEventName = true;
 	private boolean displayParameters = true;

 	public LoggingPanel() throws RemoteException {
 	    textArea.setEditable(false);
 	    textArea.setLineWrap(true);
 	}

 	public JScrollPane getScrollPane() {
 	    return scrollPane;
 	}

 	public synchronized void setLineCount(int lineCount) {
 	    this.lineCount = lineCount;
 	}

 	public int getLineCount() {
 	    return lineCount;
 	}

 	public synchronized void clear() {
 	    displayedLines = 0;    // have to reset manually
 	    textArea.setText("");
 	}

 	public void saveFile(File file) throws IOException {
 	    // PrintWriter hides write errors, so they are only found through checkError after close; a
 	    // path that cannot be opened still throws FileNotFoundException here.
 	    PrintWriter writer = new PrintWriter(new FileOutputStream(file));
 	    writer.println(textArea.getText());
 	    writer.close();
 	    if (writer.checkError()) {
 	        throw new IOException("Could not write " + file);
 	    }
 	}

 	public void setDisplayTimestamp(boolean displayTimestamp) {
 	    this.displayTimestamp = displayTimestamp;
 	}

 	public void setDisplayEventName(boolean displayEventName) {
 	    this.displayEventName = displayEventName;
 	}

 	public void setDisplayParameters(boolean displayParameters) {
 	    this.displayParameters = displayParameters;
 	}

 	public synchronized void onEvent(AbstractEvent event) {
 	    String text = "";
 	    if (displayTimestamp) {
 	        String timestamp = event.getTimestamp().toString();
 	        int pos = 0;
 	        // Keeps the text up to and including the fourth space, e.g. "a b c d e" gives "a b c d
 	        // ". If there are fewer spaces, indexOf returns -1, pos goes back to 0 and the search
 	        // starts again.
 	        for(int i = 0; i < 4; i++) {
 	    	    pos = timestamp.indexOf(' ', pos) + 1;
 	        }
 	        text += timestamp.substring(0, pos);
 	    }
 	    if (displayEventName) {
 	    	text += event.getName() + " ";
 	    }
 	    if (displayParameters) {
 	    	text += event.getCallParametersAsString();
 	    }
        // When all three flags are off, the text is empty, so nothing is added and the count stays
        // the same.
        if (!"".equals(text)) {
            // Drop the first lines once the buffer is full
            while (displayedLines > 0 && displayedLines >= lineCount) {
                String current = textArea.getText();
                int index = current.indexOf("\n") + 1;
                // A null replacement removes the range, here the first line together with its
                // newline.
                textArea.replaceRange(null, 0, index);
                displayedLines--;
            }
            textArea.append(text + "\n");
            displayedLines++;
        }

        // Make sure last line is visible
        try {
            // Scrolls to the rectangle at the end of the document; a BadLocationException is
            // ignored and only means the view does not scroll.
            textArea.scrollRectToVisible(textArea.modelToView(doc.getLength()));
        } catch (BadLocationException e) {
        }
    }
}
