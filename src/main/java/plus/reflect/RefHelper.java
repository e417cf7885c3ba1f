/*
 * Chooses the constructor or method that best fits a runtime argument list, and converts the
 * arguments to the chosen parameter types. Candidates are fetched by argument count, and by name
 * for methods, and cached in Cache. They are then narrowed by isAssignable, by isInstance, and by
 * the graded EXTRACTS passes in extract. When zero or several candidates survive, the call is
 * logged to stderr and a fallback is used.
 */
package plus.reflect;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

import plus.util.NumHelper;

final class RefHelper {
  /**
   * Maps each primitive type except void to its wrapper class; the fourth excluder reads it.
   */
  static final Map<Class<?>, Class<?>> PRIM_TYPES = new HashMap<>();

  private static final Constructor<?>[] EMPTY_CONSTRUCTOR_ARRAY = new Constructor<?>[0];
  private static final Method[] EMPTY_METHOD_ARRAY = new Method[0];
  /**
   * Passes run in this order by extract, loosest first; each returns true to drop a candidate
   * whose parameter prm does not suit the argument. The trailing null makes the last pass drop any
   * parameter that is not exactly the argument's class.
   */
  private static final Excluder[] EXTRACTS = {new Excluder() {
    @Override
    public boolean exclude(final Class<?> prm, final Class<?> arg, final Object val) {
      // Pass 1 drops a numeric argument aimed at a parameter with no NUMBER_TYPES entry, such as
      // char, boolean or Object; non-numbers always pass.
      return val instanceof Number && null == NUMBER_TYPES.get(prm);
    }
  }, new Excluder() {
    @Override
    public boolean exclude(final Class<?> prm, final Class<?> arg, final Object val) {
      boolean bc = false;
      // Pass 2 drops narrowing: int or Integer given Long, Double or Float; long or Long given
      // Double or Float; short or Short given anything but Byte.
      if (val instanceof Number && (prm.isPrimitive() || ((null != NUMBER_TYPES.get(prm))))) {
        if (int.class == prm || Integer.class == prm) {
          bc = Long.class == arg || Double.class == arg || Float.class == arg;
        } else if (long.class == prm || Long.class == prm) {
          bc = Double.class == arg || Float.class == arg;
        } else if (short.class == prm || Short.class == prm) {
          bc = Byte.class != arg;
        }
      }
      return bc;
    }
  }, new Excluder() {
    @Override
    public boolean exclude(final Class<?> prm, final Class<?> arg, final Object val) {
      // Pass 3 keeps a numeric argument only for its exact counterpart, e.g. int with Integer;
      // Number with Integer is dropped, because Number maps to itself.
      return val instanceof Number && arg != RefHelper.NUMBER_TYPES.get(prm);
    }
  }, new Excluder() {
    @Override
    public boolean exclude(final Class<?> prm, final Class<?> arg, final Object val) {
      // Pass 4: a primitive parameter keeps only its own wrapper, and a reference parameter
      // reaching here already differs from arg, so it is dropped.
      return prm.isPrimitive() ? arg != PRIM_TYPES.get(prm) : prm != arg;
    }
  }, null};

  private static final int NUMBER_CAPACITY = 19;
  /**
   * Maps each numeric primitive to its wrapper and back, and Number to itself; a missing entry
   * marks a non-numeric type.
   */
  static final Map<Class<?>, Class<?>> NUMBER_TYPES = new HashMap<>(NUMBER_CAPACITY);

  private interface Excluder {
    boolean exclude(Class<?> prm, Class<?> arg, Object val);
  }

  static {
    // PRIM TYPES
    PRIM_TYPES.put(Boolean.TYPE, Boolean.class);
    PRIM_TYPES.put(Byte.TYPE, Byte.class);
    PRIM_TYPES.put(Character.TYPE, Character.class);
    PRIM_TYPES.put(Double.TYPE, Double.class);
    PRIM_TYPES.put(Float.TYPE, Float.class);
    PRIM_TYPES.put(Integer.TYPE, Integer.class);
    PRIM_TYPES.put(Long.TYPE, Long.class);
    PRIM_TYPES.put(Short.TYPE, Short.class);
    // NUMBER MAP
    NUMBER_TYPES.put(Byte.TYPE, Byte.class);
    NUMBER_TYPES.put(Double.TYPE, Double.class);
    NUMBER_TYPES.put(Float.TYPE, Float.class);
    NUMBER_TYPES.put(Integer.TYPE, Integer.class);
    NUMBER_TYPES.put(Long.TYPE, Long.class);
    NUMBER_TYPES.put(Short.TYPE, Short.class);
    NUMBER_TYPES.put(Byte.class, Byte.TYPE);
    NUMBER_TYPES.put(Double.class, Double.TYPE);
    NUMBER_TYPES.put(Float.class, Float.TYPE);
    NUMBER_TYPES.put(Integer.class, Integer.TYPE);
    NUMBER_TYPES.put(Long.class, Long.TYPE);
    NUMBER_TYPES.put(Short.class, Short.TYPE);
    NUMBER_TYPES.put(Number.class, Number.class);
  }

  private RefHelper() {
  }

  /**
   * When the types differ, a primitive target goes through NumHelper.doubleValue and a Java cast,
   * so 3.9 for int gives 3 and any non-zero value for boolean gives true. A non-String bound for
   * String or CharSequence becomes its toString. Any other case, or a null prmType, returns arg
   * unchanged.
   */
  static Object cast(final Class<?> prmType, final Class<?> argType, final Object arg) {
    Object a = arg;
    if (prmType != argType && null != prmType) {
      if (prmType.isPrimitive()) {
        final double d = NumHelper.doubleValue(arg);
        if (prmType == double.class) {
          a = d;
        } else if (prmType == int.class) {
          a = (int) d;
        } else if (prmType == boolean.class) {
          a = 0 != d;
        } else if (prmType == long.class) {
          a = (long) d;
        } else if (prmType == short.class) {
          a = (short) d;
        } else if (prmType == float.class) {
          a = (float) d;
        } else if (prmType == byte.class) {
          a = (byte) d;
        } else if (prmType == char.class) {
          a = (char) d;
        }
      } else if ((CharSequence.class == prmType || String.class == prmType) && null != arg
          && !(arg instanceof String)) {
        a = arg.toString();
      }
    }
    return a;
  }

  static Object[] cast(final Class<?>[] prmTypes, final Class<?>[] argTypes, final Object[] args) {
    final int prmlen = prmTypes.length;
    int i = args.length;
    final Object[] arr = new Object[i];
    while (0 <= --i) {
      // Arguments past the parameter list use the last parameter type; with no parameters, prm is
      // null and the argument is kept as is.
      final Class<?> prm = prmlen > i ? prmTypes[i] : 1 <= prmlen ? prmTypes[prmlen - 1] : null;
      arr[i] = cast(prm, argTypes[i], args[i]);
    }
    return arr;
  }

  /**
   * Each pass filters the survivors of the previous one.
   */
  private static List<Class<?>[]> extract(final Object[] args, final Class<?>[] argTypes, final List<Class<?>[]> parmTypes) {
    List<Class<?>[]> buf = parmTypes;
    for (final Excluder comp : EXTRACTS) {
      final List<Class<?>[]> matched = new ArrayList<>();
      for (final Class<?>[] parms : buf) {
        final int prmlen = parms.length;
        boolean hasNext = true;
        for (int i = 0, len = argTypes.length; hasNext && len > i; i++) {
          final Class<?> arg = argTypes[i];
          final Class<?> prm = prmlen > i ? parms[i] : 1 <= prmlen ? parms[prmlen - 1] : null;
          if (prm != arg && (null == comp || comp.exclude(prm, arg, args[i]))) {
            hasNext = false;
          }
        }
        if (hasNext) {
          matched.add(parms);
        }
      }
      // A unique survivor ends the search, so a stricter pass cannot empty it.
      if (1 == matched.size()) {
        return matched;
      }
      // A pass that drops everything is ignored, so a non-empty input never yields an empty
      // result, though several lists may remain.
      buf = matched.isEmpty() ? buf : matched;
    }
    return buf;
  }

  /**
   * Returns the public constructor that best fits args, or null when none has a fitting parameter
   * count. A single count-matching constructor is returned without any type check.
   */
  @Nullable
  static Constructor<?> getConstructor(final Class<?> clazz, final Object[] args, final Class<?>[] argTypes) {
    final Constructor<?>[] x = getConstructors(clazz, args.length);
    if (2 <= x.length) {
      // Keys are the very arrays held in buf, so identity hashing of arrays still finds them in
      // the final lookup.
      final Map<Class<?>[], Constructor<?>> map = new HashMap<>();
      List<Class<?>[]> buf = new ArrayList<>();
      for (final Constructor<?> m : x) {
        Class<?>[] prmTypes = m.getParameterTypes();
        if (isAssignable(args, argTypes, prmTypes)) {
          map.put(prmTypes, m);
          buf.add(prmTypes);
        }
      }
      if (1 < buf.size()) {
        List<Class<?>[]> tmp = new ArrayList<>();
        for (final Class<?>[] prmTypes : buf) {
          // Prefer lists where every argument is an instance of its parameter; if none qualify,
          // all assignable ones stay.
          if (isInstance(args, prmTypes)) {
            tmp.add(prmTypes);
          }
        }
        if (!tmp.isEmpty()) {
          buf = tmp;
        }
        if (1 < buf.size()) {
          buf = extract(args, argTypes, buf);
        }
      }
      if (1 != buf.size()) {
        info(mkString("WARNING: newInstance: " + clazz, argTypes));
        info(mkString(buf.toArray()));
      }
      // With no assignable candidate, the first count-matching constructor is used anyway.
      return buf.isEmpty() ? x[0] : map.get(buf.get(0));
    }
    return 1 == x.length ? x[0] : null;
  }

  private static Constructor<?>[] getConstructors(final Class<?> clazz, final int argslen) {
    final String name = clazz.getName();
    // The cache key looks like "2,java.lang.StringBuilder". Empty results are not cached, so that
    // scan repeats on each call.
    final String key = argslen + "," + name;
    Constructor<?>[] x = Cache.CONSTRUCTOR.get(key);
    if (null == x) {
      final List<Constructor<?>> buf = new ArrayList<>();
      for (final Constructor<?> m : clazz.getConstructors()) {
        final Class<?>[] prm = m.getParameterTypes();
        final int prmlen = prm.length;
        // A varargs constructor with n parameters accepts n - 1 or more arguments.
        if (prmlen == argslen || m.isVarArgs() && prmlen - 1 <= argslen) {
          buf.add(m);
          // A no-parameter match can only occur when argslen is 0; it ends the scan, so later
          // constructors are skipped.
          if (0 == prmlen) {
            break;
          }
        }
      }
      if (!buf.isEmpty()) {
        x = buf.toArray(new Constructor<?>[0]);
        Cache.CONSTRUCTOR.put(key, x);
      }
    }
    return null == x ? EMPTY_CONSTRUCTOR_ARRAY : x;
  }

  @Nullable
  static Field getField(final Class<?> clazz, final String name) {
    final String key = getFieldKey(clazz, name);
    Field x = Cache.FIELD.get(key);
    if (null == x) {
      // Declared fields of any access come first, then public fields, inherited ones included.
      // Misses are not cached and return null.
      for (final Field[] g : new Field[][]{clazz.getDeclaredFields(), clazz.getFields()}) {
        for (final Field m : g) {
          if (m.getName().equals(name)) {
            Cache.FIELD.put(key, m);
            return m;
          }
        }
      }
    }
    return x;
  }

  static String getFieldKey(final Class<?> clazz, final String name) {
    return clazz.getName() + "," + name;
  }

  /**
   * Same selection as getConstructor, applied to methods named name.
   */
  @Nullable
  static Method getMethod(final Class<?> clazz, final String name, final Object[] args, final Class<?>[] argTypes) {
    final Method[] x = getMethods(clazz, name, args.length);
    if (2 <= x.length) {
      final Map<Class<?>[], Method> map = new HashMap<>();
      List<Class<?>[]> buf = new ArrayList<>();
      for (final Method m : x) {
        final Class<?>[] prm = m.getParameterTypes();
        if (isAssignable(args, argTypes, prm)) {
          map.put(prm, m);
          buf.add(prm);
        }
      }
      if (1 < buf.size()) {
        List<Class<?>[]> tmp = new ArrayList<>();
        for (final Class<?>[] prmTypes : buf) {
          if (isInstance(args, prmTypes)) {
            tmp.add(prmTypes);
          }
        }
        if (!tmp.isEmpty()) {
          buf = tmp;
        }
        if (1 < buf.size()) {
          buf = extract(args, argTypes, buf);
        }
      }
      if (1 != buf.size()) {
        info(mkString("WARNING: Invoke: " + clazz + "." + name, argTypes));
        info(mkString(buf.toArray()));
      }
      return buf.isEmpty() ? x[0] : map.get(buf.get(0));
    }
    return 1 == x.length ? x[0] : null;
  }

  static Method[] getMethods(final Class<?> clazz, final String name, final int argslen) {
    final String key = argslen + "," + clazz.getName() + "#" + name;
    Method[] x = Cache.METHOD.get(key);
    if (null == x) {
      // Keyed by name and parameter list, so a method present in both arrays is kept once, with
      // the getMethods entry replacing the declared one. The result follows HashMap order, not
      // declaration order.
      final Map<String, Method> map = new HashMap<>();
      l1:
      for (final Method[] g : new Method[][]{clazz.getDeclaredMethods(), clazz.getMethods()}) {
        for (final Method m : g) {
          if (m.getName().equals(name)) {
            final Class<?>[] prm = m.getParameterTypes();
            final int prmlen = prm.length;
            final boolean hasVarArgs = prmlen - 1 <= argslen && m.isVarArgs();
            if (prmlen == argslen || hasVarArgs) {
              String ps = Arrays.toString(m.getParameterTypes());
              map.put(name + "`" + ps, m);
              if (0 == prmlen) {
                // A no-parameter match ends both loops.
                break l1;
              }
            }
          }
        }
      }
      final List<Method> buf = new ArrayList<>(map.values());
      if (!buf.isEmpty()) {
        x = buf.toArray(new Method[0]);
        Cache.METHOD.put(key, x);
      }
    }
    return null == x ? EMPTY_METHOD_ARRAY : x;
  }

  static void info(final String msg) {
    System.err.println("INFO: " + msg);
  }

  private static boolean isAssignable(final Object[] args, final Class<?>[] argTypes, final Class<?>[] prmTypes) {
    final int prmlen = prmTypes.length;
    for (int i = 0, len = args.length; len > i; i++) {
      Class<?> prm;
      final Class<?> arg = argTypes[i];
      if (prmlen > i) {
        prm = prmTypes[i];
      } else if (1 <= prmlen) {
        prm = prmTypes[prmlen - 1];
      } else {
        prm = null;
      }
      // The first filter rejects only a missing parameter, a null for a primitive, or a
      // non-numeric argument that a primitive parameter cannot take. Reference parameters always
      // pass here.
      if (null == prm || prm.isPrimitive() && (null == args[i] || prm != arg && !prm.isAssignableFrom(arg) && !(args[i] instanceof Number))) {
        return false;
      }
    }
    return true;
  }

  private static boolean isInstance(final Object[] args, final Class<?>[] prmTypes) {
    final int prmlen = prmTypes.length;
    for (int i = 0, len = args.length; len > i; i++) {
      Class<?> prm;
      if (prmlen > i) {
        prm = prmTypes[i];
      } else if (1 <= prmlen) {
        prm = prmTypes[prmlen - 1];
      } else {
        prm = null;
      }
      // This check is stricter: null arguments fail, and primitive parameters always fail, since
      // Class.isInstance is false for them.
      if (null == prm || !prm.isInstance(args[i])) {
        return false;
      }
    }
    return true;
  }

  private static String mkString(final Object[] args) {
    return mkString("\t", "\n\t", "", args);
  }

  static String mkString(final String prefix, final Object[] args) {
    // For example, prefix "args: " with {1, "a"} gives "args: [1, a]".
    return mkString(prefix + "[", ", ", "]", args);
  }

  private static String mkString(final String start, final String sep, final String end, final Object[] args) {
    final StringBuilder sb = new StringBuilder(start);
    boolean is1st = true;
    for (final Object x : args) {
      if (is1st) {
        is1st = false;
      } else {
        sb.append(sep);
      }
      // Nested arrays, parameter-type arrays included, print their elements instead of an identity
      // string.
      if (x instanceof Object[]) {
        sb.append(Arrays.toString((Object[]) x));
      } else {
        sb.append(x);
      }
    }
    sb.append(end);
    return sb.toString();
  }
}
