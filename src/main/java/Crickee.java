/*
 * Runs the application lifecycle: the constructor sets up the display, shared helpers and the
 * controller and shows a canvas, then startApp does one-time setup and starts the request worker
 * thread. initApp syncs the preferences profile with application properties, loads the contact
 * cache and chooses between the loading screen and the connection wizard. Pausing with
 * destroyOnPause set, or exiting, stops the worker and saves its pending data. The static instance
 * gives other classes the display and the controller.
 */
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Crickee extends MIDlet {

    public static String buildLabel = "unknown build";


    public static String version;


    /**
     * Set in the constructor; getInstance, getDisplay and getController read it, so they need the
     * constructor to have run.
     */
    private static Crickee instance;

    public Display display;

    /**
     * Makes initApp run its setup only once per instance.
     */
    public boolean needsInit = true;


    public CrickeeController controller;

    public RequestThread workers;


    public boolean mIsSetupDone = false;


    private boolean serialChanged = false;

    public boolean destroyOnPause;

    public Crickee() {
        buildLabel = "m1generic";

        version = getAppProperty("MIDlet-Version");

        instance = this;

        display = Display.getDisplay(this);

        // The results are discarded; only the constructors' effects are wanted.
        new ByteCodec();

        new Preferences();

        controller = new CrickeeController(this);

        GameCanvas gc = new GameCanvas();

        display.setCurrent(gc);
    }

    public void normalAppStart(ContactProfile p, boolean startLoad) {
    }

    public boolean initApp() {
        if (!needsInit) {
            return false;
        }

        needsInit = false;

        workers = new RequestThread(this);

        ContactProfile p = Preferences.store;

        String serial = getAppProperty("crck-serial");

        // A serial that differs from the stored one, including none stored yet, copies identity
        // and server settings from application properties into the preferences profile and turns
        // on auto access and voice alert. The account counts as valid only when crck-id is
        // non-empty.
        if (!serial.equals(p.getAttribute("serial"))) {
            serialChanged = true;

            p.putAttribute("serial", getAppProperty("crck-serial"));
            p.putAttribute("UA", (getAppProperty("crck-UA") != null) ? getAppProperty("crck-UA") : ("Profile/" + System.getProperty("microedition.profiles") + " Configuration/" + System.getProperty("microedition.configuration")));

            p.putAttribute("alias", getAppProperty("crck-id"));
            p.putAttribute("ssid", getAppProperty("crck-pass"));
            p.putAttribute("sponsor", getAppProperty("crck-sponsor"));
            p.putAttribute("system", getAppProperty("crck-system"));
            p.putAttribute("system-name", getAppProperty("crck-system-name"));
            p.putBoolean("auto-access", true);
            p.putBoolean("voice_alert", true);

            Preferences.setEnabled(false);
            Preferences.setValidAccount((getAppProperty("crck-id") != null) && (getAppProperty("crck-id").length() > 0));
        } else {
            if (Preferences.isValidAccount()) {
                RequestThread.newTask(controller, 4);
                RequestThread.newTask(controller, 11);
            }
        }

        // Connection mode 1 or an invalid account skips loading and opens the connection wizard below.
        if ((Preferences.getConnectionMode() != 1) && Preferences.isValidAccount()) {
            if (serialChanged) {
                RequestThread.newTask(controller, 4);
            }

            controller.showLoadingScreen();
        }


        // The result is discarded; the call makes the contact cache load now.
        ContactProfile.findProfile("dummy");


        // Follows the auto access setting, which a changed serial has just turned on.
        RequestThread.pending = p.getBoolean("auto-access");


        controller.createCommands();



        controller.buildLayout();


        // This repeats the test above: a valid account outside mode 1 starts the worker with its
        // pending data, and anything else opens the wizard.
        if ((Preferences.getConnectionMode() != 1) && Preferences.isValidAccount()) {
            if (workers != null) {
                workers.setMode(Preferences.getConnectionMode());
                workers.loadPendingData();
            }
        } else {
            controller.runConnectionWizard(true);
        }

        mIsSetupDone = true;


        return true;
    }

    /**
     * Any exception from setup or from starting the worker is shown in an error alert that stays
     * until dismissed.
     */
    public void startApp() {
        try {
            initApp();
            startWorkers();
        } catch (Exception e) {
            Alert alert = new Alert("Error", e.toString(), null, AlertType.ERROR);
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert);
        }
    }

    public void pauseApp() {
        if (destroyOnPause) {
            exit();
        }
    }


    /**
     * Recreates the worker if stopWorkers dropped it. The crck-platform property "test" or "debug"
     * overrides the worker's server address, and debug prefers crck-http-server when that is set.
     * The thread is started only when it is not already alive.
     */
    public void startWorkers() {
        if (workers == null) {
            workers = new RequestThread(this);

            workers.loadPendingData();
        }


        String platform = getAppProperty("crck-platform");

        if ("test".equals(platform)) {
            workers.serverUrl = "http://test.srv.example/req.php?";
        } else if ("debug".equals(platform)) {
            String serverUrl = getAppProperty("crck-http-server");

            workers.serverUrl = (serverUrl != null) ? serverUrl : "http://localhost:4444/req.php?";
        }


        if (!workers.isAlive()) {
            workers.start();
        }
    }


    /**
     * Signals the worker to stop through the static running flag and waits for it only while
     * connected with msn-enable on. Pending data is then saved and the worker dropped, and all
     * exceptions are swallowed.
     */
    public void stopWorkers() {
        try {
            if (workers != null) {
                boolean doJoin = RequestThread.connected && Preferences.store.getBoolean("msn-enable");

                RequestThread.running = false;

                try {
                    if (doJoin) {
                        workers.join();
                    }
                } catch (InterruptedException e) {
                }

                workers.savePendingData();
                workers = null;
            }
        } catch (Exception e) {
        }
    }


    public void destroyApp(boolean unconditional) {
        stopWorkers();
    }


    /**
     * The worker is stopped and its pending data saved before the platform is told the MIDlet is
     * destroyed.
     */
    public final void exit() {
        destroyApp(true);
        notifyDestroyed();
    }


    public static final Crickee getInstance() {
        return instance;
    }


    public static Display getDisplay() {
        return getInstance().display;
    }

    public void showError(String error) {
        controller.showInfo("Error", error);
    }

    public static CrickeeController getController() {
        return getInstance().controller;
    }
}
