/*
 * Reads an application's update model either from ArchiveInfo.xml as a DOM or from bootstrap JSON,
 * and writes it back out as ArchiveInfo.xml. Both readers first discard any previous item. They
 * then build a TalrifenUpdateItem and fill its item-level settings before the OS loop, because
 * newOS copies the item's timeout and retry into each OS entry. Each resource is created with its
 * owning OS entry or device group, and setResource then gives it a target path, version and
 * failpass. writeTo walks the same tree and emits the element form that load reads.
 */
package com.talrifen;

import com.talrifen.util.Constant;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.SAXException;

/**
 * The application's update definition: ArchiveInfo.xml as installed, or the bootstrap
 * (start.json) as published. Both hold the same model:
 *
 * <pre>
 * &lt;TypeDefinition&gt;&lt;Update&gt;&lt;Item url updateurl timeout retry autoupdate updatetype engineurl enginesetupkey engineversion&gt;
 *   &lt;Os systemtype url timeout retry&gt;
 *     &lt;Resource type file targetpath version failpass/&gt;
 *     &lt;Device id&gt;&lt;Resource .../&gt;&lt;/Device&gt;
 *   &lt;/Os&gt;
 * &lt;/Item&gt;&lt;/Update&gt;&lt;/TypeDefinition&gt;
 *
 * {"Update": {"Item": {"url": ..., "Os": [{"systemtype": ..., "Resource": [{"type": ...}], "Device": [{"id": ..., "Resource": [...]}]}]}}}
 * </pre>
 */
public class TalrifenTypeDefinition {

	/**
	 * The root of the model: null until a read finds an Item, and null again when a later read
	 * finds none.
	 */
	private TalrifenUpdateItem updateItem;

	/**
	 * Null when the definition has no item.
	 */
	public TalrifenUpdateItem getUpdateItem() {
		return updateItem;
	}

	/**
	 * Parses through load(InputStream) and closes the stream even when parsing throws.
	 */
	public void load(File file) throws ParserConfigurationException, SAXException, IOException {
		InputStream in = new FileInputStream(file);
		try {
			load(in);
		} finally {
			in.close();
		}
	}

	public void load(InputStream in) throws ParserConfigurationException, SAXException, IOException {
		Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
		// Only the first Update child of the root element is read, and only the first Item child
		// of that; any further Update or Item elements are ignored.
		Element update = child(document.getDocumentElement(), Constant.UPDATE);
		Element item = update == null ? null : child(update, Constant.ITEM);
		// Cleared before the check so that a document without an Item leaves no item from an
		// earlier read.
		updateItem = null;
		if (item == null) {
			return;
		}
		updateItem = new TalrifenUpdateItem(this);
		updateItem.setURL(attribute(item, Constant.URL));
		updateItem.setUpdateURL(attribute(item, Constant.UPDATEURL));
		// A missing or non-numeric attribute yields 0 through number. Autoupdate and updatetype
		// fall back to "" and "update" only when the attribute is absent, because attribute keeps
		// an empty value as "".
		updateItem.setTimeout(number(attribute(item, Constant.TIMEOUT)));
		updateItem.setRetry(number(attribute(item, Constant.RETRY)));
		updateItem.setAutoupdate(text(attribute(item, Constant.AUTOUPDATE), ""));
		updateItem.setUpdatetype(text(attribute(item, Constant.UPDATETYPE), "update"));
		updateItem.setEngineURL(attribute(item, Constant.ENGINEURL));
		updateItem.setEngineSetupKey(attribute(item, Constant.ENGINESETUPKEY));
		updateItem.setEngineVersion(attribute(item, Constant.ENGINEVERSION));
		for (Node n = item.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(Constant.OS)) {
				Element os = (Element) n;
				TalrifenUpdateOS updateOS = newOS(attribute(os, Constant.SYSTEMTYPE), attribute(os, Constant.URL),
						attribute(os, Constant.TIMEOUT), attribute(os, Constant.RETRY));
				// Resource children belong to the OS entry itself. Device children open a device
				// group, and that group owns its own Resource children; elements nested deeper are
				// not visited.
				for (Node r = os.getFirstChild(); r != null; r = r.getNextSibling()) {
					if (!(r instanceof Element)) {
						continue;
					}
					Element e = (Element) r;
					if (e.getTagName().equals(Constant.RESOURCE)) {
						setResource(TalrifenUpdateResource.newInstance(attribute(e, Constant.TYPE), attribute(e, Constant.FILE), updateOS),
								attribute(e, Constant.TARGETPATH), attribute(e, Constant.VERSION), attribute(e, Constant.FAILPASS));
					} else if (e.getTagName().equals(Constant.DEVICE)) {
						TalrifenUpdateDevice device = newDevice(updateOS, attribute(e, Constant.ID));
						for (Node d = e.getFirstChild(); d != null; d = d.getNextSibling()) {
							if (d instanceof Element && ((Element) d).getTagName().equals(Constant.RESOURCE)) {
								Element de = (Element) d;
								setResource(TalrifenUpdateResource.newInstance(attribute(de, Constant.TYPE), attribute(de, Constant.FILE), device),
										attribute(de, Constant.TARGETPATH), attribute(de, Constant.VERSION), attribute(de, Constant.FAILPASS));
							}
						}
					}
				}
			}
		}
	}

	public void fromBootstrap(File file) throws JSONException, IOException {
		InputStream in = new FileInputStream(file);
		try {
			// The buffer is sized from the file length, and the loop repeats because one read may
			// return fewer bytes. It stops early at end of stream, so only the bytes actually read
			// are decoded as UTF-8.
			byte[] data = new byte[(int) file.length()];
			int read = 0;
			while (read < data.length) {
				int n = in.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			fromBootstrap(new String(data, 0, read, "UTF-8"));
		} finally {
			in.close();
		}
	}

	/**
	 * Works like load, but Os, Resource and Device are JSON arrays, and a missing Update, Item or
	 * array is treated as empty rather than as an error.
	 */
	public void fromBootstrap(String json) throws JSONException {
		JSONObject root = new JSONObject(json);
		JSONObject update = root.optJSONObject(Constant.UPDATE);
		JSONObject item = update == null ? null : update.optJSONObject(Constant.ITEM);
		updateItem = null;
		if (item == null) {
			return;
		}
		updateItem = new TalrifenUpdateItem(this);
		updateItem.setURL(item.optString(Constant.URL, null));
		updateItem.setUpdateURL(item.optString(Constant.UPDATEURL, null));
		// optInt turns a missing or non-numeric value into 0, the same result number gives for the
		// XML form.
		updateItem.setTimeout(item.optInt(Constant.TIMEOUT, 0));
		updateItem.setRetry(item.optInt(Constant.RETRY, 0));
		updateItem.setAutoupdate(item.optString(Constant.AUTOUPDATE, ""));
		updateItem.setUpdatetype(item.optString(Constant.UPDATETYPE, "update"));
		updateItem.setEngineURL(item.optString(Constant.ENGINEURL, null));
		updateItem.setEngineSetupKey(item.optString(Constant.ENGINESETUPKEY, null));
		updateItem.setEngineVersion(item.optString(Constant.ENGINEVERSION, null));
		JSONArray oss = item.optJSONArray(Constant.OS);
		for (int i = 0; oss != null && i < oss.length(); i++) {
			JSONObject os = oss.getJSONObject(i);
			// OS-level timeout and retry are taken as strings so that newOS can tell an absent
			// value (null) from a present one. optString also turns a JSON number such as 30 into
			// "30".
			TalrifenUpdateOS updateOS = newOS(os.optString(Constant.SYSTEMTYPE, null), os.optString(Constant.URL, null),
					os.optString(Constant.TIMEOUT, null), os.optString(Constant.RETRY, null));
			JSONArray resources = os.optJSONArray(Constant.RESOURCE);
			for (int j = 0; resources != null && j < resources.length(); j++) {
				JSONObject r = resources.getJSONObject(j);
				// Type and file are required here. getString throws JSONException when either is
				// missing, which ends the read with updateItem already replaced but only partly
				// filled; a missing device id below does the same.
				setResource(TalrifenUpdateResource.newInstance(r.getString(Constant.TYPE), r.getString(Constant.FILE), updateOS),
						r.optString(Constant.TARGETPATH, null), r.optString(Constant.VERSION, null), r.optString(Constant.FAILPASS, null));
			}
			JSONArray devices = os.optJSONArray(Constant.DEVICE);
			for (int j = 0; devices != null && j < devices.length(); j++) {
				JSONObject d = devices.getJSONObject(j);
				TalrifenUpdateDevice device = newDevice(updateOS, d.getString(Constant.ID));
				JSONArray deviceResources = d.optJSONArray(Constant.RESOURCE);
				for (int k = 0; deviceResources != null && k < deviceResources.length(); k++) {
					JSONObject r = deviceResources.getJSONObject(k);
					setResource(TalrifenUpdateResource.newInstance(r.getString(Constant.TYPE), r.getString(Constant.FILE), device),
							r.optString(Constant.TARGETPATH, null), r.optString(Constant.VERSION, null), r.optString(Constant.FAILPASS, null));
				}
			}
		}
	}

	/**
	 * Writes the definition as ArchiveInfo.xml.
	 */
	public void writeTo(File file) throws IOException {
		// The writer is closed even when a write fails, and the Update element is written even
		// when there is no item.
		OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(file), "UTF-8");
		try {
			writer.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<" + Constant.TYPEDEFINITION + ">\n\t<" + Constant.UPDATE + ">\n");
			if (updateItem != null) {
				writer.write("\t\t<" + Constant.ITEM);
				write(writer, Constant.URL, updateItem.getURL());
				write(writer, Constant.UPDATEURL, updateItem.getUpdateURL());
				// Timeout and retry are always written, including 0, while the string attributes
				// go through write, which leaves out null values.
				write(writer, Constant.TIMEOUT, String.valueOf(updateItem.getTimeout()));
				write(writer, Constant.RETRY, String.valueOf(updateItem.getRetry()));
				write(writer, Constant.AUTOUPDATE, updateItem.getAutoupdate());
				write(writer, Constant.UPDATETYPE, updateItem.getUpdatetype());
				write(writer, Constant.ENGINEURL, updateItem.getEngineURL());
				write(writer, Constant.ENGINESETUPKEY, updateItem.getEngineSetupKey());
				write(writer, Constant.ENGINEVERSION, updateItem.getEngineVersion());
				writer.write(">\n");
				// OS entries and their devices come out in the insertion order of their
				// LinkedHashMaps, so a file that is read and written again keeps its order. Each
				// OS entry's own resources come before its device groups.
				for (TalrifenUpdateOS os : updateItem.getUpdateOSs().values()) {
					writer.write("\t\t\t<" + Constant.OS);
					write(writer, Constant.SYSTEMTYPE, os.getSystemType());
					write(writer, Constant.URL, os.getURL());
					write(writer, Constant.TIMEOUT, String.valueOf(os.getTimeout()));
					write(writer, Constant.RETRY, String.valueOf(os.getRetry()));
					writer.write(">\n");
					for (TalrifenUpdateResource resource : os.getUpdateResources()) {
						resource.writeTo(writer);
					}
					for (TalrifenUpdateDevice device : os.getUpdateDevices().values()) {
						writer.write("\t\t\t\t<" + Constant.DEVICE);
						write(writer, Constant.ID, device.getName());
						writer.write(">\n");
						for (TalrifenUpdateResource resource : device.getUpdateResources()) {
							resource.writeTo(writer);
						}
						writer.write("\t\t\t\t</" + Constant.DEVICE + ">\n");
					}
					writer.write("\t\t\t</" + Constant.OS + ">\n");
				}
				writer.write("\t\t</" + Constant.ITEM + ">\n");
			}
			writer.write("\t</" + Constant.UPDATE + ">\n</" + Constant.TYPEDEFINITION + ">\n");
		} finally {
			writer.close();
		}
	}

	/**
	 * Registers the new entry in the item's map under its system type, so a later entry with the
	 * same system type replaces the earlier one there. A missing system type becomes
	 * Constant.COMMON.
	 */
	private TalrifenUpdateOS newOS(String systemType, String url, String timeout, String retry) {
		TalrifenUpdateOS updateOS = new TalrifenUpdateOS(updateItem, systemType == null ? Constant.COMMON : systemType);
		updateOS.setURL(url);
		// Timeout is inherited from the item when the OS value is missing, non-numeric or not
		// above 0; retry is inherited only when it is absent. Example: item timeout 30 and retry
		// 3, with OS timeout "0" and retry "0", give the OS entry timeout 30 and retry 0.
		updateOS.setTimeout(number(timeout) > 0 ? number(timeout) : updateItem.getTimeout());
		updateOS.setRetry(retry != null ? number(retry) : updateItem.getRetry());
		updateItem.getUpdateOSs().put(updateOS.getSystemType(), updateOS);
		return updateOS;
	}

	private TalrifenUpdateDevice newDevice(TalrifenUpdateOS updateOS, String name) {
		TalrifenUpdateDevice device = new TalrifenUpdateDevice(updateOS, name);
		// A second device with the same id in one OS entry replaces the first in the map.
		updateOS.getUpdateDevices().put(name, device);
		return device;
	}

	private static void setResource(TalrifenUpdateResource resource, String targetPath, String version, String failpass) {
		resource.setTargetPath(targetPath);
		resource.setVersion(version);
		// equalsIgnoreCase is false for null, so a missing failpass means false, and so does any
		// text other than Constant.TRUE in any letter case.
		resource.setFailpass(Constant.TRUE.equalsIgnoreCase(failpass));
	}

	/**
	 * Values are escaped by TalrifenResourceManager.xml, and null values are left out, so reading
	 * the file back yields null for them again.
	 */
	private static void write(OutputStreamWriter writer, String name, String value) throws IOException {
		if (value != null) {
			writer.write(" " + name + "=\"" + TalrifenResourceManager.xml(value) + "\"");
		}
	}

	/**
	 * Returns the first direct child element with the given tag name, or null; grandchildren are
	 * not searched.
	 */
	private static Element child(Element parent, String name) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && ((Element) n).getTagName().equals(name)) {
				return (Element) n;
			}
		}
		return null;
	}

	/**
	 * hasAttribute tells an absent attribute (null) from an empty one (""), since getAttribute
	 * alone returns "" for both.
	 */
	private static String attribute(Element element, String name) {
		return element.hasAttribute(name) ? element.getAttribute(name) : null;
	}

	private static String text(String value, String fallback) {
		return value == null ? fallback : value;
	}

	/**
	 * Trims before parsing; null or unparseable text gives 0. Example: " 30 " gives 30, and "30s"
	 * gives 0.
	 */
	private static int number(String value) {
		try {
			return value == null ? 0 : Integer.parseInt(value.trim());
		} catch (NumberFormatException e) {
			return 0;
		}
	}
}
