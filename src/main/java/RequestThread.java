/*
 * Runs a background loop that takes Request objects off a queue, calls dispatch and applyResults
 * on each, and routes failures or results to the controller. The public send methods build Packets
 * of keyed DataValue fields and pass them either to sendPackets, which posts them at once, or to
 * enqueueOrSend, which in modes 3 and 4 holds them in pendingPackets to ride along with the next
 * real request. Replies are parsed by readMessages and applied to profiles, the outbox and
 * preferences by handleResponse. Static flags such as connected, pending and requestOk are shared
 * with other classes and are rewritten by every sendPackets call. Static helpers reach the queue
 * through instance, so a RequestThread must be constructed before they are used.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class RequestThread extends Thread {
	/**
	 * Set by the constructor to the newest thread; enqueue, newTask, stopTimer and scheduleSync
	 * all dereference it.
	 */
	public static RequestThread instance = null;

	public static Crickee crickee = null;

	/**
	 * The loop in run keeps going while this is true; once it is cleared, the loop finishes its
	 * current pass and then drops the session key.
	 */
	public static boolean running = false;

	public static boolean autoSync = true;

	/**
	 * Changed only through setConnected; a change from true to false also unhides every profile.
	 */
	public static boolean connected = false;

	/**
	 * Marks a connect that has been asked for but not yet confirmed; sendPackets treats it as
	 * connected for one request and then clears it.
	 */
	public static boolean pending = false;

	public static boolean requestOk = false;

	public static boolean accessGranted = true;

	public static MessageStore outbox;

	public static boolean requestDone = false;

	/**
	 * Requests waiting to run; dequeueNext takes the lowest subtype, and case 310 of
	 * handleResponse removes queued command 10 entries for a phone it has just resolved.
	 */
	public Vector queue = null;

	/**
	 * Counts loop passes from 0 to 29 in batch modes; -1 means stopTimer asked for a restart, so
	 * the next pass skips the sleep and resets the count to 0.
	 */
	public int timer = 0;

	public String errorMessage;

	public int resultCode;

	/**
	 * Packets held back in batch modes; performRequest sends them ahead of the request's own
	 * packet and removes them from the front only after the server answers with a non-negative
	 * status.
	 */
	private Vector pendingPackets;

	/**
	 * Set while a request is dispatching; it is read and written only through the static
	 * synchronized helpers below.
	 */
	private static boolean busy;

	/**
	 * Guards timer between the run loop and stopTimer, which runs on other threads.
	 */
	private Object lock = new Object();

	private boolean activationNeeded = false;

	public String serverUrl = "http://srv.example/req.php?";

	/**
	 * Mode 3 sends a binary POST body and any other value sends a GET query string; modes 3 and 4
	 * also turn on batching. setMode stores 2 as 3.
	 */
	public int mode = 1;

	/**
	 * Received in packet 101, field 107; while set, buildAuthPacket sends it instead of the
	 * password. It is cleared on packet 103, on result -6 and when run ends.
	 */
	private String sessionKey;

	/**
	 * Registers itself as the static instance and loads outbox store 0 before any static helper
	 * can use it.
	 */
	public RequestThread(Crickee c) {
		queue = new Vector();
		pendingPackets = new Vector();
		instance = this;
		outbox = MessageStore.load(0, null);
		crickee = c;
		try {
			// A missing class only lands in the empty catch, so construction succeeds either way.
			Class.forName("javax.wireless.messaging.Message");
		} catch (Exception e) {
		}
	}

	/**
	 * Sets timer to -1 under lock, so the loop starts a new 30-pass cycle at once instead of
	 * waiting out the current one.
	 */
	public static void stopTimer() {
		synchronized (instance.lock) {
			instance.timer = -1;
		}
	}

	/**
	 * Each pass drains the queue one request at a time, then counts toward the periodic sync in
	 * batch modes, then sleeps one second in those modes.
	 */
	public final void run() {
		running = true;
		while (running) {
			Request request;
			try {
				// dequeueNext removes the chosen request from the queue, so a request is
				// dispatched at most once.
				while (queue.size() > 0 && !isBusy()) {
					if ((request = dequeueNext()) != null) {
						// Keeps busy true while the request runs; it is cleared after each loop
						// step, and by the catch below if dispatch or applyResults throws.
						acquireBusy();
						request.dispatch();
						request.applyResults();
						// Command 20 results of -3 or -4 mark the account invalid, and every
						// command 20 result goes to the connection wizard. Pending requests get no
						// error dialog, other non-zero results show one, and every branch ends
						// with done set.
						if (request.command == 20) {
							if (request.result == -4 || request.result == -3) {
								Preferences.setValidAccount(false);
							}
							Crickee.getController().onConnectionWizardResult(request);
						} else if (request.pending) {
							request.done = true;
						} else if (request.result != 0) {
							Crickee.getInstance().controller
									.showNetworkError(request);
						}
						request.done = true;
					}

					releaseBusy();
				}
				if (isOnline()) {
					synchronized (lock) {
						if (timer != -1) {
							// Example: at timer 0, with autoSync on and connected true, task 3 is
							// queued; timer then runs 1 to 29 and wraps back to 0 at 30, so task 3
							// repeats about every 30 seconds.
							if (timer == 0) {
								if (autoSync && (connected || pending)) {
									newTask(crickee.controller, 3);
								}
							}
							timer++;
							if (timer >= 30) {
								timer = 0;
							}
						}
					}
				}
			} catch (Exception exc1) {
				// Frees the busy flag so a throwing request cannot block the queue; that request
				// is never marked done.
				releaseBusy();
			}
			// Only batch modes sleep. A timer of -1 is turned back to 0 without sleeping, so task
			// 3 is considered on the very next pass.
			if (isOnline()) {
				try {
					if (timer != -1) {
						sleep(1000);
					} else {
						timer = 0;
					}
				} catch (Exception exc0) {
					// An interrupted sleep ends the thread straight away, so this path skips
					// clearSessionKey.
					return;
				}
			}
		}
		clearSessionKey();
	}

	// In modes 3 and 4 packets are batched and the thread polls periodically.
	private boolean isOnline() {
		if (mode != 4 && mode != 3) {
			return false;
		}
		return true;
	}

	private static synchronized void releaseBusy() {
		busy = false;
	}

	/**
	 * Test-and-set under the class lock: it returns true only to the caller that changed busy from
	 * false to true.
	 */
	private static synchronized boolean acquireBusy() {
		if (!busy) {
			busy = true;
			return true;
		}
		return false;
	}

	private static synchronized boolean isBusy() {
		return busy;
	}

	public static synchronized void enqueue(Request request) {
		instance.queue.addElement(request);
	}

	public static synchronized Request newTask(CrickeeController controller,
			int task) {
		return createTask(controller, task, 1);
	}

	private static synchronized Request createTask(CrickeeController controller,
			int task, int level) {
		Request request = new Request(controller, task, level);
		instance.queue.addElement(request);
		return request;
	}

	/**
	 * Scans for the lowest subtype, keeping the earliest entry on ties, and stops as soon as it
	 * finds subtype 0. Example: subtypes [2, 0, 1] return the second entry after two steps. It
	 * returns null and removes nothing when every entry has subtype 99 or higher.
	 */
	private synchronized Request dequeueNext() {
		Request top = null;
		int min = 99;
		Request request;
		int i = 0;
		while (i < queue.size() && min > 0) {
			request = (Request) queue.elementAt(i);
			if (request.subtype < min) {
				min = request.subtype;
				top = request;
			}
			i++;
		}
		if (top != null) {
			queue.removeElement(top);
		}
		return top;
	}

	/**
	 * Stores the row in the outbox before executing; case 304 of handleResponse removes it by id
	 * once the server confirms delivery.
	 */
	public static Request sendMessage(ContactRow contact,
			CrickeeController controller) {
		Request request = new Request(controller, 2, contact);
		outbox.save(contact);
		request.execute();
		return request;
	}

	public static Request requestProfileUpdate(CrickeeController controller) {
		Request request = new Request(controller, 1);
		request.execute();
		return request;
	}

	public static Request requestVersionCheck(CrickeeController controller) {
		Request request = new Request(controller, 17);
		request.execute();
		return request;
	}

	public static Request requestLookup(CrickeeController controller, String s) {
		Request request = new Request(controller, 18);
		request.argument = s;
		request.execute();
		return request;
	}

	/**
	 * Queued counterpart of sendMessage, used by queueUnsentMessages to retry rows left in the
	 * outbox.
	 */
	private static void queueMessage(ContactRow contact,
			CrickeeController controller) {
		Request request = new Request(controller, 2, contact);
		enqueue(request);
	}

	public static Request requestContactAdd(ContactProfile profile,
			CrickeeController controller) {
		Request request = new Request(controller, 13, profile);
		request.execute();
		return request;
	}

	private static void queueWhoIs(String alias,
			CrickeeController controller) {
		Request request = new Request(controller, 10);
		request.argument = alias;
		enqueue(request);
	}

	public static void queueReadNotice(ContactRow contact,
			CrickeeController controller) {
		Request request = new Request(controller, 12);
		request.argument = contact;
		enqueue(request);
	}

	public static void queueContactName(ContactProfile profile,
			CrickeeController controller) {
		Request request = new Request(controller, 5);
		request.argument = profile;
		enqueue(request);
	}

	public static void queueContactDelete(ContactProfile profile,
			CrickeeController controller) {
		Request request = new Request(controller, 9);
		request.argument = profile;
		enqueue(request);
	}

	/**
	 * On result 0 it also queues task 14 at level 1 behind the login.
	 */
	public static Request requestLogin(CrickeeController controller) {
		Request request = new Request(controller, 19);
		request.execute();
		if (request.result == 0) {
			createTask(controller, 14, 1);
		}
		return request;
	}

	/**
	 * If connected, it drops the link locally and queues task 7. Otherwise it sets pending and
	 * queues task 3. It then restarts the timer and refreshes the controller's commands.
	 */
	public static void toggleConnection(CrickeeController controller) {
		pending = !connected;
		if (!pending) {
			setConnected(false);
		}
		newTask(crickee.controller, pending ? 3 : 7);
		stopTimer();
		controller.refreshConnectionCommands();
	}

	/**
	 * Sends packet 213 at once, carrying the stored serial and UA attributes.
	 */
	public final Vector login() {
		Packet p = new Packet((short) 213);
		p.add(new DataValue((short) 313).writeString(Preferences.store
				.getAttribute("serial")));
		p.add(new DataValue((short) 311).writeString(Preferences.store
				.getAttribute("UA")));
		return sendPackets(p);
	}

	/**
	 * Exceptions are not thrown to the caller: they are stored in r.data and null is returned.
	 */
	public final Vector fetchList(Request r) {
		try {
			return fetchRosterNow();
		} catch (Exception e) {
			r.data = e;
			return null;
		}
	}

	/**
	 * Login is always field 100. With a session key only field 107 follows; without one, the
	 * password, build label and version go in fields 101 to 103.
	 */
	private Packet buildAuthPacket(String login, String pwd) {
		Packet p = new Packet((short) 101);
		p.add(new DataValue((short) 100).writeString(login));
		if (sessionKey != null) {
			p.add(new DataValue((short) 107).writeString(sessionKey));
		} else {
			p.add(new DataValue((short) 101).writeString(pwd));
			p.add(new DataValue((short) 102).writeString(Crickee.buildLabel));
			p.add(new DataValue((short) 103).writeString(Crickee.version));
		}
		return p;
	}

	private Packet buildDefaultAuthPacket() {
		return buildAuthPacket(Preferences.getProfileName(), Preferences
				.getPassword());
	}

	/**
	 * Sent at once, never batched, using the current values from Preferences.store.
	 */
	public final Vector updateProfile() {
		ContactProfile profile = Preferences.store;
		Packet packet = new Packet((short) 205);
		packet.add(new DataValue((short) 300).writeString(profile
				.getAttribute("name")));
		packet.add(new DataValue((short) 328).writeString(profile
				.getAttribute("firstname")));
		packet.add(new DataValue((short) 329).writeString(profile
				.getAttribute("lastname")));
		packet.add(new DataValue((short) 303).writeString(profile
				.getAttribute("gender")));
		packet.add(new DataValue((short) 301).writeInt(profile
				.getInt("bday")));
		packet.add(new DataValue((short) 325)
				.writeBoolean(profile.hasVoiceAlert()));
		packet.add(new DataValue((short) 310).writeBoolean(profile
				.getBoolean("msn-enable")));
		packet.add(new DataValue((short) 309).writeString(profile
				.getAttribute("msn-login")));
		packet.add(new DataValue((short) 308).writeString(profile
				.getAttribute("msn-pwd")));
		return sendPackets(packet);
	}

	/**
	 * In batch modes ensureSyncPacket adds a 202 packet so the reply can carry new data. The row
	 * stays unsent unless resultCode is 0; for example, a server status of -6 leaves it unsent, so
	 * queueUnsentMessages will retry it.
	 */
	public final Vector sendChatMessage(Request request) {
		ContactRow contact = (ContactRow) request.argument;
		Packet packet = new Packet((short) 201);
		packet.add(new DataValue((short) 200).writeString(contact.recipient));
		packet.add(new DataValue((short) 208).writeInt(contact.recordType));
		packet.add(new DataValue((short) 207).writeString(contact.text));
		packet.add(new DataValue((short) 402).writeInt(contact.index));
		ensureSyncPacket();
		Vector resultPackets = sendPackets(packet);
		contact.unsent = (resultCode != 0);
		return resultPackets;
	}

	public final Vector sendContactInfo(Request request) {
		ContactProfile p = (ContactProfile) request.argument;
		Packet packet = new Packet((short) 209);
		packet.add(new DataValue((short) 200).writeString(p.getAlias()));
		// A display name made only of spaces is left out here, while sendContactAdd below checks
		// only length.
		if (p.getDisplayName() != null && p.getDisplayName().trim().length() > 0) {
			packet.add(new DataValue((short) 300).writeString(p.getDisplayName()));
		}
		return sendPackets(packet);
	}

	public final Vector sendContactAdd(Request request) {
		ContactProfile profile = (ContactProfile) request.argument;
		Packet packet = new Packet((short) 212);
		packet.add(new DataValue((short) 305).writeString(profile.getAlias()));
		if (profile.getDisplayName() != null && profile.getDisplayName().length() > 0) {
			packet.add(new DataValue((short) 300).writeString(profile.getDisplayName()));
		}
		return sendPackets(packet);
	}

	/**
	 * Only acts in batch modes, and adds at most one packet of type 202 to pendingPackets.
	 */
	private void ensureSyncPacket() {
		if (!isOnline()) {
			return;
		}
		for (int i = 0; i < pendingPackets.size(); i++) {
			if (((Packet) pendingPackets.elementAt(i)).type == 202) {
				return;
			}
		}
		pendingPackets.addElement(new Packet((short) 202));
	}

	/**
	 * When the 251 packet is sent as part of a batch and accepted, performRequest deletes the
	 * local profile.
	 */
	public final Vector sendContactDelete(Request req) {
		ContactProfile profile = (ContactProfile) req.argument;
		Packet packet = new Packet((short) 251);
		packet.add(new DataValue((short) 305).writeString(profile.getAlias()));
		return enqueueOrSend(packet);
	}

	public final Vector sendFullSync() {
		return enqueueOrSend(new Packet((short) 253));
	}

	public final Vector sendPing() {
		return enqueueOrSend(new Packet((short) 208));
	}

	public final Vector sendReadNotice(Request req) {
		ContactRow contact = (ContactRow) req.argument;
		Packet packet = new Packet((short) 254);
		packet.add(new DataValue((short) 203).writeString(contact.sender));
		packet.add(new DataValue((short) 401).writeString(contact.messageId));
		packet.add(new DataValue((short) 206).writeInt(
				(int) contact.readTime));
		return enqueueOrSend(packet);
	}

	/**
	 * Sends an empty 202 at once; sendOffline adds field 304 set to false.
	 */
	public final Vector sendSync() {
		return sendPackets(new Packet((short) 202));
	}

	public final Vector sendOffline() {
		Packet packet = new Packet((short) 202);
		packet.add(new DataValue((short) 304).writeBoolean(false));
		return sendPackets(packet);
	}

	public final Vector sendContactName(Request req) {
		ContactProfile profile = (ContactProfile) req.argument;
		Packet packet = new Packet((short) 250);
		packet.add(new DataValue((short) 300).writeString(profile
				.getAttribute("name")));
		packet.add(new DataValue((short) 305).writeString(profile.getAlias()));
		return enqueueOrSend(packet);
	}

	/**
	 * Queues one retry for each outbox row still flagged unsent.
	 */
	public final void queueUnsentMessages(CrickeeController controller) {
		Vector list = outbox.messages;
		for (int i = 0; i < list.size(); i++) {
			ContactRow row = (ContactRow) list.elementAt(i);
			if (row.unsent) {
				queueMessage(row, controller);
			}
		}
	}

	/**
	 * Skips the lookup when a 252 packet for the same number is already waiting in the batch; a
	 * null or empty number also returns null.
	 */
	public final Vector sendWhoIs(Request request) {
		String number = (String) request.argument;
		if (number != null && number.length() > 0) {
			Enumeration enum_ = pendingPackets.elements();
			while (enum_.hasMoreElements()) {
				Packet p = (Packet) enum_.nextElement();
				if (p.type == 252) {
					if (number.equals(p.get((short) 305).readString())) {
						return null;
					}
				}
			}
			Packet packet = new Packet((short) 252);
			packet.add(new DataValue((short) 305).writeString(number));
			return enqueueOrSend(packet);
		}
		return null;
	}

	/**
	 * Sends at once; queueScreenSize builds the same packet but batches it in modes 3 and 4.
	 */
	public final Vector sendScreenSize(int width, int height) {
		Packet packet = new Packet((short) 206);
		packet.add(new DataValue((short) 104).writeInt(width));
		packet.add(new DataValue((short) 105).writeInt(height));
		return sendPackets(packet);
	}

	public final Vector queueScreenSize(int width, int height) {
		Packet packet = new Packet((short) 206);
		packet.add(new DataValue((short) 104).writeInt(width));
		packet.add(new DataValue((short) 105).writeInt(height));
		return enqueueOrSend(packet);
	}

	/**
	 * Removes the first reply packet of type 102 from the result and stores it in request.data; it
	 * returns null only when sendPackets failed.
	 */
	public final Vector sendVersionCheck(Request request, String buildLabel, String version) {
		Packet packet = new Packet((short) 210);
		packet.add(new DataValue((short) 102).writeString(buildLabel));
		packet.add(new DataValue((short) 103).writeString(version));
		Vector vector = sendPackets(packet);
		if (vector == null) {
			return null;
		}
		Packet target = null;
		Enumeration e = vector.elements();
		while (e.hasMoreElements()) {
			Packet p = (Packet) e.nextElement();
			if (p.type == 102) {
				target = p;
				request.data = target;
				break;
			}
		}

		if (target != null) {
			vector.removeElement(target);
		}
		return vector;
	}

	public final Vector sendLookup(Request request) {
		Packet packet = new Packet((short) 211);
		packet.add(new DataValue((short) 327).writeString((String) request.argument));
		return enqueueOrSend(packet);
	}

	/**
	 * Returns true for type 300 when its fields parse, for 302, for 303 with a positive count and
	 * for 310; other types update state but return false.
	 */
	public final boolean handleResponse(Packet response,
			CrickeeController controller) {
		boolean fired = false;
		if (response == null) {
			return false;
		}
		switch (response.type) {
		case 101:
			sessionKey = response.get((short) 107).readString();
			break;
		// Drops the session key and sets result -6, taking the server's text from field 51 when
		// present.
		case 103:
			clearSessionKey();
			resultCode = -6;
			if (response.get((short) 51) != null) {
				this.errorMessage = response.get((short) 51).readString();
			}
			break;
		// An unknown alias gets a new saved profile and a queued lookup; a known profile with no
		// display name gets another lookup. Missing fields throw into the empty catch, which
		// leaves fired false.
		case 300:
			try {
				String email = response.get((short) 305).readString();
				boolean visible = response.get((short) 304).readBoolean();
				ContactProfile profile = ContactProfile.findProfile(email);
				if (profile == null) {
					profile = new ContactProfile();
					profile.putAttribute("alias", email);
					profile.showPreview = false;
					profile.setLabel(profile.toString());
					ContactProfile.addProfile(profile);
					profile.save(null);
					queueWhoIs(email, controller);
					scheduleSync();
				} else if (profile.getDisplayName() == null) {
					queueWhoIs(email, controller);
					scheduleSync();
				}
				profile.updateFlags(visible, ContactProfile.FLAG_HIDDEN);
				if (visible) {
					profile.updateFlags(true, ContactProfile.FLAG_NETWORK);
				}
				fired = true;
			} catch (Exception e) {
			}
			break;
		// Incoming message: a profile is created for an unknown sender. Example: unreadCount 2
		// becomes 3, so unread_msg is stored as "3" and the label as "(3)".
		case 302: {
			ContactRow contact = ContactRow.fromMessage(response);
			ContactProfile profile = ContactProfile
					.findProfile(contact.sender);
			if (profile == null) {
				profile = new ContactProfile();
				profile.putAttribute("alias", contact.sender);
				profile.setLabel(profile.toString());
				ContactProfile.addProfile(profile);
				queueWhoIs(contact.sender, controller);
				scheduleSync();
			}
			profile.updateFlags(true, ContactProfile.FLAG_UNREAD);
			profile.unreadCount++;
			profile.putAttribute("unread_msg", "" + profile.unreadCount);
			profile.labelText = "(" + String.valueOf(profile.unreadCount) + ")";
			profile.save(null);
			profile.addMessage(contact);
			// Event 3 warns the user once the sender's message store reports nearlyFull.
			if (profile.messageStore.nearlyFull) {
				controller.onEvent(3, CrickeeController
						.formatPlaceholder(
								"{1}'s box is nearly full. Delete messages.",
								profile.toString()));
			}

			crickee.controller.onEvent(6, contact);
			fired = true;
			break;
		}
		// An absent or unreadable field 400 leaves the count at 0, so no event fires.
		case 303: {
			int cnt = 0;
			try {
				cnt = response.get((short) 400).readInt();
			} catch (Exception e) {
			}
			if (cnt > 0) {
				crickee.controller.onEvent(4, String.valueOf(cnt));
				fired = true;
			}
			break;
		}
		// Delivery confirmation: the outbox row with the id in field 402 moves into the
		// recipient's store, with the server message id and sent time. Any failure, such as a
		// recipient with no profile, is dropped by the catch.
		case 304:
			try {
				int id = response.get((short) 402).readInt();
				String text = response.get((short) 401).readString();
				long sentTime = response.get((short) 205).readInt();
				ContactRow contact = outbox.findById(id);
				if (contact != null) {
					outbox.remove(contact);
					contact.messageId = text;
					contact.sentTime = sentTime;
					ContactProfile profile = ContactProfile.findProfile(contact.recipient);
					profile.addMessage(contact);

					if (profile.messageStore.nearlyFull) {
						controller.onEvent(3, CrickeeController
								.formatPlaceholder(
										"{1}'s box is nearly full. Delete messages.",
										profile.toString()));
					}
					profile.save(null);
					crickee.controller.onEvent(6, contact);
				}
			} catch (Exception e) {
			}
			break;
		case 306:
			crickee.controller.showInfo("Update", "Crickee Nouveau Available!");
			break;
		case 309: {
			byte[] imageData = response.get((short) 106).bytes;
			Preferences.saveImageData(imageData, imageData.length);
			break;
		}
		// Contact details: if field 300 is blank, a profile with no stored name falls back to the
		// phone number as its name. Fields 307, 328, 329 and 331 are applied only when present.
		case 310: {
			String phone = response.get((short) 305).readString();
			String fullName = response.get((short) 300).readString();
			ContactProfile existingProfile = ContactProfile.findProfile(phone);
			if (existingProfile == null) {
				existingProfile = new ContactProfile();
				existingProfile.putAttribute("alias", phone);
				ContactProfile.addProfile(existingProfile);
			}
			existingProfile.showPreview = true;
			existingProfile.showAlerts = true;
			if (fullName != null && fullName.trim().length() > 0) {
				existingProfile.setName(fullName);
			} else if (existingProfile.getAttribute("name") == null) {
				existingProfile.setName(phone);
			}
			existingProfile.updateFlags(response.get((short) 306)
					.readBoolean(), ContactProfile.FLAG_NETWORK);
			if (response.get((short) 307) != null) {
				existingProfile.putAttribute("im-network", response
						.get((short) 307).readString());
				existingProfile.updateFlags(true, ContactProfile.FLAG_IM);
			}
			if (response.get((short) 328) != null) {
				existingProfile.putAttribute("firstname", response
						.get((short) 328).readString());
			}
			if (response.get((short) 329) != null) {
				existingProfile.putAttribute("lastname", response
						.get((short) 329).readString());
			}

			if (response.get((short) 331) != null) {
				existingProfile.updateFlags(response.get((short) 331)
						.readBoolean(), ContactProfile.FLAG_FEED);
			}
			existingProfile.setLabel(existingProfile.toString());
			existingProfile.refreshNetwork();
			existingProfile.save(null);
			fired = true;

			// Walks backwards so that removing an entry does not shift the next one out of the
			// scan; this drops queued command 10 lookups for this phone.
			for (int i = queue.size() - 1; i >= 0; i--) {
				Request r = (Request) queue.elementAt(i);
				if (r.command == 10 && phone.equals(r.argument)) {
					queue.removeElement(r);
				}
			}
			break;
		}
		case 311:
			Preferences.setTimeOffset(response.get((short) 52).readInt());
			break;
		// Read receipt: updates the read and received times on the stored message with that id,
		// when a profile exists for the sender.
		case 312:
			try {
				String email = response.get((short) 200).readString();
				String text = response.get((short) 401).readString();
				ContactProfile profile = ContactProfile.findProfile(email);
				if (profile != null) {
					ContactRow contact = profile.getMessage(text);
					if (response.get((short) 206) != null) {
						contact.readTime = response.get((short) 206).readInt();
					}
					if (response.get((short) 204) != null) {
						contact.receivedTime = response.get((short) 204).readInt();
					}
					profile.messageStore.save(contact);
				}
			} catch (Exception e) {
			}
			break;
		case 313:
			newTask(crickee.controller, 3);
			break;
		// Copies each field of the user's own profile only when present; the birthday from field
		// 301 is stored as a decimal string.
		case 314:
			if (response.get((short) 300) != null) {
				Preferences.store.putAttribute("name", response.get((short) 300).readString());
			}
			if (response.get((short) 317) != null) {
				Preferences.store.putAttribute("LD", response.get((short) 317).readString());
			}
			if (response.get((short) 302) != null) {
				Preferences.store.putAttribute("CC", response.get((short) 302).readString());
			}
			if (response.get((short) 322) != null) {
				Preferences.store.putAttribute("country", response.get((short) 322).readString());
			}
			if (response.get((short) 321) != null) {
				Preferences.store.putAttribute("country-name", response.get((short) 321).readString());
			}
			if (response.get((short) 316) != null) {
				Preferences.store.putAttribute("RD", response.get((short) 316).readString());
			}
			if (response.get((short) 324) != null) {
				Preferences.store.putAttribute("bbox", response.get((short) 324).readString());
			}
			if (response.get((short) 323) != null) {
				Preferences.store.putAttribute("bbox-name", response.get((short) 323).readString());
			}

			if (response.get((short) 318) != null) {
				Preferences.store.putAttribute("lang", response.get((short) 318).readString());
			}
			if (response.get((short) 315) != null) {
				Preferences.store.putAttribute("ref", response.get((short) 315).readString());
			}
			if (response.get((short) 314) != null) {
				Preferences.store.putAttribute("ref-name", response.get((short) 314).readString());
			}
			if (response.get((short) 326) != null) {
				Preferences.store.putAttribute("email", response.get((short) 326).readString());
			}
			if (response.get((short) 328) != null) {
				Preferences.store.putAttribute("firstname", response.get((short) 328).readString());
			}
			if (response.get((short) 329) != null) {
				Preferences.store.putAttribute("lastname", response.get((short) 329).readString());
			}
			if (response.get((short) 303) != null) {
				Preferences.store.putAttribute("gender", response.get((short) 303).readString());
			}
			if (response.get((short) 301) != null) {
				Preferences.store.putAttribute("bday", String.valueOf(response.get((short) 301).readInt()));
			}
			break;
		default:
			break;
		}
		return fired;
	}

	private void clearSessionKey() {
		sessionKey = null;
	}

	/**
	 * In batch modes the packet just joins pendingPackets and null is returned; otherwise it is
	 * sent at once.
	 */
	private Vector enqueueOrSend(Packet packet) {
		if (isOnline()) {
			pendingPackets.addElement(packet);
			return null;
		} else {
			return sendPackets(packet);
		}
	}

	/**
	 * Resets the result to 99 and clears the error, then folds pending into the connection state:
	 * a request that does not throw leaves the thread connected if it was connected or pending,
	 * whatever the server status. Each failure type sets its own message, and a change in
	 * connected fires event 1.
	 */
	public final Vector sendPackets(Packet datapacket) {
		resultCode = 99;
		errorMessage = null;
		accessGranted = true;
		boolean wasConnected = connected;
		boolean nowConnected = connected;
		Vector response = new Vector();
		if (pending) {
			nowConnected = true;
		}
		pending = false;
		try {
			resultCode = performRequest(datapacket, response);
			// A -6 status also drops the session key, so the next auth packet sends the password
			// again.
			if (resultCode == -6) {
				sessionKey = null;
			}
			if (resultCode < 0) {
				requestOk = false;
			} else {
				requestOk = true;
			}
		} catch (ConnectionNotFoundException bnf) {
			nowConnected = false;
			requestOk = false;
			response = null;
			errorMessage = "Data / Internet Mobile signal too low!";
		} catch (SecurityException se) {
			nowConnected = false;
			requestOk = false;
			accessGranted = false;
			response = null;
			errorMessage = "Unavailable Connection! Please authorize internet access to Crickee.";
			crickee.controller.showMessageDialog("Error", errorMessage, null);
			resultCode = 0;
		} catch (Exception io) {
			nowConnected = false;
			requestOk = false;
			response = null;
			errorMessage = "Data / Internet Mobile signal too low!";
			if (!activationNeeded) {
				activationNeeded = Preferences.isSupported();
				if (!activationNeeded) {
					errorMessage = "Unactivated Connection! Contact your mobile operator to setup your data / mobile Internet connection. It's free!";
				}
			}
		}
		requestDone = true;
		setConnected(nowConnected);
		if (RequestThread.connected != wasConnected) {
			crickee.controller.onEvent(1, null);
		}
		return response;
	}

	/**
	 * Always sends the auth packet first, then pending packets while they fit under 1024, then the
	 * caller's packet. It returns the server status from field 50, or 99 when there is none.
	 */
	private int performRequest(Packet datapacket, Vector response) throws Exception {
		Connection connection = null;
		InputStream input = null;
		OutputStream output = null;
		int responseCode = 99;
		int sent = 0;
		try {
			Packet auth = buildDefaultAuthPacket();
			if (mode == 3) {
				connection = Connector.open(serverUrl);
				ByteArrayOutputStream aos = new ByteArrayOutputStream();
				// Mode 3 body: a delimiter line, the auth bytes, pending chunks, the payload and a
				// closing 99 packet. Example: 300 bytes written, payload 200, end 10 and a next
				// chunk of 600 give 1110, which is over 1024, so that chunk and all later ones
				// stay pending.
				aos.write("---------0xCrIcKeEbLoCkD\r\n".getBytes());
				if (auth != null) {
					aos.write(auth.toBytes());
				}
				byte[] payload = null;
				if (datapacket != null) {
					payload = datapacket.toBytes();
				}
				byte[] end = new Packet((short) 99).toBytes();
				for (Enumeration enum_ = pendingPackets.elements(); enum_.hasMoreElements();) {
					Packet p = (Packet) enum_.nextElement();
					byte[] chunk = p.toBytes();
					if (aos.size() + chunk.length + (payload == null ? 0 : payload.length) + end.length > 1024) {
						break;
					}
					aos.write(chunk);
					sent++;
				}
				if (payload != null) {
					aos.write(payload);
				}
				aos.write(end);
				byte[] upload = aos.toByteArray();
				aos.close();
				((HttpConnection) connection).setRequestMethod("POST");
				output = ((HttpConnection) connection).openOutputStream();
				output.write(upload);

			} else {
				// GET path: the auth packet uses index 0 and each pending packet takes the next
				// index, while userKey is built in advance assuming every pending packet fits.
				int i = 0;
				String data = auth.toQueryString(0);
				i++;
				String userKey = "";
				if (datapacket != null) {
					userKey = "&" + datapacket.toQueryString(1 + pendingPackets.size());
				}

				for (Enumeration enum_ = pendingPackets.elements(); enum_.hasMoreElements();) {
					Packet p = (Packet) enum_.nextElement();
					String kv = "&" + p.toQueryString(i);
					if (data.length() + serverUrl.length() + userKey.length() + kv.length() > 1024) {
						break;
					}
					data += kv;
					i++;
					sent++;
				}
				// If some pending packets were cut, the caller's packet is re-encoded with the
				// next free index. Example: 3 pending but only 2 fit gives i = 3 instead of 4.
				if (i == 1 + pendingPackets.size()) {
					data = data + userKey;
				} else {
					data = data + "&" + datapacket.toQueryString(i);
				}
				connection = Connector.open(serverUrl + data);
				((HttpConnection) connection).setRequestProperty("User-Agent", "crck");
				((HttpConnection) connection).setRequestMethod("GET");
			}
			int code = ((HttpConnection) connection).getResponseCode();
			// On a non-200 reply the status stays 99 and the message names the HTTP code.
			if (code != HttpConnection.HTTP_OK) {
				this.errorMessage = CrickeeController.formatPlaceholder(
						"Too many Crickee online! Please try again later (server {1}).",
						new Integer(code));
			} else {
				input = ((HttpConnection) connection).openInputStream();
				// Stays as the error unless a type 100 root packet with a status replaces or
				// clears it.
				errorMessage = "Too many Crickee online! Please try again later (request).";
				try {
					// A parse failure is swallowed, so any packets parsed before it stay in
					// response.
					readMessages(input, response);
				} catch (Exception e) {
				}
				if (response != null && !response.isEmpty()) {
					Packet rootp = (Packet) response.elementAt(0);
					if (rootp.type == 100) {
						try {
							responseCode = rootp.get((short) 50).readInt();
							if (responseCode < 0) {
								String serverMsg = null;
								if (rootp.get((short) 51) != null) {
									serverMsg = rootp.get((short) 51).readString();
								}
								if (serverMsg != null && serverMsg.length() != 0) {
									this.errorMessage = serverMsg;
								}
								// Example: server text "Busy" with status -2 becomes "Busy [-2]".
								errorMessage = errorMessage + " [" + responseCode + "]";
							} else {
								errorMessage = null;
								// The server accepted the batch: drop the packets that were sent.
								for (int i = 0; i < sent; i++) {
									Packet sentp = ((Packet) pendingPackets.elementAt(0));
									pendingPackets.removeElementAt(0);
									if (sentp.type == 251) {
										String id = sentp.get((short) 305).readString();
										ContactProfile sp = ContactProfile.findProfile(id);
										if (sp != null) {
											sp.delete();
										}
									}
								}
								// Removes the status packet so callers receive only the data
								// packets.
								response.removeElementAt(0);
							}
						} catch (Exception e2) {
						}
					}
				}
				// Batched packets that did not fit trigger another sync right away instead of
				// waiting for the timer.
				if (errorMessage == null && pendingPackets.size() > 0) {
					scheduleSync();
				}
			}
		} catch (Exception e) {
			// Rethrows so sendPackets can tell connection, security and other failures apart.
			throw e;
		} finally {
			try {
				if (input != null) {
					input.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (output != null) {
					output.close();
				}
			} catch (Exception e1) {
			}
			try {
				if (connection != null) {
					connection.close();
				}
			} catch (Exception e1) {
			}
		}
		return responseCode;
	}

	/**
	 * Returns every parsed packet, including the status root packet when the status was negative.
	 */
	private Vector fetchRosterNow() throws Exception {
		Vector vector = new Vector();
		performRequest(new Packet((short) 253), vector);
		return vector;
	}

	private static void setConnected(boolean val) {
		if (connected == true && val == false) {
			ContactProfile.unhideAll();
		}
		connected = val;
	}

	/**
	 * A single read may return fewer bytes than asked for, so it loops; end of stream before
	 * length bytes throws.
	 */
	private static void readFully(InputStream in, byte buffer[], int length) throws Exception {
		int read = 0;
		int current = 0;
		while (read < length) {
			current = in.read(buffer, read, length - read);
			if (current == -1) {
				throw new Exception("End of stream");
			}
			read += current;
		}
	}

	// Each part starts with a 3-byte header (kind, length); kind 1 opens a
	// packet, kind 0 closes it and any other kind carries a field.
	private Vector readMessages(InputStream in, Vector list) throws Exception {
		if (list == null) {
			list = new Vector();
		}
		int type = -1;
		short salt = 0;
		short length = 0;
		Packet packet = null;
		byte[] bytes = new byte[3];
		for (;;) {
			// Bytes 1 and 2 hold the part length read by ByteCodec; byte 0 holds the kind.
			readFully(in, bytes, 3);
			length = ByteCodec.readShort(bytes, 1);
			type = bytes[0];

			if (type == 0) {
				if (length != 0) {
					throw new Exception("Unexpected data in EOM");
				} else {
					if (packet == null) {
						throw new Exception("unexpected end of message");
					} else if (packet.type == 99) {
						return list;
					}
					list.addElement(packet);
					packet = null;
				}
			} else if (type == 1) {
				// An opening part must hold exactly the 2-byte packet type.
				if (length != 2) {
					throw new Exception("Missing type in SOM");
				} else {
					readFully(in, bytes, 2);
					packet = new Packet(ByteCodec.readShort(bytes, 0));
				}
			} else {
				if (packet == null) {
					throw new Exception("first packet is missing");
				} else if (length < 2) {
					throw new Exception("uncorrect data length ");
				} else {
					// A field part holds a 2-byte key followed by length minus 2 data bytes.
					// Example: length 6 means a key plus 4 data bytes.
					readFully(in, bytes, 2);
					byte[] data = new byte[length - 2];
					salt = ByteCodec.readShort(bytes, 0);
					readFully(in, data, length - 2);
					packet.putValue(salt, (byte) type, (short) (length - 2), data);
				}
			}
		}

	}

	/**
	 * Appends only packets of types 205, 250, 251 and 252 as separate records in the pushData
	 * store; loadPendingData deletes the store after reading it.
	 */
	public final void savePendingData() {
		RecordStoreHandle table = null;
		try {
			boolean serialize;
			byte[] rawbytes;
			table = RecordStoreHandle.open("pushData", true);
			Packet p = null;
			for (Enumeration e = pendingPackets.elements(); e.hasMoreElements();) {
				p = (Packet) e.nextElement();
				serialize = false;
				switch (p.type) {
				case 205:
				case 250:
				case 251:
				case 252:
					serialize = true;
					break;
				}
				if (serialize) {
					rawbytes = p.toBytes();
					table.addRecord(rawbytes, 0, rawbytes.length);
				}
			}
		} catch (Exception e1) {
		}
		try {
			// If opening the store failed, table is null and this close throws into the empty
			// catch.
			table.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Joins all stored records into one stream, parses it and appends the packets to
	 * pendingPackets, then deletes the store whether or not parsing worked.
	 */
	public final void loadPendingData() {
		RecordStoreHandle table = null;
		ByteArrayOutputStream aos = new ByteArrayOutputStream();
		try {
			table = RecordStoreHandle.open("pushData", false);
			table.startEnumeration();
			while (table.hasNextRecord()) {
				byte[] b = table.readRecord(table.nextRecordId());
				aos.write(b);
			}
			// readMessages stops at packet 99, which savePendingData doesn't write
			aos.write(new Packet((short) 99).toBytes());
		} catch (Exception e) {
		}
		try {
			table.close();
		} catch (Exception e) {
		}
		try {
			RecordStoreHandle.delete("pushData");
		} catch (Exception e) {
		}
		ByteArrayInputStream bais = new ByteArrayInputStream(aos.toByteArray());
		// If opening the store fails nothing is written and the parse is skipped. If a read fails
		// partway, the terminator is missing, so readMessages hits end of stream and no packets
		// are added.
		if (aos.size() > 0) {
			try {
				Vector messages = readMessages(bais, null);
				if (messages != null) {
					for (int i = 0; i < messages.size(); i++) {
						Packet packet = (Packet) messages.elementAt(i);
						pendingPackets.addElement(packet);
					}
				}
			} catch (Exception e) {
			}
		}
		try {
			bais.close();
			aos.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Only acts in batch modes. It marks the connection as wanted, queues task 4 only when the
	 * queue is empty and restarts the timer so the loop acts at once.
	 */
	private static void scheduleSync() {
		if (!getInstance().isOnline()) {
			return;
		}
		if (!connected && !pending) {
			pending = true;
		}
		if (instance.queue.isEmpty()) {
			newTask(Crickee.getInstance().controller, 4);
		}
		stopTimer();
	}

	/**
	 * Keeps digits, letters and . - * _ as they are, turns a space into +, and writes any other
	 * character as % and two hex digits of its low byte. Example: '/' becomes "%2F", and a tab
	 * becomes "%09" thanks to the leading zero.
	 */
	public static String urlEncode(String input) {
		StringBuffer resultStr = new StringBuffer();
		for (int i = 0; i < input.length(); i++) {
			char ch = input.charAt(i);
			if (ch >= '0' && ch <= '9' || ch >= 'a' && ch <= 'z'
					|| ch >= 'A' && ch <= 'Z' || ch == '.' || ch == '-'
					|| ch == '*' || ch == '_') {
				resultStr.append(ch);
			} else if (ch == ' ') {
				resultStr.append('+');
			} else {
				// Keep only the low byte of the character.
				ch = (char) (ch << 8);
				ch = (char) (ch >>> 8);
				resultStr.append('%');
				if (ch < 16) {
					resultStr.append('0');
				}
				resultStr.append(Integer.toHexString(ch).toUpperCase());
			}
		}
		return resultStr.toString();
	}

	public static RequestThread getInstance() {
		return instance;
	}

	/**
	 * Stores 2 as 3, so mode 2 behaves exactly like the batched POST mode.
	 */
	public final void setMode(int mode) {
		if (mode == 2) {
			mode = 3;
		}
		this.mode = mode;
	}

}
