/*
 * Keeps a window tag together with what is needed to bring its view back: the view's creator,
 * title, icon and class, all taken at construction. clear gives the creator the view to update,
 * unregisters the view and drops the tag. get(true) then rebuilds a tag from a new view made by
 * the creator and OpenViews. Equality and the hash follow the creator when there is one, so a
 * proxy still matches after its view has been recreated.
 */
package com.cyteto.v20.gui.cgi.impl;

import com.cyteto.v20.gui.View;
import com.cyteto.v20.gui.ViewCreator;
import com.cyteto.v20.gui.cgi.OpenViews;
import com.cyteto.v20.util.HtmlUtils;

public class ViewProxy
{

    private WindowTag windowTag;
    private OpenViews openViews;
    private ViewCreator creator;
    /**
     * Only stored here and returned; callers set and read it.
     */
    private long timestamp;
    private String title;
    private String icon;
    private Class<? extends View> viewClass;

    public ViewProxy( WindowTag windowTag, OpenViews openViews )
    {
        this.windowTag = windowTag;
        this.openViews = openViews;
        // Creator, title and icon are captured now so they stay available after clear sets
        // windowTag to null.
        this.creator = windowTag.getView().getCreator();

        title =
            HtmlUtils.createWindowTitle( windowTag.getView().getCaption( true ) );
        icon = windowTag.getView().getIcon();

        if ( windowTag.getView() != null ) {
            viewClass = (Class<? extends View>) windowTag.getView().getClass();
        }
    }

    public WindowTag get( boolean create )
    {
        // Recreation needs all three: no current tag, a creator, and create true. Otherwise the
        // current tag is returned, which is null after clear.
        if ( !hasView() && isClosable() && create ) {
            View view = creator.createView();
            windowTag = openViews.createWindowTag( view );
        }
        return windowTag;
    }

    public void clear()
    {
        if ( windowTag != null ) {
            if ( creator != null ) {
                // The creator receives the view before it is unregistered.
                creator.update( windowTag.getView() );
            }
            // Any Throwable from unregister is swallowed, so windowTag is still cleared.
            try {
                windowTag.getView().unregister();
            }
            catch ( Throwable e ) {}

            windowTag = null;
        }
    }

    public boolean hasView()
    {
        return windowTag != null;
    }

    public boolean isClosable()
    {
        // Closable means recreatable; without a creator, a cleared proxy cannot get its view back.
        return ( creator != null );
    }

    public ViewCreator getCreator()
    {
        return creator;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp( long timestamp )
    {
        this.timestamp = timestamp;
    }

    public String getTitle()
    {
        // While a view is held, the title is refreshed from its caption; after clear, the last
        // refreshed title is returned.
        if ( hasView() ) {
            title =
                HtmlUtils.createWindowTitle( windowTag.getView().getCaption(
                    true ) );
        }
        return title;
    }

    public String getIcon()
    {
        return icon;
    }

    public Class<? extends View> getViewClass()
    {
        return viewClass;
    }

    @Override
    public String toString()
    {
        return title;
    }

    /**
     * Proxies with creators are equal when their creators are equal. Proxies without creators
     * compare their views, which needs both windowTags to be non-null. hashCode is overridden to
     * match equals.
     */
    @Override
    public boolean equals( Object o )
    {
        if ( o instanceof ViewProxy ) {
            ViewProxy other = (ViewProxy) o;

            if ( other.creator == null )
                if ( creator == null )
                    return windowTag.getView().equals(
                        other.windowTag.getView() );
                else
                    return false;

            if ( creator == null )
                return false;

            return creator.equals( other.creator );
        } else
            return false;
    }

    @Override
    public int hashCode()
    {
        // All creator-less proxies hash to 0, which fits equals because they can only equal other
        // creator-less proxies.
        return ( creator != null ) ? creator.hashCode() : 0;
    }

}
