/*
 * Turns calls on an annotated service class into HTTP form requests. get wraps the class in a
 * cglib subclass that routes its overridable methods to intercept. intercept finds the base URL
 * registered in WeServiceConfig under the ServiceId name, joins the class and method
 * RequestMapping paths, and picks POST or GET. processPost and processGet flatten the arguments
 * into name-value pairs through toNameValuePair, send them with HttpUtil and parse the body with
 * fastjson into the method's generic return type.
 */
package org.obdeno.weservice.core;

import com.alibaba.fastjson.JSON;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.Parameter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.sf.cglib.proxy.Enhancer;
import net.sf.cglib.proxy.MethodInterceptor;
import net.sf.cglib.proxy.MethodProxy;

import org.apache.http.message.BasicNameValuePair;
import org.obdeno.weservice.exception.ServerException;
import org.obdeno.weservice.exception.ServiceConfigException;
import org.obdeno.weservice.util.HttpUtil;
import org.obdeno.weservice.util.ObjectUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class WeService implements MethodInterceptor {

	protected final static Logger logHelper = LoggerFactory.getLogger(WeService.class);

	/**
	 * The class given to get; annotations are read from it, and only those declared directly on it
	 * count.
	 */
	@SuppressWarnings("rawtypes")
	private Class clazz;

	@SuppressWarnings("rawtypes")
	private WeService(Class clz) {
		this.clazz = clz;
	}

	/**
	 * Each call builds a fresh proxy; create() with no arguments runs the class's no-arg
	 * constructor, so the subclass must be able to call one.
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static <T> T get(Class<T> clazz) {
		if (clazz == null) {
			NullPointerException e = new NullPointerException("Service class connot be null");
			logHelper.error(e.getMessage(), e);
			throw e;
		}
		Enhancer enhancer = new Enhancer();
		enhancer.setSuperclass(clazz);
		enhancer.setCallback(new WeService(clazz));
		return (T) enhancer.create();
	}

	// 根据类和方法上的RequestMapping拼出接口地址，再按请求方式转发调用
	@Override
	public Object intercept(Object object, Method method, Object[] args, MethodProxy methodProxy) throws Throwable {
		// Methods inherited from Object, such as toString or hashCode, run the real implementation
		// instead of becoming HTTP requests.
		if (method.getDeclaringClass() == Object.class) {
			return methodProxy.invokeSuper(object, args);
		}
		List<String> names = new ArrayList<>();
		{
			Parameter[] parameters = method.getParameters();
			for (Parameter parameter : parameters) {
				names.add(parameter.getName());
			}
		}
		MultiValueMap<String, Object> params = new LinkedMultiValueMap<>();
		{
			for (int i = 0; i < args.length; i++) {
				if (args[i] == null) {
					continue;
				} else if (ObjectUtil.isPrimitive(args[i])) {
					params.add(names.get(i), args[i]);
				} else {
					continue;
				}
			}
		}
		ServiceId serviceIdAnno = (ServiceId) clazz.getDeclaredAnnotation(ServiceId.class);
		if (serviceIdAnno == null) {
			throw new ServiceConfigException(clazz.getName() + "没有ServiceId注解");
		}
		String serviceUrl = WeServiceConfig.getUrl(serviceIdAnno.name());
		if (StringUtils.isEmpty(serviceUrl)) {
			throw new ServiceConfigException("service url for service " + serviceIdAnno.name()
					+ " 没有配置，请使用WeServiceConfig.addServiceUrl设置");
		}
		RequestMapping clazzAnno = (RequestMapping) clazz.getDeclaredAnnotation(RequestMapping.class);
		if (clazzAnno == null) {
			throw new ServiceConfigException(clazz.getName() + "没有RequestMapping注解");
		}
		RequestMapping methodAnno = method.getDeclaredAnnotation(RequestMapping.class);
		if (methodAnno == null) {
			throw new ServiceConfigException(clazz.getName() + "." + method.getName() + "没有RequestMapping注解");
		}
		// Only the first path of each mapping is used: class value /user and method value /get
		// give /user/get.
		String url = clazzAnno.value()[0] + methodAnno.value()[0];
		// Leaves exactly one slash at the join: base svc and path /user/get become svc/ and
		// user/get, so apiUrl is svc/user/get.
		if (!serviceUrl.endsWith("/")) {
			serviceUrl += "/";
		}
		if (url.startsWith("/")) {
			url = url.replaceFirst("/", "");
		}
		String apiUrl = serviceUrl + url;
		// With no method listed the call is POST; otherwise the first listed method decides, and
		// anything but POST or GET ends in ServiceConfigException.
		RequestMethod requestMethod = RequestMethod.POST;
		if (methodAnno != null && methodAnno.method().length > 0) {
			requestMethod = methodAnno.method()[0];
		}
		if (requestMethod == RequestMethod.POST) {
			return processPost(apiUrl, method, args);
		} else if (requestMethod == RequestMethod.GET) {
			return processGet(apiUrl, method, args);
		}
		throw new ServiceConfigException("方法" + method.getName() + "必须是get或者post的一种");
	}

	/**
	 * ServerException passes through unchanged; any other failure, from flattening, the request or
	 * parsing, is wrapped in a RuntimeException naming the URL and the arguments as JSON.
	 */
	private Object processPost(String apiUrl, Method method, Object[] args) throws ServerException {
		try {
			List<BasicNameValuePair> pairList = toNameValuePair(method, args);
			String body = HttpUtil.postForm(apiUrl, pairList);
			return JSON.parseObject(body, method.getGenericReturnType());
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException("调用" + apiUrl + "失败[" + ex.getMessage() + "],params=" + JSON.toJSONString(args), ex);
		}
	}

	/**
	 * A null argument still sends its name with an empty value, a value ObjectUtil.isPrimitive
	 * accepts goes through String.valueOf, an array repeats its name per element (ids = {1, 2}
	 * gives ids=1 and ids=2), List and Map are rejected, and other objects contribute their
	 * fields.
	 */
	private List<BasicNameValuePair> toNameValuePair(Method method, Object[] args) {
		List<BasicNameValuePair> pairList = new ArrayList<BasicNameValuePair>();
		// Names come from reflection, so unless compiled with -parameters they are arg0, arg1 and
		// so on.
		Parameter[] argKeys = method.getParameters();
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				pairList.add(new BasicNameValuePair(argKeys[i].getName(), ""));
			} else if (ObjectUtil.isPrimitive(args[i])) {
				pairList.add(new BasicNameValuePair(argKeys[i].getName(), String.valueOf(args[i])));
			} else if (args[i].getClass().isArray()) {
				for (int j = 0; j < Array.getLength(args[i]); j++) {
					Object obj = Array.get(args[i], j);
					obj = obj == null ? "" : obj;
					pairList.add(new BasicNameValuePair(argKeys[i].getName(), String.valueOf(obj)));
				}
			} else if (args[i] instanceof List) {
				throw new RuntimeException(argKeys[i].getName() + " is not support type : List , please use array type instead");
			} else if (args[i] instanceof Map) {
				throw new RuntimeException(argKeys[i].getName() + " is not support type : Map , please use a VO object instead");
			} else {
				// A null prefix makes the object's fields top-level keys: an argument with fields
				// id and name sends id and name, not the parameter name.
				List<BasicNameValuePair> pairs = toNameValuePair(null, args[i]);
				pairList.addAll(pairs);
			}
		}
		return pairList;
	}

	/**
	 * Reads only fields declared on the runtime class, skipping statics and null values, so a null
	 * field sends nothing. Nested objects recurse with just the field's own name as prefix: e
	 * inside field d inside field b yields key d.e.
	 */
	private List<BasicNameValuePair> toNameValuePair(String name, Object object) {
		List<BasicNameValuePair> pairs = new ArrayList<BasicNameValuePair>();
		for (Field f : object.getClass().getDeclaredFields()) {
			if (Modifier.isStatic(f.getModifiers())) {
				continue;
			}
			// Needed to read private fields; any reflection failure is rethrown as a
			// RuntimeException.
			f.setAccessible(true);
			try {
				Object val = f.get(object);
				if (val == null) {
					continue;
				}
				// Arrays are matched by declared field type before the primitive check, giving one
				// pair per element and an empty string for null elements.
				if (f.getType().isArray()) {
					for (int j = 0; j < Array.getLength(val); j++) {
						Object obj = Array.get(val, j);
						obj = obj == null ? "" : obj;
						if (StringUtils.isEmpty(name)) {
							pairs.add(new BasicNameValuePair(f.getName(), obj.toString()));
						} else {
							pairs.add(new BasicNameValuePair(name + "." + f.getName(), obj.toString()));
						}
					}
				} else if (ObjectUtil.isPrimitive(val)) {
					if (StringUtils.isEmpty(name)) {
						pairs.add(new BasicNameValuePair(f.getName(), String.valueOf(val)));
					} else {
						pairs.add(new BasicNameValuePair(name + "." + f.getName(), String.valueOf(val)));
					}
				} else {
					List<BasicNameValuePair> innerPairs = toNameValuePair(f.getName(), val);
					pairs.addAll(innerPairs);
				}
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}
		}
		return pairs;
	}

	/**
	 * Same flow as processPost, with HttpUtil.getForm sending the pairs.
	 */
	private Object processGet(String apiUrl, Method method, Object[] args) throws ServerException {
		try {
			List<BasicNameValuePair> pairList = toNameValuePair(method, args);
			String body = HttpUtil.getForm(apiUrl, pairList);
			return JSON.parseObject(body, method.getGenericReturnType());
		} catch (ServerException ex) {
			throw ex;
		} catch (Exception ex) {
			throw new RuntimeException("调用" + apiUrl + "失败[" + ex.getMessage() + "],params=" + JSON.toJSONString(args), ex);
		}
	}

}
