/*
 * Builds the list of top-bar ribbon entries once, at construction, and serves it both as Ext JS
 * JSON for the client and as a command target. When config/AreaMenu.xml2 loads, the constructor
 * keeps only the visible areas and turns each into a wrapper over a build node or into an entry
 * adapter. Without the file it wraps every child of the standard areas menu. toJson walks these
 * entries under the access control list and gives each item a handler that submits an id_ or key_
 * command. perform later decodes that command, resolves it against the build tree or the ribbon
 * entries, rechecks it against the ACL and runs it.
 */
package com.cyteto.v20.gui.topbar;

import com.cyteto.v20.BSM;
import com.cyteto.v20.J;
import com.cyteto.v20.access.acl.AccessControlList;
import com.cyteto.v20.ajax.extjs.api.ExtArray;
import com.cyteto.v20.ajax.extjs.api.ExtFunction;
import com.cyteto.v20.ajax.extjs.api.ExtObject;
import com.cyteto.v20.ajax.extjs.api.ExtScalar;
import com.cyteto.v20.ajax.extjs.api.ExtValue;
import com.cyteto.v20.ajax.json.JSONArray;
import com.cyteto.v20.application.Application;
import com.cyteto.v20.application.Fullname;
import com.cyteto.v20.application.components.ApplicationComponent;
import com.cyteto.v20.build.ApplicationBuilding;
import com.cyteto.v20.build.BuildKey;
import com.cyteto.v20.build.BuildNode;
import com.cyteto.v20.build.impl.AbstractBuildNode;
import com.cyteto.v20.build.impl.LegacyMenuEntryBuildNode;
import com.cyteto.v20.build.impl.RootBuildNode;
import com.cyteto.v20.build.impl.SimpleBuildKey;
import com.cyteto.v20.build.standard.StandardApplicationBuilder;
import com.cyteto.v20.build.util.BuildUtils;
import com.cyteto.v20.condition.ConditionManager;
import com.cyteto.v20.gui.MenuEntry;
import com.cyteto.v20.gui.browse.Browseable;
import com.cyteto.v20.gui.velocity.engine.RenderingUtils;
import com.cyteto.v20.util.SimpleLocalIdGenerator;
import com.cyteto.v20.util.StringUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * Registered as an application component and fetched by type through getInstance; the ribbon list
 * is filled only in the constructor.
 */
public class Ribbons implements ApplicationComponent {


    /**
     * Top-level entries in display order: file order when the menu config loads, otherwise the
     * order of the areas menu children. perform searches them in this order, so the first matching
     * id wins.
     */
    private List<RibbonEntry> ribbons = new ArrayList<>();
    private Application application;
    private ApplicationBuilding applicationBuilding;
    protected SimpleLocalIdGenerator ids = new SimpleLocalIdGenerator();
    private ConditionManager conditionManager;

    public Ribbons( Application application, ApplicationBuilding applicationBuilding, ConditionManager conditionManager ) {
        this.application = application;
        this.applicationBuilding = applicationBuilding;
        this.conditionManager = conditionManager;

        AreaMenuXml menuConfig = null;
        File file = new File( Fullname.fullname( "config/AreaMenu.xml2" ) );
        try {
            menuConfig = AreaMenuXml.load( file );
        } catch ( FileNotFoundException e ) {
            // No config file: fall back to the areas menu below
        } catch ( Exception ex ) {
            // Any other load error is reported through BSM.fatal; menuConfig is assigned only when
            // load succeeds.
            BSM.fatal(ex, "Error loading area menu config file: '" + file.getAbsolutePath() + "'" );
        }

        // Reached when the file is missing, and also after a failed load if BSM.fatal returns.
        if( menuConfig==null ) {
            // Legacy behaviour: Use main areas menu
            BuildNode areasMenuNode = applicationBuilding.getNode( StandardApplicationBuilder.AREAS_MENU_KEY );
            for( Browseable area : areasMenuNode.getChildren() ) {
                // Each child is cast to BuildNode, so every child of the areas menu node must be
                // one; no area config is passed on this path.
                ribbons.add( new AreaWrapper( (BuildNode) area, null, this ) );
            }
        } else {
            // Use menu config
            for( AreaXml area : menuConfig ) {
                // Hidden areas are dropped here, once; the condition is not evaluated again when
                // rendering or performing.
                if( visibleConditionOk( area ) ) {
                    RibbonEntry node = load( area );
                    // load returns null after reporting an area it cannot resolve, so that area is
                    // skipped and the rest still load.
                    if( node!=null )
                        ribbons.add( node );
                }
            }
        }

    }



    /**
     * The entry is hidden only when conditionManager.isFalse returns true for its condition,
     * evaluated with a null second argument against the application; any other result keeps it.
     */
    boolean visibleConditionOk( AreaXml entry ) {
        // If entry/@VisibleCondition doesn't exist, display it
        // If it exists, the condition must be met

        if( J.notEmpty( entry.getVisibleCondition() ) ) {
            if( conditionManager.isFalse( entry.getVisibleCondition(), null, application )  ) {
                // Don't show
                return false;
            }
        }

        return true;
    }



    /**
     * Chooses by attribute in a fixed order: a Menu name first, then an Area name, and an entry
     * with neither becomes an EntryAdapter over the config itself. So when both Menu and Area are
     * set, Area is ignored.
     */
    private RibbonEntry load( AreaXml area ) {
        if( J.notEmpty( area.getMenu() ) ) {
            RibbonEntry result = null;

            RootBuildNode root = applicationBuilding.getRoot();
            // Area nodes live under the AREAS_KEY child of the build root; the cast requires that
            // child to be an AbstractBuildNode, which the legacy branch also needs for add.
            AbstractBuildNode areas = (AbstractBuildNode) root.getChild( StandardApplicationBuilder.AREAS_KEY.getName() );
            BuildNode areaNode = (BuildNode) areas.getChild( area.getMenu() );
            if( areaNode==null ) {
                // Fallback for a menu name not found among the build areas: the legacy menu tree
                // is searched by the same name.
                MenuEntry legacyMenu = (MenuEntry) application.getMenu().getRoot().find( area.getMenu() );
                if( legacyMenu==null ) {
                    BSM.fatal( "Cannot load area '" + area.getName() + "' from menu '" + area.getMenu() + "'" );
                    return null;
                } else {
                    // The legacy menu is wrapped as a build node keyed under AREAS_KEY by the
                    // menu's own name, and the wrapper is added to the areas node, so it becomes
                    // part of the build tree that key_ paths in perform start from.
                    BuildKey key = new SimpleBuildKey( StandardApplicationBuilder.AREAS_KEY, legacyMenu.getName() );
                    result = new AreaWrapper( new LegacyMenuEntryBuildNode( key, legacyMenu ), area, this );
                    areas.add( result );
                }
            } else
                result = new AreaWrapper( areaNode, area, this );
            return result;
        } else if( J.notEmpty( area.getArea() ) ) {
            RootBuildNode root = applicationBuilding.getRoot();
            AbstractBuildNode areas = (AbstractBuildNode) root.getChild( StandardApplicationBuilder.AREAS_KEY.getName() );
            BuildNode areaNode = (BuildNode) areas.getChild( area.getArea() );
            if( areaNode==null ) {
                // Unlike the Menu case, an Area name has no legacy fallback.
                BSM.fatal( "Cannot load area '" + area.getName() + "'" );
                return null;
            } else {
                return new AreaWrapper( areaNode, area, this );
            }
        } else
            return new EntryAdapter( this, area );
    }



    /**
     * Returns the internal list itself, not a copy, so changes made by callers affect toJson and
     * perform.
     */
    public List<RibbonEntry> getRibbons() {
        return ribbons;
    }



    /**
     * The handlers that toJson emits quoted-printable encode their command, which is decoded
     * first. Only the key_ and id_ prefixes are acted on; anything else is ignored.
     */
    public void perform( String buildPath ) {
        buildPath = StringUtils.decodeQP( buildPath );
        AccessControlList acl = application.getAcl();

        if( buildPath.startsWith( "key_" ) ) {

            buildPath = StringUtils.after( buildPath, "key_" );
            List<String> path = BuildUtils.parsePath( buildPath );
            // Follows the path from the build root, starting at segment index 1. A path that does
            // not resolve does nothing.
            BuildNode node = BuildUtils.followPath( applicationBuilding.getRoot(), path, 1 );
            if( node==null )
                return;
            // Only the resolved node's own ACL key is checked here before its action runs.
            if( !acl.enabledOrNull( node.getAccessControlKey(), true ) )
                return;
            node.getAction().perform( application );

        } else if( buildPath.startsWith( "id_" ) ) {

            String id = StringUtils.after( buildPath, "id_" );
            EntryAdapter entry = null;
            // Ribbons the user cannot use are skipped whole, and the search stops at the first
            // ribbon whose subtree holds the id.
            for( RibbonEntry area : ribbons ) {
                if( !acl.enabledOrNull( area.getAccessControlKey(), true ) )
                    continue;
                entry = findEntry( area, id );
                if( entry!=null )
                    break;
            }

            // The found entry's own key is checked once more before it runs.
            if( entry!=null && acl.enabledOrNull( entry.getAccessControlKey(), true ) )
                entry.perform( application );

            return;
        }
    }



    /**
     * Depth-first search, parent before children, for an EntryAdapter with the given id. A
     * BuildNode disabled in the ACL ends the search in its subtree, so entries beneath a disabled
     * node are never found.
     */
    private EntryAdapter findEntry( Browseable node, String id ) {
        if( node instanceof BuildNode && !application.getAcl().enabledOrNull( ((BuildNode)node).getAccessControlKey(), true ) )
            return null;

        if( node instanceof EntryAdapter ) {
            if( ((EntryAdapter)node).getId().equals( id ) ) {
                return (EntryAdapter)node;
            }
        }

        // Nodes without children may return null here, which ends recursion.
        if( node.getChildren()!=null ) {
            for( Browseable child : node.getChildren() ) {
                EntryAdapter found = findEntry( child, id );
                if( found!=null )
                    return found;
            }
        }

        return null;
    }



    /**
     * Top-level entries are rendered with submenus; entries the ACL disables come back null and
     * are left out.
     */
    public JSONArray toJson() {
        AccessControlList acl = application.getAcl();

        ExtArray array = new ExtArray();
        for( RibbonEntry ribbon : getRibbons() ) {

            ExtValue json = json( ribbon, acl, true );
            if( json!=null ) {
                // Only objects are marked as toolbar buttons; a top-level separator stays the
                // plain "-" scalar.
                if( json instanceof ExtObject )
                    ((ExtObject)json).set( "xtype", "tbbutton" );
                array.add( json );
            }

        }

        return array.createJson();
    }




    /**
     * Returns null when the node is disabled, which also drops its whole subtree. A separator
     * becomes the "-" scalar. Anything else becomes an object with text, icon and handler, plus a
     * nested menu when addSubmenu is set and at least one child survives.
     */
    private ExtValue json( BuildNode node, AccessControlList acl, boolean addSubmenu ) {
        if( acl.enabledOrNull( node.getAccessControlKey(), true ) ) {

            if( node.isSeparator() )
                return new ExtScalar( "-" );

            ExtObject entry = new ExtObject();

            entry.set( "text", node.getCaption().toString( application ) );
            entry.set( "icon", "images/" + RenderingUtils.imageFromIcon( node.getIcon() ) );

            // Entries from the config are addressed by id and build nodes by their key; perform
            // branches on these same two prefixes.
            String cmd = "northbar_ribbon_";
            if( node instanceof EntryAdapter )
                cmd += "id_" + ((EntryAdapter)node).getId();
            else
                cmd += "key_" + node.getKey().toString();

            // The command is quoted-printable encoded with the single quote also encoded, so it
            // cannot close the JavaScript string literal; perform decodes it.
            entry.set( "handler", new ExtFunction(
                "function() "
                    + "{ submitNow( '" + StringUtils.encodeQP( cmd, "'" ) + "' ) }" ) );

            if( addSubmenu ) {

                Set<String> submenus = null;
                if( node instanceof RibbonEntry )
                    submenus = ((RibbonEntry) node).getSubmenus();

                ExtArray children = new ExtArray();
                for( Browseable child : J.each( node.getChildren() ) ) {
                    // A child gets its own nested menu only if it is an EntryAdapter or its name
                    // is listed in the parent's submenus. For example, with submenus {Reports} and
                    // children Reports and Admin, Reports is rendered with its children and Admin
                    // as a plain item.
                    boolean asSubmenu = (child instanceof EntryAdapter) || J.contains( submenus, child.getName() );
                    ExtValue childJson = json( (BuildNode) child, acl, asSubmenu );
                    if( childJson!=null )
                        children.add( childJson );
                }

                // An empty menu is omitted, so a button whose children are all disabled shows no
                // dropdown.
                if( children.size() > 0 ) {
                    ExtObject menu = new ExtObject();
                    menu.set( "items", children );
                    entry.set( "menu", menu );
                }
            }

            return entry;
        } else {
            return null;
        }

    }



    public static Ribbons getInstance( Application application ) {
        return application.getComponentOfType( Ribbons.class );
    }

}
