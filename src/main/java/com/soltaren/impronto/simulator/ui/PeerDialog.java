/*
 * Shows a modal table of a remote stack's peer devices and keeps the stack in step with edits made
 * through it. The peer list is fetched once in the constructor and shared by the table model and
 * every action, so table row i is read as element i of that list. Adding discovers devices through
 * the discovery proxy and lets the user pick one. It then bonds on a background thread and adds a
 * row back on the event thread. Removing a peer or toggling trust sends a command to the stack
 * first, and the table is kept or reverted by the outcome. Callers show the dialog and then read
 * getIsModified.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.daemon.DiscoveryServiceProxy;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.RemovePeerCommand;
import com.soltaren.impronto.simulator.vstack.SetPeerCommand;
import com.soltaren.impronto.simulator.vstack.SetTrustedPeerCommand;
import com.soltaren.impronto.simulator.vstack.StackCommand;
import com.soltaren.impronto.simulator.vstack.VStackPeer;
import com.soltaren.impronto.simulator.vstack.VStackVO;
import com.soltaren.util.rmi.RuntimeRemoteException;
import com.soltaren.util.ui.GenericTableModel;
import com.soltaren.util.ui.ListSelectionDialog;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.rmi.RemoteException;
import java.util.List;

import javax.bluetooth.DiscoveryAgent;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import org.apache.log4j.Logger;

public class PeerDialog extends JDialog
{
    public PeerDialog(final JFrame frame, final String title,
                      final RemoteVStack stack,
                      final DiscoveryServiceProxy dsp)
    {
        // Modal, so showing the dialog blocks the caller until DoneAction disposes it; only then
        // is getIsModified worth reading.
        super(frame, title, true);
        final Container content = getContentPane();

        // Fetched through the wrapper, so a RemoteException leaves the constructor as an unchecked
        // RuntimeRemoteException and no dialog is built.
        final List peers = getPeerDevices(stack);

        // The model maps VStackPeer properties to columns by the keys put below. TrustListener
        // finds the trust column by its header text "Trusted", so that string must stay the same
        // in both places.
        model = new GenericTableModel(VStackPeer.class, peers);

        model.put("bluetoothAddress", new GenericTableModel.ColumnInfo("Bluetooth Address", false));
        model.put("isTrusted", new GenericTableModel.ColumnInfo("Trusted"));
        model.put("friendlyName", new GenericTableModel.ColumnInfo("Friendly Name", false));

        final JTable table = new JTable(model);
        table.setPreferredScrollableViewportSize(new Dimension(500, 70));
        // Single selection lets RemoveAction act on the one index returned by getSelectedRow.
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        final ListSelectionModel selectionModel = table.getSelectionModel();

        final JScrollPane scroller = new JScrollPane(table);
        content.add(scroller, BorderLayout.CENTER);

        final JPanel buttons = new JPanel();
        buttons.setLayout(new FlowLayout());

        final JButton add = new JButton("Add...");
        // The actions get the same peers list as the model, so their index lookups match the table
        // rows.
        add.addActionListener(new AddPeerAction(stack, peers, dsp, table, frame));
        add.setMnemonic('A');
        buttons.add(add);

        final JButton remove = new JButton("Remove");
        remove.addActionListener(new RemoveAction(stack, peers, table, frame));
        remove.setMnemonic('R');
        // Starts disabled until SelectionListener sees a selection, so RemoveAction never runs
        // with row index -1.
        remove.setEnabled(false);
        buttons.add(remove);

        final JButton done = new JButton("Done");
        done.addActionListener(new DoneAction());
        done.setMnemonic('D');
        buttons.add(done);

        content.add(buttons, BorderLayout.SOUTH);

        selectionModel.addListSelectionListener(new SelectionListener(selectionModel, remove));

        // Registered after the model is filled, so it only reacts to later edits.
        model.addTableModelListener(new TrustListener(stack, peers));

        content.validate();
        content.setVisible(true);
        this.pack();
    }

    /**
     * Discovers devices around the given stack and offers them in a list dialog. A known address
     * only selects its existing row; a new one starts bonding.
     */
    class AddPeerAction implements ActionListener
    {
        AddPeerAction(final RemoteVStack stack, final List peers,
                      final DiscoveryServiceProxy dsp,
                      final JTable table, final JFrame frame)
        {
            this.stack = stack;
            this.peers = peers;
            this.dsp = dsp;
            this.table = table;
            this.frame = frame;
        }

        public void actionPerformed(final ActionEvent e)
        {
            // GIAC is the Bluetooth API's general inquiry access code. The call runs on the event
            // thread and blocks until discovery returns.
            final RemoteVStack[] stacks = dsp.discoverDevices(stack,
                                                              DiscoveryAgent.GIAC);

            final Object[] names = new Object[stacks.length];
            for (int i = 0; i < stacks.length; i++)
            {
                // Each discovered stack is asked remotely for its state; a RemoteException here
                // aborts the whole action as a RuntimeRemoteException.
                final VStackVO ss = getStackState(stacks[i]);
                // Labels take the form "name: address", and the chosen label is parsed back from
                // this text further down.
                names[i] = new StringBuffer().append(ss.getFriendlyName()).append(": ").append(ss.getBluetoothAddress()).toString();
            }

            final ListSelectionDialog list =
                new ListSelectionDialog(frame,
                                        "Devices discovered",
                                        names);
            list.setLocationRelativeTo(frame);
            list.show();

            final int selIndex = list.getSelectedIndex();
            // -1 means the list dialog closed without a choice, so nothing changes.
            if (-1 == selIndex)
            {
                return;
            }
            final String sel = (String) names[selIndex];
            // The last colon is used so a friendly name may contain colons. For "Lab: Phone:
            // 0A1B2C3D4E5F", colIndex points at the second colon and substring(colIndex + 2) skips
            // ": " to give "0A1B2C3D4E5F". The friendly name taken below is then "Lab: Phone".
            final int colIndex = sel.lastIndexOf(':');
            final String bluetoothAddress = sel.substring(colIndex + 2);

            // An already known peer is only selected in the table
            final Object[] pa = peers.toArray();
            for (int i = 0; i < pa.length; i++)
            {
                final VStackPeer peer = (VStackPeer) pa[i];
                if (peer.getBluetoothAddress().equals(bluetoothAddress))
                {
                    // The loop index serves as the row index because list order is table order;
                    // returning here sends no bond command.
                    table.setRowSelectionInterval(i, i);
                    return;
                }
            }

            final String friendlyName = sel.substring(0, colIndex);
            // Bonding runs off the event thread so the remote SetPeerCommand does not freeze the
            // dialog. The row is only added once the command has returned without error.
            final Thread invocation = new BondThread(friendlyName, bluetoothAddress);
            invocation.start();
        }

        /**
         * Wraps the checked RemoteException so the call can sit inside actionPerformed, which
         * cannot declare it.
         */
        private VStackVO getStackState(final RemoteVStack target) throws RuntimeRemoteException
        {
            try
            {
                return target.getStackState();
            }
            catch (final RemoteException ex)
            {
                throw new RuntimeRemoteException(ex);
            }
        }

        /**
         * Worker that sends SetPeerCommand and hands the result back to the event thread, because
         * the table model and message dialogs are Swing objects.
         */
        class BondThread extends Thread
        {
            BondThread(final String friendlyName, final String bluetoothAddress)
            {
                this.friendlyName = friendlyName;
                this.bluetoothAddress = bluetoothAddress;
            }

            public void run()
            {
                try
                {
                    execute(stack, new SetPeerCommand(bluetoothAddress));
                    SwingUtilities.invokeLater(new AddRowTask());
                }
                catch (final Exception e)
                {
                    // Any failure, including a wrapped remote one, is logged and shown, and no row
                    // is added.
                    log.warn("bonding with " + bluetoothAddress, e);
                    SwingUtilities.invokeLater(new ErrorTask(e));
                }
            }

            /**
             * Runs on the event thread after a successful bond; the new VStackPeer gets only the
             * address and name parsed from the chosen label.
             */
            class AddRowTask implements Runnable
            {
                public void run()
                {
                    final VStackPeer peer = new VStackPeer();
                    peer.setBluetoothAddress(bluetoothAddress);
                    peer.setFriendlyName(friendlyName);
                    model.addRow(peer);
                }
            }

            /**
             * Shows a bonding failure on the event thread, using the exception's message as the
             * text.
             */
            class ErrorTask implements Runnable
            {
                ErrorTask(final Exception error)
                {
                    this.error = error;
                }

                public void run()
                {
                    JOptionPane.showMessageDialog(frame,
                                                  error.getMessage(),
                                                  "Error bonding with " + bluetoothAddress,
                                                  JOptionPane.ERROR_MESSAGE);
                }

                final Exception error;
            }

            final String friendlyName;
            final String bluetoothAddress;
        };

        final RemoteVStack stack;
        final List peers;
        final DiscoveryServiceProxy dsp;
        final JTable table;
        final JFrame frame;
    }

    /**
     * Removes the selected peer from the stack first and drops its row only if the command did not
     * throw.
     */
    class RemoveAction implements ActionListener
    {
        RemoveAction(final RemoteVStack stack, final List peers,
                     final JTable table, final JFrame frame)
        {
            this.stack = stack;
            this.peers = peers;
            this.table = table;
            this.frame = frame;
        }

        public void actionPerformed(final ActionEvent e)
        {
            final int index = table.getSelectedRow();
            // The row index doubles as the list index. The button is only enabled while a row is
            // selected, so the index is at least 0.
            final VStackPeer p = (VStackPeer) peers.toArray()[index];
            final StackCommand cmd = new RemovePeerCommand(p.getBluetoothAddress());

            try
            {
                // Runs synchronously on the event thread. When execute throws, removeRow is
                // skipped and the row stays in the table.
                execute(stack, cmd);
                model.removeRow(index);
            }
            catch (final Exception e1)
            {
                log.warn("removing " + p.getBluetoothAddress(), e1);
                JOptionPane.showMessageDialog(frame,
                                              e1.getMessage(),
                                              "Error removing " +
                                              p.getBluetoothAddress(),
                                              JOptionPane.ERROR_MESSAGE);
            }
        }

        final RemoteVStack stack;
        final List peers;
        final JTable table;
        final JFrame frame;
    }

    class DoneAction implements ActionListener
    {
        public void actionPerformed(final ActionEvent e)
        {
            // Disposing ends the modal show, returning control to the code that opened the dialog.
            PeerDialog.this.dispose();
        }
    }

    /**
     * Keeps the Remove button enabled only while a row is selected.
     */
    class SelectionListener implements ListSelectionListener
    {
        SelectionListener(final ListSelectionModel selectionModel,
                          final JButton remove)
        {
            this.selectionModel = selectionModel;
            this.remove = remove;
        }

        public void valueChanged(final ListSelectionEvent e)
        {
            remove.setEnabled(!selectionModel.isSelectionEmpty());
        }

        final JButton remove;
        final ListSelectionModel selectionModel;
    }

    /**
     * Pushes edits of the Trusted column to the stack and puts the cell back when the stack
     * rejects them.
     */
    class TrustListener implements TableModelListener
    {
        TrustListener(final RemoteVStack stack, final List peers)
        {
            this.stack = stack;
            this.peers = peers;
        }

        public void tableChanged(final TableModelEvent e)
        {
            try
            {
                final int col = e.getColumn();
                // Only single-cell updates count. Inserts, deletes and ALL_COLUMNS updates pass
                // through, so adding or removing rows sends no trust command.
                if ((e.getType() == TableModelEvent.UPDATE) &&
                    (col != TableModelEvent.ALL_COLUMNS))
                {
                    final String colName = model.getColumnName(col);
                    // reverting is true only while this listener writes a value back itself, so
                    // that write is not sent to the stack again.
                    if ("Trusted".equals(colName) && !reverting)
                    {
                        final int row = e.getFirstRow();
                        final Boolean trust = (Boolean) model.getValueAt(row, col);
                        // The event's row maps to the peer at the same position in the shared
                        // list.
                        final VStackPeer p = (VStackPeer) peers.toArray()[row];
                        try
                        {
                            execute(stack,
                                    new SetTrustedPeerCommand(p.getBluetoothAddress(),
                                                              trust));
                        }
                        catch (final Exception ex1)
                        {
                            log.warn("setting trust for " + p.getBluetoothAddress(), ex1);
                            // The flag is set before setValueAt so any event that write fires is
                            // skipped by the check above. The finally clears it even if setValueAt
                            // throws; otherwise every later trust edit would be ignored.
                            reverting = true;
                            try
                            {
                                // Writes the opposite value: a failed change to true sets the cell
                                // back to false, and a failed change to false sets it back to
                                // true.
                                model.setValueAt(Boolean.valueOf(!trust.booleanValue()), row, col);
                            }
                            finally
                            {
                                reverting = false;
                            }
                            JOptionPane.showMessageDialog(PeerDialog.this,
                                                          ex1.getMessage(),
                                                          "Error setting trust for " +
                                                          p.getBluetoothAddress(),
                                                          JOptionPane.ERROR_MESSAGE);
                            // Returns so the debug message below is logged only after the stack
                            // accepted the change.
                            return;
                        }
                        log.debug("Setting trust for " +
                                  p.getBluetoothAddress() + " to " +
                                  trust);
                    }
                }
            }
            catch (final Exception ex)
            {
                // Passes on whatever escaped unchanged, checked exceptions included, because
                // tableChanged cannot declare them. The throw keyword itself never completes,
                // since rethrow always throws.
                throw PeerDialog.<RuntimeException>rethrow(ex);
            }
        }

        final RemoteVStack stack;
        final List peers;
        /**
         * Guard against the listener reacting to its own revert.
         */
        private boolean reverting;
    }

    /**
     * Reads the model's modified flag, so a caller can check it once the modal show has returned.
     */
    public boolean getIsModified()
    {
        return model.getIsModified();
    }

    /**
     * Wraps RemoteException so the constructor can fetch the list without a throws clause.
     */
    private List getPeerDevices(final RemoteVStack p) throws RuntimeRemoteException
    {
        try
        {
            return p.getPeerDevices();
        }
        catch (final RemoteException ex)
        {
            throw new RuntimeRemoteException(ex);
        }
    }

    /**
     * Sends one command to the stack and turns a RemoteException into a RuntimeRemoteException.
     * Callers catch Exception, so remote failures and command failures reach the same handler.
     */
    private static void execute(final RemoteVStack target, final StackCommand command) throws Exception
    {
        try
        {
            target.execute(command);
        }
        catch (final RemoteException ex)
        {
            throw new RuntimeRemoteException(ex);
        }
    }

    // Rethrows any exception unchanged, checked ones included
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T
    {
        // Erasure makes the cast to T a no-op at run time. Because T is given as RuntimeException
        // at the call site, the compiler accepts the throw without a throws clause.
        throw (T) thrown;
    }

    /**
     * Set once in the constructor and used by the inner action and listener classes through the
     * enclosing instance.
     */
    private GenericTableModel model;

    static Logger log = Logger.getLogger(PeerDialog.class.getName());
}
