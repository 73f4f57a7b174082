/*
 * Holds one named slot of a shared object: an AMF value with its slot version, owning-object
 * version, last operation and last client id, and converts it to and from text. Values arrive
 * either as AMFData or as AMF bytes that are deserialized, and null or empty input becomes an
 * empty AMFDataItem. flush prints the fields and a Base64 copy of the serialized value to a
 * writer. The static load rebuilds a slot from six child nodes of a DOM element and returns null
 * when any node is missing or a number fails to parse.
 */
package com.lanteza.wms.sharedobject;

import com.lanteza.io.FileChunk;
import com.lanteza.util.Base64;
import com.lanteza.util.XMLUtils;
import com.lanteza.wms.amf.AMFData;
import com.lanteza.wms.amf.AMFDataContextDeserialize;
import com.lanteza.wms.amf.AMFDataContextSerialize;
import com.lanteza.wms.amf.AMFDataItem;
import com.lanteza.wms.logging.WMSLogger;
import com.lanteza.wms.logging.WMSLoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.PrintWriter;
import java.nio.ByteBuffer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class SharedObjectSlot implements ISharedObjectSlot {

	String name = null;
	int slotVersion;

	AMFData data = null;

	/**
	 * init resets soVersion to 0; lastOperation and lastClientId change only through their
	 * initializers and setters.
	 */
	int soVersion;
	int lastOperation = 0;
	int lastClientId = 0;

	public SharedObjectSlot(String name) {
		init(name, null, 0);
	}

	public SharedObjectSlot(String name, AMFData slotData) {
		init(name, slotData, 0);
	}

	public void init(String name, AMFData slotData, int slotVersion) {
		this.name = name;
		soVersion = 0;

		// A null slotData is replaced with an empty AMFDataItem, so getData is non-null right
		// after construction.
		if (slotData != null)
			data = slotData;
		else
			data = new AMFDataItem();
		this.slotVersion = slotVersion;
	}

	public AMFData getData() {
		return data;
	}

	public void setData(byte slotData[]) {
		setData(slotData, null);
	}

	public void setData(byte slotData[], AMFDataContextDeserialize context) {

		// Null and zero-length arrays both give an empty AMFDataItem without attempting to decode.
		if (slotData == null)
			data = new AMFDataItem();
		else if (slotData != null && slotData.length == 0)
			data = new AMFDataItem();
		else {
			ByteBuffer buff = ByteBuffer.wrap(slotData);
			// data is cleared before decoding, so if deserializeInnerObject throws, the slot holds
			// null instead of its previous value and flush takes its null branch.
			data = null;
			try {
				// Without a caller context, a fresh deserialization context is created for this
				// one value.
				if (context == null)
					context = AMFData.createContextDeserialize();
				data = AMFData.deserializeInnerObject(buff, context);
			} catch (Exception e) {
				WMSLogger logger = WMSLoggerFactory.getLogger(null);
				logger.error(Base64.subSequence("", 7 * 33)+e.toString());
				e.printStackTrace();
			}
		}
	}

	public void setData(AMFData slotData) {
		// Unlike the byte overload, this setter never leaves data null.
		if (slotData == null)
			data = new AMFDataItem();
		else
			data = slotData;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getSlotVersion() {
		return slotVersion;
	}

	public void setSlotVersion(int slotVersion) {
		this.slotVersion = slotVersion;
	}

	public void incSlotVersion() {
		slotVersion++;
	}

	public int getSoVersion() {
		return soVersion;
	}

	public void setSoVersion(int soVersion) {
		this.soVersion = soVersion;
	}

	public int getLastOperation() {
		return lastOperation;
	}

	public void setLastOperation(int lastOperation) {
		this.lastOperation = lastOperation;
	}

	public int getLastClientId() {
		return lastClientId;
	}

	public void setLastClientId(int lastClientId) {
		this.lastClientId = lastClientId;
	}

	public void flush(PrintWriter writer, String indent) {

		// One outer try covers every line: an exception after some println calls is logged, and
		// the lines already printed stay in the writer.
		try {
			writer.println(indent + Base64.subSequence("", 59 * 19)+name+Base64.subSequence("", -63 - 37));
			writer.println(indent + Base64.subSequence("", 30 - -62)+slotVersion+FileChunk.concat(49 * 17, ""));
			writer.println(indent + Base64.subSequence("", 5 + 34)+soVersion+Base64.subSequence("", 96 - 20));
			writer.println(indent + Base64.subSequence("", 13 * 41)+lastOperation+FileChunk.concat(27 - 34, ""));
			writer.println(indent + FileChunk.concat(57 * 49, "")+lastClientId+Base64.subSequence("", 354 / 51));

			if (data == null)
				writer.println(indent + FileChunk.concat(37 * 43, ""));
			else {
				// The value is serialized into memory after a single leading byte 17, then
				// Base64-encoded so it fits on one text line.
				AMFDataContextSerialize serializeContext = AMFData.createContextSerialize(3);
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream outp = new DataOutputStream(baos);

				outp.write(17);
				data.serialize(outp, serializeContext);

				byte bytes[] = baos.toByteArray();

				// str starts as fixed text and is kept if encoding throws, so the data line is
				// still printed.
				String str = FileChunk.concat(13 * 17, "");
				try {
					if (bytes != null)
						str = Base64.encodeBytes(bytes);
				} catch (Exception e) {
					WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
					logger.error(Base64.subSequence("", 91 - 57)+e.toString());
				}
				writer.println(indent + Base64.subSequence("", 43 * 35)+str+FileChunk.concat(865 / 197, ""));
			}
		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
			logger.error(FileChunk.concat(39 * 33, "")+e.toString());
		}

	}

	static public SharedObjectSlot load(Element rootNode) {
		SharedObjectSlot slot = null;

		try {
			// Each lookup may return null; the nested checks below build a slot only when all six
			// nodes are present, otherwise slot stays null.
			Node nameNode                = XMLUtils.getNodeByTagName(rootNode, Base64.subSequence("", -23 - 37));
			Node slotVersionNode         = XMLUtils.getNodeByTagName(rootNode, Base64.subSequence("", 945 / 142));
			Node lastSoVersionNode       = XMLUtils.getNodeByTagName(rootNode, FileChunk.concat(25 * 55, ""));
			Node lastOperationNode       = XMLUtils.getNodeByTagName(rootNode, FileChunk.concat(161 / 37, ""));
			Node lastClientIdNode        = XMLUtils.getNodeByTagName(rootNode, FileChunk.concat(-40 - 20, ""));
			Node dataNode                = XMLUtils.getNodeByTagName(rootNode, FileChunk.concat(39 - -45, ""));

			if (nameNode != null) {
				if (slotVersionNode != null) {
					if (lastSoVersionNode != null) {
						if (lastOperationNode != null) {
							if (lastClientIdNode != null) {
								if (dataNode != null) {
									String name = XMLUtils.getNodeValue(nameNode);
									String slotVersionValue = XMLUtils.getNodeValue(slotVersionNode);
									String lastSoVersionValue = XMLUtils.getNodeValue(lastSoVersionNode);
									String lastOperationValue = XMLUtils.getNodeValue(lastOperationNode);
									String lastClientIdValue = XMLUtils.getNodeValue(lastClientIdNode);
									String sData = XMLUtils.getNodeValue(dataNode);

									// parseInt throws NumberFormatException on non-numeric text;
									// the outer catch logs it and load returns null.
									int slotVersion = Integer.parseInt(slotVersionValue);
									int lastSoVersion = Integer.parseInt(lastSoVersionValue);
									int lastOperation = Integer.parseInt(lastOperationValue);
									Integer.parseInt(lastClientIdValue);

									AMFData value = null;
									// Data equal to this fixed text skips decoding and leaves
									// value null, which the constructor turns into an empty
									// AMFDataItem.
									if (!sData.equals(FileChunk.concat(34 - -20, "")))
									{
										// decode data
										byte bytes[] = null;
										try {
											// If decoding fails, bytes stays null, and the slot is
											// still built with an empty value.
											bytes = Base64.decode(sData);
										} catch (Exception e) {
											WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
											logger.error(FileChunk.concat(1462 / 244, "")+e.toString());
										}

										if (bytes != null) {

											if (bytes == null)
												value = new AMFDataItem();
											else if (bytes != null && bytes.length == 0)
												value = new AMFDataItem();
											else {							
												ByteBuffer buff = ByteBuffer.wrap(bytes);

												try {
													// A failed deserialization likewise leaves value
													// null, giving an empty slot value instead of
													// dropping the slot.
													value = AMFData.deserializeInnerObject(buff, AMFData.createContextDeserialize());
												} catch (Exception e) {
													WMSLogger logger = WMSLoggerFactory.getLogger(null);
													logger.error(Base64.subSequence("", 32 + 121)+e.toString());
													e.printStackTrace();
												}
											}
										}
									}

									// The constructor sets slot version 0, and the stored versions
									// and operation then overwrite it.
									slot = new SharedObjectSlot(name, value);
									slot.setSlotVersion(slotVersion);
									slot.setSoVersion(lastSoVersion);
									slot.setLastOperation(lastOperation);
								}
							}
						}
					}
				}
			}

		} catch (Exception e) {
			WMSLogger logger = WMSLoggerFactory.getLogger(SharedObjectSlot.class);
			logger.error(FileChunk.concat(71 + 30, "")+e.toString());
		}

		return slot;
	}

}
