/**
 * Stands in for Liferay Portal: not part of the module. The portal kernel's ServiceProxyFactory
 * builds its proxies with petra's ReflectionUtil, which does not load on Java 17; this one hands
 * the Util classes a proxy that calls the service registered in RegistryUtil at each call.
 */
package com.liferay.portal.kernel.util;

import com.liferay.registry.Registry;
import com.liferay.registry.RegistryUtil;
import com.liferay.registry.ServiceReference;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;

public class ServiceProxyFactory {

	public static <T> T newServiceTrackedInstance(
		Class<T> serviceClass, Class<?> declaringClass, String fieldName, boolean blocking) {

		return _proxy(serviceClass);
	}

	public static <T> T newServiceTrackedInstance(
		Class<T> serviceClass, Class<?> declaringClass, String fieldName, boolean blocking,
		boolean nullable) {

		return _proxy(serviceClass);
	}

	public static <T> T newServiceTrackedInstance(
		Class<T> serviceClass, Class<?> declaringClass, String fieldName, String filterString,
		boolean blocking) {

		return _proxy(serviceClass);
	}

	public static <T> T newServiceTrackedInstance(
		Class<T> serviceClass, Class<?> declaringClass, String fieldName, String filterString,
		boolean blocking, boolean nullable) {

		return _proxy(serviceClass);
	}

	/**
	 * Filter, blocking and nullable are ignored here; Liferay's factory honours them, waiting for
	 * the service when blocking.
	 */
	private static <T> T _proxy(Class<T> serviceClass) {
		return serviceClass.cast(
			Proxy.newProxyInstance(
				serviceClass.getClassLoader(), new Class<?>[] {serviceClass},
				(proxy, method, args) -> {
					Registry registry = RegistryUtil.getRegistry();

					ServiceReference<T> serviceReference = registry.getServiceReference(
						serviceClass);

					if (serviceReference == null) {
						throw new UnsupportedOperationException(
							serviceClass.getName() + " is not in the stand-in");
					}

					try {
						return method.invoke(registry.getService(serviceReference), args);
					}
					catch (InvocationTargetException ite) {
						throw ite.getCause();
					}
				}));
	}

}
