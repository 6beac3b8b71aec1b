/*
 * Serves a generated PNG from a loopback HttpServer and lets ImagePagerAdapter load it into the
 * ImageView that instantiateItem returns. Only paths ending in /ad1.png get the picture; any other
 * path gets a 404. The first test waits for the 7x5 picture on page 0. It then waits for the 404
 * to be logged under the "lybus" tag and checks that page 1 still shows the placeholder's size.
 * The second test checks that the infinite loop reports Integer.MAX_VALUE pages, or 0 when there
 * is nothing to show, and that position 2 wraps back to the first picture.
 */
package com.talrivex.lybus.adapter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewPager;
import android.util.Pair;
import android.view.View;
import android.widget.ImageView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.talrivex.lybus.R;
import com.talrivex.lybus.TestUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

/** The ad pager shows each page's picture from the image cache, fetched from a loopback server. */
@RunWith(RobolectricTestRunner.class)
public class ImagePagerAdapterTest {

	private HttpServer server;
	private String base;

	@Before
	public void setUp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		// An odd 7x5 size that is easy to tell apart from the placeholder drawable.
		ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
		final byte[] body = png.toByteArray();
		// Port 0 lets the system pick a free port, which is read back below; backlog 0 keeps the
		// default.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange ex) throws IOException {
				boolean found = ex.getRequestURI().getPath().endsWith("/ad1.png");
				// A length of -1 sends the 404 with no body.
				ex.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
				if (found) {
					ex.getResponseBody().write(body);
				}
				// Closing the exchange ends the response so the client's read completes.
				ex.close();
			}
		});
		server.start();
		// The nanoTime segment makes each test's URLs unique, so a picture cached under an earlier
		// URL cannot answer in place of the server.
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/" + System.nanoTime() + "/";
	}

	@After
	public void tearDown() {
		// Stops at once, without waiting for open exchanges.
		server.stop(0);
	}

	@Test
	public void pagesShowTheirPicturesOrThePlaceholder() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ImagePagerAdapter adapter = new ImagePagerAdapter(context, Arrays.asList(
				new Pair<String, String>("公交出行", base + "ad1.png"), new Pair<String, String>("1路沿线", base + "ad2.png")));
		ViewPager pager = new ViewPager(context);
		assertEquals(2, adapter.getCount());
		final ImageView first = (ImageView) adapter.instantiateItem(pager, 0);
		ImageView second = (ImageView) adapter.instantiateItem(pager, 1);
		assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// The drawable starts as the placeholder, so the wait ends only when the real
				// picture's width shows up.
				return first.getDrawable().getIntrinsicWidth() == 7;
			}
		}));
		assertEquals(5, first.getDrawable().getIntrinsicHeight());
		assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				// Waits for the failed fetch to be logged before looking at page 1, so its load is
				// known to be over.
				return ShadowLog.getLogsForTag("lybus").toString().contains("404");
			}
		}));
		Drawable placeholder = context.getResources().getDrawable(R.drawable.list_thumbnail_loading_ss);
		// Sizes are compared rather than instances, since the drawable set on the view need not be
		// the same object.
		assertEquals(placeholder.getIntrinsicWidth(), second.getDrawable().getIntrinsicWidth());
		assertEquals(placeholder.getIntrinsicHeight(), second.getDrawable().getIntrinsicHeight());
	}

	@Test
	public void infiniteLoopWrapsPositions() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		ImagePagerAdapter adapter = new ImagePagerAdapter(context, Arrays.asList(
				new Pair<String, String>("公交出行", base + "ad1.png"), new Pair<String, String>("1路沿线", base + "ad2.png")))
				.setInfiniteLoop(true);
		assertEquals(Integer.MAX_VALUE, adapter.getCount());
		// With nothing to show, looping must not report Integer.MAX_VALUE pages.
		assertEquals(0, new ImagePagerAdapter(context, new ArrayList<Pair<String, String>>()).setInfiniteLoop(true).getCount());
		ViewPager pager = new ViewPager(context);
		// With two pictures, position 2 maps to 2 % 2 = 0, the ad1.png page, which is why it loads
		// the 7-pixel-wide picture.
		final View third = (View) adapter.instantiateItem(pager, 2); // the first picture again
		assertTrue(TestUtil.waitFor(new Callable<Boolean>() {
			@Override
			public Boolean call() {
				return ((ImageView) third).getDrawable().getIntrinsicWidth() == 7;
			}
		}));
	}
}
