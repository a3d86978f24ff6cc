package com.cyteto.v20.gui.history;

import com.cyteto.v20.application.Application;
import com.cyteto.v20.util.StringUtils;
import com.cyteto.v20.util.Text4000;

/**
 * An abstract GuiAction implementation that helps creating persistable GuiActions.
 */
public abstract class AbstractGuiAction implements GuiAction {


  /**
   * Two actions are equal when their type and persisted content match, so equality follows the
   * stored text rather than object identity.
   */
  @Override
  public boolean equals ( Object o ) {
    if ( o instanceof AbstractGuiAction ) {
      return getType() == ( (AbstractGuiAction) o ).getType() &&
        StringUtils.equal( persistContent(), ( (AbstractGuiAction) o ).persistContent(), true, true,
          false );
    } else {
      return false;
    }
  }

  @Override
  public int hashCode () {
    // Based on the type only, so it stays consistent with the content comparison used in equals.
    return getType().hashCode();
  }

  @Override
  public Text4000 persist () {
    // Stored form is the type name, one space, then the content, for example "OPENDOC " followed
    // by the document link text.
    return new Text4000( getType().name() + " " + persistContent() );
  }

  /**
   * @return - the content in a persistable format
   */
  protected abstract String persistContent ();

  protected abstract AbstractGuiAction unpersistContent ( Application application, String data ) throws Exception;

  protected abstract ActionType getType ();

  @Override
  public GuiAction unpersist ( Application application, StringBuffer data ) throws Exception {
    // Strips the "TYPE " prefix so the subclass only parses its own content.
    String content = StringUtils.after( data.toString(), getType().name() + " " );
    return unpersistContent( application, content );
  }

  @Override
  public boolean unpersistable ( StringBuffer data ) {
    // A trailing space is required, so a type name that is a prefix of another does not claim its
    // entries.
    return data.toString().startsWith( getType().name() + " " );
  }


}
