/*
 * Keeps a static, sorted registry of reload hooks and reloads all of them in key order on request.
 */
package com.cyteto.v20.application;

import com.cyteto.v20.background.task.BsmTask;
import com.cyteto.v20.locale.Loc;
import com.cyteto.v20.locale.LocalizeableObject;
import com.cyteto.v20.util.SimpleCompoundComparable;

import java.util.SortedMap;
import java.util.TreeMap;

public class ReloadManager
{
  
  /**
   * Orders hooks by the hook itself and then by its unique id; registering a hook with an equal
   * key replaces the earlier entry.
   */
  private static class SortKey extends SimpleCompoundComparable
  {
    private static final long serialVersionUID = 1L;

    public SortKey( ReloadHook reloadable )
    {
      super( reloadable , reloadable.getUniqueId() );
    }
  }

  /**
   * Static and never cleared here, so every registered hook takes part in every later reloadAll.
   */
  private static SortedMap<SortKey,ReloadHook> reloadables = new TreeMap<SortKey,ReloadHook>();
  
  public static void register( ReloadHook reloadable )
  {
    reloadables.put( new SortKey( reloadable ) , reloadable );
  }
  
  /**
   * Reloads all registered components immediately in the calling thread.
   */
  public static void reloadAll()
  {
    class ReloadTask extends BsmTask<Boolean>
    {
      private static final long serialVersionUID = 1L;

      @Override
      public Boolean call() throws Exception
      {
        reloadImpl();
        return true;
      }

      @Override
      public LocalizeableObject describe()
      {
        return Loc.untranslated( getClass().getSimpleName() );
      }
    }
    // The reload runs right here in the calling thread, and an exception from one hook stops the
    // hooks after it.
    reloadImpl();
  }
  
  private static void reloadImpl()
  {
    // hooks are visited in sort key order
    for( ReloadHook reloadable : reloadables.values() )
    {
      reloadable.reload();
    }
  }

}
