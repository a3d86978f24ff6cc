/*
 * Resolves classes by name and creates objects through reflection. When Class.forName fails on the
 * bare name, an optional import list of package or class names is tried. The new_ overloads pack
 * their arguments with array and pass them to the Object[] form, which resolves the class with
 * findClass and picks a public constructor with findConstructor. imPort fills the import list that
 * findClass searches in insertion order. isSuperClass and isInterface test type relations.
 */
package com.cyteto.v20.util;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.StringTokenizer;
import java.util.Vector;

import org.apache.commons.lang.ClassUtils;

/**
 * Utility methods for Classes
 * 
 * 
 */
public class Classes {

  /**
   * Package or fully qualified class names, stored without a trailing .* and without duplicates,
   * in the order imported; the list stays null until the first import.
   */
  private Vector imPorts;

  public Classes() {
    super();
  }

  /**
   * Takes the same comma-separated form as imPort.
   */
  public Classes(String IMport) {
    super();
    imPort(IMport);
  }

  public static Classes init() {
    return new Classes();
  }

  public static Classes init(String IMport) {
    return new Classes(IMport);
  }

  /**
   * Needs an accessible no-argument constructor, because Class.newInstance is used.
   */
  public Object new_(String className) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException {
    Class c = findClass(className);
    return c.newInstance();
  }

  public Object new_(String className, Object arg1)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    // Each fixed-arity overload packs its arguments in order with the matching array overload, so
    // argument N goes to constructor parameter N.
    return new_(className, array(arg1));
  }

  public Object new_(String className, Object arg1, Object arg2)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    return new_(className, array(arg1, arg2));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3,
          Object arg4) throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3, arg4));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3,
          Object arg4, Object arg5) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException,
          InvocationTargetException, NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3, arg4, arg5));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3,
          Object arg4, Object arg5, Object arg6) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException,
          InvocationTargetException, NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3, arg4, arg5, arg6));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3,
          Object arg4, Object arg5, Object arg6, Object arg7)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3, arg4, arg5, arg6, arg7));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3,
          Object arg4, Object arg5, Object arg6, Object arg7, Object arg8)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3, arg4, arg5, arg6, arg7,
            arg8));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3,
          Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
          Object arg9) throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3, arg4, arg5, arg6, arg7,
            arg8, arg9));
  }

  public Object new_(String className, Object arg1, Object arg2, Object arg3,
          Object arg4, Object arg5, Object arg6, Object arg7, Object arg8,
          Object arg9, Object arg10) throws ClassNotFoundException,
          InstantiationException, IllegalAccessException,
          InvocationTargetException, NoSuchMethodException {
    return new_(className, array(arg1, arg2, arg3, arg4, arg5, arg6, arg7,
            arg8, arg9, arg10));
  }

  /**
   * With an empty args array, findConstructor looks for a public constructor that takes no
   * parameters.
   */
  public Object new_(String className, Object[] args)
          throws ClassNotFoundException, InstantiationException,
          IllegalAccessException, InvocationTargetException,
          NoSuchMethodException {
    Class c = findClass(className);
    Constructor con = findConstructor(c, args);
    return con.newInstance(args);
  }

  /**
   * Tries the name as given first, then each import in the order added, and returns the first
   * class that loads. Lookup failures are swallowed until all candidates are exhausted.
   */
  public Class findClass(String className) throws ClassNotFoundException {
    Class c = null;
    try {
      c = Class.forName(className);
    } catch (Exception e) {
    }
    if (c == null) {
      for (int i = 0; imPorts != null && i < imPorts.size(); i++) {
        String newClassName = null;
        String import1 = (String) imPorts.get(i);
        // An import naming the class itself is used unchanged. For example, import
        // java.util.Vector with name Vector gives java.util.Vector, and import java.util with
        // Vector gives java.util.Vector as well.
        if (import1.endsWith("." + className)) {
          newClassName = import1;
        } else {
          newClassName = import1 + "." + className;
        }
        try {
          c = Class.forName(newClassName);
        } catch (Exception e2) {
        }
        if (c != null) {
          break;
        }
      }
    }
    if (c == null) {
      // Only the name as given appears in the exception, not the candidates that were tried.
      throw new ClassNotFoundException(className);
    }
    return c;
  }

  private Constructor findConstructor(Class c, Object[] arguments)
          throws NoSuchMethodException {
    // Parameter types are taken from each argument's runtime class, so an ArrayList argument can
    // match a List parameter through the assignability test.
    Class[] types = new Class[arguments.length];
    for (int i = 0; i < arguments.length; i++) {
      types[i] = arguments[i].getClass();
    }
    // The first applicable public constructor in the array returned by getConstructors is used.
    // The JDK specifies no order for that array, so when several constructors accept the
    // arguments, this code does not fix which one is chosen.
    Constructor cons[] = c.getConstructors();
    for (int i = 0; i < cons.length; i++) {
      Constructor cc = cons[i];
      Class[] methodSignature = cc.getParameterTypes();
      if (applicable(methodSignature, types)) {
        return cc;
      }
    }
    // Reached only when no constructor was applicable. getConstructor then looks for exactly the
    // runtime parameter types and throws NoSuchMethodException if none exists.
    return c.getConstructor(types);
  }

  /**
   * Applicable means the counts are equal and each argument class is assignable to its parameter,
   * as judged by commons-lang ClassUtils.isAssignable.
   */
  private boolean applicable(Class[] methodSignature, Class[] signature) {
    if (methodSignature.length != signature.length) {
      return false;
    }
    for (int p = 0; p < methodSignature.length; p++) {
      if (!ClassUtils.isAssignable(signature[p], methodSignature[p])) {
        return false;
      }
    }
    return true;
  }

  /**
   * Walks sub and its superclasses, returning true on an equal class or on superClass appearing
   * among the interfaces that class declares directly. Interfaces reached only through other
   * interfaces are not examined.
   */
  public boolean isSuperClass(Class superClass, Class sub) {
    while (sub != null) {
      if (superClass.equals(sub) || isInterface(superClass, sub)) {
        return true;
      }
      sub = sub.getSuperclass();
    }
    return false;
  }

  public boolean isInterface(Class interFace, Class sub) {
    Class cl[] = sub.getInterfaces();
    for (int i = 0; i < cl.length; i++) {
      if (cl[i].equals(interFace)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Null is ignored. The trimmed text is split on commas, so java.util.*,java.io adds java.util
   * and java.io as separate imports.
   */
  public void imPort(String imPort) {
    if (imPort == null) {
      return;
    }
    imPort = imPort.trim();
    if (imPort.indexOf(",") != -1) {
      StringTokenizer tok = new StringTokenizer(imPort, ",");
      while (tok.hasMoreTokens()) {
        importOne(tok.nextToken());
      }
    } else {
      importOne(imPort);
    }

  }

  private void importOne(String imPort) {
    if (imPort.endsWith(".*")) {
      // The .* is stripped so that findClass can append .ClassName to the package.
      imPort = imPort.substring(0, imPort.length() - 2);
    }
    if (imPorts == null) {
      imPorts = new Vector();
    }
    // Re-importing a name is a no-op, which keeps the findClass search order as first added.
    if (!imPorts.contains(imPort)) {
      imPorts.add(imPort);
    }
  }

  /**
   * The one- to ten-argument overloads pass their count and pad the remaining slots with null for
   * the general form.
   */
  public static Object[] array(Object o1) {
    return array(1, o1, null, null, null, null, null, null, null, null, null);
  }

  public static Object[] array(Object o1, Object o2) {
    return array(2, o1, o2, null, null, null, null, null, null, null, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3) {
    return array(3, o1, o2, o3, null, null, null, null, null, null, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3, Object o4) {
    return array(4, o1, o2, o3, o4, null, null, null, null, null, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3, Object o4,
          Object o5) {
    return array(5, o1, o2, o3, o4, o5, null, null, null, null, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3, Object o4,
          Object o5, Object o6) {
    return array(6, o1, o2, o3, o4, o5, o6, null, null, null, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3, Object o4,
          Object o5, Object o6, Object o7) {
    return array(7, o1, o2, o3, o4, o5, o6, o7, null, null, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3, Object o4,
          Object o5, Object o6, Object o7, Object o8) {
    return array(8, o1, o2, o3, o4, o5, o6, o7, o8, null, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3, Object o4,
          Object o5, Object o6, Object o7, Object o8, Object o9) {
    return array(9, o1, o2, o3, o4, o5, o6, o7, o8, o9, null);
  }

  public static Object[] array(Object o1, Object o2, Object o3, Object o4,
          Object o5, Object o6, Object o7, Object o8, Object o9, Object o10) {
    return array(10, o1, o2, o3, o4, o5, o6, o7, o8, o9, o10);
  }

  /**
   * num is the array length and the number of leading values copied. It must be at least 1,
   * because ret[0] is always written; with num above 10, the slots past index 9 stay null. For
   * example, num 3 gives {o1, o2, o3}.
   */
  public static Object[] array(int num, Object o1, Object o2, Object o3,
          Object o4, Object o5, Object o6, Object o7, Object o8, Object o9,
          Object o10) {
    Object ret[] = new Object[num];
    ret[0] = o1;
    if (num > 1) {
      ret[1] = o2;
    }
    if (num > 2) {
      ret[2] = o3;
    }
    if (num > 3) {
      ret[3] = o4;
    }
    if (num > 4) {
      ret[4] = o5;
    }
    if (num > 5) {
      ret[5] = o6;
    }
    if (num > 6) {
      ret[6] = o7;
    }
    if (num > 7) {
      ret[7] = o8;
    }
    if (num > 8) {
      ret[8] = o9;
    }
    if (num > 9) {
      ret[9] = o10;
    }
    return ret;
  }

}
