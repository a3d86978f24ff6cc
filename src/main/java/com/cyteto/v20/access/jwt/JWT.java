package com.cyteto.v20.access.jwt;

import com.cyteto.v20.application.LocalTime;
import com.cyteto.v20.document.Value;
import com.cyteto.v20.util.DateTime;

import io.jsonwebtoken.Claims;
import io.jsonwebtoken.JwtBuilder;
import io.jsonwebtoken.JwtException;
import io.jsonwebtoken.Jwts;
import io.jsonwebtoken.SignatureAlgorithm;

import java.util.Calendar;
import java.util.Date;

import javax.servlet.http.Cookie;

/** Creates and parses JWT (json web token).
  */
public class JWT {

  
  /**
   * Relative path, resolved by SecretPassword through Fullname.
   */
  public static final String SECRET_FILE = "config/rest-jwt-tokens.secret";


  /** Create JWT token. Returns
    * the token.
    *
    * @param username The user name
    *
    * @return The token. If you need
    * this API as a cookie, see
    * {@link #createCookie(String, Date, String, String)}.
    *
    * @throws JwtException Thrown when
    * expiration is invalid or key is not
    * suitable, i.e. too small.
    *
    * @see #createCookie(String, Date, String, String)
    */
  public static String createToken(
      
      String username,
      
      Date expiration,
      
      String secretKey )
      
      throws JwtException {

    // Only the subject claim is set. A null expiration gives a token without an exp claim, which
    // never expires.
    JwtBuilder builder = Jwts
        .builder()
        .setSubject( username );
    
    if( expiration != null ) {
      builder = builder
          .setExpiration( expiration );
    }
    
    // HS256 with a String key. jjwt treats that key as Base64 encoded, so the same string must be
    // passed to verifyToken.
    return builder.signWith( SignatureAlgorithm.HS256, secretKey ).compact();
  }


  /** Verify token and return claims.
    *
    * @return The claims. Use {@link Claims#getSubject()}
    * to get the user name.
    *
    * @throws JwtException Thrown when
    * the token is invalid.
    *
    * @see #createToken(String, Date, String)
    */
  public static Claims verifyToken(
      
      String token,
      
      String secretKey )
      
      throws JwtException {

    // Throws when the signature does not match, the token is malformed, or exp is in the past.
    return Jwts.parser()
        .setSigningKey( secretKey )
        .parseClaimsJws( token )
        .getBody();
  }


  /** Create JWT cookie.
   *
   * @param cookieName The name of the cookie.
   * The value of the cookie contains the JWT
   * token.
   *
   * @param username The user name
   *
   * @param expiration The time when the token
   * will expire. If null, the token never expires.
   *
   * @return The cookie.
   *
   * @throws JwtException Thrown when expiration
   * is invalid or key is not suitable, i.e. too
   * small.
   *
   * @see #createToken(String, Date, String)
   */
  public static Cookie createCookie(
      
      String username,
      
      Date expiration,
      
      String secretKey,
      
      String cookieName )
      
      throws JwtException {

    String token = createToken(
        username,
        expiration,
        secretKey );

    Cookie cookie = new Cookie(
        cookieName,
        token );
    // Path "/" sends the cookie with every request on the host. No max age is set, so it is a
    // session cookie whatever the token's expiration.
    cookie.setPath( "/" );

    return cookie;
  }


  /** By default, returns now + 24 hours.
    */
  public static Date getDefaultExpiration( LocalTime localTime ) {
    DateTime expiration = localTime.now();
    // For example, 10:00 today becomes 10:00 tomorrow. Adding to HOUR_OF_DAY rolls over into the
    // next day.
    expiration.add( Calendar.HOUR_OF_DAY, 24 );

    return expiration.getTime();
  }


  public static String getDefaultSecretKey() {
    return SecretPassword.getPassword( SECRET_FILE );
  }
  



  /** Name of JWT cookie
    */
  public static String getCookieName() {
    // The cookie name comes from a system property, so the issuing and reading sides must run with
    // the same setting.
    return System.getProperty( "bsm.rest.jwt.cookie.name", "jwt" );
  }
  
  
  
  /** Are JWT cookies enabled for REST api?
    */
  public static boolean cookiesEnabled() {
    return Value.toBoolean( System.getProperty( "bsm.rest.jwt.cookie.active", "false" ) );
  }

  
  
}
