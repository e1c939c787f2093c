package com.vellemex.miklead2go;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Base of the tests that talk to the event server: a small server on 127.0.0.1 answers each
 * path with the reply the test sets and records what the app sent; the "url" preference points
 * the app at it.
 */
public abstract class AppTest {
	static final String COOKIE = "ASPSESSIONIDTEST=s3ss10n";
	final Map<String, String> replies = new ConcurrentHashMap<>();
	/** One entry per request: "path query body cookie". */
	final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	final Application context = RuntimeEnvironment.getApplication();
	HttpServer server;

	@Before
	public void startServer() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String path = exchange.getRequestURI().getPath().substring(1);
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
			requests.add(path + " " + exchange.getRequestURI().getRawQuery() + " " + body + " "
					+ exchange.getRequestHeaders().getFirst("Cookie"));
			if ("ws_anmeldung.asp".equals(path)) {
				exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "; path=/");
			}
			byte[] reply = replies.getOrDefault(path, "").getBytes("windows-1252");
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		String[] cookie = COOKIE.split("=");
		prefs().edit().putString("url", "http://127.0.0.1:" + server.getAddress().getPort())
				.putString("location", "7").putString("personid", "99")
				.putString("cookieName", cookie[0]).putString("cookieValue", cookie[1])
				.putString("cookieDomain", "127.0.0.1").commit();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	SharedPreferences prefs() {
		return context.getSharedPreferences("userdetails", Context.MODE_PRIVATE);
	}

	/** Runs the main looper, while background tasks go on, until the condition holds. */
	static void waitFor(BooleanSupplier condition) {
		for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
		if (!condition.getAsBoolean()) {
			throw new AssertionError("timed out");
		}
	}

	/** Starts the main screen and lets its first fragment show. */
	static LauncherActivity startLauncher() {
		LauncherActivity launcher = Robolectric.setupActivity(LauncherActivity.class);
		shadowOf(Looper.getMainLooper()).idle();
		return launcher;
	}

	/** Waits for the next activity that the app starts. */
	Intent nextStarted() {
		waitFor(() -> shadowOf(context).peekNextStartedActivity() != null);
		return shadowOf(context).getNextStartedActivity();
	}

	/** A tag with the id {0x04, 0xA1, 0x3F}, as NFC's foreground dispatch delivers it. */
	static Intent tagIntent() {
		Tag tag = ReflectionHelpers.callStaticMethod(Tag.class, "createMockTag",
				ClassParameter.from(byte[].class, new byte[] {0x04, (byte) 0xA1, 0x3F}),
				ClassParameter.from(int[].class, new int[0]),
				ClassParameter.from(Bundle[].class, new Bundle[0]),
				ClassParameter.from(long.class, 0L));
		return new Intent(NfcAdapter.ACTION_TECH_DISCOVERED).putExtra(NfcAdapter.EXTRA_TAG, tag);
	}

	/** Taps a row of the list, with the row view that its adapter makes. */
	static View clickRow(ListView list, int position) {
		View row = list.getAdapter().getView(position, null, list);
		list.performItemClick(row, position, position);
		return row;
	}

	/** Waits for a toast and gives its text. */
	static String toast() {
		waitFor(() -> ShadowToast.getLatestToast() != null);
		return ShadowToast.getTextOfLatestToast();
	}
}
