/*
 * Tests PluginBridge, which loads JPF plug-ins from a plug-in home and returns the classes named
 * by a plug-in's extensions of an extension point, ordered by their loadOrder parameter. Each test
 * writes manifests into a temporary folder: main.plugin declares the java.lang.Runnable extension
 * point, and a test plug-in imports it and adds one extension per class. Before each test the
 * pluginbridge.tmpdir property points at a folder inside the temporary folder, and after each test
 * it and jpf.plugin.home are cleared. The failure tests check the text of the RuntimeException
 * thrown for a bad or missing setup.
 */
package com.briremex.libmisc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PluginBridgeTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * An empty Runnable that serves only as an extension class.
     */
    public static class First implements Runnable {
        public void run() {
        }
    }

    /**
     * A second empty Runnable, so ordering by loadOrder can be seen.
     */
    public static class Second implements Runnable {
        public void run() {
        }
    }

    @Before
    public void shadowIntoTheTemporaryFolder() throws Exception {
        System.setProperty("com.briremex.libmisc.pluginbridge.tmpdir", folder.newFolder("shadow").getPath());
    }

    @After
    public void clearProperties() {
        System.clearProperty("com.briremex.libmisc.pluginbridge.tmpdir");
        System.clearProperty("jpf.plugin.home");
    }

    /** Writes a JPF plug-in manifest into its own folder under home. */
    private static void writePlugin(File home, String id, String body) throws Exception {
        // Each plug-in gets a folder named by its id, holding plugin.xml.
        File dir = new File(home, id);
        dir.mkdirs();
        Files.writeString(new File(dir, "plugin.xml").toPath(), "<?xml version=\"1.0\" ?>\n"
                + "<!DOCTYPE plugin PUBLIC \"-//JPF//Java Plug-in Manifest 1.0\" \"http://jpf.sourceforge.net/plugin_1_0.dtd\">\n"
                + "<plugin id=\"" + id + "\" version=\"1.0\">" + body + "</plugin>");
    }

    /** A plug-in home with the host's main.plugin and a plug-in of Runnable extensions. */
    private File pluginHome(String id, String... classAndLoadOrder) throws Exception {
        File home = folder.newFolder();
        // loadOrder is declared as a number that may appear at most once per extension.
        writePlugin(home, "main.plugin", "<extension-point id=\"java.lang.Runnable\"><parameter-def id=\"class\"/>"
                + "<parameter-def id=\"loadOrder\" type=\"number\" multiplicity=\"none-or-one\"/></extension-point>");
        StringBuilder extensions = new StringBuilder("<requires><import plugin-id=\"main.plugin\"/></requires>");
        // Arguments come in pairs of class name and loadOrder, so i steps by 2 and extension ids
        // are e0, e2 and so on; a null loadOrder leaves the parameter out.
        for (int i = 0; i < classAndLoadOrder.length; i += 2) {
            extensions.append("<extension plugin-id=\"main.plugin\" point-id=\"java.lang.Runnable\" id=\"e" + i + "\">")
                    .append("<parameter id=\"class\" value=\"" + classAndLoadOrder[i] + "\"/>")
                    .append(classAndLoadOrder[i + 1] == null ? "" : "<parameter id=\"loadOrder\" value=\"" + classAndLoadOrder[i + 1] + "\"/>")
                    .append("</extension>");
        }
        writePlugin(home, id, extensions.toString());
        return home;
    }

    @Test
    public void loadsExtensionClassesFromThePluginHome() throws Exception {
        // Second is listed first with loadOrder 2 and First second with 1, so the expected [First,
        // Second] shows sorting by loadOrder, not by manifest order.
        File home = pluginHome("test.plugin", Second.class.getName(), "2", First.class.getName(), "1");
        System.setProperty("jpf.plugin.home", home.getPath());
        PluginBridge bridge = PluginBridge.getInstance(PluginBridge.PARSER);

        List<Class<Runnable>> classes = bridge.getAllClassesForExtensionPoint(Runnable.class, "test.plugin");
        assertEquals(List.of(First.class, Second.class), classes);

        // "test.plugin@e0" names the first extension written, which is Second.
        PluginBridge.Plugin<Runnable> plugin = bridge.getPlugin(Runnable.class, "test.plugin@e0");
        assertEquals(Second.class, plugin.getPlugin());
        assertTrue(plugin.getPluginDirectory(), new File(plugin.getPluginDirectory()).isDirectory());
        // The manifest's version 1.0 shows up as 1.0.0 in the debug info.
        assertTrue(bridge.getDebugInfo().contains("<descriptor name=\"test.plugin@1.0.0\""));
    }

    /**
     * Returns the message of the RuntimeException raised while loading the extension classes, and
     * fails the test if none is thrown.
     */
    private static String failureOf(PluginBridge bridge, String pluginId) {
        try {
            bridge.getAllClassesForExtensionPoint(Runnable.class, pluginId);
        } catch (RuntimeException expected) {
            return expected.getMessage();
        }
        throw new AssertionError("no RuntimeException for " + pluginId);
    }

    @Test
    public void loadOrderMustBeGivenOnceForEachExtension() throws Exception {
        PluginBridge bridge = PluginBridge.getInstance("LOAD_ORDER");
        // loadPluginLocation adds the home directly instead of taking it from jpf.plugin.home.
        bridge.loadPluginLocation(pluginHome("missing.plugin", First.class.getName(), null).getPath());
        assertTrue(failureOf(bridge, "missing.plugin").contains("missing the required parameter 'loadOrder'"));

        bridge = PluginBridge.getInstance("REPEATED_LOAD_ORDER");
        // Two extensions with the same loadOrder 1 are rejected.
        bridge.loadPluginLocation(pluginHome("repeated.plugin", First.class.getName(), "1", Second.class.getName(), "1").getPath());
        assertTrue(failureOf(bridge, "repeated.plugin").contains("has more than one extension"));
    }

    @Test
    public void noPluginHomeThrows() {
        // An instance with no plug-in location fails before any plug-in is looked up.
        assertTrue(failureOf(PluginBridge.getInstance("NO_HOME"), "test.plugin").startsWith("No plugin locations set"));
    }
}
