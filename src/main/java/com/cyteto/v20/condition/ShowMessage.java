/*
 * Lists the If modes and maps each one to its negated counterpart.
 */
package com.cyteto.v20.condition;

public class ShowMessage {
  
  public enum If {
    
    True,
    False,
    NotTrue,
    NotFalse,
    Always,
    Never
    
  }
  
  
  /**
   * Swaps True with NotTrue and False with NotFalse, and keeps Always. Never, and a null argument,
   * both give Never.
   */
  public static If negate( If showMessageIf ) {
    if ( showMessageIf == If.True ) return If.NotTrue;
    if ( showMessageIf == If.False ) return If.NotFalse;
    if ( showMessageIf == If.NotTrue ) return If.True;
    if ( showMessageIf == If.NotFalse ) return If.False;
    if ( showMessageIf == If.Always ) return If.Always;
    return If.Never;
  }

}
