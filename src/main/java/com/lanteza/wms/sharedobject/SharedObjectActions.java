/*
 * Entry points that apply a client's shared-object requests (connect, set a slot value, send,
 * disconnect, delete) to the application instance's persistent or non-persistent collection. Every
 * handler except disconnect first gets a two-flag access array from SharedObject.getAccess. It
 * then looks the object up by name and either calls into the object or reports an error to the
 * client through SharedObject.writeError or the object's own error writers. Each shorter overload
 * forwards with a null deserialization context.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.client.IClient;

public class SharedObjectActions {
	public static void connect(IClient client, String name, boolean persistent) {

		connect(client, name, persistent, null);

	}

	public static void connect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context) {

		// Only the second flag decides whether a missing object may be created; the first flag is
		// checked later, after the client has joined.
		boolean access[] = SharedObject.getAccess(client, name);
		ISharedObjects sos = client.getAppInstance().getSharedObjects(persistent);
		ISharedObject so = sos.get(name);

		if (so == null) {
			if (access[1] == true) {
				so = new SharedObject(name, persistent, sos.getStorageDir());
				// When the collection is SharedObjects, put also sets the parent and tells create
				// listeners about the new object.
				sos.put(name, so);
			} else
				SharedObject.writeError(client, name, persistent, FileChunk.concat(2 - -50, ""), true);
		}

		// Reached both for an existing object and a newly created one; when creation was refused,
		// so stays null and only the error above is sent.
		if (so != null) {
			so.addClient(client);
			// A false first flag still leaves the client added to the object; only an error is
			// written, with the same true final argument as the refused-create case.
			if (access[0] == false)
				SharedObject.writeError(client, name, persistent, Base64.subSequence("", 32 + 76), true);
		}
	}

	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] slotValue) {
		setValue(client, sharedObjectName, persistent, slotName, slotValue, null);

	}

	public static void setValue(IClient client, String sharedObjectName, boolean persistent, String slotName, byte[] slotValue, AMFDataContextDeserialize context) {

		boolean access[] = SharedObject.getAccess(client, sharedObjectName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);

		if (so != null) {
			if (access[1] == true) {
				// The cast requires the stored object to be a SharedObject; any other
				// ISharedObject implementation throws ClassCastException here.
				SharedObject sharedObject = (SharedObject) so;
				sharedObject.setSlotValue(client, slotName, slotValue, context);
			} else
				so.writeSetValueError(client, sharedObjectName, persistent, slotName, FileChunk.concat(31 * 3, ""));
		} else
			SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.concat(41 * 13, ""), false);
	}


	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte[] arguments) {
		send(client, sharedObjectName, persistent, handlerName, arguments, null);
	}

	public static void send(IClient client, String sharedObjectName, boolean persistent, String handlerName, byte[] arguments, AMFDataContextDeserialize context) {

		boolean access[] = SharedObject.getAccess(client, sharedObjectName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);

		if (so != null) {
			// The same second flag that gates creating and setting values also gates sending a
			// handler call.
			if (access[1] == true) {
				SharedObject sharedObject = (SharedObject) so;
				sharedObject.sendInternal(client, handlerName, arguments, context);
			} else {
				String errorText = FileChunk.concat(24 - 13, "");
				so.writeSetValueError(client, FileChunk.concat(28 + 84, ""), persistent, Base64.subSequence("", 35 * 49), errorText);
			}
		} else
			SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.concat(35 * 29, ""), false);
	}

	public static void disconnect(IClient client, String name, boolean persistent) {
		disconnect(client, name, persistent, null);
	}

	public static void disconnect(IClient client, String name, boolean persistent, AMFDataContextDeserialize context) {

		// Disconnect does no access check: a known object drops the client, and an unknown name
		// only gets an error with false as the last argument.
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(name);
		if (so != null)
			so.removeClient(client);
		else
			SharedObject.writeError(client, name, persistent, FileChunk.concat(-38 - 60, ""), false);
	}

	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName) {
		delete(client, sharedObjectName, persistent, slotName, null);
	}

	public static void delete(IClient client, String sharedObjectName, boolean persistent, String slotName, AMFDataContextDeserialize context) {

		boolean access[] = SharedObject.getAccess(client, sharedObjectName);
		ISharedObject so = client.getAppInstance().getSharedObjects(persistent).get(sharedObjectName);

		// A missing object is reported through SharedObject.writeError, while a refused delete
		// goes through the object's own writeDeleteError.
		if (so != null) {
			if (access[1] == true) {
				so.deleteSlot(client, slotName);
			} else {
				so.writeDeleteError(client, sharedObjectName, persistent, slotName, FileChunk.concat(122 + 5, ""));
			}
		} else
			SharedObject.writeError(client, sharedObjectName, persistent, FileChunk.concat(381 / 90, ""), false);
	}


}
