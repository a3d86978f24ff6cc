package com.cyteto.v20.util;

import java.math.BigInteger;

/**
 *  Very simple encryption utility. Can be used e.g. to replace passwords in config files etc.
 *  The encryption methods do not support internationalized values.<br>
 *  Perfectly reversible. <br> */
public class C01 {
    

    /**
     * Encrypts or decrypts data.<br>
     * @param direction Arg1, "E(ncrypt)" or "D(ecrypt)".<br>
     * @param data Arg2, the data to encrypt or decrypt.<br>
     * @param password Arg 3, the password to use (Optional parameter, in that case the 
     * first ten characters of the class name will be used instead).<br>
     * @return The result.<br>
     */
    public static String work( String direction, String data, String password ) {
        password = (password == null)?new C01().getClass().getName().substring( 0, 10 ):password;
        if( direction.toUpperCase().startsWith( "E" ) ) {
            String pwd1 = encrypt( password, password );
            return encrypt( data, pwd1 );
        } else {
            String pwd1 = encrypt( password, password );
            return decrypt( data, pwd1 );
        }
    }
    
    
    /**
     * The encryption method.<br>
     * @param data The data to encrypt.<br>
     * @param password The password to use.<br>
     * @return The result.<br>
     * The returned String contains information about the length of the original data
     * (4294967295 minus the length), appended at the end. It is necessary for reversing
     * the process.<br>
     */
    public static String encrypt( String data, String password ) {
        
        // 2^32-1 = max. value of an unsigned 32-bit int.
        BigInteger lengthInfo = new BigInteger( "4294967295" ); 
        lengthInfo = lengthInfo.subtract( new BigInteger( "" + data.length() ) );

        // Ensure that the minimum length of data is ten. May not always be necessary,
        // but when decrypting, we may need a large divisor.
        if( data.length() < 10 ) {
            data += "          ";
            data = data.substring( 0, 10 );
        }
        
        BigInteger passwordNumber = string2Number( password );
        BigInteger dataNumber = string2Number( data );
        BigInteger result = dataNumber.multiply( passwordNumber );
        return result.toString() + lengthInfo;
    }


    public static String decrypt( String data, String password ) {
        
        // See "encrypt" for description of lengthInfo
        BigInteger lengthInfo = new BigInteger( data.substring( data.length()-10 ) );
        lengthInfo = lengthInfo.subtract( new BigInteger( "4294967295" ) ).negate();
        
        BigInteger passwordNumber = string2Number( password );
        BigInteger dataNumber = new BigInteger( data.substring( 0, data.length()-10 ) );
        BigInteger result = dataNumber.divide( passwordNumber );
        return number2String( result ).substring( 0, lengthInfo.intValue() );
    }


    public static BigInteger string2Number( String data ) {
        BigInteger number = new BigInteger( "0" );
        for( int i=0; i<data.length(); i++ ) {
            
            BigInteger charVal = new BigInteger( (new Short( (short)data.charAt( i ) )).toString() );
            charVal = charVal.shiftLeft( i*16 ); // 16-bit characters
            number = number.add( charVal );
        }
        return number;
    }


    public static String number2String( BigInteger data ) {
        String result = "";
        BigInteger remains = new BigInteger( data.toString() );
        BigInteger mask = new BigInteger( "65535" );
        BigInteger zero = new BigInteger( "0" );
        while( remains.compareTo( zero ) > 0 ) {
            BigInteger singleChar = remains.and( mask );
            result += (char)(singleChar.shortValue());
            remains = remains.shiftRight( 16 );
        }
        return result;
    }


} // end of class
