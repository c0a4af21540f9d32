package midlets;

import static org.junit.Assert.assertEquals;

import com.soltaren.impronto.configuration.MIDPConfigurationImpl;

import java.lang.reflect.Proxy;
import java.util.Properties;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** A MIDlet deployment takes its settings from the properties of its descriptor. */
public class MIDPConfigurationTest {

    @Test
    public void descriptorPropertyIsRead() throws Exception {
        Phone.start("SampleVibrate");
        final Properties descriptor = new Properties();
        descriptor.setProperty("impronto.discovery.host", "phonehost");
        // the phone answers getAppProperty from that descriptor (MicroEmulator's own keeps no
        // dotted names)
        final MicroEmulator phone = MIDletBridge.getMicroEmulator();
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(getClass().getClassLoader(),
            new Class[] {MicroEmulator.class}, (proxy, method, args) -> method.getName().equals("getAppProperty")
                ? descriptor.getProperty((String) args[0]) : method.invoke(phone, args)));
        MIDPConfigurationImpl configuration = new MIDPConfigurationImpl(MIDletBridge.getCurrentMIDlet());
        assertEquals("phonehost", configuration.getProperty("impronto.discovery.host"));
    }
}
