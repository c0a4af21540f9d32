/*
 * Supplies string settings by key through a chain of configurations. One static current instance
 * is read with getConfiguration and replaced with setConfiguration, and each new instance records
 * the instance that was current when it was built as previous. The base getProperty forwards along
 * that chain. The last link answers from the built-in table in getDefaultProperty. Subclasses
 * check their own source first and then fall back.
 */
package com.soltaren.impronto.configuration;

public abstract class Configuration {
    
    final static String DEFAULT_DISCOVERY_HOST = "localhost";
    final static String DEFAULT_DISCOVERY_CONFIGDIR = ".";

    final static int DEFAULT_DISCOVERY_XMLRPC_PORT = 7883;
    
    final static String DEFAULT_DISCOVERY_RMI_REGISTRY_HOST = "localhost";
    final static int DEFAULT_DISCOVERY_RMI_REGISTRY_PORT = 1099;
    final static String DEFAULT_DISCOVERY_RMI_NAME = "impronto.DiscoveryService";
    
    /**
     * Unlike the other defaults this one is not final, so the friendly-name key returns null
     * unless this field is assigned.
     */
    static String DEFAULT_LOCALDEVICE_FRIENDLYNAME = null;
    
    final static int DEFAULT_KEEPALIVE_INTERVAL = 0;
    
    final static boolean DEFAULT_FASTIO_ENABLED = false;
    final static int DEFAULT_SOCKET_POOL_MAXAGE = 2000;
    final static int DEFAULT_SOCKET_POOL_MAXSIZE = 4;
    
    final static int DEFAULT_INQUIRY_TIME = 11;
    
    
    /**
     * This instance is built during static initialization, before this field is assigned, so its
     * previous is null and lookups walking the chain end with it.
     */
    private static Configuration configuration = new DefaultConfiguration();
    // the configuration that was active when this one was created
    private Configuration previous = configuration;
    
    /**
     * This is the fallback that subclasses reach through super. Each previous may consult its own
     * source and then its own previous, until an instance with no previous answers from the
     * defaults.
     */
    public String getProperty(String key) {
        if (previous != null) {
            return previous.getProperty(key);
        } else {
            return getDefaultProperty(key);
        }
    }

    /**
     * A null key throws NullPointerException, and a key not listed here returns null. Numbers come
     * back as decimal strings: the registry port key gives "1099" and the keepalive key gives "0".
     */
    protected String getDefaultProperty(String key) {
        if (key == null) {
            throw new NullPointerException();
        }
        
        if (key.equals("impronto.discovery.host")) {
            return DEFAULT_DISCOVERY_HOST;
        } else if (key.equals("impronto.discovery.configdir")) {
            return DEFAULT_DISCOVERY_CONFIGDIR;
        } else if (key.equals("impronto.discovery.rmi.name")) {
            return DEFAULT_DISCOVERY_RMI_NAME;
        } else if (key.equals("impronto.discovery.rmi.registry.host")) {
            return DEFAULT_DISCOVERY_RMI_REGISTRY_HOST;
        } else if (key.equals("impronto.discovery.rmi.registry.port")) {
            return Integer.toString(DEFAULT_DISCOVERY_RMI_REGISTRY_PORT);
        } else if (key.equals("impronto.discovery.xmlrpc.port")) {
            return Integer.toString(DEFAULT_DISCOVERY_XMLRPC_PORT);
        } else if (key.equals("impronto.localdevice.friendlyname")) {
            return DEFAULT_LOCALDEVICE_FRIENDLYNAME;
        } else if (key.equals("impronto.keepalive.interval")) {
            return Integer.toString(DEFAULT_KEEPALIVE_INTERVAL);
        } else if (key.equals("impronto.fastio.enabled")) {
            return (DEFAULT_FASTIO_ENABLED) ? "true" : "false";
        } else if (key.equals("impronto.socket.pool.maxage")) {
            return Integer.toString(DEFAULT_SOCKET_POOL_MAXAGE);
        } else if (key.equals("impronto.socket.pool.maxsize")) {
            return Integer.toString(DEFAULT_SOCKET_POOL_MAXSIZE);
        } else if (key.equals("bluetooth.inquiry.time")) {
            return Integer.toString(DEFAULT_INQUIRY_TIME);
        }
        
        return null;
    }
    
    /**
     * This only changes what getConfiguration returns. Instances already built keep the previous
     * they captured, so the chain follows construction order, not the order of these calls.
     */
    public static void setConfiguration(Configuration config) {
        if (config == null) {
            throw new NullPointerException();
        }
        
        configuration = config;
    }
    
    public static Configuration getConfiguration() {
        return configuration;
    }

    protected Configuration() {
    }
}
