/*
 * Entity for a workflow group whose values live in the data object held by the base class, keyed
 * by field names such as Name, Members and NotificationType. The constructors differ only in where
 * that data comes from. The entity id is the Name value. Most accessors read and write the data
 * directly. ExcludeInitiator, NamedGroups and RelevantProjectStates first check whether the field
 * exists and fall back to the DEFAULT_ constants when it does not.
 */
package com.cyteto.v20.workflow;

import com.cyteto.v20.document.Document;
import com.cyteto.v20.entity.EntityRealm;
import com.cyteto.v20.entity.base.AbstractEntityImpl;
import com.cyteto.v20.entity.base.AbstractEntityRealm;
import com.cyteto.v20.entity.base.DocumentNamedDataSupport;
import com.cyteto.v20.entity.base.NamedDataSupport;
import com.cyteto.v20.entity.base.SimpleNamedDataSupport;

import java.util.Collection;

public class WorkflowGroup extends AbstractEntityImpl {


	/**
	 * These values are reported when a template lacks the field: ExcludeInitiator reads as true
	 * and the two collections as null.
	 */
	static final boolean DEFAULT_ExcludeInitiator = true;
	static final Collection<?> DEFAULT_NamedGroups = null;
	static final Collection<?> DEFAULT_RelevantProjectStates = null;


	public WorkflowGroup( EntityRealm realm, NamedDataSupport data) {
		super( realm, WorkflowConfigRealmType.WORKFLOW_GROUP, data, "Name");
	}


	public WorkflowGroup(
		EntityRealm realm, Document document)
	{
		// The realm must be an AbstractEntityRealm, or the cast throws ClassCastException before
		// the entity exists.
		super(
			realm,
			WorkflowConfigRealmType.WORKFLOW_GROUP,
			new DocumentNamedDataSupport( (AbstractEntityRealm) realm, document),
			"Name");
	}


	public WorkflowGroup( EntityRealm realm) {
		// Backed by a new SimpleNamedDataSupport instead of a document.
		super( 
			realm, WorkflowConfigRealmType.WORKFLOW_GROUP, new SimpleNamedDataSupport(),
			"Name");
	}


	public WorkflowGroup( EntityRealm realm, AbstractEntityImpl entity) {
		// Uses whatever the given entity's getData returns as this group's data.
		super(
			realm, WorkflowConfigRealmType.WORKFLOW_GROUP, entity.getData(),
			"Name");
	}


	public WorkflowGroup( WorkflowGroup master, WorkflowGroup child) {
		super( master, child);
	}



	public String getName() {
		return data.stringValue("Name");
	}


	public void setName( String value) {
		data.setValue( "Name", value);
	}


	public boolean getNull_Name() {
		return data.getNull("Name");
	}


	public void setNull_Name() {
	 data.setNull( "Name");
	}



	public String getDescription() {
		return data.stringValue("Description");
	}


	public void setDescription( String value) {
		data.setValue( "Description", value);
	}


	public boolean getNull_Description() {
		return data.getNull("Description");
	}


	public void setNull_Description() {
	 data.setNull( "Description");
	}



	/**
	 * Note: If you need this type of field in a line separated form,
	 * then - please replace this field by a Collection<String> and
	 * add appropriate fields anywhere in your document template.
	 * 
	 * Example:  <br/><br/>
	 * 
	 * <pre>
	 *  Field Name: Members3 ( Collection&lt;String&gt;) "Members (Collection)"<br/>
	 * </pre>
	 * 
	 * If you only need this field to never show it in forms but
	 * in tables only, then create it like this:<br/><br/>
	 * 
	 * <pre>
	 *  Field Name : Members4 ( Collection&lt;String&gt;) "Not Used"<br/>
	 *    Field Role : calculated <br/>
	 *    Field Caption(de) : Mitglieder (Collection)<br/>
	 * </pre>
	 */
	public String getMembers() {
		return data.stringValue("Members");
	}


	public void setMembers( String value) {
		data.setValue( "Members", value);
	}


	public boolean getNull_Members() {
		return data.getNull("Members");
	}


	public void setNull_Members() {
	 data.setNull( "Members");
	}



	public boolean getResolveDeep() {
		// ResolveDeep is read without an existence check, unlike the guarded fields below.
		return data.booleanValue("ResolveDeep");
	}


	public void setResolveDeep( boolean value) {
		data.setValue( "ResolveDeep", value);
	}


	public boolean getNull_ResolveDeep() {
		return data.getNull("ResolveDeep");
	}


	public void setNull_ResolveDeep() {
	 data.setNull( "ResolveDeep");
	}



	public boolean getExcludeInitiator() {
		// Example: for a template without ExcludeInitiator, this returns true,
		// getNull_ExcludeInitiator also returns true, and setExcludeInitiator throws.
		if (data.has("ExcludeInitiator")) {
			return data.booleanValue("ExcludeInitiator");
		} return DEFAULT_ExcludeInitiator;
	}


	public void setExcludeInitiator( boolean value) {
		if (data.has("ExcludeInitiator")) {
			data.setValue( "ExcludeInitiator", value);
		} else {
						// Setting a field missing from the template is an error, not a silent
						// no-op. The message names the group through getCaption(true).
						throw new RuntimeException( "Cannot set value in field " +
							"'ExcludeInitiator'." +
							"Field does not exist in '" + getCaption(true) + "'");
		}
	}


	public boolean getNull_ExcludeInitiator() {
		if (data.has("ExcludeInitiator")) {
			return data.getNull("ExcludeInitiator");
		} return true;
	}


	public void setNull_ExcludeInitiator() {
	 data.setNull( "ExcludeInitiator");
	}



	public Collection<?> getNamedGroups() {
		if (data.has("NamedGroups")) {
			// Returns the stored collection when the field exists; callers must handle null when
			// it does not.
			return data.collectionValue("NamedGroups");
		} return DEFAULT_NamedGroups;
	}


	public void setNamedGroups( Collection<?> value) {
		if (data.has("NamedGroups")) {
			data.setValue( "NamedGroups", value);
		} else {
						throw new RuntimeException( "Cannot set value in field " +
							"'NamedGroups'." +
							"Field does not exist in '" + getCaption(true) + "'");
		}
	}


	public boolean getNull_NamedGroups() {
		// An absent field counts as null, which agrees with the null DEFAULT_NamedGroups that the
		// getter returns.
		if (data.has("NamedGroups")) {
			return data.getNull("NamedGroups");
		} return true;
	}


	public void setNull_NamedGroups() {
	 data.setNull( "NamedGroups");
	}



	public String getContextField() {
		return data.stringValue("ContextField");
	}


	public void setContextField( String value) {
		data.setValue( "ContextField", value);
	}


	public boolean getNull_ContextField() {
		return data.getNull("ContextField");
	}


	public void setNull_ContextField() {
	 data.setNull( "ContextField");
	}



	public Collection<?> getRelevantProjectStates() {
		if (data.has("RelevantProjectStates")) {
			return data.collectionValue("RelevantProjectStates");
		} return DEFAULT_RelevantProjectStates;
	}


	/**
	 * Follows the NamedGroups pattern: reading falls back to null and writing throws when the
	 * field is absent.
	 */
	public void setRelevantProjectStates( Collection<?> value) {
		if (data.has("RelevantProjectStates")) {
			data.setValue( "RelevantProjectStates", value);
		} else {
						throw new RuntimeException( "Cannot set value in field " +
							"'RelevantProjectStates'." +
							"Field does not exist in '" + getCaption(true) + "'");
		}
	}


	public boolean getNull_RelevantProjectStates() {
		if (data.has("RelevantProjectStates")) {
			return data.getNull("RelevantProjectStates");
		} return true;
	}


	public void setNull_RelevantProjectStates() {
	 data.setNull( "RelevantProjectStates");
	}



	public String getNotificationType() {
		return data.stringValue("NotificationType");
	}


	public void setNotificationType( String value) {
		data.setValue( "NotificationType", value);
	}


	public boolean getNull_NotificationType() {
		return data.getNull("NotificationType");
	}


	public void setNull_NotificationType() {
	 data.setNull( "NotificationType");
	}



	@Override
	public String getId() {
		// The id is the Name value, so setId renames the group and changing the name changes its
		// id.
		return getName();
	}



	@Override
	public void setId( String value) {
		setName( value);
	}

}
