/*
 * Reads Android system properties by calling the static methods of android.os.SystemProperties
 * through reflection, so the code needs no compile-time reference to that class. Each public
 * getter passes its method name, its parameter types and its boxed arguments to invoke, then casts
 * the result.
 */
package jp.co.telvezo.utils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertiesProxy {

	public static String get(String key)
			throws UnsupportedOperationException, IllegalArgumentException {
		return (String)invoke("get", new Class[] { String.class },
				new Object[] { new String(key) });
	}

	public static String get(String key, String def)
			throws UnsupportedOperationException, IllegalArgumentException {
		return (String)invoke("get", new Class[] { String.class, String.class },
				new Object[] { new String(key), new String(def) });
	}

	public static Integer getInt(String key, int def)
			throws UnsupportedOperationException, IllegalArgumentException {
		// getMethod matches the primitive int parameter type exactly; the default is boxed for the
		// call, and the result comes back boxed as an Integer.
		return (Integer)invoke("getInt", new Class[] { String.class, int.class },
				new Object[] { new String(key), Integer.valueOf(def) });
	}

	public static Long getLong(String key, long def)
			throws UnsupportedOperationException, IllegalArgumentException {
		return (Long)invoke("getLong", new Class[] { String.class, long.class },
				new Object[] { new String(key), Long.valueOf(def) });
	}

	public static Boolean getBoolean(String key, boolean def)
			throws UnsupportedOperationException, IllegalArgumentException {
		return (Boolean)invoke("getBoolean", new Class[] { String.class, boolean.class },
				new Object[] { new String(key), Boolean.valueOf(def) });
	}

	/**
	 * The class and the method are looked up again on every call; nothing is cached.
	 */
	private static Object invoke(String methodName, Class[] parameterTypes, Object[] args)
			throws UnsupportedOperationException, IllegalArgumentException {
		try {
			Class<?> spCls =
					ClassLoader.getSystemClassLoader().loadClass("android.os.SystemProperties");
			Method invokeMethod = spCls.getMethod(methodName, parameterTypes);
			// The target methods are static, so the receiver passed to Method.invoke is ignored.
			return invokeMethod.invoke(spCls, args);
		}
		catch (ClassNotFoundException e) {
			throw new UnsupportedOperationException(e);
		}
		catch (NoSuchMethodException e) {
			throw new UnsupportedOperationException(e);
		}
		catch (InvocationTargetException e) {
			throw new UnsupportedOperationException(e);
		}
		catch (IllegalAccessException e) {
			throw new UnsupportedOperationException(e);
		}
	}

	/**
	 * The private constructor prevents instances, so the class is used only through its static
	 * methods.
	 */
	private SystemPropertiesProxy() {
	}

}
