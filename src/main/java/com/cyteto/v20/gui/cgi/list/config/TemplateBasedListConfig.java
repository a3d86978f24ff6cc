/*
 * Builds a list configuration from a template document's field properties. The constructor first
 * takes the buttons it is given, or else builds buttons from the template field. It then copies
 * every bean property of a base ListConfig onto itself. Next, one template property at a time, it
 * overrides the matching settings that are present on the field. Finally it assembles the row
 * actions declared by "RowAction_" properties, ordering them by their Index. getButtons returns
 * the buttons chosen in the constructor.
 */
package com.cyteto.v20.gui.cgi.list.config;

import com.cyteto.v20.J;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.document.template.impl.DocumentBasedField;
import com.cyteto.v20.gui.cgi.list.ListConfig;
import com.cyteto.v20.gui.cgi.list.RowAction;
import com.cyteto.v20.gui.layouts.Buttons;
import com.cyteto.v20.gui.layouts.base.TemplateBasedButtons;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.util.CollectionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;

import org.apache.commons.beanutils.BeanUtils;

/**
 * Takes a default {@link ListConfig} and customizes it with the field
 * properties of a template document.
 * 
 */
public class TemplateBasedListConfig extends ListConfig {
    
    /**
     * Set only in the constructor and never null afterwards, because a null argument is replaced
     * by TemplateBasedButtons built from the same template field.
     */
    private Buttons buttons;
    
    /**
     * Customizes this list as defined in the template.
     * @param template The template that defines the list.
     * @param field The field to get the list configuration from in the template.
     * @param buttons If this is defined, the list uses these buttons and we do not attempt to build it from template properties.
     */
    public TemplateBasedListConfig( Document template, String field, Buttons buttons ) {
        // Uses DefaultListConfig's shared instance as the base, so the component lookup below is
        // never reached through this constructor.
        this( DefaultListConfig.getInstance(), template, field, buttons );
    }
    
    /**
     * More control constructor. Allows to specify the default list configuration to
     * base the binding on.
     * @param defaultConfig The default config that provides the base. If 
     * this is null, the default config is obtained via the component mechanism.
     */
    public TemplateBasedListConfig( ListConfig defaultConfig, Document template, String field, Buttons buttons ) {
        
        this.buttons = buttons;
        // Explicit buttons win outright; template button properties are read only when none are
        // passed.
        if( this.buttons == null ) {
            this.buttons = new TemplateBasedButtons( new DocumentBasedField(template, field ) );
        }
        
        // The template must not be null here or below, since its application supplies both the
        // fallback base config and the logger.
        if( defaultConfig == null ) {
            Application application = template.getApplication();
            defaultConfig = application.getComponentOfType( ListConfig.class );
        }
        
        try {
            // BeanUtils copies properties shallowly, so after this line object-valued properties
            // such as the row action list still point at the base config's objects.
            BeanUtils.copyProperties( this, defaultConfig );

            // Taking a fresh list means the addRowAction calls at the end cannot alter the row
            // actions of the shared default config.
            setRowActions( new ArrayList<>( getRowActions() ) ); // make changeable list
            setSortableColumns( defaultConfig.getSortableColumns() );
            
        } catch( Exception ex ) {
            // Any copy failure is logged and then rethrown unchecked, so no half-initialised
            // config is ever returned.
            template.getApplication().log( ex );
            throw new RuntimeException( ex );
        }
        
        // Each override below applies only when the property exists on the field; a missing
        // property leaves the value copied from the base config.
        Value property = template.getProperty( field, "ListEarlyResolve" );
        if( property != null ) {
            setEarlyResolve(property.booleanValue());
        }

        property = template.getProperty( field, "ListShowCheckBox" );
        if( property != null ) {
            setShowCheckBox(property.booleanValue());
        }

        property = template.getProperty( field, "ListShowIndex" );
        if( property != null ) {
            setShowIndex(property.booleanValue());
        }
        
        property = template.getProperty( field, "ListShowIcon" );
        if( property != null ) {
            setShowIcon(property.booleanValue());
        }
        
        property = template.getProperty( field, "ListShowType" );
        if( property != null ) {
            setShowType(property.booleanValue());
        }
        
        property = template.getProperty( field, "ListShowStateIcon" );
        if( property != null ) {
            setShowStateIcon(property.booleanValue());
        }
        
        property = template.getProperty( field, "ListTemplate" );
        if( property != null ) {
            setTemplate(property.stringValue());
        }

        property = template.getProperty( field, "NewAction" );
        if( property != null ) {
            setNewAction(property.stringValue());
        }

        property = template.getProperty( field, "OpenAction" );
        if( property != null ) {
            setOpenAction(property.stringValue());
        }

        property = template.getProperty( field, "UseAjaxToOpen" );
        if( property != null ) {
            setUseAjaxToOpen(property.booleanValue());
        }

        property = template.getProperty( field, "FindAction" );
        if( property != null ) {
            setFindAction(property.stringValue());
        }
        
        property = template.getProperty( field, "DeleteDocuments" );
        if( property != null ) {
            setDeleteDocuments(property.booleanValue());
        }
        
        property = template.getProperty( field, "ShowFilter" );
        if( property != null ) {
            setShowFilter(property.booleanValue());
        }
        
        property = template.getProperty( field, "ShowQuicksearch" );
        if( property != null ) {
            setShowQuicksearch(property.booleanValue());
        }
        
        // Both spellings drive the same setter; when a field defines both, this one is applied
        // last and wins.
        property = template.getProperty( field, "ShowQuickSearch" );
        if( property != null ) {
            setShowQuicksearch(property.booleanValue());
        }
        
        property = template.getProperty( field, "Collection" );
        if( property != null ) {
            setSelectionCollection(property.stringValue());
        }

        property = template.getProperty( field, "Query" );
        if( property != null ) {
            setSelectionQuery(property.stringValue());
        }
        
        property = template.getProperty( field, "ScrollAmount" );
        if( property != null ) {
            setScrollAmount(property.intValue());
        }
        
        property = template.getProperty( field, "PageSize" );
        if( property != null ) {
            setPageSize(property.intValue());
        }
        
        property = template.getProperty( field, "ScrollIncrease" );
        if( property != null ) {
            setScrollIncrease(property.intValue());
        }
        
        property = template.getProperty( field, "ListMaxDisplaySize" );
        if( property != null ) {
            setMaxDisplaySize(property.intValue());
        }
        
        property = template.getProperty( field, "ShowTree" );
        if( property != null ) {
            setShowTree(property.booleanValue());
        }
        
        property = template.getProperty( field, "ShowTypeInCaption" );
        if( property != null ) {
            setShowTypeInCaption(property.booleanValue());
        }
        
        property = template.getProperty( field, "ShowCaption" );
        if( property != null ) {
            setShowCaption(property.booleanValue());
        }
        
        property = template.getProperty( field, "ShowSum" );
        if( property != null ) {
            setShowSum(property.booleanValue());
        }
        
        property = template.getProperty( field, "SlimDisplay" );
        if( property != null ) {
            setSlimDisplay(property.booleanValue());
        }
        
        property = template.getProperty( field, "Width" );
        if( property != null ) {
            setWidth(property.intValue());
        }
        
        // A template value here replaces the sortable-columns setting copied from the base config
        // above.
        property = template.getProperty( field, "SortableColumns" );
        if( property != null ) {
            setSortableColumns(property.booleanValue());
        }
        
        property = template.getProperty( field, "OrderRows" );
        if( property != null ) {
            setOrderRows(property.booleanValue());
        }
        
        // List-specific row actions
        Map<String,RowAction> byName = new HashMap<>();
        // Actions that have an Index are kept in ascending index order. If two actions share an
        // index, the later one replaces the earlier in this map, and the displaced action is still
        // appended by the second loop below.
        SortedMap<Integer,RowAction> sorted = new TreeMap<>();
        // A field without properties yields an empty key set, so no row actions are added.
        Map<String,Value> properties = template.getProperties( field );
        for( String attribute :
            CollectionUtils.getEntriesStartingWith(
                (properties==null) ? Collections.emptySet() : properties.keySet(),
                "RowAction_"
        )) {
            // Each matching property contributes one sub-attribute to the row action identified by
            // the name part of its key.
            property = template.getProperty( field, attribute );
            attribute = J.after( attribute, "RowAction_" );
            String name = J.beforeFirst( attribute, "_" );
            attribute = J.afterFirst( attribute, "_" );
            RowAction rowAction = byName.get( name );
            // The first property seen for a name creates the action with empty settings, and later
            // properties for that name fill it in.
            if( rowAction == null ) {
                rowAction = new RowAction( name, null, null, null );
                byName.put( name, rowAction );
            }
            if( J.equal(attribute, "Action") ) {
                rowAction.setActionCommand( property.stringValue() );
            } else if( J.equal(attribute, "Icon") ) {
                rowAction.setIcon( property.stringValue() );
            } else if( J.equal(attribute, "Caption") ) {
                rowAction.setCaption( Loc.parse( property.stringValue(), "Action" ) );
            } else if( J.equal(attribute, "Tooltip") ) {
                rowAction.setTooltip( Loc.parse( property.stringValue(), "Action" ) );
            } else if( J.equal(attribute, "Index") ) {
                // An unparseable or non-numeric Index goes through Value.toInt; the resulting
                // integer becomes the position key.
                sorted.put( Value.toInt(property.stringValue()), rowAction );
            } else if( J.equal(attribute, "IsConditional") ) {
                // The flag is read from the Value's string form rather than through
                // booleanValue(); sub-attributes not matched in this chain are ignored.
                rowAction.setConditionalRowAction( Value.toBoolean(""+property) );
            }
        }
        // Indexed actions are appended first, after any actions inherited from the base config.
        for( RowAction rowAction : sorted.values() ) {
            addRowAction( rowAction );
        }
        // byName is a HashMap, so actions without an Index are appended in no defined order.
        for( RowAction rowAction : byName.values() ) {
            // This check skips actions already added by index, and any name that getRowAction
            // already finds among the inherited ones.
            if( getRowAction(rowAction.getName()) == null ) {
                addRowAction( rowAction );
            }
        }
        
    }

    /**
     * Overrides the inherited buttons with those fixed in the constructor, whether passed in or
     * built from the template.
     */
    @Override
    public Buttons getButtons() {
        return buttons;
    }

}
