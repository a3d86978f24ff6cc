package com.cyteto.v20.rest.restlet;

import com.cyteto.bsm.api.rest.Reply;
import com.cyteto.v20.pojo.CanCreateHTML;
import com.cyteto.v20.util.html.Html;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.util.Date;

import org.apache.commons.beanutils.DynaBean;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaBean;
import org.restlet.data.MediaType;
import org.restlet.representation.WriterRepresentation;

public class HtmlRepresentation extends WriterRepresentation {
	
    private Object item;

    /**
     * Constructor.
     * 
     * @param item
     *            Some item of data to be transmitted via a representation. It
     *            can be an object or Reply<...>. For objects a DynaBean will
     *            be created out of it, if the object is not a DynaBean. If
     *            an object implements {@link CanCreateHTML} it will receive the
     *            power to get fully control over the html creation.
     * @param expires
     *            Expiration date of the representation.
     * @param modified
     *            Modification date of the representation.
     */
    public HtmlRepresentation(Object item, Date expires, Date modified) {
	super(MediaType.TEXT_HTML);
	this.item = item;
	setExpirationDate(expires);
	setModificationDate(modified);
    }

    @Override
    public void write(Writer writer) throws IOException {

	if (item instanceof Reply<?>) {
	    Reply<?> reply = (Reply) item;
	    Object entity = reply.getEntity();
	    if (entity != null && entity instanceof CanCreateHTML) {
		item = entity;
	    }
	}

	if (item instanceof CanCreateHTML) {
	    CanCreateHTML object = (CanCreateHTML) item;
	    object.createHtml(writer);
	} else {
	    Html html = new Html(new PrintWriter(writer));
	    html.s("html").tag("head").end();
	    html.s("body").s("table", "border=1");
	    DynaBean bean = getDynaBean(this.item);
	    for (DynaProperty property : bean.getDynaClass().getDynaProperties()) {
		html.s("tr").s("td");
		String name = property.getName();
		html.text(name);
		html.e("td").s("td");
		try {
		    Object value = bean.get(name);
		    html.text(value == null ? "" : "" + value);
		} catch (Exception ex) {
		    html.text("Cannot read field: " + name);
		}
		html.e("td").e("tr");
	    }
	    html.e("table").e("body").e("html");
	}
    }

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
