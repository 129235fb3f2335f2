/*
 * Groups registered service objects under their @Service name and calls their @ServiceMethod
 * methods by lookup name. One shared instance comes from getInstance. A call first picks a service
 * wrapper for the client version from the named group. It then uses the same rule to pick one of
 * that service's methods with the given name. Arguments are converted to the method's declared
 * parameter types before the reflective call. A version mismatch ends in ClientTooOldException or
 * ServerTooOldException.
 */
package com.galnelor.air.connect.service;

import com.galnelor.air.connect.serialization.PropertyUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps registered services by name and invokes their annotated methods, choosing the
 * service and method implementation that matches the client version.
 */
public class ServiceRegistry {

	public void registerService(Object service) {
		ServiceWrapper serviceWrapper = new ServiceWrapper(service);
		List<ServiceWrapper> services = new CopyOnWriteArrayList<ServiceWrapper>();
		// putIfAbsent makes concurrent registrations under one name share a single list. The
		// copy-on-write list lets invocations iterate it while new wrappers are added.
		List<ServiceWrapper> existing = serviceMap.putIfAbsent(serviceWrapper.getServiceName(), services);
		if (existing == null) {
			existing = services;
		}
		existing.add(serviceWrapper);
	}
	
	public Object invokeMethod(
			int clientVersion, String serviceName, String method, List<Object> parameters) {
		Object[] parameterArray = null;
		if (parameters != null) {
			parameterArray = parameters.toArray(new Object[parameters.size()]);
		}
		return invokeMethod(clientVersion, serviceName, method, parameterArray);
	}

	public Object invokeMethod(
			int clientVersion, String serviceName, String method, Object[] parameters) {
		List<ServiceWrapper> wrappers = serviceMap.get(serviceName);
		if (wrappers == null) {
			// An unknown service name is reported the same way as a version the server lacks.
			throw new ServerTooOldException();
		}
		ServiceWrapper wrapper = getWrapperForVersion(wrappers, clientVersion);
		return wrapper.invoke(clientVersion, method, parameters);
	}

	public static ServiceRegistry getInstance() {
		return instance;
	}
	
	 private static final ServiceRegistry instance = new ServiceRegistry();
	 
	 /**
	  * An exact version match wins, taking the first one in list order. Otherwise the last wrapper
	  * with an empty list is used. Example for client 5 with wrappers {1,2} and {3}: neither
	  * matches and the highest version is 3, so ServerTooOldException is thrown. Client 0 with the
	  * same wrappers gets ClientTooOldException. Adding a {} wrapper would serve both clients.
	  */
	 private static <T extends VersionedWrapper> T getWrapperForVersion(List<T> wrappers, int clientVersion) {
		 int maxVersion = Integer.MIN_VALUE;
		 T universal = null;
		 for (T wrapper : wrappers) {
			 if (wrapper.canHandleVersion(clientVersion)) {
				 return wrapper;
			 } else if (wrapper.canHandleAnyVersion()) {
				 // wrapper can handle ANY version
				 universal = wrapper;
			 } else {
				 int candidateMax = wrapper.getMaxVersion();
				 if (candidateMax > maxVersion) {
					 maxVersion = candidateMax;
				 }
			 }
		 }
		 if (universal != null) {
			 return universal;
		 } else {
			 if (maxVersion > clientVersion) {
				 throw new ClientTooOldException();
			 } else {
				 throw new ServerTooOldException();
			 }
		 }
	 }
	 
	 private final ConcurrentMap<String, List<ServiceWrapper>> serviceMap = new ConcurrentHashMap<String, List<ServiceWrapper>>();

	 private static abstract class VersionedWrapper {
		 
		 protected abstract int[] getVersions();
		 
		 public boolean canHandleAnyVersion() {
			 return getVersions() == null || getVersions().length == 0;
		 }

		 public boolean canHandleVersion(int version) {
			 for (int v : getVersions()) {
				 if (version == v) {
					 return true;
				 }
			 }
			 return false;
		 }
		 
		 /**
		  * An empty list gives Integer.MIN_VALUE, but getWrapperForVersion only asks wrappers that
		  * have versions.
		  */
		 public int getMaxVersion() {
			 int max = Integer.MIN_VALUE;
			 for (int v : getVersions()) {
				 if (v > max) {
					 max = v;
				 }
			 }
			 return max;
		 }

	 }

	 private static class MethodWrapper extends VersionedWrapper {

		 private final Method method;
		 private final int[] versions;

		 public MethodWrapper(Method method, int[] versions) {
			 this.method = method;
			 this.versions = versions;
		 }
		 
		 @Override
		 protected int[] getVersions() {
			 return versions;
		 }
		 
		 public Method getMethod() {
			 return method;
		 }

	 }

	 private static class ServiceWrapper extends VersionedWrapper {

		 private final Object service;
		 private final String serviceName;
		 private final Map<String, List<MethodWrapper>> methodMap = new ConcurrentHashMap<String, List<MethodWrapper>>();
		 private final int[] versions;

		 public ServiceWrapper(Object service) {
			 this.service = service;
			 Service annotation = service.getClass().getAnnotation(Service.class);
			 if (annotation == null) {
				 throw new IllegalArgumentException("Service class must have Service annotation.");
			 }
			 serviceName = annotation.name();
			 versions = annotation.version();
			 // getMethods also includes inherited public methods. Several methods sharing one
			 // lookup name become version alternatives for that name.
			 for (Method m : service.getClass().getMethods()) {
				 ServiceMethod sm = m.getAnnotation(ServiceMethod.class);
				 if (sm != null) {
					 // only annotated methods are properly exposed
					 String name = (sm.name().length() > 0 ? sm.name() : m.getName());
					 int[] versions = sm.version();
					 List<MethodWrapper> wrappers = methodMap.get(name);
					 if (wrappers == null) {
						 wrappers = new ArrayList<MethodWrapper>();
						 // The map is only filled in the constructor, so the plain ArrayList is
						 // not changed once invocations can start.
						 methodMap.put(name, wrappers);
					 }
					 wrappers.add(new MethodWrapper(m, versions));
				 }
			 }
		 }
		 
		 @Override
		 protected int[] getVersions() {
			 return versions;
		 }

		 public String getServiceName() {
			 return serviceName;
		 }

		 public Object invoke(int clientVersion, String method, Object[] parameters) {
			 List<MethodWrapper> wrappers = methodMap.get(method);
			 if (wrappers == null) {
				 // An unknown method name raises IllegalStateException, not a version exception.
				 throw new IllegalStateException("Method '"+method+"' not found in service " + getServiceName());
			 }
			 MethodWrapper wrapper = getWrapperForVersion(wrappers, clientVersion);
			 try {
				 Method m = wrapper.getMethod();
				 // overwrite parameters to convert them to the declared parameter types
				 for (int i=0; i<m.getParameterTypes().length; i++) {
					 // The conversion rewrites the given array in place, so it needs at least as
					 // many entries as the method has parameters. The List overload passes a fresh
					 // copy, so the caller's list is left as it was.
					 parameters[i] = PropertyUtil.convertIfNecessary(m.getParameterTypes()[i], parameters[i]); 
				 }
				 return wrapper.getMethod().invoke(service, parameters);
			 } catch (InvocationTargetException e) {
				 // Unwrapping lets callers see the service's own runtime exception. Checked
				 // exceptions are wrapped in a RuntimeException.
				 if (e.getTargetException() instanceof RuntimeException) {
					 // rethrow the original runtime exception
					 throw (RuntimeException)e.getTargetException();
				 } else {
					 throw new RuntimeException(e.getTargetException());
				 }
			 } catch (RuntimeException e) {
				 // Runtime exceptions, including those from conversion or argument checks, are
				 // rethrown here so the generic catch below does not wrap them again.
				 throw e;
			 } catch (Exception e) {
				 throw new RuntimeException(e);
			 }
		 }

	 }
}
