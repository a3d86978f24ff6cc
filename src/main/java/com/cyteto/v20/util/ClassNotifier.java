package com.cyteto.v20.util;

import com.google.common.collect.ImmutableSet;
import com.google.common.reflect.ClassPath;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 *  This class can be used to find all classes that implement a specified interface (or abstract base
 *  class), and call a specified method once on each class.
<br>The interface used for this is, again, a method with no parameters.
<br>All classes which don't implement the given interface or abstract base class, also interfaces and
 *  abstract classes, will be ignored. */
public class ClassNotifier {


    /**
     * Here's how to use this method: Suppose the interface <code>FruitPicker</code> specifies a
     * method <code>public void pickFruit()</code>. After putting this single method to all the
     * classes that implement <code>FruitPicker</code>, call this method to collect them all in
     * one run. Just write:
<code><pre>
ClassNotifier.notifyClasses( 
   "com.fruits.strawberrys", 
   FruitPicker.class, 
   false,
   "pickFruit", 
   ClassNotifier.class );
</pre></code>
<br>This will enumerate all classes in the "com.fruits.strawberrys" package and all their sub-
 *  packages which implement FruitPicker, and call pickFruit() on each of them. The concrete 
 *  FruitPicker implementers dont't have to know each other, and can actually be written by a different
 *  company. You can plug-in any new FruitPicker implementer class simply by putting it into the
 *  correct package.
<br>The third parameter is not evaluated; sub-packages are always scanned.
<br>
 */
    public static void notifyClasses( 
      String packageName, 
      Class<?> classOrInterface, 
      boolean recursive, 
      String methodName, 
      Class<?> context ) throws
      NoSuchMethodException,
      IOException,
      IllegalAccessException,
      InvocationTargetException,
      InstantiationException {

      ImmutableSet<ClassPath.ClassInfo> classNames = ClassPath.from( context.getClassLoader() ).getTopLevelClassesRecursive( packageName );
      
      for( ClassPath.ClassInfo classInfo: classNames ) {
         Class<?> currentClass = classInfo.load();
         int modifiers = currentClass.getModifiers();
         if( !Modifier.isAbstract(modifiers) && !Modifier.isInterface(modifiers) ) {
            if( classOrInterface.isAssignableFrom( currentClass ) ) {
               Method noficationMethod = currentClass.getMethod( methodName );
               if( Modifier.isStatic( noficationMethod.getModifiers() ) ) {
                  noficationMethod.invoke( null );
               } else {
                  Object object = currentClass.newInstance();
                  noficationMethod.invoke( object );
               }
            }
         }
      }         
    }
} // end of class
