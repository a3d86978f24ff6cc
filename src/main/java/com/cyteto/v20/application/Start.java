/*
 * Entry point whose main only calls test, whose body is empty.
 */
package com.cyteto.v20.application;

public class Start
{
  
  public static void main ( String[] args ) throws Exception
  {
    test();
  }

  public static void test () throws Exception
  {
  }


}
