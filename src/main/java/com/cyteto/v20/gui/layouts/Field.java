/*
 * Describes one form field as a layout sees it: its name and caption, the separators around it,
 * its fieldset and actions, its display flags, and list settings for fields that show a
 * collection. FieldRow groups these and derives its row-level answers from them.
 */
package com.cyteto.v20.gui.layouts;

import com.cyteto.v20.action.impl.SimpleAction;
import com.cyteto.v20.document.Document;
import com.cyteto.v20.gui.Dimension;
import com.cyteto.v20.gui.ListStyle;
import com.cyteto.v20.locale.LocalizedString;

import java.util.Set;

public interface Field {

   public String getName();

   public Separator getSeparatorAbove();

   public Separator getSeparatorBelow();

   public String getFieldSet();

   public Set<SimpleAction> getActions();

  public LocalizedString getCaption();

  /**
   * Takes the document, so the answer can depend on its content, unlike getAlwaysRequired.
   */
  public boolean getRequired(Document document);

  public boolean getAlwaysRequired();

   public boolean getHidden();

   public boolean getReadOnly();

  public boolean getSecret();

  public boolean getFullWidth();

   public boolean getImportantList();

   public boolean getShowAsOverview();

   public String getAboveCaption();

  public Dimension getDimension();

   public ListStyle getListStyle();

   /**
    * The column set is built with the given maximum width as input.
    */
   public ListColumns getListColumns( int maxWidth );

   public com.cyteto.v20.gui.cgi.list.ListConfig getListConfig();

   public String getCollectionName();

   public String getQuery();

   public String getCaptionsCategory();

   /**
    * One Buttons set for each field, holding its per-button switches.
    */
   public Buttons getButtons();

   public String getGroupItem();

   public String getWidth();

}
