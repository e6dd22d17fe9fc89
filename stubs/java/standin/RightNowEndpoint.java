package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * Stand-in for the outside incident-tracking server's HTTP endpoint (the tenants.rnEndPoint the
 * com.rightnow.update.RightNow stand-in calls): a plain HTTP server on localhost that answers 200 to
 * every request and prints it as one line: method, path, the basic-auth user:password, body.
 * Run: java -cp ... standin.RightNowEndpoint <port>
 */
public class RightNowEndpoint
{
	/** The printed lines, for a caller that started it in-process. */
	public final LinkedBlockingQueue<String> received = new LinkedBlockingQueue<>();
	private final HttpServer server;

	private RightNowEndpoint(int port) throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", exchange -> {
			String auth = exchange.getRequestHeaders().getFirst("Authorization");
			if (auth != null && auth.startsWith("Basic "))
				auth = new String(Base64.getDecoder().decode(auth.substring(6)), StandardCharsets.UTF_8);
			try (InputStream in = exchange.getRequestBody())
			{
				String line = exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + auth + " "
						+ new String(in.readAllBytes(), StandardCharsets.UTF_8);
				System.out.println("RightNow endpoint: " + line);
				received.add(line);
			}
			exchange.sendResponseHeaders(200, -1);
			exchange.close();
		});
		server.start();
	}

	public static RightNowEndpoint start(int port) throws IOException
	{
		return new RightNowEndpoint(port);
	}

	public void stop()
	{
		server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		start(Integer.parseInt(args[0]));
	}
}
