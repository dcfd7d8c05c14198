/*
 * Runs each game test inside MicroEmulator: the first class starts a windowless 128 by 128 device,
 * then every class gets its own MIDlet class loader, context and FSpace MIDlet, and JUnit runs
 * that loader's copy of the class.
 */
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.midlet.MIDlet;

import org.junit.runners.BlockJUnit4ClassRunner;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.Injected;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.classloader.MIDletClassLoader;
import org.microemu.app.classloader.MIDletClassLoaderConfig;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.app.util.MIDletResourceLoader;
import org.microemu.app.util.MIDletThread;
import org.microemu.app.util.MIDletTimer;
import org.microemu.app.util.MIDletTimerTask;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/**
 * Test helper: runs a test class inside MicroEmulator the way it runs the game. The device starts
 * once, without a window. Each test class is loaded with the game's classes through a new MIDlet
 * class loader, so it starts from the game's first static state, and an FSpace MIDlet is created
 * in a new MIDlet context and made the current MIDlet, as the host does before startApp.
 */
public class EmulatorRunner extends BlockJUnit4ClassRunner {
	/**
	 * Set once under the lock of load, so only the first class initialises the device.
	 */
	private static boolean deviceStarted;

	public EmulatorRunner(Class<?> testClass) throws Exception {
		super(load(testClass));
	}

	/**
	 * Synchronized so classes set up at once cannot start the device twice or swap each other's
	 * current MIDlet.
	 */
	private static synchronized Class<?> load(Class<?> testClass) throws Exception {
		if (!deviceStarted) {
			startDevice();
			deviceStarted = true;
		}
		MIDletClassLoaderConfig config = new MIDletClassLoaderConfig();
		config.setDelegationType("delegating");
		// Game and test classes come from the same build output, so the test copy sees the very
		// statics the MIDlet uses.
		config.addAppClassPath("target/classes");
		config.addAppClassPath("target/test-classes");
		MIDletClassLoader loader = new MIDletClassLoader(EmulatorRunner.class.getClassLoader()) {
			public boolean classLoadByParent(String name) {
				// JUnit and this runner, inner classes included, stay with the parent, so the test
				// copy's annotations are the types the outer JUnit looks for; otherwise its @Test
				// methods would not be found.
				return name.startsWith("org.junit.") || name.startsWith("EmulatorRunner")
						|| super.classLoadByParent(name);
			}
		};
		loader.configure(config, false);
		loader.disableClassPreporcessing(Injected.class);
		loader.disableClassPreporcessing(MIDletThread.class);
		loader.disableClassPreporcessing(MIDletTimer.class);
		loader.disableClassPreporcessing(MIDletTimerTask.class);
		// Resources the game asks for are looked up through the same loader.
		MIDletResourceLoader.classLoader = loader;

		// The context is set on this thread before FSpace is created, and the new instance becomes
		// the current MIDlet.
		MIDletBridge.setThreadMIDletContext(new MIDletContext());
		MIDlet midlet = (MIDlet) loader.loadClass("FSpace").newInstance();
		MIDletBridge.setCurrentMIDlet(midlet);
		// JUnit gets the loader's copy of the test class, not the one passed in.
		return loader.loadClass(testClass.getName());
	}

	private static void startDevice() {
		EmulatorContext context = new EmulatorContext() {
			private DisplayComponent displayComponent = new NoUiDisplayComponent();
			private InputMethod inputMethod = new J2SEInputMethod();
			private DeviceDisplay deviceDisplay = new J2SEDeviceDisplay(this);
			private FontManager fontManager = new J2SEFontManager();

			public DisplayComponent getDisplayComponent() {
				return displayComponent;
			}

			public InputMethod getDeviceInputMethod() {
				return inputMethod;
			}

			public DeviceDisplay getDeviceDisplay() {
				return deviceDisplay;
			}

			public FontManager getDeviceFontManager() {
				return fontManager;
			}

			public InputStream getResourceAsStream(String name) {
				// Goes through the current MIDlet's class, and so through the loader set up in
				// load.
				return MIDletBridge.getCurrentMIDlet().getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		List<String> params = new ArrayList<String>();
		// Record stores live in memory, so a save never outlasts the run; the screen is 128 by
		// 128.
		params.add("--rms");
		params.add("memory");
		params.add("--resizableDevice");
		params.add("128");
		params.add("128");
		new Common(context).initParams(params,
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false),
				J2SEDevice.class);
	}
}
