package de.melrorio.gipp.common.platform.apple;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This class provides an abstract adapter pattern to add Apple application handlers (quit,
 * preferences, open file, ...) to a swing Java application without causing the application to
 * crash when it is executed on a non-Apple platform.
 *
 */
public abstract class AppleAdapter implements InvocationHandler {

  // Apple application framework
  private static Object appleApplication;

  /**
   * These fields are protected so the anonymous subclasses' invoke methods can read them.
   */
  protected Object targetObject;
  protected Method targetMethod;
  protected String handlerName;

  /**
   * Creates a QuitHandler for the Apple application instance.
   *
   */
  public static void installQuitHandler(Object target, Method handler) throws NullPointerException,
      ClassNotFoundException, InstantiationException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
      SecurityException {

    // Only the method is checked. A null target works only if the handler method is static, since
    // Method.invoke ignores the object for static methods.
    if (handler == null) {
      throw new NullPointerException("Handler is null.");
    }

    // Each adapter is wrapped in a proxy for the Apple listener interface, so every listener
    // callback reaches invoke. Only the callback named here with one event argument is acted on.
    // Other callbacks return null.
    setHandler(new AppleAdapter("handleQuit", target, handler) {

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (handlerName.equals(method.getName()) && (targetMethod != null) && (args.length == 1)) {
          Object appleEvent = args[0];

          // The handler is called without arguments. A Boolean result becomes the event's handled
          // flag. Any other result, or a void method, leaves the flag unchanged.
          Object result = targetMethod.invoke(targetObject);

          if (result instanceof Boolean) {
            Method setHandledMethod = appleEvent.getClass().getDeclaredMethod("setHandled", new Class<?>[] {boolean.class});

            setHandledMethod.invoke(appleEvent, (Boolean) result);
          }
        }

        return null;
      }

    });

  }

  /**
   * Creates an AboutHandler for the Apple application instance.
   *
   */
  public static void installAboutHandler(Object target, Method handler) throws NullPointerException,
      ClassNotFoundException, InstantiationException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
      SecurityException {

    if (handler == null) {
      throw new NullPointerException("Handler is null.");
    }

    setHandler(new AppleAdapter("handleAbout", target, handler) {

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (handlerName.equals(method.getName()) && (targetMethod != null) && (args.length == 1)) {
          Object appleEvent = args[0];

          targetMethod.invoke(targetObject);

          // Indicate that the event has been handled and should not be passed on
          Method setHandledMethod = appleEvent.getClass().getDeclaredMethod("setHandled", new Class<?>[] {boolean.class});
          setHandledMethod.invoke(appleEvent, Boolean.TRUE);
        }

        return null;

      }

    });

    // Enable the 'About...' menu item
    Method enableAboutMethod = appleApplication.getClass().getDeclaredMethod("setEnabledAboutMenu", new Class<?>[] {boolean.class});
    enableAboutMethod.invoke(appleApplication, Boolean.TRUE);

  }

  /**
   * Creates a PreferencesHandler for the Apple application instance.
   *
   */
  public static void installPreferencesHandler(Object target, Method handler)
      throws NullPointerException, ClassNotFoundException, InstantiationException,
      IllegalAccessException, IllegalArgumentException, InvocationTargetException,
      NoSuchMethodException, SecurityException {

    if (handler == null) {
      throw new NullPointerException("Handler is null.");
    }

    setHandler(new AppleAdapter("handlePreferences", target, handler) {

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (handlerName.equals(method.getName()) && (targetMethod != null) && (args.length == 1)) {
          targetMethod.invoke(targetObject);
        }

        return null;
      }

    });

    // Enable the 'Preferences...' menu item
    Method enablePrefsMethod = appleApplication.getClass().getDeclaredMethod("setEnabledPreferencesMenu", new Class<?>[] {boolean.class});

    enablePrefsMethod.invoke(appleApplication, Boolean.TRUE);

  }

  /**
   * Creates an OpenFileHandler for the Apple application instance.
   *
   */
  public static void installOpenFileHandler(Object target, Method handler) throws NullPointerException,
      ClassNotFoundException, InstantiationException, IllegalAccessException,
      IllegalArgumentException, InvocationTargetException, NoSuchMethodException,
      SecurityException {

    if (handler == null) {
      throw new NullPointerException("Handler is null.");
    }

    setHandler(new AppleAdapter("handleOpenFile", target, handler) {

      @Override
      public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        if (handlerName.equals(method.getName()) && (targetMethod != null) && (args.length == 1)) {
          Object appleEvent = args[0];

          Method getFilenameMethod = appleEvent.getClass().getDeclaredMethod("getFilename");
          String file = (String) getFilenameMethod.invoke(appleEvent);

          // The event's file name is passed as the only argument, so the handler method must
          // accept a single String.
          targetMethod.invoke(targetObject, file);
        }

        return null;
      }

    });

  }

  /**
   * Creates a new event handler for Apple applications. This method adds a new event handler to the
   * Apple application instance (creating an instance, if not present).
   *
   */
  private static void setHandler(AppleAdapter adapter) throws ClassNotFoundException,
      InstantiationException, IllegalAccessException, IllegalArgumentException,
      InvocationTargetException, NoSuchMethodException, SecurityException {

    // The Apple classes are looked up by name at run time. On a platform without them this throws
    // ClassNotFoundException before any state changes.
    Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
    Class<?> listenerInterface = Class.forName("com.apple.eawt.ApplicationListener");

    // One Application instance is created lazily and shared by all installed handlers.
    if (appleApplication == null) {
      appleApplication = applicationClass.getConstructor().newInstance();
    }

    Method addListenerMethod = applicationClass.getDeclaredMethod("addApplicationListener", new Class<?>[] {listenerInterface});

    // Create a proxy object around this handler that can be registered.
    Object proxy = Proxy.newProxyInstance(AppleAdapter.class.getClassLoader(), new Class<?>[] {listenerInterface}, adapter);

    // Every install call adds another listener. Installing the same handler twice registers two
    // proxies, and both will fire.
    addListenerMethod.invoke(appleApplication, proxy);

  }

  /**
   * Constructs an AppleAdapter.
   *
   */
  private AppleAdapter(String handlerName, Object targetObject, Method targetMethod) {
    // The constructor is private, so the only subclasses are the anonymous ones in this class.
    this.handlerName = handlerName;
    this.targetObject = targetObject;
    this.targetMethod = targetMethod;
  }

  /**
   *
   * This abstract method has to be defined. It works as the target of the system call.
   *
   **/
  @Override
  public abstract Object invoke(Object proxy, Method method, Object[] args) throws Throwable;

}
