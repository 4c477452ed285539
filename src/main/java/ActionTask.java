import java.util.Timer;

// Performs Crickee actions off the UI thread and updates progress UI via Display callbacks.
public final class ActionTask implements Runnable {
    // Owner controller providing screens and server access.
    public CrickeeController controller;
    // Task that receives the progress alert created by this delegate.
    public ActionTask owner;
    // Action mode selector (0 for UI progress, 2+ for background actions).
    private int mode;
    // Alert screen shown while the action executes.
    public GameScreen indicator;
    // Icon id passed to the progress alert screen.
    private int imageId;
    // Progress message text shown in the progress alert.
    private String statusText;
    // Action payload passed by the caller.
    public Object payload;

    // Creates the controller-owning task used to start the action.
    public ActionTask(CrickeeController controller, int mode) {
        // This constructor leaves payload null, so it suits only modes that never read it.
        this.controller = controller;
        this.mode = mode;
    }

    // Creates a delegate task used internally to relay UI progress messages.
    private ActionTask(ActionTask owner, int mode, int imageId, String statusText) {
        // A delegate only builds the progress alert for owner and never runs an action itself.
        this.owner = owner;
        this.mode = mode;
        this.imageId = imageId;
        this.statusText = statusText;
    }

    // Creates an action task associated with a payload and controller.
    public ActionTask(CrickeeController controller, int mode, Object payload) {
        this(controller, mode, payload, false);
    }

    // Creates an action task for progress or command execution depending on mode.
    public ActionTask(CrickeeController controller, int mode, Object payload, boolean progressOnly) {
        this.controller = controller;
        this.mode = mode;
        this.payload = payload;
    }

    // Executes the mode-specific command and returns whether progress UI should close.
    private boolean performAction() {
        // Each mode's branch returns true when run() should close and clear the indicator. It
        // returns false when the branch has already closed the indicator or handed it to a timer.
        if (mode == 2) {
            // Contact add/update action shown from contact details screen.
            ContactProfile profile = (ContactProfile) payload;
            Request response = RequestThread.requestContactAdd(profile, controller);
            controller.contactDetailsScreen.closeScreen(false);
            switch (response.result) {
            case 1:
            case 0:
                // A result of 0 sets FLAG_NETWORK and a result of 1 clears it. In both cases the
                // profile is saved and the user is offered a message.
                profile.updateFlags(response.result != 1, ContactProfile.FLAG_NETWORK);
                profile.save(null);
                controller.confirmCommand.payload = profile;
                controller.showQuestion(null,
                    "Contact added! Do you want to write a message?",
                    controller.confirmCommand,
                    controller.cancelCommand);
                break;
            default:
                controller.showNetworkError(response);
                break;
            }
            return true;
        }
        if (mode == 3) {
            // Search/request action executed and dispatched to a tribe list view.
            Request response = (Request) payload;
            response.execute();
            if (response.result == 0) {
                controller.showTribeList();
                // Set only on success, after the tribe list is shown.
                RequestThread.pending = true;
            } else {
                controller.showNetworkError(response);
            }
            return true;
        }
        if (mode == 4) {
            // Send-message action with forced minimum display delay.
            long sendStartTimeMs = System.currentTimeMillis();
            ContactRow recipient = (ContactRow) payload;
            Request response = RequestThread.sendMessage(recipient, controller);
            if (response.result != 0) {
                controller.showNetworkError(response);
                return true;
            }
            // The indicator stays up at least 3000 ms from the start of sending. For example, if
            // sending took 1200 ms, "Message sent!" stays on screen 1800 ms more.
            long delayMs = 3000L - (System.currentTimeMillis() - sendStartTimeMs);
            if (delayMs > 0L) {
                CrickeeController.updateStatusText(indicator, "Message sent!");
                // The delayed task takes over this task, so the indicator must not be closed here.
                new Timer().schedule(new DelayedTask(DelayedTask.kind_delayed_read, this), delayMs);
                return false;
            }
            // Sending took 3000 ms or more, so the indicator closes and the messages open at once.
            indicator.closeScreen(false);
            controller.showMessages(recipient.profile);
            return false;
        }
        if (mode == 5) {
            // Login action.
            Request response = RequestThread.requestLogin(controller);
            switch (response.result) {
            // Both -3 and -4 are reported as bad credentials on the login form. Other nonzero
            // results go to the shared connection error handler.
            case -3:
            case -4:
                controller.midlet.showError("Invalid password or mobile number. Retry!");
                break;
            case 0:
                Preferences.setValidAccount(true);
                controller.registrationScreen.closeScreen(true);
                // The tribe list is shown only when closing the registration screen left nothing
                // current.
                if (GameCanvas.getCurrentScreen() == null) {
                    controller.showTribeList();
                }
                break;
            default:
                controller.showNetworkError(response);
                break;
            }
            return true;
        }
        if (mode == 6) {
            // Profile update action.
            Request response = RequestThread.requestProfileUpdate(controller);
            if (response.result != 0) {
                controller.showNetworkError(response);
            }
            return true;
        }
        if (mode == 7) {
            // Update-check action reading version and install URL values.
            Request response = RequestThread.requestVersionCheck(controller);
            if (response.result != 0) {
                controller.showNetworkError(response);
                return true;
            }
            // Both stay null when the response carries no Packet, so the "most recent version"
            // message is shown.
            String latestVersion = null;
            String downloadUrl = null;
            if (response.data instanceof Packet) {
                try {
                    latestVersion = ((Packet) response.data).get((short) 103).readString();
                    downloadUrl = ((Packet) response.data).get((short) 327).readString();
                } catch (Exception ignored) {
                }
                // Any version string that differs from Crickee.version counts as newer, because no
                // ordering is compared.
                if (latestVersion != null && !latestVersion.equals(Crickee.version)) {
                    controller.installCommand.payload = downloadUrl;
                    controller.showQuestion(null,
                        CrickeeController.formatPlaceholder("New version [{1}] exists. Download?", latestVersion),
                        controller.installCommand,
                        controller.cancelCommand);
                    return true;
                }
            }
            controller.showInfo("Update version", "You have the most recent version!");
            return true;
        }
        return false;
    }

    // Posts a delegate that creates the progress alert screen on the UI thread.
    public final void postMessage(int imageId, String statusText) {
        // The delegate runs later through callSerially, so it has not run yet when this method
        // returns.
        Crickee.getDisplay().callSerially(new ActionTask(this, 0, imageId, statusText));
    }

    // Runs progress/status handling for mode 0 and async execution for other modes.
    public final void run() {
        if (mode == 0) {
            // The indicator is stored on the owner before its thread starts, so performAction
            // can always use it.
            owner.indicator = owner.controller.showStatusScreen(null, imageId, statusText, null, null, null);
            new Thread(owner).start();
            return;
        }
        // Any mode without a branch returns false and leaves the indicator alone.
        if (performAction()) {
            indicator.closeScreen(true);
            indicator = null;
        }
    }
}
