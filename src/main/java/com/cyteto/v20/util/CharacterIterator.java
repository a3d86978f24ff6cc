package com.cyteto.v20.util;

/**
 *
<h2>Character Iterator</h2>
<p>
Class to run through all possible combinations of chars (Simple java Strings). Depending on the
parameters, different styles of combinations are iterated. Always call start() first.<br>
<b>Warning: If used with inappropriate parameters, it will take quite long to run, as there
are a lot of possible combinations.</b>
<p>
Example:
<pre><code>
new CharacterIterator().start( 'a', 'e', 2, true, false );
</code></pre>
The output of the above line looks as follows:
<pre><code>
1: ab
2: ac
3: ad
4: ae
5: ba
6: bc
7: bd
8: be
9: ca
...
17: ea
18: eb
19: ec
20: ed
</code></pre>
As you can see, the parameters were orderMatters: true, allowDuplicates: false.
<br>
Note that the char 'f' never occurrs, as it is greater than the topChar parameter 'e').
<p>
Now let's try a combination where order doesn't matter and duplicates are allowed ("aa" is OK,
but "ab" will only be produced once):
<pre><code>
new CharacterIterator().start( 'a', 'e', 2, false, true );
</code></pre>
The output isn't listed completely now, it looks like this:
<pre><code>
1: aa
2: ab
3: ac
4: ad
5: ae
6: bb
7: bc
8: bd
9: be
10: cc
...
15: ee
</code></pre>
Only a few combinations occurr, as it is iterated "through" chars, e.g. "abcde", not
"aa, ab, ac, ba, bb". <br> */
public class CharacterIterator {


    private char baseChar;
    private char topChar;
    private int stringLength;
    private boolean orderMatters;
    private boolean allowDuplicates;

    private static int count;


    /** 
     * Start a new character iteration with the specified parameters.<br>
     * @param baseChar The first char to iterate.<br>
     * @param topChar The last char to iterate.<br>
     * @param stringLength The number of combined chars (String length).<br>
     * @param orderMatters Set to true if the given combinations should be interpreted as they 
     * would e.g. be used as a key in a data structure, or to false if e.g. "ba" and "ab" should be
     * interpreted as the same phrase.<br>
     * @param allowDuplicates Set to true if e.g. "aa" should be included.<br>
     * Make sure you don't mess up the values if duplicates are allowed, it will lead to a large 
     * number of identical result values then - about n^(string length).<br>
     */
    public void start( char baseChar, char topChar, int stringLength, boolean orderMatters, boolean allowDuplicates ) {
        this.baseChar = baseChar;
        this.topChar = topChar;
        this.stringLength = stringLength;
        this.orderMatters = orderMatters;
        this.allowDuplicates = allowDuplicates;
        count = 0;
        recursion( null );
    }


    private void recursion( String prefix ) {
        
        if( prefix == null ) {
            prefix = "";
        }
        if( prefix.length() == stringLength ) {
            iterate( prefix );
        } else {
            char lastChar = (prefix.length()==0)?baseChar:prefix.charAt( prefix.length()-1 );
            for( char c = (orderMatters)?baseChar:lastChar; c<=topChar; c++ ) {
                if(    allowDuplicates
                    || (   !allowDuplicates
                        && prefix.indexOf( c ) == -1 ) ) {
                    recursion( prefix + c );
                }
            }
        }
    }


    /**
     * Read and interpret the current combination. <br>
     * This method is by default implemented to count the possible combinations, and print
     * the counter value + the current input to System.out. <br>
     * @param currentCombination The current combination to interpret.<br>
     */
    public void iterate( String currentCombination ) {
        count++;
        System.out.println( count + ": " + currentCombination );
    }

    
    /** 
     * The test respectively execution main method. It takes the start method parameters
     * from the command line. See class JavaDoc for the purpose of this class. <br>
     * @params See command line/start method. <br>
     */
    public static void main( String[] args ) {
        try {
            new CharacterIterator().start( 
                       args[0].charAt( 0 ), 
                       args[1].charAt( 0 ), 
                       Integer.parseInt( args[2] ), 
                       (args[3].toLowerCase().equals( "true" )), 
                       (args[4].toLowerCase().equals( "true" )) );
        } catch( Exception ex ) {
            System.err.println( "Error: " + ex 
                     + "\nUsage: java CharacterIterator baseChar topChar stringLength"
                     + " orderMatters allowDuplicates"
                     + "\nFor example: java CharacterIterator a e 5 true false" );
        }
    }
    
    
    private static String removeDuplicates( String input ) {
        if( input == null || input.length() == 0 ) {
            return input;
        } else {
            String result = input.substring( 0, 1 );
            for( int i=0; i<input.length(); i++ ) {
                if( result.charAt( result.length()-1 ) != input.charAt( i ) ) {
                    result += input.charAt( i );
                }
            }
            return result;
        }
    }


} // end of class
