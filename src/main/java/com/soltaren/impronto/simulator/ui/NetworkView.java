/*
 * Shows each simulated device stack as an icon button spaced around an ellipse, with a line drawn
 * between buttons whose stacks name each other as connected. run() removes the old buttons,
 * registers this view for L2CAP and RFCOMM connection events on each device's event proxy, then
 * builds a button per stack from its friendly name and major device class. paintComponent
 * positions the buttons and draws lines from each button's cached peer-name list, and onEvent
 * clears the caches of both ends of an opened or closed connection so the next paint fetches them
 * again. Buttons are always found by their text, the friendly name, which links selection, peer
 * names and double-click lookup.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.DeviceClassBean;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.EventListener;
import com.soltaren.impronto.simulator.event.EventManagerProxy;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.vstack.ConnectionVO;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.util.rmi.RuntimeRemoteException;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.ImageObserver;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.SwingConstants;

import org.apache.log4j.Logger;

/**
 * Display devices and connections.
 */
public class NetworkView extends DeviceView implements EventListener {

    public NetworkView() {
        super();
        setPreferredSize(new Dimension(250,250));
        setBackground(Colours.networkBG);

        addMouseListener(new DoubleClickAdaptor(this));

        // The event class list is built here once and later passed to every device proxy in run().
        events.addAll(L2CAPEvent.getClasses());
        events.addAll(RFCommEvent.getClasses());
        // Send and receive events carry data, not connection changes, so they are dropped to keep
        // them from reaching onEvent.
        events.remove(com.soltaren.impronto.simulator.event.l2cap.SendEvent.class);
        events.remove(com.soltaren.impronto.simulator.event.l2cap.ReceiveEvent.class);
        events.remove(com.soltaren.impronto.simulator.event.rfcomm.SendEvent.class);
        events.remove(com.soltaren.impronto.simulator.event.rfcomm.ReceiveEvent.class);
    }


    /**
     * Button for one device stack that keeps the remote stack, its normal and selected icons, and
     * a lazily fetched list of connected device names.
     */
    static class IconButton extends JButton {
        private final NetworkView enclosingView;

        IconButton(NetworkView enclosing, String text, RemoteVStack stack, Icon icon, Icon selectedIcon) {
            super(text,icon);
            this.enclosingView = enclosing;
            this.stack = stack;
            this.icon = icon;
            this.selectedIcon = selectedIcon;
            setVerticalTextPosition(SwingConstants.BOTTOM);
            setHorizontalTextPosition(SwingConstants.CENTER);
            setContentAreaFilled(false);
            setBorderPainted(false);
            setForeground(Colours.NetworkUnselected);
        }

        void update() {
            // Clearing the cache makes the next getConnectedDeviceList call ask the remote stack
            // again; onEvent calls this for both ends of a connection change, and paintComponent
            // calls it when a peer name has no matching button.
            connectedDevices = null;
        }

        RemoteVStack getDevice() {
            return stack;
        }

        List getConnectedDeviceList() {
            // A failed remote call reaches the caller as RuntimeRemoteException; paintComponent
            // catches it and drops the button, while mouseClicked does not catch it.
            if (connectedDevices == null) {
                connectedDevices = fetchConnectedDeviceNames(stack);
            }
            return connectedDevices;
        }

        JButton getButton() {
            return this;
        }

        public String getText() { return super.getText(); }

        /**
         * Swaps both the text colour and the icon, so selection shows even when the icon fails to
         * load.
         */
        void select(boolean selected) {
            if (selected) {
                setForeground(Colours.selected);
                setIcon(selectedIcon);
            }
            else {
                setForeground(Colours.NetworkUnselected);
                setIcon(icon);
            }
        }

        private List fetchConnectedDeviceNamesDirect(RemoteVStack target) throws RemoteException {
            return target.getConnectedDeviceNames();
        }

        /**
         * Wraps the checked RemoteException in the unchecked RuntimeRemoteException so callers
         * need not declare it.
         */
        private List fetchConnectedDeviceNames(RemoteVStack target) throws RuntimeRemoteException {
            try {
                return fetchConnectedDeviceNamesDirect(target);
            }
            catch (RemoteException ex) {
                throw new RuntimeRemoteException(ex);
            }
        }

        private List connectedDevices;
        private RemoteVStack stack;
        private Icon icon,selectedIcon;
    }

    /**
     * Finds the closest connection to the mouse position and sets the currently displayed connection details
     * to be that connection.
     */
    static class DoubleClickAdaptor extends MouseAdapter {
        /**
         * Only double clicks count; a single click reaches the button's own action listener
         * instead.
         */
        public void mouseClicked(MouseEvent e) {
            if (e.getClickCount() == 2) {

                int x = e.getX();
                int y = e.getY();

                Component[] components = networkView.getComponents();

                IconButton from = null,to = null;
                // Large starting values make the first measured connection always become the
                // current best.
                double ldist = 100000000,bdist = 100000000;
                for (int c = 0;c < components.length;c++) {
                    if (components[c] instanceof IconButton) {

                        IconButton button = (IconButton)components[c];
                        int bw = button.getWidth();
                        int bh = button.getHeight();
                        int lsx = button.getX() + bw / 2; // line start coord.
                        int lsy = button.getY() + bh / 2;
                        // Each connection is usually seen twice, once from each end, and the bdist
                        // tie-break then picks the end nearer the click as the from device.
                        List peers = button.getConnectedDeviceList();

                        for (Iterator i = peers.iterator();i.hasNext();) {
                            IconButton b = networkView.findDevice((String)i.next());
                            if (b == null) continue;
                            int lex = b.getX() + bw / 2;
                            int ley = b.getY() + bh / 2;

                            // When both centres share an x the slope would divide by zero, so the
                            // horizontal offset is used: centres at x=50 and a click at x=57 give
                            // 7.
                            int ld = lsx == lex ? Math.abs(x - lsx) : getDistance(lsx,lsy,lex,ley,x,y);
                            int bd = getDistance(lsx,lsy,x,y);
                            // check to see if the distance to the current line is less then then current min.
                            // The distance to boundary of button is also used to check in case two connections have the same angle.
                            if (ldist > ld || ldist == ld && bdist > bd) {
                                ldist = ld;
                                bdist = bd;
                                from = button;
                                to = b;
                            }
                        }
                    }
                }
                // from stays null when no button has a peer with a matching button, and then
                // nothing is shown.
                if (from != null) {
                    ConnectionInfo.display(from.getDevice(),from.getText(),to.getDevice(),to.getText());
                }
            }
        }

        /**
         * Distance from (x,y) to the infinite line through both points, found via the foot of the
         * perpendicular (xi,yi); lsy is used only through the slope. Example: line (0,0)-(10,10),
         * m=1, click (10,0) gives yi=5, xi=5 and a distance of 7 after truncation.
         */
        int getDistance(int lsx,int lsy,int lex,int ley,int x,int y) {
            double m = (double)(ley - lsy) / (double)(lex - lsx);
            double mm = m * m;
            double yi = (ley + mm * y + m * (x - lex)) / (1 + mm);
            double xi = x + m * (y - yi);

            double dx = xi - x,dy = yi - y;
            return (int)Math.sqrt(dx * dx + dy * dy);
        }

        /**
         * Straight-line distance, truncated to int like the line distance, so ties between
         * connections are common.
         */
        int getDistance(int lsx,int lsy,int x,int y) {
            double dx = x - lsx,dy = y - lsy;
            return (int)Math.sqrt(dx * dx + dy * dy);
        }

        DoubleClickAdaptor(NetworkView enclosing) {
            this.networkView = enclosing;
        }

        private final NetworkView networkView;
    }


    /**
     * place buttons along the circumference of circle and draw lines to show connections between devices
     */
    public synchronized void paintComponent(Graphics g) {
        super.paintComponent(g);

        int w = getWidth();
        int h = getHeight();
        int ox = getWidth() / 2;
        int oy = getHeight() / 2;
        // Radii are four fifths of the half sizes; a 250x250 view gives centre (125,125),
        // rx=ry=100, and an oval drawn from (25,25) with size 200x200.
        int rx = 4 * ox / 5;
        int ry = 4 * oy / 5;

        g.setColor(Colours.NetworkCircle);
        g.drawOval(ox/5,oy/5,2*rx,2*ry); // draw node lines

        if (buttons > 0) {
            Component[] components = getComponents();

            g.setColor(Colours.connection);
            // Angles start at one arc, not zero, so with 4 buttons they sit at 90, 180, 270 and
            // 360 degrees, the first at the top.
            double arc = 2 * Math.PI / buttons;
            double theta = arc;
            // calc initial location of buttons
            for (int c = 0;c < components.length;c++) {
                if (components[c] instanceof IconButton) {
                    IconButton button = (IconButton)components[c];
                    int bw = button.getWidth();
                    int bh = button.getHeight();

                    int x = ox + (int)(rx * Math.cos(theta)) - bw / 2;
                    // Sine is subtracted because screen y grows downward, and half the button size
                    // is removed so the button centre lands on the ellipse.
                    int y = oy - (int)(ry * Math.sin(theta)) - bh / 2;
                    button.setLocation(x,y);
                    theta += arc;
                }
            }
            // Reset so the second pass steps through the same angles and each line starts at the
            // centre its button was given above.
            theta = arc;
            // draw the lines
            for (int c = 0;c < components.length;c++) {
                if (components[c] instanceof IconButton) {
                    IconButton button = (IconButton)components[c];
                    int bw = button.getWidth();
                    int bh = button.getHeight();

                    int x = ox + (int)(rx * Math.cos(theta));
                    int y = oy - (int)(ry * Math.sin(theta));
                    try {
                        List peers = button.getConnectedDeviceList();

                        for (Iterator i = peers.iterator();i.hasNext();) {
                            String peer = (String)i.next();
                            IconButton b = findDevice(peer);
                            if (b != null) {
                                g.drawLine(x,y,b.getX() + bw / 2,b.getY() + bh / 2);
                            }
                            else {
                                // A peer name with no matching button clears this button's cache
                                // so the list is fetched again on the next paint.
                                button.update();
                            }
                        }
                    }
                    catch (Exception ex) {
                        // Any failure while reading peers removes the button and lowers the count,
                        // so the next paint spaces the remaining buttons evenly; theta still
                        // advances here, keeping later angles in line with the first pass.
                        ex.printStackTrace();
                        remove(components[c]);
                        buttons--;
                    }
                    theta += arc;
                }
            }
        }

        // The logo is drawn last, centred in the view on top of the ellipse and lines.
        Image image = logo.getImage();
        ImageObserver observer = logo.getImageObserver();
        int iw = image.getWidth(observer);
        int ih = image.getHeight(observer);
        g.drawImage(image,(w - iw) / 2,(h - ih) / 2,iw,ih,observer);
    }

    public void onSelectionChange(String prev,String curr) {
        // Both names are looked up by button text; a name without a button is ignored.
        if (prev != null) {
            IconButton b = findDevice(prev);
            if (b != null) {
                b.select(false);
            }
        }
        if (curr != null) {
            IconButton b = findDevice(curr);
            if (b != null) {
                b.select(true);
            }
        }
        else {
            // When the selection is cleared, the previous name is passed to ConnectionInfo.remove.
            ConnectionInfo.remove(prev);
        }
    }


    /**
     * add event listener to each device
     */
    public synchronized void run() {

        // first remove all the buttons(representing the devices) from the view
        Component[] components = getComponents();
        for (int c = 0;c < components.length;c++) {
            if (components[c] instanceof IconButton) {
                remove(components[c]);
            }
        }
        // The count restarts at zero because every IconButton was removed above; only successfully
        // added buttons are counted again.
        buttons = 0;
        // The selection is read once so the rebuilt button with that name shows the selected
        // colour and icon.
        String selection = getSelected();
        Map devs = getDevices();
        for (Iterator i = devs.values().iterator();i.hasNext();) {
            try {
                RemoteVStack stack = (RemoteVStack)i.next();
                EventManagerProxy p = EventManagerProxy.getProxyForDevice(stack);
                // Registration uses the list from the constructor, so only connection-change
                // events reach onEvent.
                p.registerEventListener(this,events);
                VStackVO s = fetchStackState(stack);
                String friendlyName = s.getFriendlyName();
                int devClass = s.getMajorDeviceClass();
                // The major class is mapped to an index shared by icons and selectedIcons, which
                // hold entries 0 to 7.
                int d = DeviceClassBean.findMajorIndex(devClass);
                IconButton button = new IconButton(this,friendlyName,stack,(Icon)icons.get(d),(Icon)selectedIcons.get(d));
                button.select(friendlyName.equals(selection));
                button.getButton().addActionListener(new SelectActionListener());
                button.setVisible(true);
                add(button);
                buttons++;
            }
            catch (RuntimeRemoteException e) {
                log.debug("caught exception " + e);
                e.printStackTrace();
            }
        }
        // validate lays out the newly added buttons before repaint places them on the ellipse.
        validate();
        repaint();
    }

    class SelectActionListener implements ActionListener {
        public void actionPerformed(ActionEvent e) {
            // The button text is the friendly name, so selection is tracked by name rather than by
            // stack.
            NetworkView.this.setSelected(((JButton)e.getSource()).getText());
        }
    }


    /**
     * Re-paint buttons which are affected by the event.
     */
    public void onEvent(AbstractEvent e) {
        log.debug("received event " + e.getClass().getName() + " " + e.toString());
        // Other events are ignored, so no repaint happens for them.
        if (e.isOpenEvent() || e.isCloseEvent()) {
            // Both ends are looked up by name because a connection change alters the peer lists of
            // both devices.
            ConnectionVO conn = getStateForEvent(e);
            IconButton local = findDevice(conn.getLocalName());
            if (local != null) {
                local.update();
            }
            IconButton remote = findDevice(conn.getRemoteName());
            if (remote != null) {
                remote.update();
            }
            repaint();
        }
    }

    private IconButton findDevice(String name) {
        // Linear scan by text; with duplicate names the first button in component order wins, and
        // null is returned when none matches.
        Component[] c = getComponents();
        for (int i = 0;i < c.length;i++) {
            if (c[i] instanceof IconButton) {
                IconButton b = (IconButton)c[i];
                if (b.getText().equals(name)) return b;
            }
        }
        return null;
    }


    private ConnectionVO getStateForEvent(AbstractEvent e) {
        // Anything that is not an L2CAP event is taken to be RFCOMM, matching the two event
        // families registered in run().
        if (e instanceof L2CAPEvent) return ((L2CAPEvent)e).getConnectionState();
        return ((RFCommEvent)e).getConnectionState();
    }

    private VStackVO fetchStackStateDirect(RemoteVStack target) throws RemoteException {
        return target.getStackState();
    }

    /**
     * Number of IconButtons currently added, used to divide the circle; it is kept separately from
     * the component count.
     */
    private int buttons = 0;
    /**
     * Event classes this view registers for on each device.
     */
    private List events = new ArrayList();

    static Logger log = Logger.getLogger(NetworkView.class.getName());
    /**
     * Icons indexed by the major-class index from DeviceClassBean; selectedIcons uses the same
     * order.
     */
    static List icons = new ArrayList(),selectedIcons;

    static {
        icons.add(0,new ImageIcon(ClassLoader.getSystemResource("Miscellaneous.gif")));
        icons.add(1,new ImageIcon(ClassLoader.getSystemResource("Computer.gif")));
        icons.add(2,new ImageIcon(ClassLoader.getSystemResource("Phone.gif")));
        icons.add(3,new ImageIcon(ClassLoader.getSystemResource("LAN.gif")));
        icons.add(4,new ImageIcon(ClassLoader.getSystemResource("AudioVideo.gif")));
        icons.add(5,new ImageIcon(ClassLoader.getSystemResource("Peripheral.gif")));
        icons.add(6,new ImageIcon(ClassLoader.getSystemResource("Imaging.gif")));
        icons.add(7,new ImageIcon(ClassLoader.getSystemResource("Unclassified.gif")));
        selectedIcons = new ArrayList();
        selectedIcons.add(0,new ImageIcon(ClassLoader.getSystemResource("SMiscellaneous.gif")));
        selectedIcons.add(1,new ImageIcon(ClassLoader.getSystemResource("SComputer.gif")));
        selectedIcons.add(2,new ImageIcon(ClassLoader.getSystemResource("SPhone.gif")));
        selectedIcons.add(3,new ImageIcon(ClassLoader.getSystemResource("SLAN.gif")));
        selectedIcons.add(4,new ImageIcon(ClassLoader.getSystemResource("SAudioVideo.gif")));
        selectedIcons.add(5,new ImageIcon(ClassLoader.getSystemResource("SPeripheral.gif")));
        selectedIcons.add(6,new ImageIcon(ClassLoader.getSystemResource("SImaging.gif")));
        selectedIcons.add(7,new ImageIcon(ClassLoader.getSystemResource("SUnclassified.gif")));
    }

    static ImageIcon logo = new ImageIcon(ClassLoader.getSystemResource("BT_logo.gif"));

    /**
     * Same wrapping as in IconButton, letting run() catch a single unchecked exception type per
     * device.
     */
    private VStackVO fetchStackState(RemoteVStack target) throws RuntimeRemoteException {
        try {
            return fetchStackStateDirect(target);
        }
        catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }
    }
}
