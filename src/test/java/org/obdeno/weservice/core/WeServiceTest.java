package org.obdeno.weservice.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.alibaba.fastjson.JSON;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.obdeno.weservice.exception.ServerException;
import org.obdeno.weservice.exception.ServiceConfigException;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

public class WeServiceTest {

	private static HttpServer server;
	private static String baseUrl;

	// Answers with what it received, in a list for a path ending in "many"; a path ending in "fail"
	// answers 409 with a business message.
	@BeforeClass
	public static void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which baseUrl reads back after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			Map<String, String> echo = new HashMap<>();
			echo.put("method", exchange.getRequestMethod());
			echo.put("path", exchange.getRequestURI().getPath());
			echo.put("query", exchange.getRequestURI().getRawQuery());
			echo.put("type", exchange.getRequestHeaders().getFirst("Content-Type"));
			echo.put("body", new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
			boolean failed = echo.get("path").endsWith("fail");
			// Wrapping the echo in a list lets a List<Echo> return type be parsed.
			Object json = echo.get("path").endsWith("many") ? Collections.singletonList(echo) : echo;
			// The failure answer is plain text, not JSON, so the test sees that the body is passed
			// through unparsed.
			byte[] answer = (failed ? "库存不足" : JSON.toJSONString(json)).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(failed ? 409 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	@Before
	public void register() {
		// This runs before every test because configurationErrors removes "echo". The trailing
		// slash is not doubled, since paths still arrive as "/svc/...".
		WeServiceConfig.addServiceUrl("echo", baseUrl + "/");
	}

	@Test
	public void postSendsFlattenedFormAndParsesAnswer() {
		Person person = new Person();
		person.nick = "x";
		person.home = new Address();
		person.home.city = "c";
		person.scores = new int[] { 1, 2 };
		EchoService service = WeService.get(EchoService.class);
		Echo echo = service.post("张三", null, new String[] { "a", null }, person);
		assertEquals("POST", echo.method);
		assertEquals("/svc/post", echo.path);
		assertEquals("application/x-www-form-urlencoded; charset=UTF-8", echo.type);
		// The null argument age still sends "age=", and a null array item sends "tags=". The null
		// field person.age is left out. Nested fields are joined with dots, and array items repeat
		// the key.
		assertEquals("name=%E5%BC%A0%E4%B8%89&age=&tags=a&tags=&nick=x&home.city=c&scores=1&scores=2", echo.body);
		assertEquals("ids=3&ids=4", service.many(new int[] { 3, 4 }).get(0).body);
	}

	@Test
	public void getSendsPairsAsQuery() {
		Echo echo = WeService.get(EchoService.class).get("hi", 2);
		assertEquals("GET", echo.method);
		assertEquals("/svc/get", echo.path);
		assertEquals("q=hi&n=2", echo.query);
	}

	@Test
	public void failuresReachTheCaller() {
		EchoService service = WeService.get(EchoService.class);
		try {
			service.fail();
			fail();
		} catch (ServerException e) {
			assertEquals("库存不足", e.getMessage());
		}
		try {
			// wrongType posts to /svc/post, whose JSON object cannot become an Integer. The
			// message carries the URL and the arguments as JSON.
			service.wrongType("x");
			fail();
		} catch (RuntimeException e) {
			assertTrue(e.getMessage().startsWith("调用" + baseUrl + "/svc/post失败["));
			assertTrue(e.getMessage().endsWith("],params=[\"x\"]"));
		}
		// A List argument is refused rather than flattened.
		expect(() -> service.list(Collections.singletonList("a")), RuntimeException.class, "items is not support type : List");
	}

	@Test
	public void configurationErrors() {
		expect(() -> WeService.get(null), NullPointerException.class, "Service class connot be null");
		// get() succeeds for these classes; the missing annotations only surface when a method is
		// called.
		expect(() -> WeService.get(NoId.class).call(), ServiceConfigException.class, "没有ServiceId注解");
		expect(() -> WeService.get(NoMapping.class).call(), ServiceConfigException.class, "NoMapping没有RequestMapping注解");
		EchoService service = WeService.get(EchoService.class);
		// equals and hashCode follow object identity on the proxy.
		assertTrue(service.equals(service) && service.hashCode() == System.identityHashCode(service));
		assertTrue(service.toString().contains("EchoService"));
		expect(() -> service.unmapped(), ServiceConfigException.class, "unmapped没有RequestMapping注解");
		expect(() -> service.put(), ServiceConfigException.class, "必须是get或者post的一种");
		// The URL is looked up at each call, so removing it breaks a proxy that already exists.
		WeServiceConfig.removeService("echo");
		expect(() -> service.get("hi", 2), ServiceConfigException.class, "请使用WeServiceConfig.addServiceUrl设置");
	}

	private static void expect(Runnable call, Class<? extends Exception> type, String message) {
		try {
			call.run();
			fail();
		} catch (Exception e) {
			// The class must match exactly, so a subclass of the expected type fails.
			assertEquals(type, e.getClass());
			assertTrue(e.getMessage(), e.getMessage().contains(message));
		}
	}

	public static class Echo {
		public String method, path, query, type, body;
	}

	public static class Address {
		public String city;
	}

	public static class Person {
		public String nick;
		public Integer age;
		public Address home;
		public int[] scores;
	}

	@ServiceId(name = "echo")
	@RequestMapping("/svc")
	public static class EchoService {
		@RequestMapping("/post")
		public Echo post(String name, Integer age, String[] tags, Person person) {
			return null;
		}

		@RequestMapping(value = "/get", method = RequestMethod.GET)
		public Echo get(String q, int n) {
			return null;
		}

		@RequestMapping("/many")
		public List<Echo> many(int[] ids) {
			return null;
		}

		@RequestMapping("/fail")
		public Echo fail() throws ServerException {
			return null;
		}

		@RequestMapping("/post")
		public Integer wrongType(String name) {
			return null;
		}

		@RequestMapping("/list")
		public Echo list(List<String> items) {
			return null;
		}

		@RequestMapping(value = "/put", method = RequestMethod.PUT)
		public Echo put() {
			return null;
		}

		public Echo unmapped() {
			return null;
		}
	}

	@RequestMapping("/svc")
	public static class NoId {
		@RequestMapping("/call")
		public Echo call() {
			return null;
		}
	}

	@ServiceId(name = "echo")
	public static class NoMapping {
		@RequestMapping("/call")
		public Echo call() {
			return null;
		}
	}
}
