/*
 * Wraps one remote simulated stack for editing in the UI and keeps static lookups from
 * friendly-name to stack and from stack to this wrapper. Edits made in the bean editor are
 * collected into one pending update command, and update() sends that command to the remote stack.
 * Service-class change events from the stack flow the other way, into the editor. The caller must
 * call close() to stop event delivery, and removeByName() to drop the device from the static maps.
 */
package com.soltaren.impronto.simulator.ui;

import com.soltaren.impronto.simulator.ServiceClassBean;
import com.soltaren.impronto.simulator.event.AbstractEvent;
import com.soltaren.impronto.simulator.event.EventListener;
import com.soltaren.impronto.simulator.event.EventManagerProxy;
import com.soltaren.impronto.simulator.event.sdp.DeviceServiceClassChangeEvent;
import com.soltaren.impronto.simulator.vstack.RemoteVStack;
import com.soltaren.impronto.simulator.vstack.StackCommand;
import com.soltaren.impronto.simulator.vstack.UpdateStackCommand;
import com.soltaren.impronto.simulator.vstack.VStackBean;
import com.soltaren.util.rmi.RuntimeRemoteException;
import com.soltaren.util.ui.BeanEditor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.swing.event.ChangeListener;

class ActiveDevice
    extends Device
    implements EventListener
{
    /**
     * Registers for events before building the editor, then adds this device to both static maps
     * under the friendly-name the bean reports at that moment.
     */
    ActiveDevice(ChangeListener listener, RemoteVStack device)
    {
        super(listener);

        stack = device;

        proxy = EventManagerProxy.getProxyForDevice(device);
        proxy.registerEventListener(this, serviceClassEvent);
        final VStackBean bean = new VStackBean(device);
        // Every edited property is queued in updates and reported to the change listener; nothing
        // reaches the stack until update() runs.
        bean.addPropertyChangeListener(new BeanPropertyListener());
        BeanEditor e = DeviceBeanEditorFactory.getDynamicEditor();
        e.setBean(bean);
        setEditor(e);
        deviceMap.put(device, this);
        // The name is read only here, so the map keeps this key even if the friendly-name is
        // edited later.
        nameMap.put(bean.getFriendlyName(), device);
    }


    /**
     *  Update any changed property values.
     */
    void update()
    {
	// Sends all queued edits as one command; if the send throws, the queue and the modified flag
	// are left as they were.
	sendCommand(stack, updates);
        // A fresh command is needed so that edits already sent are not sent again on the next
        // update.
        updates = new UpdateStackCommand();
        setIsModified(false);
    }


    /**
     *  Fetch the {@link java.util.Map Map} of the currently registered devices'
     *  {@link com.soltaren.impronto.simulator.vstack.RemoteVStack
     *  RemoteVStack} references, keyed by their {@link java.lang.String String}
     *  friendly-names.
     */
    static Map getDeviceNames()
    {
        return nameMap;
    }


    /**
     *  Fetch the {@link ActiveDevice ActiveDevice} with a given friendly-name.
     *
     *  @param friendlyName the Bluetooth friendly-name.
     *  @return the active device.
     */
    static ActiveDevice getByName(String friendlyName)
    {
        // Looks up the stack by name, then the wrapper by stack; an unknown name gives null from
        // the first lookup and so null overall.
        ActiveDevice device = (ActiveDevice)deviceMap.get(nameMap.get(friendlyName));
        return device;
    }


    /**
     *  Remove a device by name.
     *
     *  @param name the Bluetooth friendly-name.
     *  @return the removed device.
     */
    static ActiveDevice removeByName(String name)
    {
        // Removes the entry from both maps in one step, so the two maps stay in step.
        ActiveDevice device = (ActiveDevice)deviceMap.remove(nameMap.remove(name));
        return device;
    }


    class BeanPropertyListener
        implements PropertyChangeListener
    {
        public void propertyChange(PropertyChangeEvent e)
        {
            updates.addUpdate(e.getPropertyName(), e.getNewValue());
            fireChange();
        }
    }


    public void onEvent(AbstractEvent e)
    {
        Object[] params = e.getCallParameters();
        // The first call parameter carries the new service-class value as an Integer, for example
        // 0x5A020C becomes that int.
        int serviceClasses = ((Integer)params[0]).intValue();
        DeviceProperties.log.debug("onEvent: received " + e.getClass().getName() + " classes=" + serviceClasses);
        this.getEditor().setPropertyExternally("serviceClasses", new ServiceClassBean(serviceClasses));
    }


    /**
     * Only stops event delivery; the device stays in both static maps until removeByName is
     * called.
     */
    void close()
    {
        proxy.unregisterEventListener(this);
    }


    private EventManagerProxy proxy;
    private UpdateStackCommand updates = new UpdateStackCommand();
    private RemoteVStack stack;
    /**
     * Maps each RemoteVStack to its ActiveDevice; shared by every instance and filled by the
     * constructor.
     */
    private static Map deviceMap = new HashMap();
    private static Map nameMap = new HashMap();

    /**
     * The list of event classes passed when registering, holding only the service-class change
     * event.
     */
    static ArrayList serviceClassEvent = new ArrayList();
    static
    {
        serviceClassEvent.add(DeviceServiceClassChangeEvent.class);
    }
    private void doSendCommand(StackCommand command,RemoteVStack target)
        throws Exception
    {
        target.execute(command);
    }
    private Object doSendCommandVoid(StackCommand command,RemoteVStack target)
        throws Exception
    {doSendCommand(command,target);
        return null;
    }
    /**
     * A RemoteException becomes a RuntimeRemoteException; any other exception is thrown on
     * unchanged, so the caller need not declare checked exceptions.
     */
    private void sendCommand(RemoteVStack target,StackCommand command)
        
    {
        try {
            doSendCommandVoid(command, target);
        } catch (RemoteException ex) {
            throw new RuntimeRemoteException(ex);
        } catch (Exception ex) {
            // Fixing T as RuntimeException lets the compiler accept the throw while the actual
            // exception object keeps its own type.
            throw ActiveDevice.<RuntimeException>rethrow(ex);
        }
    }
    // Passes a checked exception on unchanged without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
