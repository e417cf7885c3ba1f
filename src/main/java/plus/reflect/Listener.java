/*
 * Base callback for proxies built by Reflection.mixin: a listener handles interface calls whose
 * method name equals getName, which is empty by default.
 */
package plus.reflect;

import java.util.concurrent.Callable;

import org.jetbrains.annotations.Nullable;

public abstract class Listener implements Callable<Object> {
  @Nullable
  public Object apply(final Object... args) {
    return args;
  }

  @Override
  @Nullable
  public Object call() {
    return apply();
  }

  public String getName() {
    return "";
  }

  @Nullable
  public Object update(final Object x) {
    return x;
  }
}
