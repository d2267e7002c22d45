package de.melrorio.gipp.common.platform.apple;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

/**
 * This class is only available on Mac OS computers. On other platforms this 
 * class will throw {@code ClassNotFound} exceptions. If you want to use the 
 * Apple specific handler methods, test the operating system using 
 * {@link de.melrorio.gipp.common.platform.PlatformInfo#isMac() 
 * PlatformInfo.isMac}
 *
 */
public abstract class AppleAdapter implements InvocationHandler {

    /**
     * This is created lazily by setHandler on first use and then shared by every installed
     * handler. The About and Preferences installers use it only after setHandler has run, so it is
     * non-null there.
     */
    private static Object appleApplication;
    
    protected String handlerName;
    protected Object targetObject;
    protected Method targetMethod;
    
    /**
     * Adds a handler to react on close or quit events on Mac OS X.
     * @param target target object on which the handler is called
     * @param handler handler method to handle the close event. If it returns 
     * a {@code Boolean}, the event is marked as handled with that value.
     * @throws NullPointerException if the handler is {@code null}
     * @throws ClassNotFoundException if any needed class is not found
     * @throws InstantiationException if the adapter class instantiation failed
     * @throws IllegalAccessException if the adapter class instantiation was not 
     * allowed
     * @throws IllegalArgumentException if the {@code Application} class is 
     * somehow changed and a needed method is not available
     * @throws InvocationTargetException if the handler method invocation 
     * failed
     * @throws NoSuchMethodException if any needed method is not available
     * @throws SecurityException if a needed ability is not allowed
     */
    public static void installQuitHandler(Object target, Method handler) 
            throws NullPointerException, ClassNotFoundException, 
            InstantiationException, IllegalAccessException, 
            IllegalArgumentException, InvocationTargetException, 
            NoSuchMethodException, SecurityException {
        
        // A null handler is rejected before any Apple class is loaded. A null target is passed on
        // to Method.invoke, which accepts it only for static handler methods.
        if(handler == null) throw new NullPointerException("Handler is null.");
        
        // Each call creates a new proxy and passes it to addApplicationListener. Nothing here
        // removes an earlier one.
        setHandler(new AppleAdapter("handleQuit", target, handler) {
            
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                
                // The proxy receives every ApplicationListener callback. Only the method named by
                // handlerName is acted on; all others return null. The one-argument check guards
                // the args[0] access below.
                if(!handlerName.equals(method.getName())
                        || targetMethod == null || args.length != 1) return null;
                
                Object appleEvent = args[0];
                // The handler is called with no arguments. If it declares parameters,
                // Method.invoke throws, and the exception propagates out of the proxy.
                Object result = targetMethod.invoke(targetObject);
                // Only a Boolean result touches the event, and it is passed on unchanged, so false
                // marks the event unhandled. A void or other result leaves the handled state as
                // the platform set it.
                if(result instanceof Boolean) {
                    // reverse the event if the result is false
                    // this is done via reflections to avoid compiler errors
                    Method setHandledMethod = 
                            appleEvent.getClass().getDeclaredMethod(
                            "setHandled", boolean.class);
                    setHandledMethod.invoke(appleEvent, ((Boolean) result));
                }
                return null;
            }
        });
    }

    /**
     * Adds a handler to react on a click on the About-command on Mac OS X.
     * @param target target object on which the handler is called
     * @param handler handler method to handle the About-command. The 
     * handler method takes no parameters. If the return value is not 
     * {@code void} it is ignored.
     * @throws NullPointerException if the handler is {@code null}
     * @throws ClassNotFoundException if any needed class is not found
     * @throws InstantiationException if the adapter class instantiation failed
     * @throws IllegalAccessException if the adapter class instantiation was not 
     * allowed
     * @throws IllegalArgumentException if the {@code Application} class is 
     * somehow changed and a needed method is not available
     * @throws InvocationTargetException if the handler method invocation 
     * failed
     * @throws NoSuchMethodException if any needed method is not available
     * @throws SecurityException if a needed ability is not allowed
     */
    public static void installAboutHandler(Object target, Method handler) 
            throws NullPointerException, ClassNotFoundException, 
            InstantiationException, IllegalAccessException, 
            IllegalArgumentException, InvocationTargetException, 
            NoSuchMethodException, SecurityException {
        
        if(handler == null) throw new NullPointerException("Handler is null.");
        
        setHandler(new AppleAdapter("handleAbout", target, handler) {
            
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                
                if(!handlerName.equals(method.getName()) 
                        || targetMethod == null || args.length != 1) 
                    return null;
                
                Object appleEvent = args[0];
                
                // If the handler throws, setHandled below is not reached and the event stays
                // unmarked.
                targetMethod.invoke(targetObject);
                
                Method setHandledMethod = 
                        appleEvent.getClass().getDeclaredMethod(
                        "setHandled", boolean.class);
                
                // mark the event as handled
                // this is done via reflections to avoid compiler errors
                setHandledMethod.invoke(appleEvent, Boolean.TRUE);
                
                return null;
            }
        });
        
        // enable the About menu
        Method enableAboutMethod = 
        appleApplication.getClass().getDeclaredMethod(
                "setEnabledAboutMenu", boolean.class);
        // This runs after setHandler, so appleApplication exists here. The menu is enabled only
        // once the listener has been registered.
        enableAboutMethod.invoke(appleApplication, Boolean.TRUE);
    }
    
    /**
     * Adds a handler to react on a click on the Preferences-command on Mac OS X.
     * @param target target object on which the handler is called
     * @param handler handler method to handle the Preferences-command. The 
     * handler method takes no parameters. If the return value is not 
     * {@code void} it is ignored.
     * @throws NullPointerException if the handler is {@code null}
     * @throws ClassNotFoundException if any needed class is not found
     * @throws InstantiationException if the adapter class instantiation failed
     * @throws IllegalAccessException if the adapter class instantiation was not 
     * allowed
     * @throws IllegalArgumentException if the {@code Application} class is 
     * somehow changed and a needed method is not available
     * @throws InvocationTargetException if the handler method invocation 
     * failed
     * @throws NoSuchMethodException if any needed method is not available
     * @throws SecurityException if a needed ability is not allowed
     */
    public static void installPreferencesHandler(Object target, Method handler) 
            throws NullPointerException, ClassNotFoundException, 
            InstantiationException, IllegalAccessException, 
            IllegalArgumentException, InvocationTargetException, 
            NoSuchMethodException, SecurityException {
        
        if(handler == null) throw new NullPointerException("Handler is null.");
        
        setHandler(new AppleAdapter("handlePreferences", target, handler) {
            
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                
                if(!handlerName.equals(method.getName()) 
                        || targetMethod == null || args.length != 1) 
                    return null;
                
                // Unlike About, this handler never marks the event as handled.
                targetMethod.invoke(targetObject);
                return null;
            }
        });
        
        // enable the Preferences menu
        Method enablePrefsMethod = appleApplication.getClass().getDeclaredMethod(
                "setEnabledPreferencesMenu", boolean.class);
        enablePrefsMethod.invoke(appleApplication, Boolean.TRUE);
    }
    
    /**
     * Adds a handler to react on a file open event.
     * @param target target object on which the handler is called
     * @param handler handler method to handle the file open event. The 
     * handler method takes one parameter of type {@code String} with the 
     * name of the file. If the return value is not {@code void} it is 
     * ignored.
     * @throws NullPointerException if the handler is {@code null}
     * @throws ClassNotFoundException if any needed class is not found
     * @throws InstantiationException if the adapter class instantiation failed
     * @throws IllegalAccessException if the adapter class instantiation was not 
     * allowed
     * @throws IllegalArgumentException if the {@code Application} class is 
     * somehow changed and a needed method is not available
     * @throws InvocationTargetException if the handler method invocation 
     * failed
     * @throws NoSuchMethodException if any needed method is not available
     * @throws SecurityException if a needed ability is not allowed
     */
    public static void installOpenFileHandler(Object target, Method handler) 
            throws NullPointerException, ClassNotFoundException, 
            InstantiationException, IllegalAccessException, 
            IllegalArgumentException, InvocationTargetException, 
            NoSuchMethodException, SecurityException {
        
        if(handler == null) throw new NullPointerException("Handler is null.");
        
        setHandler(new AppleAdapter("handleOpenFile", target, handler) {
            
            @Override
            public Object invoke(Object proxy, Method method, Object[] args)
                    throws Throwable {
                
                if(!handlerName.equals(method.getName()) 
                        || targetMethod == null || args.length != 1) 
                    return null;
                
                Object appleEvent = args[0];
                
                Method getFilenameMethod = 
                        appleEvent.getClass().getDeclaredMethod("getFilename");
                // The handler must take one String parameter. Otherwise Method.invoke throws, and
                // the exception propagates out of the proxy.
                String file = (String) getFilenameMethod.invoke(appleEvent);
                targetMethod.invoke(targetObject, file);
                return null;
            }
        });
    }
    
    
    private static void setHandler(AppleAdapter appleHandler) 
            throws ClassNotFoundException, InstantiationException, 
            IllegalAccessException, IllegalArgumentException, 
            InvocationTargetException, NoSuchMethodException, 
            SecurityException {
        
        // Both classes are loaded by name, so this class compiles and loads on other platforms.
        // There, ClassNotFoundException is thrown here, before appleApplication is created.
        Class<?> applicationClass = Class.forName("com.apple.eawt.Application");
        Class<?> listenerInterface = 
                Class.forName("com.apple.eawt.ApplicationListener");
        
        // The instance is created only on the first call. Later calls reuse it, so all listeners
        // are added to the same object.
        if(appleApplication == null)
            appleApplication = applicationClass.getConstructor().newInstance();
        
        Method addListenerMethod = applicationClass.getDeclaredMethod(
                "addApplicationListener", listenerInterface);
        
        // pack the adapter in a proxy object, invokes the proxy when the 
        // handler fires
        Object proxy = Proxy.newProxyInstance(
                AppleAdapter.class.getClassLoader(), 
                new Class[] { listenerInterface }, 
                appleHandler);
        // The proxy uses AppleAdapter's class loader, so listenerInterface must be visible from
        // it, or Proxy.newProxyInstance throws IllegalArgumentException.
        addListenerMethod.invoke(appleApplication, proxy);
    }
    
    
    /**
     * The constructor is private, so only the anonymous subclasses in this class can exist.
     */
    private AppleAdapter(String handlerName, Object targetObject, 
            Method targetMethod) {
        super();
        this.handlerName = handlerName;
        this.targetObject = targetObject;
        this.targetMethod = targetMethod;
    }
    
    @Override
    public abstract Object invoke(Object proxy, Method method, Object[]
            arguments) throws Throwable;
}
