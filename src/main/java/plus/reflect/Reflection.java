/*
 * Performs dynamic calls: it resolves classes by name with caching, invokes methods or reads and
 * writes fields chosen by the runtime classes of the arguments, constructs instances, and builds
 * Proxy implementations that route interface calls to Listeners. The public invoke answers a few
 * built-in names first, then relies on RefHelper for overload choice and argument conversion.
 * Failures are logged to stderr and rethrown with their innermost cause.
 */
package plus.reflect;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.Collection;
import java.util.Map;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

import plus.runtime.RegExp;
import plus.util.NumHelper;

public final class Reflection {
  static final Object[] EMPTY_OBJECT_ARRAY = new Object[0];

  /**
   * A Class is returned as is; anything else is looked up by its toString and cached under that
   * name, and an unknown name becomes an IllegalArgumentException.
   */
  @SuppressWarnings("UnusedReturnValue")
  public static Class<?> classForName(final Object obj) {
    String name = obj.toString();
    Class<?> x = obj instanceof Class<?> ? (Class<?>) obj : Cache.CLASS.get(name);
    if (null == x) {
      try {
        x = Class.forName(name.isEmpty() ? "''" : name);
        Cache.CLASS.put(name, x);
      } catch (final ClassNotFoundException e) {
        throw new IllegalArgumentException(e.toString());
      }
    }
    return x;
  }

  /**
   * A Class argument stands for static access, so invoke(String.class, "valueOf", ...) looks up
   * String rather than Class; null counts as Object.
   */
  private static Class<?> getClassOf(final Object obj) {
    return null == obj ? Object.class : (obj instanceof Class<?> ? (Class<?>) obj : obj.getClass());
  }

  /**
   * True for zero-argument length or size on suitable objects, for a method of that name and
   * arity, or for a field of that name whatever the argument count.
   */
  @SuppressWarnings("unused")
  public static boolean has(final Object obj, final String name, final Object[] args) {
    if (null != obj) {
      int arglen = args.length;
      if ((0 == arglen)) {
        if (("length".equals(name) && (obj instanceof Object[] || obj instanceof CharSequence
            || obj instanceof Class && (((Class<?>) obj).isArray() || String.class == obj)))
            || "size".equals(name) && (obj instanceof Map<?, ?> || obj instanceof Collection<?>)) {
          return true;
        }
      }
      Class<?> clazz = getClassOf(obj);
      return 0 != RefHelper.getMethods(clazz, name, arglen).length || null != RefHelper.getField(clazz, name);
    }
    return false;
  }

  @SuppressWarnings("UnusedReturnValue")
  public static boolean hasClass(String name) {
    if (null == name || name.isEmpty()) {
      return false;
    }
    Class<?> x = Cache.CLASS.get(name);
    if (null == x) {
      try {
        x = Class.forName(name);
        Cache.CLASS.put(name, x);
      } catch (final ClassNotFoundException e) {
        return false;
      }
    }
    return true;
  }

  public static boolean hasField(String obj, String name) {
    return 1 == hasMethodImpl(obj, name, 0);
  }

  public static boolean hasMethod(final String obj, final String name, final int argslen) {
    return 2 == hasMethodImpl(obj, name, argslen);
  }

  /**
   * Returns -1 for no such class, 2 for a method with argslen parameters, 1 for a field (checked
   * only with zero arguments and no method), and 0 otherwise. So a zero-argument method hides a
   * same-named field from hasField.
   */
  private static int hasMethodImpl(final String obj, final String name, final int argslen) {
    if (hasClass(obj)) {
      Class<?> clazz = classForName(obj);
      if (0 != RefHelper.getMethods(clazz, name, argslen).length) {
        return 2;
      }
      return 0 == argslen && null != RefHelper.getField(clazz, name) ? 1 : 0;
    }
    return -1;
  }

  @SuppressWarnings("UnusedReturnValue")
  public static Object imple(final Class<?>[] interfaces, final Listener[] listeners) {
    return mixin(null, interfaces, listeners);
  }

  /**
   * Takes a single interface, named or given as a Class, with no backing object; the result is
   * cast unchecked to the caller's type.
   */
  @SuppressWarnings("UnusedReturnValue")
  public static <E> E implement(final Object interfac, final Listener listener) {
    final Class<?>[] clazz = {classForName(interfac)};
    final Listener[] objs = {listener};
    return (E) mixin(null, clazz, objs);
  }

  private static Object invoke(final Class<?> clazz, final Object obj, final String name, final Object[] args) {
    Class<?>[] argTypes = toClass(args);
    Method method = null;
    // A field already cached for this class and name wins over any method of that name; otherwise
    // methods are tried first.
    Field x = Cache.FIELD.get(RefHelper.getFieldKey(clazz, name));
    if (null == x) {
      method = RefHelper.getMethod(clazz, name, args, argTypes);
      if (null == method) {
        x = RefHelper.getField(clazz, name);
      }
    }
    try {
      if (null != method) {
        return method.invoke(obj, RefHelper.cast(method.getParameterTypes(), argTypes, args));
      } else if (null != x) {
        x.setAccessible(true);
        // With arguments, the first one, converted to the field type, is stored and returned;
        // without, the field is read.
        if (0 != args.length) {
          Object o = RefHelper.cast(x.getType(), argTypes[0], args[0]);
          x.set(obj, o);
          return o;
        }
        return x.get(obj);
      }
      // Thrown inside the try, so it is logged below and then rethrown unchanged by unwrap.
      throw new IllegalArgumentException(RefHelper.mkString("NoSuchMethodException: " + clazz.getName() + "." + name, args));
    } catch (final Exception e) {
      RefHelper.info("invoke: " + (null == method ? clazz.getName() + "." + name : method));
      RefHelper.info(RefHelper.mkString("args: ", args));
      RefHelper.info(RefHelper.mkString("type: ", argTypes));
      throw new IllegalArgumentException(unwrap(e));
    }
  }

  public static Object invoke(final Object obj, final String name, final Object[] args) {
    int arglen = args.length;
    // Zero-argument length, size and toString are answered without reflection.
    if (0 == arglen) {
      if ("length".equals(name)) {
        if (obj instanceof Object[]) {
          return ((Object[]) obj).length;
        } else if (obj instanceof CharSequence) {
          return ((CharSequence) obj).length();
        }
      } else if ("size".equals(name)) {
        if (obj instanceof Map<?, ?>) {
          return ((Map<?, ?>) obj).size();
        } else if (obj instanceof Collection<?>) {
          return ((Collection<?>) obj).size();
        }
      } else if ("toString".equals(name)) {
        return obj.toString();
      }
    }
    Class<?> clazz = getClassOf(obj);
    // Redirected to RegExp.compile, with the optional second argument as flags and 0 as the
    // default.
    if (Pattern.class == clazz && "compile".equals(name)) {
      assert 0 != arglen;
      int flg = 1 < arglen ? NumHelper.intValue(args[1]) : 0;
      String r = args[0].toString();
      return RegExp.compile(r, flg);
    }
    return invoke(clazz, obj, name, args);
  }

  public static Object mixin(final Object obj, final Class<?>[] interfaces, final Listener[] listeners) {
    return Proxy.newProxyInstance(Reflection.class.getClassLoader(), interfaces, new InvocationHandler() {
      @Override
      @Nullable
      public Object invoke(final Object proxy, final Method method, final Object[] args) {
        Object[] argv = null == args ? EMPTY_OBJECT_ARRAY : args;
        String name = method.getName();
        // The first listener whose name matches handles the call and gets all arguments as one
        // array.
        for (Listener x : listeners) {
          if (name.equals(x.getName())) {
            return x.apply(argv);
          }
        }
        if (null != obj) {
          return Reflection.invoke(obj, name, argv);
        }
        // a primitive result cannot be null: its zero value (0, false)
        Class<?> type = method.getReturnType();
        // A new one-element primitive array holds the default value, which Array.get returns
        // boxed; void and reference returns yield null.
        return type.isPrimitive() && void.class != type ? Array.get(Array.newInstance(type, 1), 0) : null;
      }
    });
  }

  public static Object newInstance(final String obj, final Object[] args) {
    Class<?> clazz = classForName(obj);
    Class<?>[] argTypes = toClass(args);
    Constructor<?> x = RefHelper.getConstructor(clazz, args, argTypes);
    if (null == x) {
      throw new IllegalArgumentException(RefHelper.mkString("NoSuchConstructorException: " + clazz.getName(), args));
    }
    try {
      return 0 == args.length ? x.newInstance()
          : x.newInstance(RefHelper.cast(x.getParameterTypes(), argTypes, args));
    } catch (final Exception e) {
      RefHelper.info("new: " + clazz.getName());
      RefHelper.info(RefHelper.mkString("args: ", args));
      RefHelper.info(RefHelper.mkString("type: ", argTypes));
      throw new RuntimeException(unwrap(e));
    }
  }

  private static Class<?>[] toClass(final Object[] args) {
    int i = args.length;
    final Class<?>[] arr = new Class[i];
    while (0 <= --i) {
      // Null arguments are typed as Object.
      arr[i] = getClassOf(args[i]);
    }
    return arr;
  }

  /**
   * Follows getCause to the root. A root RuntimeException is thrown from here, so callers wrap
   * only checked exceptions and errors.
   */
  private static Throwable unwrap(final Throwable e) {
    Throwable ex = e;
    for (; null != ex.getCause(); ex = ex.getCause()) {
    }
    if (ex instanceof RuntimeException) {
      throw (RuntimeException) ex;
    }
    return ex;
  }
}
