/*
 * Turns any item into a JSON response body for Restlet. When the item is null, write emits a fixed
 * status object marked as an error; otherwise it calls createJson and prints the result with the
 * configured indent. createJson recurses through the item. Objects implementing CanCreateJSON
 * build their own JSON. Iterables become arrays, with null, string, number, boolean and character
 * entries added as they are and other entries converted recursively. Any other item is handled as
 * a DynaBean by the shared static helper. Checked exceptions from any step come out of write as
 * RuntimeException.
 */
package com.cyteto.v20.rest.restlet;

import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.ajax.json.JSONEntity;
import com.cyteto.v20.ajax.json.JSONObject;
import com.cyteto.v20.bean.ToJsonBeanHelper;
import com.cyteto.v20.bean.util.RemoveTheClassField;
import com.cyteto.v20.pojo.CanCreateJSON;

import java.io.IOException;
import java.io.Writer;
import java.lang.reflect.InvocationTargetException;
import java.util.Date;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.WrapDynaBean;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

public class JsonRepresentation extends WriterRepresentation {

	/**
	 * One static helper serves every instance and every recursive createJson call.
	 */
	private static ToJsonBeanHelper toJson = new ToJsonBeanHelper();

	private Object item;
	/**
	 * Passed to toString on the root entity only; nested entities take their layout from that
	 * call.
	 */
	private int indent;

	/**
	 * Constructor.
	 * 
	 * @param item   Some item of data to be transmitted via a representation.
	 *               These objects will be mapped to json via a
	 *               {@link ToJsonBeanHelper}.
	 * @param indent Indentation passed to the json output.
	 * @param expires Expiration date of the representation.
	 * @param modified Modification date of the representation.
	 */
	public JsonRepresentation(Object item, int indent, Date expires, Date modified) {
		super(MediaType.APPLICATION_JSON);
		this.item = item;
		this.indent = indent;
		setExpirationDate(expires);
		setModificationDate(modified);
	}

	@Override
	public void write(Writer writer) throws IOException {

		try {

			// A null item still yields a 200-style body: a StatusCode object with CodeNumber -1
			// and IsError true, plus an explanatory Message.
			if (this.item == null) {
				JSONObject root = new JSONObject();
				JSONObject status = new JSONObject();
				status.put("CodeNumber", -1);
				status.put("Name", "NO_ANSWER");
				status.put("IsError", true);
				status.put("IsWarning", false);
				status.put("Message", "No reply data");
				root.put("StatusCode", status);
				root.put("Message", "No data. Maybe this function is not supported yet.");
				writer.write(root.toString(indent));
			} else {
				writer.write(createJson(this.item).toString(indent));
			}
		} catch (Exception ex) {
			// Both reflection failures and IOException from the writer are rethrown unchecked, so
			// callers see no IOException from this method.
			throw new RuntimeException(ex);
		}
	}

	public static JSONEntity createJson(Object item) throws IllegalAccessException, InvocationTargetException {
		if (item instanceof CanCreateJSON) {
			return ((CanCreateJSON) item).createJSON();
		}
		// The CanCreateJSON check runs first, so an Iterable that implements it builds its own
		// JSON. Example: a list of "a", 5 and a bean gives ["a",5,{...}], with the bean converted
		// by recursion.
		if (item instanceof Iterable<?>) {
			JSONArray jsonArray = new JSONArray();
			for (Object entry : (Iterable<?>) item) {
				if (entry == null || entry instanceof String || entry instanceof Number
						|| entry instanceof Boolean || entry instanceof Character) {
					jsonArray.put(entry);
				} else {
					jsonArray.put(createJson(entry));
				}
			}
			return jsonArray;
		} else {
			// Any item that is neither self-serializing nor Iterable takes this path, whether or
			// not it is a bean.
			DynaBean bean = new RemoveTheClassField(getDynaBean(item));
			return toJson.toJson(bean);
		}
	}

	/**
	 * An item that is already a DynaBean is used as is. Any other item is wrapped in a
	 * WrapDynaBean, which reads its properties through their getters.
	 */
	private static DynaBean getDynaBean(Object entry) {
		DynaBean bean = null;
		if (entry instanceof DynaBean) {
			bean = (DynaBean) entry;
		} else {
			bean = new WrapDynaBean(entry);
		}
		return bean;
	}

}
