/*
 * Carries one network command from the caller to the worker thread and back. execute queues the
 * request on RequestThread and then polls until the done flag turns true or the poll limit runs
 * out. dispatch chooses a RequestThread send method by command code and copies the worker's result
 * code and error message onto this request. applyResults must run after dispatch, because it
 * consumes the response packets that dispatch stored. It passes each packet to the worker's
 * handler and raises controller event 5 when any packet reports true.
 */
import java.util.Vector;

// Single network request/response transaction.
public final class Request {

    // Builds a request with no argument.
    public Request(CrickeeController controller, int command) {
        this(controller, command, null);
    }

    // Builds a request with one argument.
    public Request(CrickeeController controller, int command, Object argument) {
        // Without an explicit subtype, the subtype defaults to 1.
        this(controller, command, 1, argument);
    }

    // Builds a request with subtype and no argument.
    public Request(CrickeeController controller, int command, int subtype) {
        this(controller, command, subtype, null);
    }

    private Request(CrickeeController controller, int command, int subtype, Object argument) {
        // These defaults are overwritten right after, so the constructor's arguments always win.
        this.command = 0;
        this.subtype = 1;
        done = false;
        this.controller = controller;
        this.command = command;
        this.subtype = subtype;
        this.argument = argument;
    }

    public Request() {
        command = 0;
        subtype = 1;
        done = false;
    }

    // Queues the request and waits up to 300 polls of 200 ms for completion.
    public final synchronized int execute() {
        // The preset message and -99999 result are what the caller gets if nothing replaces them
        // before polling ends.
        pending = true;
        done = false;
        message = "Too many Crickee online! Please try again later.";
        result = -99999;
        RequestThread.enqueue(this);
        // Stops the worker timer once this request is queued.
        RequestThread.stopTimer();
        int retry = 0;
        // The limit is 300 polls of 200 ms, so a request that never completes returns after about
        // 60 seconds.
        while (!done && retry < 300) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException ignored) {
            }
            retry++;
        }
        pending = false;
        return result;
    }

    // Executes the actual command packet exchange.
    public final void dispatch() {
        RequestThread worker = RequestThread.instance;
        // Clearing items first means an unmatched command, such as 6, leaves nothing for
        // applyResults to process.
        items = null;
        Vector responses;
        switch (command) {
            case 1: responses = worker.updateProfile(); items = responses; break;
            case 2: responses = worker.sendChatMessage(this); items = responses; break;
            case 3: responses = worker.sendSync(); items = responses; break;
            case 4: responses = worker.sendFullSync(); items = responses; break;
            case 5: responses = worker.sendContactName(this); items = responses; break;
            case 7: responses = worker.sendOffline(); items = responses; break;
            case 8: responses = worker.sendScreenSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight()); items = responses; break;
            case 9: responses = worker.sendContactDelete(this); items = responses; break;
            case 10: responses = worker.sendWhoIs(this); items = responses; break;
            case 11: responses = worker.queueScreenSize(GameCanvas.getScreenWidth(), GameCanvas.getScreenHeight()); items = responses; break;
            case 12: responses = worker.sendReadNotice(this); items = responses; break;
            case 13: responses = worker.sendContactAdd(this); items = responses; break;
            case 14: responses = worker.sendPing(); items = responses; break;
            // Sets the shared RequestThread.pending flag before the contact info send.
            case 15: RequestThread.pending = true; responses = worker.sendContactInfo(this); items = responses; break;
            case 16: responses = worker.sendPackets(null); items = responses; break;
            case 17: responses = worker.sendVersionCheck(this, Crickee.buildLabel, Crickee.version); items = responses; break;
            case 18: responses = worker.sendLookup(this); items = responses; break;
            case 19: responses = worker.login(); items = responses; break;
            case 20: responses = worker.fetchList(this); items = responses; break;
            default: break;
        }
        // The result and message are copied from the worker for every command, including one that
        // matched no case.
        result = worker.resultCode;
        message = worker.errorMessage;
        if (result == 0) {
            // On success, unsent messages are queued for the controller.
            worker.queueUnsentMessages(controller);
        }
    }

    // Applies queued response packets to local state and UI events.
    public final void applyResults() {
        if (items == null) {
            return;
        }
        boolean receivedPresence = false;
        RequestThread worker = RequestThread.getInstance();
        // The worker's error fields are reset first, so any nonzero code afterwards must have come
        // from handling these packets.
        worker.errorMessage = "";
        worker.resultCode = 0;
        int index = 0;
        while (index < items.size()) {
            Packet response = (Packet) items.elementAt(index);
            if (worker.handleResponse(response, controller)) {
                receivedPresence = true;
            }
            index++;
        }
        // A handler error replaces the dispatch result; a zero code keeps it.
        if (worker.resultCode != 0) {
            result = worker.resultCode;
            message = worker.errorMessage;
        }
        // Dropping the packets makes a second call return at once.
        items = null;
        if (receivedPresence) {
            controller.onEvent(5, null);
        }
    }

    // Command code to dispatch.
    public int command;
    // Command subtype.
    public int subtype;
    // Optional command argument.
    public Object argument;
    // Owning controller.
    public CrickeeController controller;
    // True while request is waiting/executing.
    public boolean pending;
    // Intermediate or final response items.
    private Vector items;
    // Optional response payload.
    public Object data;
    // Final result code.
    public int result;
    // Final error/status message.
    public String message;
    // True after worker signals completion.
    public boolean done;
}
