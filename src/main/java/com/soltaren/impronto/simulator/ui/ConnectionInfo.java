/*
 * Shows one non-modal dialog for each pair of local and remote friendly-names, with one tab per
 * open L2CAP or RFCOMM connection between them. A static list holds the open dialogs, so display()
 * brings an existing dialog forward instead of making a second one. Each dialog listens to L2CAP,
 * RFCOMM and BCC events on both stacks: it listens to the local stack itself, and a nested
 * listener passes the remote stack's events to the same onEvent. Tab titles act as keys: open
 * events add or refresh a tab, transmission events refresh it, close events remove it, and
 * security-mode changes update the link state on every tab.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.ActiveEventListener;
import com.soltaren.impronto.simulator.event.bcc.BCCEvent;
import com.soltaren.impronto.simulator.event.bcc.SecurityModeChangeEvent;
import com.soltaren.impronto.simulator.event.l2cap.L2CAPEvent;
import com.soltaren.impronto.simulator.event.rfcomm.RFCommEvent;
import com.soltaren.impronto.simulator.vstack.ConnectionVO;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.l2cap.L2CAPConnectionVO;
import com.soltaren.impronto.simulator.vstack.rfcomm.RFCommConnectionVO;
import com.soltaren.util.rmi.RuntimeRemoteException;
import com.soltaren.util.ui.BeanViewer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;

import org.apache.log4j.Logger;

public class ConnectionInfo
    extends ActiveEventListener
{
    public static void display(RemoteVStack local,
                               String localFriendlyName,
                               RemoteVStack remote,
                               String remoteFriendlyName)
    {
        // Matches on both names; a dialog for the same local device with a different peer does not
        // count.
        for (Iterator i = connections.iterator(); i.hasNext();)
        {
            ConnectionInfo info = (ConnectionInfo)i.next();

            if (localFriendlyName.equals(info.localFriendlyName)
                    && remoteFriendlyName.equals(info.remoteFriendlyName))
            {
                info.dialog.show();
                return;
            }
        }

        ConnectionInfo info = new ConnectionInfo(local, localFriendlyName,
                                                 remote, remoteFriendlyName);
        connections.add(info);
        info.dialog.show();
    }



    public static void remove(String localFriendlyName)
    {
        // Dismisses only the first dialog whose local name matches. Returning right away matters,
        // since dismiss() removes the entry from the list being iterated and a further next()
        // would then throw ConcurrentModificationException.
        for (Iterator i = connections.iterator(); i.hasNext();)
        {
            ConnectionInfo info = (ConnectionInfo)i.next();

            if (localFriendlyName.equals(info.localFriendlyName))
            {
                info.dismiss();
                return;
            }
        }
    }

    /**
     * Closes this dialog only: it leaves the static list and both listeners stop.
     */
    private void dismiss()
    {
        connections.remove(this);
        dialog.dispose();
        terminate();
        remoteListener.terminate();
    }



    /**
     * Receives events from the remote stack and handles them exactly as local events.
     */
    class RemoteEventListener extends ActiveEventListener
    {
        public void onEvent(AbstractEvent e)
        {
            ConnectionInfo.this.onEvent(e);
        }
    }

    class DismissListener
        implements ActionListener
    {
        public void actionPerformed(ActionEvent e)
        {
            dismiss();
        }

        /**
         * The stored name is not read by actionPerformed, which always dismisses the enclosing
         * dialog.
         */
        DismissListener(String localFriendlyName)
        {
            this.localFriendlyName = localFriendlyName;
        }

        final String localFriendlyName;
    }




    private ConnectionInfo(RemoteVStack local,
                           String localFriendlyName,
                           RemoteVStack remote,
                           String remoteFriendlyName)
    {
        super();

        this.localFriendlyName = localFriendlyName;
        this.remoteFriendlyName = remoteFriendlyName;

        // The same event class list is used to subscribe both the local stack and the remote
        // stack.
        ArrayList events = new ArrayList(L2CAPEvent.getClasses());
        events.addAll(RFCommEvent.getClasses());
        events.addAll(BCCEvent.getClasses());

        setDeviceEvents(local, events);

        remoteListener = new RemoteEventListener();
        remoteListener.setDeviceEvents(remote, events);

        String title = localFriendlyName + ": connections with " + remoteFriendlyName;

        // A null owner frame and false for modal give a free-standing dialog that does not block
        // other windows.
        dialog = new JDialog((Frame)null, title, false);

        Container contentPane = dialog.getContentPane();
        contentPane.setLayout(new BorderLayout());
        contentPane.add(tabs, BorderLayout.CENTER);

        // This local list hides the static dialog list. It holds the current connections of the
        // local stack to the named peer, and each gets a tab through createViewerFor.
        List connections = fetchConnections(local, remoteFriendlyName);
        for (Iterator i = connections.iterator(); i.hasNext();)
        {
            ConnectionVO connection = (ConnectionVO)i.next();
            BeanViewer viewer = createViewerFor(connection);
            viewer.setBean(connection);
        }

        JButton dismiss = new JButton("Dismiss");
        dismiss.addActionListener(new DismissListener(localFriendlyName));

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout());
        buttonPanel.setBackground(Colours.networkBG);
        buttonPanel.add(dismiss);
        contentPane.add(buttonPanel, BorderLayout.SOUTH);

        contentPane.validate();
        contentPane.setVisible(true);
        dialog.pack();
    }


    public void onEvent(AbstractEvent e)
    {
        log.debug("(" + localFriendlyName + ") received event " + e.getClass().getName() + " " + e.toString());

        // The order of the checks matters: an event is handled by the first matching branch only,
        // and events about another peer are ignored.
        if (e.isOpenEvent())
        {
            ConnectionVO connection = getStateFor(e);

            if (remoteFriendlyName.equals(connection.getRemoteName()))
            {
                BeanViewer viewer = getViewerFor(connection);

                if (viewer == null)
                {
                    // A connection first seen through its open event gets a new tab here.
                    viewer = createViewerFor(connection);
                }

                viewer.setBean(connection);
                dialog.repaint();
            }
        }
        else if (e.isTransmissionEvent())
        {
            ConnectionVO connection = getStateFor(e);

            if (remoteFriendlyName.equals(connection.getRemoteName()))
            {
                BeanViewer viewer = getViewerFor(connection);

                // Transmission on a connection that has no tab is ignored, not added.
                if (viewer != null)
                {
                    viewer.setBean(connection);
                    dialog.repaint();
                }
            }
        }
        else if (e.isCloseEvent())
        {
            ConnectionVO connection = getStateFor(e);

            if (remoteFriendlyName.equals(connection.getRemoteName()))
            {
                String title = getTitleFor(connection);
                // No tab is removed when none has this title, since indexOfTab returns -1
                // then.
                int index = tabs.indexOfTab(title);
                if (index != -1)
                {
                    tabs.removeTabAt(index);
                }
                dialog.repaint();
            }
        }
        else if (e instanceof SecurityModeChangeEvent)
        {
            // The new link state is applied to the bean shown in every tab, whatever its peer or
            // protocol, and then the dialog is repainted.
            Integer linkState
                = (Integer)e.getCallParameters()[0];

            for (int i = 0; i < tabs.getTabCount(); i++)
            {
                BeanViewer viewer = (BeanViewer)tabs.getComponentAt(i);
                ConnectionVO connection = (ConnectionVO)viewer.getBean();
                connection.updateLinkState(linkState);
            }

            dialog.repaint();
            return;
        }
    }


    private BeanViewer createViewerFor(ConnectionVO connection)
    {
        BeanViewer viewer = ConnectionViewerFactory.getViewer(connection);
        viewer.setBackgroundColour(Colours.networkBG);
        // The tab title is what getViewerFor and the close handling later search for, so it must
        // come from getTitleFor.
        tabs.addTab(getTitleFor(connection), viewer);

        return viewer;
    }


    private BeanViewer getViewerFor(ConnectionVO connection)
    {
        int index = tabs.indexOfTab(getTitleFor(connection));
        // indexOfTab gives the first tab with that title, or -1, which is returned as null.
        return index == -1 ? null :(BeanViewer)tabs.getComponentAt(index);
    }


    /**
     * L2CAP connections are titled by listening PSM, for example PSM 3 gives "PSM:3", and all
     * others by channel ID, for example 5 gives "Channel:5". Two connections with the same title
     * share one tab.
     */
    private String getTitleFor(ConnectionVO connection)
    {
        if (connection instanceof L2CAPConnectionVO)
        {
            return "PSM:" + ((L2CAPConnectionVO)connection).getListeningPSM();
        }
        else
        {
            return "Channel:" + ((RFCommConnectionVO)connection).getSCID();
        }
    }


    /**
     * Any event that is not an L2CAP event is cast to an RFCOMM event, so only those two kinds may
     * be passed.
     */
    private ConnectionVO getStateFor(AbstractEvent e)
    {
        if (e instanceof L2CAPEvent)
        {
            return ((L2CAPEvent)e).getConnectionState();
        }
        else
        {
            return ((RFCommEvent)e).getConnectionState();
        }
    }


    private String localFriendlyName;
    private String remoteFriendlyName;
    private JDialog dialog;
    private ActiveEventListener remoteListener;
    private JTabbedPane tabs = new JTabbedPane();

    /**
     * Every open dialog, added by display() and removed by dismiss().
     */
    private static List connections = new ArrayList();
    /**
     * The logger is named after this class.
     */
    static Logger log = Logger.getLogger(ConnectionInfo.class.getName());
    private List fetchConnectionsRemote(RemoteVStack target,String peer)
        throws RemoteException
    {
        return target.getConnections(peer);
    }
    /**
     * Wraps the checked RemoteException from the remote call in a RuntimeRemoteException.
     */
    private List fetchConnections(RemoteVStack target,String peer)
        throws RuntimeRemoteException
    {
        try {
            return fetchConnectionsRemote(target, peer);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        }        
    }
}
