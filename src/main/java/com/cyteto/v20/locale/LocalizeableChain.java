package com.cyteto.v20.locale;

/**
 * 
 * A list of {@link LocalizeableObject}s that can be 'prepended' or 'appended'
 * in any order.
 * 
 * @see Loc
 * @see LocalizeableObject
 * 
 */
public interface LocalizeableChain extends LocalizeableObject {


    /**
     * Prepend a caption (or text) to the chain. The caption is translated
     * if a translator is passed to {@link LocalizeableObject#toString(Translator)}.
     * 
     * @param newPrefix     The caption, which may be in any form a {@link LocalizeableObject}, a Date or
     *                      another Object or a <code>String</code>.
     *                      
     * @return              The chain itself
     * 
     */
    LocalizeableChain prepend( Object newPrefix);


    /**
     * Append a caption (or text) to the chain. The caption is translated if a translator is passed to
     * {@link LocalizeableObject#toString(Translator)}.
     * 
     * @param newSuffix     The caption, which may be in any form a {@link LocalizeableObject}, a Date or
     *                      another Object or a <code>String</code>.
     *                      
     * @return              The chain itself
     * 
     */
    LocalizeableChain append( Object newSuffix);


    /**
     * Prepend a caption (or text) to the chain, lazily inserting a separator between
     * newPrefix and the other components. Neither the separator nor the <code>newPrefix</code>
     * are inserted if newPrefix is empty. The caption is translated
     * if a translator is passed to {@link LocalizeableObject#toString(Translator)}.
     * 
     * @param separator     An Object to use as separator, in any <code>String</code>ish form
     * @param newPrefix     The caption, which may be in any form a {@link LocalizeableObject}, a Date or
     *                      another Object or a <code>String</code>.
     *                      
     * @return              The chain itself
     * 
     */
    LocalizeableChain prepend( Object separator, Object newPrefix);


    /**
     * Append a caption (or text) to the chain, lazily inserting a separator between
     * newSuffix and the other components. Neither the separator nor the <code>newSuffix</code>
     * are inserted if newSuffix is empty. The caption is translated
     * if a translator is passed to {@link LocalizeableObject#toString(Translator)}.
     * 
     * @param separator     An Object to use as separator, in any <code>String</code>ish form
     * @param newSuffix     The caption, which may be in any form a {@link LocalizeableObject}, a Date or
     *                      another Object or a <code>String</code>.
     *                      
     * @return              The chain itself
     * 
     */
    LocalizeableChain append( Object separator, Object newSuffix);

    
    /**
     * Return true when the chain's textual representation will be empty
     * 
     * @return      True when the textual representation is empty
     * 
     */
    public boolean isEmpty();
    

    /**
     * Clone the chain.
     */
    public LocalizeableChain clone();


}
