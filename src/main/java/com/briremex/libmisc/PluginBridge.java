/*
 * Loads plugin classes through a JPF PluginManager, keeping one bridge for each bridge-type key.
 * Each bridge's manager uses a shading path resolver with its own shadow folder under a temp
 * directory. Each public lookup first calls initPluginHomes. Unless loadPluginLocation already
 * published a location, that publishes the plugins found at the jpf.plugin.home system property.
 * It then matches extensions against extension points of "main.plugin" whose id is the requested
 * type's canonical name. The class named by each matching extension's "class" parameter is loaded
 * through its declaring plugin's class loader. Failures are rethrown with getDebugInfo's dump of
 * registry state.
 */
package com.briremex.libmisc;

import java.io.File;
import java.io.FileFilter;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.java.plugin.JpfException;
import org.java.plugin.ObjectFactory;
import org.java.plugin.PluginLifecycleException;
import org.java.plugin.PluginManager;
import org.java.plugin.registry.Extension;
import org.java.plugin.registry.ExtensionPoint;
import org.java.plugin.registry.IntegrityCheckReport;
import org.java.plugin.registry.Library;
import org.java.plugin.registry.PluginAttribute;
import org.java.plugin.registry.PluginDescriptor;
import org.java.plugin.registry.PluginRegistry;
import org.java.plugin.standard.StandardPluginLocation;
import org.java.plugin.util.ExtendedProperties;

public class PluginBridge {

    private static Logger LOGGER = Logger.getLogger(PluginBridge.class);

    /**
     * Name of the extension parameter that holds the fully qualified class to load.
     */
    private static final String CLASS_PARAMETER = "class";
    /**
     * Name of the extension parameter used to sort classes in getAllClassesForExtensionPoint; each
     * matching extension must carry it.
     */
    private static final String LOAD_ORDER_PARAMETER = "loadOrder";
    /**
     * Plugin that declares the extension points; a point's id is the canonical name of the Java
     * type it serves.
     */
    private static final String MAIN_PLUGIN_ID = "main.plugin";
    /**
     * Evaluated once when the class initialises; getTmpDir uses it only when the system property
     * below is unset.
     */
    private static final String DEFAULT_TMPDIR = BriremexPort.get_tmp_dir();
    private static final String TMPDIR_SYSTEM_PROPERTY = "com.briremex.libmisc.pluginbridge.tmpdir";
    
    public static final String PARSER = "PARSER";
    public static final String CONNECTOR = "CONNECTOR";
    
    private PluginManager pluginManager;
    /**
     * Locations already published to the manager. Empty means initPluginHomes still has to load
     * the default home. The list is also the lock that serialises publishing.
     */
    private List<String> pluginHomes = new ArrayList<String>();

    /**
     * Guarded by the class lock held in getInstance; entries are only ever added, so a bridge and
     * its manager stay for the life of the class.
     */
    private static Map<String, PluginBridge> MY_INSTANCES = new HashMap<String, PluginBridge>();
    
    /** One instance exists per bridge type. Use this method to get the object.
     * @return a PluginBridge instance
     */
    synchronized public static PluginBridge getInstance(String bridgeType) {
       // Lookup and creation run under the class lock, so two threads asking for the same type get
       // the same bridge.
       PluginBridge pb = MY_INSTANCES.get(bridgeType);
       if (pb == null) {
           pb = new PluginBridge(bridgeType);
           MY_INSTANCES.put(bridgeType, pb);
       }
       return pb;
    }

    /**
     * The property is read at each call, so it must be set before a bridge of a given type is
     * first created to move that bridge's shadow folder.
     */
    protected String getTmpDir() {
    	    return System.getProperty(TMPDIR_SYSTEM_PROPERTY
    	    		                ,DEFAULT_TMPDIR
    	    		                );
    }

    protected String getUnpackDirName(String bridgeType) {
	    // For type PARSER this yields viv_jpf_shadow_PARSER_ followed by five random characters,
	    // making it unlikely that two bridges share an unpack folder.
	    return "viv_jpf_shadow_"
	               + bridgeType
	               + "_"
	               + RandomUtils.randomString(5);
    }

    /**
     * With a temp dir of /tmp this gives /tmp/viv_jpf_shadow_PARSER_ plus the random suffix.
     */
    protected String getShadowDir(String bridgeType) {
	    return getTmpDir()
	               + File.separator
	               + getUnpackDirName(bridgeType);
	}

    // Can only be called from our class.  This needs to be set so the plugin's
    // get extracted into a different directory for each JVM.
    private PluginBridge(String bridgeType) {
        // The resolver settings must be in the properties before createManager, because the
        // manager is built once here and kept for the bridge's lifetime.
        ExtendedProperties properties = new ExtendedProperties();
        properties.put("org.java.plugin.PathResolver", "org.java.plugin.standard.ShadingPathResolver");
        String shadowDir = getShadowDir(bridgeType);
        if (LOGGER.isTraceEnabled()) {
            LOGGER.trace("shadowDir = " + shadowDir);
        }
        properties.put("org.java.plugin.standard.ShadingPathResolver.shadowFolder",shadowDir);
        pluginManager = ObjectFactory.newInstance(properties).createManager();
    }

    /**
     * Finds the extension with id pluginName on the point named after type and activates its
     * declaring plugin. It loads the extension's class and pairs it with the folder the resolver
     * maps the extension's "." path to, which is the shadow copy when shading applies.
     * ClassNotFoundException is rethrown with debug info; JPF and URL errors become
     * RuntimeException.
     */
    public <T> Plugin<T> getPlugin(Class<T> type, String pluginName) throws ClassNotFoundException {
        try {
            initPluginHomes();
            // For a type com.example.Parser the point looked up is "com.example.Parser" on
            // main.plugin.
            ExtensionPoint extensionPoint = pluginManager.getRegistry().getExtensionPoint(MAIN_PLUGIN_ID,type.getCanonicalName());
            Extension extension = extensionPoint.getAvailableExtension(pluginName);
            PluginDescriptor descr = extension.getDeclaringPluginDescriptor();
            // Activation happens before the class is loaded from that plugin's class loader.
            pluginManager.activatePlugin(descr.getId());
            Class<T> cls = loadClassFor(extension);
            Plugin<T> plugin = new Plugin<T>(cls, pluginManager.getPathResolver().resolvePath(extension, "."));
            return plugin;
        } catch (ClassNotFoundException e) {
            throw new ClassNotFoundException(getDebugInfo(), e);
        } catch (JpfException e) {
            throw new RuntimeException(getDebugInfo(), e);
        } catch (MalformedURLException e) {
            throw new RuntimeException(getDebugInfo(), e);
        }
    }

    /**
     * Collects the classes of every extension in plugin pluginId that extends main.plugin's point
     * for type, ordered by ascending loadOrder. For example, extensions with loadOrder 20, 5 and
     * 10 come back in the order 5, 10, 20. A missing or duplicate loadOrder aborts the whole call,
     * and no match gives an empty list.
     */
    public <T> List<Class<T>> getAllClassesForExtensionPoint(Class<T> type, String pluginId) {
        try {
            initPluginHomes();
            org.java.plugin.Plugin plugin = pluginManager.getPlugin(pluginId);
            Collection<Extension> extensions = plugin.getDescriptor().getExtensions();

            // A TreeMap both sorts by load order and exposes duplicates through containsKey.
            SortedMap<Integer, Class<T>> orderedClasses = new TreeMap<Integer, Class<T>>();
            for (Extension extension : extensions) {
                if (extensionProvidesASubtypeOf(type, extension)) {
                    try {
                        // The class is loaded before loadOrder is checked, so a class-loading
                        // error is reported ahead of a missing parameter.
                        Class<T> extensionClass = loadClassFor(extension);
                        Extension.Parameter loadOrderParameter = extension.getParameter(LOAD_ORDER_PARAMETER);
                        if (loadOrderParameter == null) {
                            throw new RuntimeException("Plugin [" + pluginId + "] has an extension of ["
                                                       + type.getName() + "] which is missing the required parameter '"
                                                       + LOAD_ORDER_PARAMETER + "'. Debug info: " + getDebugInfo());
                        }
                        // intValue truncates, so a loadOrder of 2.7 becomes 2 and collides with an
                        // extension whose loadOrder is 2.
                        Integer loadOrder = loadOrderParameter.valueAsNumber().intValue();
                        if (orderedClasses.containsKey(loadOrder)) {
                            throw new RuntimeException("Plugin [" + pluginId + "] has more than one extension of ["
                                                       + type.getName() + "] which has the same '" + LOAD_ORDER_PARAMETER
                                                       + "' of [" + loadOrder + "]. Debug info: " + getDebugInfo());
                        }
                        orderedClasses.put(loadOrder, extensionClass);
                    } catch (ClassNotFoundException e) {
                        throw new RuntimeException(getDebugInfo(), e);
                    }
                }
            }
            // Copied into a new LinkedList, so the caller gets a list it can modify, independent
            // of the map.
            return new LinkedList<Class<T>>(orderedClasses.values());
        } catch (PluginLifecycleException e) {
            throw new RuntimeException(getDebugInfo(), e);
        } catch (MalformedURLException e) {
            throw new RuntimeException(getDebugInfo(), e);
        } catch (JpfException e) {
            throw new RuntimeException(getDebugInfo(), e);
        }
    }

    /**
     * Loads through the declaring plugin's own class loader, so classes from that plugin's
     * libraries resolve.
     */
    private <T> Class<T> loadClassFor(Extension extension) throws ClassNotFoundException {
        ClassLoader classLoader = pluginManager.getPluginClassLoader(extension.getDeclaringPluginDescriptor());
        // Use the plugin's ClassLoader
        return (Class<T>)classLoader.loadClass(extension.getParameter(CLASS_PARAMETER).valueAsString());
    }

    /**
     * Matches on ids only: the extended plugin must be main.plugin and the point id must equal the
     * type's canonical name. The class itself is not inspected.
     */
    private <T> boolean extensionProvidesASubtypeOf(Class<T> type, Extension extension) {
        return extension.getExtendedPluginId().equals(MAIN_PLUGIN_ID)
               && extension.getExtendedPointId().equals(type.getCanonicalName());
    }

    /**
     * Does nothing once any location has been published. If a caller already used
     * loadPluginLocation, the jpf.plugin.home default is therefore never loaded.
     */
    private void initPluginHomes() throws MalformedURLException, JpfException {
        synchronized (pluginHomes) {
            if (pluginHomes.size() == 0) {
                // A JVM system property, not an OS environment variable.
                String pluginHome = System.getProperty("jpf.plugin.home");
                if (LOGGER.isDebugEnabled())
                    LOGGER.debug("PluginHome: " + pluginHome);
                if (pluginHome == null) {
                    throw new RuntimeException("No plugin locations set, and environment variable jpf.plugin.home is also not set.");
                }

                loadPluginLocation(pluginHome);
                if (pluginHomes.size() == 0) {
                    throw new RuntimeException("Unable to load default plugin directoy = " + pluginHome);
                }
            }
        }
    }

    /**
     * Publishes each location at most once, comparing exact strings, so "/a" and "/a/" count as
     * different. A location is recorded even when it yields no plugins. If publishPlugins throws,
     * the location is not added and can be tried again.
     */
    public void loadPluginLocation(String location) throws JpfException, MalformedURLException {
        synchronized (pluginHomes) {
            if (!pluginHomes.contains(location)) {
                PluginManager.PluginLocation[] pluginLocations = listPlugins(location);
                pluginManager.publishPlugins(pluginLocations);
                pluginHomes.add(location);
            }
        }
    }
    
    /**
     * A directory holding plugin.xml is itself one plugin. Another directory contributes each
     * child that is a subdirectory or a .zip or .jar file. A single .zip or .jar file is one
     * plugin, and any other file or a missing path gives none. Candidates for which
     * StandardPluginLocation.create returns null are dropped.
     */
    private PluginManager.PluginLocation[] listPlugins(String location) throws MalformedURLException {
        List<PluginManager.PluginLocation> results = new ArrayList<PluginManager.PluginLocation>();
        File f = new File(location);
        if (!f.exists()) {
            return new PluginManager.PluginLocation[0];
        }

        File[] plugins;
        
        if (f.isDirectory()) {
            // Firstly does the directory contain a plugin.xml file?
            File[] isPluginDir = new File(location).listFiles(new FileFilter() {
                public boolean accept(File file) {
                    return file.getName().equals("plugin.xml");
                }
            });

            // If it does, then that means it is a directory based plugin description directory.
            if (isPluginDir == null || isPluginDir.length == 0) {
                plugins = new File(location).listFiles(new FileFilter() {
                    public boolean accept(File file) {
                        // Directories, zip and jar files are candidate plugins
                        return file.isDirectory()
                               || file.getName().endsWith(".zip")
                               || file.getName().endsWith(".jar");
                    }
                });
            } else {
                plugins = new File[] { f };
            }
        } else {
            if (f.getName().endsWith(".zip") || f.getName().endsWith(".jar")) {
                plugins = new File[]{f};
            } else {
                plugins = new File[0];
            }
        }
        
        for (int i = 0; i < plugins.length; i++) {
            PluginManager.PluginLocation pluginLocation = StandardPluginLocation.create(plugins[i]);
            if (pluginLocation != null) {
                if (LOGGER.isTraceEnabled())
                    LOGGER.trace("Adding: " + pluginLocation);
                results.add(pluginLocation);
            }
        }
        return results.toArray(new PluginManager.PluginLocation[results.size()]);
    }

    /**
     * Builds an XML-style text from a full integrity check, followed by each descriptor's id,
     * version, location, manager status flags, attributes and libraries. The result has the shape
     * <plugin-meta-data><report .../><descriptors>...</descriptors></plugin-meta-data>. The
     * integrity check runs again on every call.
     */
    public String getDebugInfo() {
        if (pluginManager == null)
            return "PluginManager is null";

        PluginRegistry registry = pluginManager.getRegistry();
        if (registry == null)
            return "PluginManager's registry is null";

        StringBuilder sb = new StringBuilder();

        sb.append("<plugin-meta-data>");

        IntegrityCheckReport report = registry.checkIntegrity(pluginManager.getPathResolver(), true);
        if (report == null) {
            sb.append("<report/>");
        } else {
            sb.append("<report num-errors=\"");
            sb.append(report.countErrors());
            sb.append("\" num-warnings=\"");
            sb.append(report.countWarnings());
            sb.append("\"");
            Collection<IntegrityCheckReport.ReportItem> items = report.getItems();
            // With no report items the report element closes itself, and only the error and
            // warning counts appear.
            if (items == null || items.size() == 0) {
                sb.append("/>");
            } else {
                sb.append(">");
                for (IntegrityCheckReport.ReportItem item : items) {
                    sb.append("<message severity=\"");
                    sb.append(item.getSeverity());
                    sb.append("\" source=\"");
                    sb.append(item.getSource());
                    sb.append("\" code=\"");
                    sb.append(item.getCode());
                    sb.append("\">");
                    sb.append(item.getMessage());
                    sb.append("</message>");
                }
                sb.append("</report>");
            }
        }

        Collection<PluginDescriptor> descriptors = registry.getPluginDescriptors();
        if (descriptors == null) {
            sb.append("<descriptors/>");
        } else {
            sb.append("<descriptors>");

            for (PluginDescriptor pd : descriptors) {
                sb.append("<descriptor name=\"");
                sb.append(pd.getUniqueId());
                sb.append("\" version=\"");
                sb.append(pd.getVersion());
                sb.append("\" location=\"");
                sb.append(pd.getLocation());
                sb.append("\">");
                sb.append("<status isBadPlugin=\"");
                sb.append(pluginManager.isBadPlugin(pd));
                sb.append("\" isPluginActivated=\"");
                sb.append(pluginManager.isPluginActivated(pd));
                sb.append("\" isPluginActivating=\"");
                sb.append(pluginManager.isPluginActivating(pd));
                sb.append("\" isPluginEnabled=\"");
                sb.append(pluginManager.isPluginEnabled(pd));
                sb.append("\"/>");

                Collection<PluginAttribute> attrs = pd.getAttributes();
                if (attrs == null || attrs.size() == 0) {
                    sb.append("<attributes/>");
                } else {
                    // Non-empty attributes are written straight inside the descriptor element with
                    // no wrapper, while the empty case writes <attributes/>.
                    for (PluginAttribute attr : attrs) {
                        doAttribute(sb, attr);
                    }
                }

                Collection<Library> libs = pd.getLibraries();
                if (libs == null || libs.size() == 0) {
                    sb.append("<libs/>");
                } else {
                    for (Library lib : libs) {
                        sb.append("<lib name=\"");
                        sb.append(lib.getUniqueId());
                        sb.append("\" path=\"");
                        sb.append(lib.getPath());
                        sb.append("\" isCode=\"");
                        sb.append(lib.isCodeLibrary());
                        sb.append("\"/>");
                    }
                }
                sb.append("</descriptor>");
            }
        }

        sb.append("</plugin-meta-data>");

        return sb.toString();
    }

    /**
     * Recurses into sub-attributes, so the nesting of the output follows the manifest's attribute
     * nesting.
     */
    private void doAttribute(StringBuilder sb, PluginAttribute attr) {
        sb.append("<attribute name=\"");
        sb.append(attr.getId());
        sb.append("\" value=\"");
        sb.append(attr.getValue());
        sb.append("\"");
        Collection<PluginAttribute> subAttrs = attr.getSubAttributes();
        if (subAttrs == null || subAttrs.size() == 0) {
            sb.append("/>");
        } else {
            sb.append(">");
            for (PluginAttribute subAttr : subAttrs) {
                doAttribute(sb, subAttr);
            }
            sb.append("</attribute>");
        }
    }

    /**
     * Pairs a loaded plugin class with the URL of the folder its plugin was resolved to.
     */
    public static class Plugin<T> {
        private java.net.URL pluginDirectory;
        private Class<T> plugin;

        public Plugin(Class<T> plugin, java.net.URL pluginDirectory) {
            this.plugin = plugin;
            this.pluginDirectory = pluginDirectory;
        }

        public Class<T> getPlugin() {
            return plugin;
        }

        /**
         * Going through URI decodes percent escapes, so file:/opt/my%20plugins/ becomes /opt/my
         * plugins/. If the URL is not a valid URI, the raw external form is returned instead.
         */
        public String getPluginDirectory() {
            try {
                return pluginDirectory.toURI().getPath();
            } catch (URISyntaxException use) {
                return pluginDirectory.toExternalForm();
            }
        }
    }
}
