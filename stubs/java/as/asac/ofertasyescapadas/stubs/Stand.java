/**
 * Stands in for Liferay Portal: not part of the module. Turns a plain class into a Liferay
 * interface (service, Portal, Language, ...) with a java.lang.reflect.Proxy that calls its
 * same-named method, and a Row (a property bag) into a Liferay model. A member that the plain
 * class does not hold throws UnsupportedOperationException, so a missing one shows at once.
 */
package as.asac.ofertasyescapadas.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.LinkedHashMap;

public class Stand {

	/**
	 * A model's data: getX, setX and isX read and write the key X; a subclass adds the other
	 * members that the code calls.
	 */
	public static class Row extends LinkedHashMap<String, Object> {

		public Row copy() {
			Row row;

			try {
				row = getClass().getDeclaredConstructor().newInstance();
			}
			catch (ReflectiveOperationException roe) {
				throw new IllegalStateException(roe);
			}

			row.putAll(this);

			return row;
		}

		public long id(String key) {
			Object value = get(key);

			return (value == null) ? 0 : ((Number)value).longValue();
		}

		public String str(String key) {
			Object value = get(key);

			return (value == null) ? "" : String.valueOf(value);
		}

		public Row with(Object... keysAndValues) {
			for (int i = 0; i < keysAndValues.length; i += 2) {
				put((String)keysAndValues[i], keysAndValues[i + 1]);
			}

			return this;
		}

	}

	public static <T> T of(Class<T> type, Object target) {
		return type.cast(
			Proxy.newProxyInstance(
				Stand.class.getClassLoader(), new Class<?>[] {type, Unnamed.class},
				new Handler(type, target)));
	}

	/**
	 * The row behind a model made by of(), or null for any other object.
	 */
	public static Row row(Object model) {
		if ((model == null) || !Proxy.isProxyClass(model.getClass())) {
			return null;
		}

		InvocationHandler handler = Proxy.getInvocationHandler(model);

		if (handler instanceof Handler) {
			Object target = ((Handler)handler)._target;

			if (target instanceof Row) {
				return (Row)target;
			}
		}

		return null;
	}

	/**
	 * A package-private interface puts each proxy class in this package, in the unnamed module,
	 * where reflection (BeanPropertiesUtil and jodd) may open its methods.
	 */
	interface Unnamed {
	}

	private static Method _find(Class<?> clazz, Method method) {
		for (Method candidate : clazz.getMethods()) {
			if (!candidate.getName().equals(method.getName()) ||
				(candidate.getParameterCount() != method.getParameterCount()) ||
				(candidate.getDeclaringClass() == Object.class) ||
				(candidate.getDeclaringClass() == LinkedHashMap.class) ||
				(candidate.getDeclaringClass() == java.util.HashMap.class) ||
				(candidate.getDeclaringClass() == java.util.AbstractMap.class)) {

				continue;
			}

			Class<?>[] expected = method.getParameterTypes();
			Class<?>[] given = candidate.getParameterTypes();
			boolean matches = true;

			for (int i = 0; i < expected.length; i++) {
				if (!_box(given[i]).isAssignableFrom(_box(expected[i]))) {
					matches = false;
				}
			}

			if (matches) {
				return candidate;
			}
		}

		return null;
	}

	private static Class<?> _box(Class<?> clazz) {
		if (!clazz.isPrimitive()) {
			return clazz;
		}

		if (clazz == long.class) {
			return Long.class;
		}
		else if (clazz == int.class) {
			return Integer.class;
		}
		else if (clazz == boolean.class) {
			return Boolean.class;
		}
		else if (clazz == double.class) {
			return Double.class;
		}

		return clazz;
	}

	private static Object _default(Class<?> type) {
		if (type == long.class) {
			return 0L;
		}
		else if (type == int.class) {
			return 0;
		}
		else if (type == boolean.class) {
			return false;
		}
		else if (type == double.class) {
			return 0D;
		}

		return null;
	}

	private static class Handler implements InvocationHandler {

		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
			throws Throwable {

			String name = method.getName();
			int count = method.getParameterCount();

			if (name.equals("equals") && (count == 1)) {
				return (proxy == args[0]) ||
					((_target instanceof Row) && (_target == row(args[0])));
			}
			else if (name.equals("hashCode") && (count == 0)) {
				return System.identityHashCode(_target);
			}
			else if (name.equals("toString") && (count == 0)) {
				return (_target instanceof Row) ? _type.getSimpleName() + _target :
					_target.toString();
			}

			Method targetMethod = _find(_target.getClass(), method);

			if (targetMethod != null) {
				try {
					return targetMethod.invoke(_target, args);
				}
				catch (InvocationTargetException ite) {
					throw ite.getCause();
				}
			}

			if (_target instanceof Row) {
				Row row = (Row)_target;

				if (name.startsWith("get") && (count == 0)) {
					Object value = row.get(name.substring(3));

					return (value == null) ? _default(method.getReturnType()) : value;
				}
				else if (name.startsWith("is") && (count == 0)) {
					Object value = row.get(name.substring(2));

					return (value == null) ? false : value;
				}
				else if (name.startsWith("set") && (count == 1)) {
					row.put(name.substring(3), args[0]);

					return null;
				}
			}

			throw new UnsupportedOperationException(
				_type.getName() + "." + name + " is not in the stand-in");
		}

		private Handler(Class<?> type, Object target) {
			_type = type;
			_target = target;
		}

		private final Object _target;
		private final Class<?> _type;

	}

}
