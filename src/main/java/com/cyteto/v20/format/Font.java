package com.cyteto.v20.format;

/**
 * A font.
 *
 * A font always has a real font behind; those are predefined by PDF; Times (serif),
 * Helvetica (sans), Courier (monospaced), Symbol (icons), Zapfdingbats (icons)
 * and Verdana, which is actually not predefined, but very often available
 * in PDF viewers.
 */
public interface Font {

   /**
    * Zero means no font chosen; the real fonts are numbered from one.
    */
   public final static byte UNDEFINED = 0;

   public final static byte TIMES = 1;

   public final static byte HELVETICA = 2;

   public final static byte COURIER = 3;

   public final static byte SYMBOL = 4;

   public final static byte ZAPFDINGBATS = 5;

   /**
    * Verdana is listed with the predefined fonts even though a viewer may lack it.
    */
   public final static byte VERDANA = 6;
   

}
