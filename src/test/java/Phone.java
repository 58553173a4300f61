import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;

/**
 * A phone for the tests: MicroEmulator headless, with its record stores in memory, running
 * MIDlet1 from a suite JAR made of target/classes. Each start loads the suite afresh, as a phone
 * does, on the same record stores. The program's state is read through its own class loader.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, SELECT = -5, CANCEL = -7;

    private final Common emulator;
    private MIDlet midlet;
    private long lastPress;

    /** changes: a resource's path in the suite and its new bytes, or null to leave it out. */
    Phone(Map<String, byte[]> changes) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Field field = Headless.class.getDeclaredField("emulator");
        field.setAccessible(true);
        emulator = (Common) field.get(new Headless());
        List<String> params = new ArrayList<>(Arrays.asList("--quiet", "--rms", "memory", suite(changes).getPath()));
        emulator.initParams(params, new DeviceEntry("Default device", null, DeviceImpl.DEFAULT_LOCATION, true, false), J2SEDevice.class);
    }

    private static File suite(Map<String, byte[]> changes) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("MIDlet-1", "BookReader, , MIDlet1");
        main.putValue("MIDlet-Name", "BookReader");
        File jar = File.createTempFile("suite", ".jar");
        jar.deleteOnExit();
        Path classes = Paths.get("target/classes");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest);
             Stream<Path> files = Files.walk(classes)) {
            for (Path file : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                String name = classes.relativize(file).toString().replace(File.separatorChar, '/');
                byte[] data = changes.containsKey(name) ? changes.get(name) : Files.readAllBytes(file);
                if (data != null) {
                    out.putNextEntry(new JarEntry(name));
                    out.write(data);
                }
            }
            for (Map.Entry<String, byte[]> added : changes.entrySet()) {
                if (added.getValue() != null && !Files.exists(classes.resolve(added.getKey()))) {
                    out.putNextEntry(new JarEntry(added.getKey()));
                    out.write(added.getValue());
                }
            }
        }
        return jar;
    }

    /** Starts the MIDlet and waits until it shows a page. */
    Phone start() throws Exception {
        startOnly();
        waitReading();
        return this;
    }

    void startOnly() throws Exception {
        emulator.initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
    }

    MIDlet midlet() {
        return midlet;
    }

    Class<?> type(String name) throws Exception {
        return midlet.getClass().getClassLoader().loadClass(name);
    }

    private static Field field(Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    Object get(String type, String name) throws Exception {
        return field(type(type), name).get(null);
    }

    Object get(Object target, String name) throws Exception {
        for (Class<?> type = target.getClass();; type = type.getSuperclass()) {
            try {
                return field(type, name).get(target);
            } catch (NoSuchFieldException e) {
                if (type.getSuperclass() == null) {
                    throw e;
                }
            }
        }
    }

    int getInt(String type, String name) throws Exception {
        return ((Number) get(type, name)).intValue();
    }

    boolean is(String type, String name) throws Exception {
        return (Boolean) get(type, name);
    }

    void set(String type, String name, Object value) throws Exception {
        field(type(type), name).set(null, value);
    }

    Object call(Object target, String name, Object... args) throws Exception {
        for (Method method : target.getClass().getMethods()) {
            if (method.getName().equals(name) && method.getParameterCount() == args.length) {
                return method.invoke(target, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    String string(int index) throws Exception {
        return ((String[]) get("Utils", "strings"))[index];
    }

    /** A key press through the canvas, 60 ms after the last one. */
    void press(int keyCode) throws Exception {
        long wait = lastPress + 60 - System.currentTimeMillis();
        if (wait > 0) {
            Thread.sleep(wait);
        }
        Method keyPressed = type("GameCanvas").getDeclaredMethod("keyPressed", int.class);
        keyPressed.setAccessible(true);
        keyPressed.invoke(get("MIDlet1", "canvas"), keyCode);
        lastPress = System.currentTimeMillis();
    }

    /** A page turn, pressed alone (more than 500 ms after the last press), and its page shown. */
    void turn(int keyCode) throws Exception {
        Thread.sleep(Math.max(0, lastPress + 600 - System.currentTimeMillis()));
        menu(keyCode);
        waitReading();
    }

    /** Presses each key, then waits until the program has taken it. */
    void menu(int... keyCodes) throws Exception {
        for (int keyCode : keyCodes) {
            press(keyCode);
            waitFor(() -> getInt("GameCanvas", "pendingKey") == 0);
        }
    }

    /** Waits until a page is shown and the renderer has finished the next one. */
    void waitReading() throws Exception {
        waitFor(() -> getInt("GameCanvas", "state") == 0 && renderer() != null && (Boolean) call(renderer(), "isIdle"));
    }

    Object renderer() throws Exception {
        return get("GameCanvas", "pageRenderer");
    }

    /** The items of the open menu. */
    String[] menuItems() throws Exception {
        return (String[]) get("MenuScreen", "menuItems");
    }

    static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Pixels of the back buffer, the screen as the program draws it. */
    int[] screen() throws Exception {
        Image image = (Image) get("GameCanvas", "backBuffer");
        int[] pixels = new int[image.getWidth() * image.getHeight()];
        image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        return pixels;
    }

    /** The bytes of the first record of a record store, or null. */
    byte[] record(String name) throws Exception {
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, false);
        return store.getNumRecords() > 0 ? store.getRecord(1) : null;
    }

    /** Puts data in place of the first record of a record store. */
    void putRecord(String name, byte[] data) throws Exception {
        RecordStore store = MIDletBridge.getRecordStoreManager().openRecordStore(name, true);
        if (store.getNumRecords() > 0) {
            store.setRecord(1, data, 0, data.length);
        } else {
            store.addRecord(data, 0, data.length);
        }
    }

    /** A save record that puts the reader at position in the book. */
    void putPosition(int position) throws Exception {
        putRecord("resource2:res/book", new byte[] {0x32, (byte) (position >> 24), (byte) (position >> 16), (byte) (position >> 8), (byte) position, 0, 0, 0, 0, 0});
    }

    /** Exit from the main menu, its last row; waits until the MIDlet has ended. */
    void exitThroughMenu() throws Exception {
        menu(SELECT, UP, SELECT);
        // MIDlet1.shutdown clears instance once the phone has taken notifyDestroyed.
        waitFor(() -> get("MIDlet1", "instance") == null);
    }

    /** Ends the MIDlet, if it still runs. */
    void close() throws Exception {
        if (get("MIDlet1", "canvas") != null) {
            destroy();
        }
    }

    /** Ends the MIDlet as the phone does when it is closed. */
    void destroy() throws Exception {
        MIDletBridge.getMIDletContext(midlet).getMIDletAccess().destroyApp(true);
    }

    static byte[] bytes(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (char c : text.toCharArray()) {
            out.write(c);
        }
        return out.toByteArray();
    }
}
