package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.access.User;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.template.DocumentTemplate;
import com.cyteto.v20.gui.cgi.list.ColumnConfig;
import com.cyteto.v20.gui.cgi.list.ColumnConfigContainer;
import com.cyteto.v20.util.SimpleCompoundKey;

import java.util.HashMap;
import java.util.Map;

/**
 * 
 * A predefined implementation of a {@link ColumnConfigContainer} that defines
 * and holds {@link ColumnConfig}s that are in turn defined in appropiate
 * templates for these columns. In this variant, the column configurations
 * are user specific.
 * 
 * This container must be used with a prefilled {@link ColumnConfigContainer}
 * that hole the configs and defaults. 
 * 
 */
public class UserBasedColumnConfigContainer implements ColumnConfigContainer, ApplicationComponent {
    
    /**
     * Each instance caches per user: the key starts with the user id, so configs of different
     * users never collide.
     */
    private Map<SimpleCompoundKey, ColumnConfig> cache = new HashMap<>();
    
    private User user;
    private ColumnConfigContainer parent;
    
    /**
     * The parent supplies the configs; each one is cloned so per-user changes never reach the
     * shared parent copy.
     */
    public UserBasedColumnConfigContainer( User user, TemplateBasedColumnConfigContainer parent ) {
        setUser( user );
        setParent( parent );
    }

    /**
     * Get the configuration of a column.
     * @param template The template that the column/field is defined in. This
     * is used as part of the cache key and crucial for injections in the column configuration.
     *
     * @param field The name of the field that the column is bound to (may also be a derivative like
     * "collection:field"). The template is used as part of the cache key and is
     * crucial for constructing the column configuration.
     * @param currentDocument specify the current document whose value is a collection containing the documents.    
     * This parameter can be set to null in which case template values are used.
     * @return a cloned column configuration object or null, if there's none defined.
     */
    @Override
    public ColumnConfig getColumnConfiguration(DocumentTemplate template, String field, Document currentDocument) {
        SimpleCompoundKey key = createKey( template, field );
        ColumnConfig columnConfig = cache.get( key );
        if( columnConfig == null ) {
            // The parent is called without a null check here, unlike in the reload methods, so it
            // must be set before any lookup.
            columnConfig = parent.getColumnConfiguration( template, field, currentDocument );
            if( columnConfig != null ) {
                columnConfig = columnConfig.cloneConfig();
                // A non-cacheable config is cloned anew on every call, so the caller always gets a
                // private copy.
                if( columnConfig.getCacheable() ) {
                    cache.put( key, columnConfig );
                }
            }
        }
        return columnConfig;
    }

    public User getUser() {
        return user;
    }

    public void setUser(User user) {
        this.user = user;
    }

    public ColumnConfigContainer getParent() {
        return parent;
    }

    public void setParent(ColumnConfigContainer parent) {
        this.parent = parent;
    }
    
    private SimpleCompoundKey createKey( DocumentTemplate template, String field ) {
        // An absent datastore maps to "Default" here, unlike the "" the parent uses; the two key
        // spaces are separate.
        String datastoreName = "Default";
        if( (template != null) && (template.getDatastore() != null) ) {
            datastoreName = template.getDatastore();
        }
        return new SimpleCompoundKey( user.getId(), datastoreName, (template == null) ? "" : template.getType(), field );
    }

    private SimpleCompoundKey createKey( Document document, String field ) {
        String datastoreName = "Default";
        if( (document != null) && (document.getDatastore() != null) ) {
            datastoreName = document.getDatastore().getName();
        }
        return new SimpleCompoundKey( user.getId(), datastoreName, (document == null) ? "" : document.getType(), field );
    }

    @Override
    public void reloadColumnConfiguration(DocumentTemplate template, String field) {
        cache.remove( createKey(template, field) );
        if( parent != null ) {
            parent.reloadColumnConfiguration( template, field );
        }
    }
    
    @Override
    public void reloadColumnConfiguration(Document document, String field) {
        cache.remove( createKey(document, field) );
        if( parent != null ) {
            parent.reloadColumnConfiguration( document, field );
        }
    }

}
