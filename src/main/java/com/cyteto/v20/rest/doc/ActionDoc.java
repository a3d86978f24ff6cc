/*
 * Renders an HTML page for one REST action, chosen by the module, crud and action request
 * attributes. handle resolves each of these in turn and redirects up the URL tree when one is
 * missing. It then writes a reference table of URL template, HTTP method, media types, parameter
 * and result class links and XSD links, followed by an interactive example section picked by the
 * CRUD kind. LIST, READ and DELETE examples come from the two createUrlExample overloads. CREATE
 * and UPDATE examples come from createUpdateExample with sample bodies from createSampleJsonData
 * or createSampleXmlData. The example buttons call RestApiDoc.ajax with element ids built here, so
 * the ids in inputs, textareas and onclick handlers must stay in step.
 */
package com.cyteto.v20.rest.doc;

import com.cyteto.v20.util.StringList;
import com.cyteto.v20.J;
import com.cyteto.v20.bean.FilterDynaClass;
import com.cyteto.v20.bean.util.RemoveTheClassField;
import com.cyteto.v20.rest.Crud;
import com.cyteto.v20.rest.CrudAction;
import com.cyteto.v20.rest.Entity;
import com.cyteto.v20.rest.Module;
import com.cyteto.v20.rest.ModuleContainer;
import com.cyteto.v20.util.html.Html;
import com.cyteto.v20.util.html.Tag;
import com.cyteto.v20.util.xml.Xml;
import com.cyteto.v20.util.xml.XmlNode;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.Collection;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;

import org.apache.commons.beanutils.DynaClass;
import org.apache.commons.beanutils.DynaProperty;
import org.apache.commons.beanutils.WrapDynaClass;
import org.restlet.Context;
import org.restlet.Request;
import org.restlet.Response;
import org.restlet.data.MediaType;

/**
 * Provides info for a given action
 * 
 *
 */
@SuppressWarnings("serial")
public class ActionDoc extends AbstractDoc {


	/**
	 * Constructor
	 * 
	 * @param context The context
	 * @param moduleContainer The module container
	 * @param title The html title
	 * @param apiPackages The API packages
	 */
	public ActionDoc( final Context context, ModuleContainer moduleContainer, String title, Collection< String > apiPackages ) {

		super( context, moduleContainer, title, apiPackages );

	}

	public void handle( final Request request, final Response response ) {

		String moduleName = J.safe( (String) request.getAttributes().get( "module" ) );
		Module module = moduleContainer.getModule( moduleName, true );
		if( module == null ) {
			// The redirect depth falls by one for each lookup level: a bad module name goes three
			// path segments up, a bad entity two, and a bad action one.
			response.redirectTemporary( request.getResourceRef().getParentRef().getParentRef().getParentRef() );
			return;
		}

		String crudName = J.safe( (String) request.getAttributes().get( "crud" ) );
		Entity entity = module.getEntity( crudName, true );
		if( entity == null ) {
			response.redirectTemporary( request.getResourceRef().getParentRef().getParentRef() );
			return;
		}

		String actionName = J.safe( (String) request.getAttributes().get( "action" ) );
		CrudAction action = entity.getAction( actionName );
		if( action == null ) {
			response.redirectTemporary( request.getResourceRef().getParentRef() );
			return;
		}

		actionName = actionName.toLowerCase();

		// Sibling of the REST root; the script loaded from here is what the example buttons'
		// onclick handlers call into.
		String rootUrl = request.getRootRef() + "/../resources/";

		Html html = new Html();

		String title = action.getCrud() + " " + entity.getName();

		html.s( "html" ).s( "head" ).s( "title" ).text( title ).e( "title " ).cr();

		html.empty( "script", "type=text/javascript", "src=" + rootUrl + "rest-api-doc.js" );

		html.empty( "meta", "http-equiv=Content-Type", "content=text/html; charset=utf-8" );

		html.e( "head" ).s( "body" ).cr();

		navigation( html, request, true );

		html.h( 1, title );

		Method method = action.getApiMethod();

		html.h( 2, "Reference" );

		html.s( "table", "border=1" );

		html.row( "Entity", entity.getName() );

		Tag a = html.tag( "a", "href=" + url( "" + request.getRootRef(), "doc", "reference", "crudl" ) ).add( "CRUDL" );
		html.row( a, action.getCrud() );

		// {format} and {client} stay as literal placeholders for the reader; the examples below
		// fill them in, with client 0.
		html.row( "URL", url( "" + request.getRootRef(), "api", "{format}", "{client}", action.getURL() ) );

		html.row( "HTTP Method", action.getHttpMethod() );

		// The row is skipped when the action lists no media types, because the joined string is
		// then empty.
		String mediaTypesString = StringList.toString( action.getMediaTypes(), ", " );
		if( J.notEmpty( mediaTypesString ) ) {
			html.row( "Accepted media types", mediaTypesString );
		}

		html.row( "API Method", method.getName() );

		// Parameter rows are numbered from 1, giving "Parameter 1", "Parameter 2" and so on.
		int p = 1;

		String docClassUrl = url( "" + request.getRootRef(), "doc", "classes" );
		String xsdUrl = url( "" + request.getRootRef(), "doc", "xsd" );

		for( Class< ? > parameterClass : method.getParameterTypes() ) {

			classLink( html, "Parameter " + p, parameterClass, docClassUrl );

			p++;

		}

		Crud crud = action.getCrud();

		classLink( html, "Result", method.getReturnType(), docClassUrl );
		// The downstream schema is always linked. An upstream schema is only linked for CREATE and
		// UPDATE, which are the only kinds that get request-body examples. The others get a "-"
		// row through the null class.
		xsdLink( html, "XML Schema Downstream", entity.getEntityClass(), xsdUrl, true );
		if( crud == Crud.CREATE || crud == Crud.UPDATE ) {
			xsdLink( html, "XML Schema Upstream", entity.getEntityClass(), xsdUrl, false );
		} else {
			xsdLink( html, "XML Schema Upstream", null, xsdUrl, false );
		}

		html.e( "table" );

		html.h( 2, "Example" ).br();

		html.text( "Remark: In the examples the client id is 0. Change it to your needs." ).br();

		// Example 1 is the bare URL. Example 2 appends each annotated property of every parameter
		// class as a query parameter with its sample value. For properties status and limit with
		// samples open and 10, this gives url?status=open&limit=10, because sep switches from "?"
		// to "&" after the first pair.
		if( crud == Crud.LIST ) {

			html.h( 3, "Example 1" );

			String url = url( "" + request.getRootRef(), "api", "{format}", "0", action.getURL() );

			createUrlExample( html, url, action, 1 );

			// Stays false when no parameter class has an ApiNote-annotated property, and then
			// Example 2 is left out.
			boolean hasExample2 = false;
			String url2 = url;
			String sep = "?";
			for( Class< ? > parameterClass : method.getParameterTypes() ) {
				final ApiClassInfo apiClassInfo = new ApiClassInfo( parameterClass );
				for( ApiPropertyInfo property : apiClassInfo.getProperties() ) {
					url2 += sep + property.getName() + "=" + property.getSampleValue();
					sep = "&";
					hasExample2 = true;
				}
			}

			if( hasExample2 ) {
				html.h( 3, "Example 2" );
				createUrlExample( html, url2, action, 2 );
			}

		}
		else if( crud == Crud.READ ) {

			html.text( "Remark: In this example the entity id is 10." );

			// For READ and DELETE, {id} becomes 10 and the client 0, while {format} is left for
			// createUrlExample to fill.
			String url = url( "" + request.getRootRef(), "api", "{format}", "0", J.replace( action.getURL(), "{id}", "10" ) );

			createUrlExample( html, url, action, 1 );

		}
		else if( crud == Crud.DELETE ) {

			html.text( "Remark: In this example the entity id is 10." );

			String url = url( "" + request.getRootRef(), "api", "{format}", "0", J.replace( action.getURL(), "{id}", "10" ) );

			createUrlExample( html, url, action, 1 );

		}
		else if( crud == Crud.CREATE || crud == Crud.UPDATE ) {

			// Two columns, with the XML form on the left and the JSON form on the right.
			html.s( "table" ).s( "tr" ).s( "td" );

			createUpdateExample( false, html, request, action, crud, method, xsdUrl, entity.getEntityClass() );

			html.e( "td" ).s( "td" );

			createUpdateExample( true, html, request, action, crud, method, xsdUrl, entity.getEntityClass() );

			html.e( "td" ).e( "tr" ).e( "table" );

			html.text( "Reply" ).br();

			// Both CREATE/UPDATE forms write their reply here, because their buttons pass
			// replyField 'reply'.
			html.empty( "textarea", "cols=200", "rows=15", "id=reply" ).br();

		}

		html.e( "body" ).e( "html" );

		response.setEntity( html.toString(), MediaType.TEXT_HTML );

	}

	/**
	 * Builds one request form for a single format: a URL field, a textarea prefilled with sample
	 * data and a button that sends both. The format is fixed in the URL here, unlike the {format}
	 * placeholder used by the URL examples. The ids become xmlUrl/xmlData or jsonUrl/jsonData,
	 * which keeps them unique because this runs once per format.
	 */
	private void createUpdateExample( boolean json, Html html, final Request request, CrudAction action, Crud crud, Method method, String xsdUrl, Class< ? > entityClass ) {

		String extTypeL = json ? "json" : "xml";
		String extTypeU = extTypeL.toUpperCase();

		String url = url( "" + request.getRootRef(), "api", extTypeL, "0", action.getURL() );

		// For UPDATE, {id} is replaced with 10; CREATE keeps the URL without an id.
		if( crud == Crud.UPDATE ) {
			html.text( "Remark: In this example the entity id is 10." ).br();
			url = url( "" + request.getRootRef(), "api", extTypeL, "0", J.replace( action.getURL(), "{id}", "10" ) );
		}

		String url_id = extTypeL + "Url";
		String data_id = extTypeL + "Data";

		html.br();
		html.text( "Request URL for " + extTypeU + " data" ).br();
		html.empty( "input", "type=text", "size=100", "id=" + url_id, "value=" + url ).br();

		String data = json ? createSampleJsonData( method ) : createSampleXmlData( method, xsdUrl, entityClass );

		html.text( extTypeU + " request data" ).br();
		html.s( "textarea", "cols=60", "rows=12", "id=" + data_id );
		html.text( data );
		html.e( "textarea" );
		html.br();
		html.empty( "input", "type=button", "value=" + action.getHttpMethod(), "onclick=RestApiDoc.ajax({" + " contentType: '" + ( json ? "json" : "xml" ) + "'," + " method: '" + action.getHttpMethod() + "'," + " urlField: '" + url_id + "'," + " dataField: '" + data_id + "'," + " replyField: 'reply' });" ).br();

	}


	/**
	 * Generate sample JSON data
	 * 
	 * @param method The method
	 * 
	 * @return The sample JSON data
	 */
	private String createSampleJsonData( Method method ) {
		// Lines are joined with newlines. Each field line starts with //, so the result is a
		// skeleton that must be edited before it is a valid body.
		StringList result = new StringList( "\n" );
		// A leading comma goes before every field except the first, across all parameter classes.
		// Fields name and tags give "// name: ''" followed by "// ,tags: [ ]".
		String commaOrNothing = "";
		for( Class< ? > c : method.getParameterTypes() ) {
			// String and primitive parameters have no bean properties to list, so they add
			// nothing.
			if( c != String.class && !c.isPrimitive() ) {
				final WrapDynaClass wdc_ = WrapDynaClass.createDynaClass( c );
				final DynaClass wdc = new FilterDynaClass( wdc_, RemoveTheClassField.REMOVE_CLASS_FIELD_FILTER );
				boolean needsExtraField = false;
				for( DynaProperty dp : wdc.getDynaProperties() ) {
					final String name = dp.getName();
					// bsmExtraFields is written last, as a nested block, after all other fields of
					// this class.
					if( name.equals( "bsmExtraFields" ) ) {
						needsExtraField = true;
					} else if( name.equals( "id" ) ) {
						// the id is left out of the sample
					} else if( dp.getType() == List.class ) {
						result.add( "\t// " + commaOrNothing + name + ": [ ] // <-- add values here (comma separated)" );
						commaOrNothing = ",";
					} else {
						result.add( "\t// " + commaOrNothing + name + ": '' // <-- set a value here" );
						commaOrNothing = ",";
					}
				}
				if( needsExtraField ) {
					result.add( "\t// " + commaOrNothing + "bsmExtraFields: {\n" + "\t // <-- add extra fields here\n" + "\t// }" );
					commaOrNothing = ",";
				}
			}
		}

		// With no listed fields the result is just the braces around an empty line.
		return "{\n" + result.toString() + "\n}";

	}


	/**
	 * Generate sample XML data
	 * 
	 * @param method The method
	 * @param xsdUrl The base for XSD documentation
	 * @param entityClass The entity class whose upstream schema is referenced
	 * 
	 * @return The sample XML data
	 */
	private String createSampleXmlData( Method method, String xsdUrl, Class< ? > entityClass ) {

		try {

			final Xml xml = new Xml();

			final XmlNode entry = xml.setRoot( "Entry" );

			// Points at the upstream schema of the entity, the same address the "XML Schema
			// Upstream" link uses.
			String schemaLocation = url( xsdUrl, "up", entityClass.getName() );

			entry.setSchemaLocation( schemaLocation );

			for( Class< ? > c : method.getParameterTypes() ) {
				if( c != String.class && !c.isPrimitive() ) {
					final WrapDynaClass wdc_ = WrapDynaClass.createDynaClass( c );
					final DynaClass wdc = new FilterDynaClass( wdc_, RemoveTheClassField.REMOVE_CLASS_FIELD_FILTER );
					boolean needsExtraField = false;
					for( DynaProperty dp : wdc.getDynaProperties() ) {
						final String name = dp.getName();
						if( name.equals( "bsmExtraFields" ) ) {
							needsExtraField = true;
						} else if( name.equals( "id" ) ) {
							// the id is left out of the sample
						} else if( dp.getType() == List.class ) {
							// Fields are added as XML comments for the user to uncomment; list
							// types show one Item child as the pattern.
							entry.addComment( "<" + name + ">\n" + "\t<Item>value</Item>\n" + "\t</" + name + ">" );
						} else {
							entry.addComment( "<" + name + "> </" + name + ">" );
						}
					}
					if( needsExtraField ) {

						// Unlike the other fields, this is a real child element, marked
						// Mapped="true", with instructions inside as comments.
						XmlNode bsmExtraFields = entry.add( "bsmExtraFields" );

						bsmExtraFields.setAttribute( "Mapped", "true" );

						bsmExtraFields.addComment( "add extra fields here" );

						bsmExtraFields.addComment( "<fieldname>value</fieldname>" );

					}
				}
			}

			return xml.format();

		} catch( ParserConfigurationException e ) {
			// The checked XML exceptions are rethrown unchecked, so page rendering fails instead
			// of showing a partial sample.
			throw new RuntimeException( e );
		} catch( IOException e ) {
			throw new RuntimeException( e );
		} catch( TransformerException e ) {
			throw new RuntimeException( e );
		}

	}


	/**
	 * Puts the XML and JSON request rows in one paragraph. A reply textarea reply{n} and a div
	 * reply{n}Meta sit side by side. n keeps these ids apart between Example 1 and Example 2.
	 */
	private void createUrlExample( final Html html, final String url, final CrudAction action, final int n ) {

		html.s( "p" );

		createUrlExample( html, url, action, n, false );

		createUrlExample( html, url, action, n, true );

		html.text( "Reply" ).br();

		html.s( "table" ).s( "tr" ).s( "td" );
		html.empty( "textarea", "cols=60", "rows=15", "id=reply" + n ).br();
		html.e( "td" ).s( "td", "style=vertical-align:top;" );
		html.tag( "div", "id=reply" + n + "Meta" ).end();
		html.e( "td" ).e( "tr" ).e( "table" );

		html.e( "p" );

	}


	/**
	 * Create the request URL field and the request button for one format
	 * 
	 * @param html The html snippet to which we attach it
	 * @param url The request URL with a {format} placeholder
	 * @param action The action
	 * @param n Number of the example
	 * @param jp Whether to use JSON instead of XML
	 */
	private void createUrlExample( Html html, String url, CrudAction action, int n, boolean jp ) {
		url = J.replace( url, "{format}", jp ? "json" : "xml" );
		// Gives ids such as urlx1 for XML and urlj2 for JSON in example 2; the button below reads
		// the URL from this field.
		String id = "url" + ( jp ? "j" : "x" ) + n;
		html.text( "Request URL for " + ( jp ? "JSON" : "XML" ) + " data" ).br();
		html.empty( "input", "type=text", "size=200", "id=" + id, " value=" + url ).br();
		// These requests use no data textarea, so dataField gets the fixed value 'nothing' rather
		// than an id built here.
		html.empty( "input", "type=button", "value=" + action.getHttpMethod(), "onclick=RestApiDoc.ajax({" + " contentType: '" + ( jp ? "json" : "xml" ) + "', " + " method: '" + action.getHttpMethod() + "'," + " urlField: '" + id + "'," + " dataField: 'nothing'," + " replyField: 'reply" + n + "' });" ).br();

	}


	/**
	 * Create a link to a java class
	 * 
	 * @param html The html snippet to which we attach it
	 * @param name Key for the table row, e.g. parameter 1
	 * @param cls The java class
	 * @param docClassUrl The base for class documentation
	 */
	private void classLink( Html html, String name, Class< ? > cls, String docClassUrl ) {
		// Primitives and classes outside two fixed package prefixes get their simple name as plain
		// text. Other classes link to the class page at docClassUrl plus the full class name.
		if( cls.isPrimitive() || ( !cls.getName().startsWith( "de.norvovex.api" ) && !cls.getName().startsWith( "com.cyteto.v20.rest.modules" ) ) ) {
			html.row( name, cls.getSimpleName() );
		} else {
			String name_lc = cls.getName();
			String url = url( docClassUrl, name_lc );
			Tag a = html.tag( "a", "href=" + url ).add( cls.getSimpleName() );
			html.row( name, a );
		}
	}


	/**
	 * Create a link to the XML schema of a java class
	 * 
	 * @param html The html snippet to which we attach it
	 * @param name Key for the table row, e.g. XML Schema down/upstream
	 * @param cls The java class
	 * @param xsdUrl The base for XSD documentation
	 * @param down Upstream or downstream?
	 */
	private void xsdLink( Html html, String name, Class< ? > cls, String xsdUrl, boolean down ) {
		// A null class, used for actions without an upstream body, shows "-".
		if( cls == null ) {
			html.row( name, "-" );
		} else {
			String name_lc = cls.getName();
			// For a class com.x.Task with down true, this gives xsdUrl/down/com.x.Task, labelled
			// "Task Downstream".
			String url = url( xsdUrl, down ? "down" : "up", name_lc );
			Tag a = html.tag( "a", "href=" + url ).add( cls.getSimpleName() + " " + ( down ? "Downstream" : "Upstream" ) );
			html.row( name, a );
		}
	}

}
