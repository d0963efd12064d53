/*
 * A handler on an ephemeral loopback port decodes the form from the query string for GET or from
 * the body otherwise, then answers by path suffix: plain text for /add and JSON for the rest. main
 * registers that port under the service id "calc", gets a CalcService from WeService, prints the
 * results of add and greet, and stops the server even if a call throws.
 */
package org.obdeno.weservice.example;

import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.obdeno.weservice.core.ServiceId;
import org.obdeno.weservice.core.WeService;
import org.obdeno.weservice.core.WeServiceConfig;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;

/**
 * Calls a service through a proxy; a loopback HTTP server started here stands in for the remote
 * service and computes its answers from the parameters it receives.
 */
public class Example {

	public static class Person {
		public String name;
		public Integer age;
	}

	/**
	 * The id "calc" must match the key passed to addServiceUrl below.
	 */
	@ServiceId(name = "calc")
	@RequestMapping("/calc")
	public static class CalcService {
		@RequestMapping(value = "/add", method = RequestMethod.GET)
		public int add(int a, int b) {
			return 0;
		}

		@RequestMapping("/greet")
		public Map<String, Object> greet(Person person) {
			return null;
		}
	}

	public static void main(String[] args) throws Exception {
		// Port 0 lets the system pick a free port, which is read back when the service URL is
		// built.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String form = "GET".equals(exchange.getRequestMethod()) ? exchange.getRequestURI().getRawQuery()
					: new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> params = new HashMap<>();
			// On a repeated name the later value overwrites the earlier one.
			for (NameValuePair pair : URLEncodedUtils.parse(form, StandardCharsets.UTF_8)) {
				params.put(pair.getName(), pair.getValue());
			}
			String answer;
			if (exchange.getRequestURI().getPath().endsWith("/add")) {
				// Parameters a=2 and b=3 give "5"; a missing parameter makes parseInt throw.
				answer = String.valueOf(Integer.parseInt(params.get("a")) + Integer.parseInt(params.get("b")));
			} else {
				JSONObject json = new JSONObject();
				json.put("greeting", "Hello, " + params.get("name"));
				// With name Alice and age 30 the reply holds greeting "Hello, Alice" and nextAge
				// 31.
				json.put("nextAge", Integer.parseInt(params.get("age")) + 1);
				answer = json.toJSONString();
			}
			byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
			// The length is the UTF-8 byte count, not the string length, since the header must
			// match the bytes written.
			exchange.sendResponseHeaders(200, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		try {
			WeServiceConfig.addServiceUrl("calc", "http://127.0.0.1:" + server.getAddress().getPort());
			CalcService calc = WeService.get(CalcService.class);
			System.out.println("add(2, 3) = " + calc.add(2, 3));
			Person person = new Person();
			person.name = "Alice";
			person.age = 30;
			System.out.println("greet(Alice, 30) = " + calc.greet(person));
		} finally {
			// A delay of zero stops the server without waiting for open exchanges.
			server.stop(0);
		}
	}
}
