/*
 * Starts the game, sends it keys and reads its state, all by reflection through a class loader
 * that each start makes anew. start puts every class path entry except JUnit, Hamcrest and the
 * test classes into that loader, points user.home at this phone's own temporary folder and
 * launches the Headless host. get, set and call reach static members of the game's classes by
 * name, while menu, kind, focus and rows read the current screen. press, settle and waitFor keep
 * the test in step with the host's event thread, and mainMenu, choose and play are key sequences
 * built on press.
 */
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Test helper: one phone that runs the game in MicroEmulator's Headless host. Each start loads the
 * host and the game in a class loader of their own, as a new start on a phone does, and keeps the
 * record stores (file storage under a home folder of the phone's own) for the next start. Keys
 * take the phone's path, DisplayAccess.keyPressed, with the phone's key codes.
 */
public final class Phone
{
    /**
     * Codes passed to DisplayAccess.keyPressed for the arrows, FIRE and the two soft keys; other
     * keys use their character codes.
     */
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * Made once per Phone and used as user.home on every start, so record stores written in one
     * start are read in the next.
     */
    private final File home;

    /**
     * Replaced by each start; classes from different starts are distinct types, so lookups always
     * go through the latest loader.
     */
    private ClassLoader loader;

    public Phone() throws Exception
    {
        home = Files.createTempDirectory("phone").toFile();
    }

    /**
     * Starts the game from the jar's manifest and waits until it shows a menu after the splash.
     */
    public Phone start() throws Exception
    {
        List<URL> urls = new ArrayList<URL>();

        for (String path : System.getProperty("java.class.path").split(File.pathSeparator))
        {
            // Leaving out the test jars and test classes keeps this loader to the host and the
            // game.
            if (!path.contains("junit") && !path.contains("hamcrest") && !path.endsWith("test-classes"))
            {
                urls.add(new File(path).toURI().toURL());
            }
        }

        // Set before the host starts so that its file record stores go under home.
        System.setProperty("user.home", home.getPath());
        // The parent skips the application class loader, so no class path class is found by
        // delegation and each start loads fresh copies with fresh static state.
        loader = new URLClassLoader(urls.toArray(new URL[0]), ClassLoader.getSystemClassLoader().getParent());
        final String manifest = new File("target/classes/META-INF/MANIFEST.MF").getAbsolutePath();
        Method main = loader.loadClass("org.microemu.app.Headless").getMethod("main", String[].class);
        // Made the context loader so that lookups through the thread's context loader during main
        // resolve against this start's classes.
        Thread.currentThread().setContextClassLoader(loader);
        // File record stores, the application class loader mode, game properties from the built
        // manifest and RMIDlet as the MIDlet to run.
        main.invoke(null, (Object) new String[] { "--rms", "file", "--appclassloader", "system", "--propertiesjad", manifest, "RMIDlet" });
        // kind() stays -1 while no menu exists, so the wait passes the splash.
        waitFor("a menu after the splash", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                return kind() >= 0;
            }
        });
        return this;
    }

    /**
     * Ends the game as destroyApp does.
     */
    public void stop() throws Exception
    {
        call("Gui", "shutdown");
    }

    public Class<?> type(String name) throws Exception
    {
        // Needs start to have run first, since loader is null before it.
        return loader.loadClass(name);
    }

    private Field field(String type, String name) throws Exception
    {
        // Only fields declared on that class are found, not inherited ones; setAccessible opens
        // private fields.
        Field field = type(type).getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    public Object get(String type, String name) throws Exception
    {
        // Reads a static field, so null stands in for the instance.
        return field(type, name).get(null);
    }

    public void set(String type, String name, Object value) throws Exception
    {
        field(type, name).set(null, value);
    }

    public Object call(String type, String name, Object... args) throws Exception
    {
        // Takes the first declared method with that name and argument count, so overloads of the
        // same arity are not told apart; primitive arguments go in boxed, as in
        // call("GameMenuScreen", "sine", 90).
        for (Method method : type(type).getDeclaredMethods())
        {
            if (method.getName().equals(name) && method.getParameterTypes().length == args.length)
            {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }

        throw new NoSuchMethodException(type + "." + name);
    }

    /**
     * The menu on screen, or null in play and on story pages.
     */
    public Object menu() throws Exception
    {
        Field current = type("GameMenuScreen").getDeclaredField("currentMenu");
        current.setAccessible(true);
        // currentMenu is an instance field of the screen object held in Gui.screen.
        return current.get(get("Gui", "screen"));
    }

    /**
     * The kind of the menu on screen, -1 where there is none.
     */
    public int kind() throws Exception
    {
        Object menu = menu();
        return menu == null ? -1 : type("Container").getField("kind").getInt(menu);
    }

    public int focus() throws Exception
    {
        // Valid only while a menu shows: with none, getInt on a null object throws.
        return type("Container").getField("focusIndex").getInt(menu());
    }

    /**
     * The text of each row of the menu on screen.
     */
    public List<String> rows() throws Exception
    {
        Object menu = menu();
        List<String> rows = new ArrayList<String>();
        // Same precondition as focus; each row's text comes from MenuItem.getText.
        int size = (Integer) type("Container").getMethod("size").invoke(menu);

        for (int index = 0; index < size; ++index)
        {
            Object item = type("Container").getMethod("getItem", int.class).invoke(menu, index);
            rows.add((String) type("MenuItem").getMethod("getText").invoke(item));
        }

        return rows;
    }

    public String softKey(int index) throws Exception
    {
        // Index 0 is the left soft key and 1 the right; an entry is null where the key has no
        // label.
        return ((String[]) get("Gui", "softLabels"))[index];
    }

    public String string(int id) throws Exception
    {
        // Fetches game text by id so that assertions follow the game's own strings.
        return (String) call("Gui", "getString", id);
    }

    /**
     * Presses each key as the phone does and waits until the game has taken it and finished the
     * command it opened.
     */
    public Phone press(int... keyCodes) throws Exception
    {
        Object access = type("org.microemu.MIDletBridge").getMethod("getMIDletAccess").invoke(null);
        Object display = access.getClass().getMethod("getDisplayAccess").invoke(access);
        Method keyPressed = type("org.microemu.DisplayAccess").getMethod("keyPressed", int.class);

        Object midlet = get("Gui", "midlet");
        // The LCDUI Display of the running MIDlet, used only for callSerially.
        Object lcdui = type("javax.microedition.lcdui.Display").getMethod("getDisplay", type("javax.microedition.midlet.MIDlet")).invoke(null, midlet);
        Method callSerially = lcdui.getClass().getMethod("callSerially", Runnable.class);

        for (int keyCode : keyCodes)
        {
            keyPressed.invoke(display, keyCode);
            // The host delivers keys on its event thread; this runs once the key is delivered.
            final boolean[] delivered = new boolean[1];
            callSerially.invoke(lcdui, new Runnable()
            {
                public void run()
                {
                    delivered[0] = true;
                }
            });
            waitFor("the key to be delivered", new Callable<Boolean>()
            {
                public Boolean call()
                {
                    return delivered[0];
                }
            });
            // Settling after every key makes each next key land on the screen the previous one
            // produced.
            settle();
        }

        return this;
    }

    /**
     * Waits, between two frames, until no key is queued and no command runs, then a frame more.
     */
    public void settle() throws Exception
    {
        final Object lock = get("Gui", "lock");
        waitFor("the keys and commands to be done", new Callable<Boolean>()
        {
            public Boolean call() throws Exception
            {
                // Reads both fields under Gui.lock so they come from the same moment.
                synchronized (lock)
                {
                    return (Integer) get("Gui", "keyCount") == 0 && !(Boolean) get("Gui", "commandRunning");
                }
            }
        });
        Thread.sleep(60);
    }

    /**
     * From the first-run chooser: English, sound and vibration off, on to the main menu.
     */
    public Phone mainMenu() throws Exception
    {
        // FIRE accepts the chooser, and the two right soft keys move on to the main menu.
        return press(FIRE, RIGHT_SOFT, RIGHT_SOFT);
    }

    /**
     * Moves the focus to row index and presses FIRE.
     */
    public Phone choose(int index) throws Exception
    {
        // Relies on DOWN and UP moving the focus one row; index must be a row the focus can reach.
        while (focus() < index)
        {
            press(DOWN);
        }

        while (focus() > index)
        {
            press(UP);
        }

        return press(FIRE);
    }

    /**
     * From the main menu of a new game: difficulty Easy, then level index from the level list,
     * started from its info screen.
     */
    public Phone play(int level) throws Exception
    {
        return choose(0).press(FIRE).choose(level).press(FIRE);
    }

    public void waitFor(String what, Callable<Boolean> condition) throws Exception
    {
        // Polls every 20 ms for up to 20 seconds and fails with an AssertionError so JUnit reports
        // it as a test failure naming what was awaited.
        long end = System.currentTimeMillis() + 20000;

        while (!condition.call())
        {
            if (System.currentTimeMillis() > end)
            {
                throw new AssertionError("waited in vain for " + what);
            }

            Thread.sleep(20);
        }
    }
}
