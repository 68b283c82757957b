package com.lordetor.android.server.ggdhttp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.simpleframework.transport.connect.SocketConnection;
import org.simpleframework.util.thread.Scheduler;

/* The places API and the database set-up as StartServer joins them, HttpServer on a free port; the H2 file goes to target/ (pom: h2.baseDir). */
public class PlacesTest {
	static DBManager db;
	/**
	 * Two threads run the HTTP tasks. They are stopped after the class.
	 */
	static Scheduler queue = new Scheduler(2);
	static SocketConnection connection;
	static String base;
	@Rule
	public Timeout timeout = Timeout.seconds(20);

	@BeforeClass
	public static void start() throws Exception {
		db = new DBManager(SqlConfig.getSqlMapInstance());
		// Starts from dropped and freshly seeded tables, whatever an earlier run left.
		db.initDatabase(true);
		connection = new SocketConnection(new HttpServer(queue));
		base = "http://127.0.0.1:" + ((InetSocketAddress) connection.connect(new InetSocketAddress("127.0.0.1", 0))).getPort() + "/";
	}

	@AfterClass
	public static void stop() throws Exception {
		connection.close();
		queue.stop();
	}

	static String get(String query) throws Exception {
		try (InputStream in = new URL(base + query).openStream()) {
			return new String(in.readAllBytes(), UTF_8).trim();
		}
	}

	/**
	 * Counts the lines of gg_db.txt containing part, which gives the row counts the seed should
	 * produce.
	 */
	static long lines(String part) throws Exception {
		return Files.lines(Paths.get("gg_db.txt"), UTF_8).filter(l -> l.contains(part)).count();
	}

	void assertSeeded() throws Exception {
		// isExistTable gives row counts: 8 categories, and one data row per insert line.
		assertEquals(8, db.isExistTable("TB_MAIN"));
		assertEquals(lines("insert"), db.isExistTable("TB_DATA"));
	}

	@Test
	public void mainListsCategoriesAndDataListsThePlacesOfOne() throws Exception {
		String[] main = get("?type=main").split("@");
		assertEquals(8, main.length);
		assertEquals("1|산책로|산책하기 좋은 곳", main[0]);
		String[] places = get("?type=DATA&id=1").split("@");
		// Category 1 has as many places as there are seed lines with values('1'.
		assertEquals(lines("values('1'"), places.length);
		// Each place has five fields: name, lat, lon, phone and content.
		for (String place : places) assertEquals(5, place.split("\\|").length);
	}

	@Test
	public void wrongRequestsGetErrorReplies() throws Exception {
		assertEquals("false?No ID", get("?type=data"));
		assertEquals("false?Invalid Request.", get(""));
		assertEquals("false?Invalid Request.", get("?type=other"));
	}

	@Test
	public void aFailingQueryAnswersAServerError() throws Exception {
		db.dropTables();
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(base + "?type=main").openConnection();
			// If no reply comes, the test fails within 5 s.
			c.setReadTimeout(5000);
			assertEquals(500, c.getResponseCode());
		} finally {
			// Recreates and seeds the tables for the other tests.
			db.initDatabase(false);
		}
	}

	@Test
	public void startCreatesMissingTablesAndSeedsOnlyOnce() throws Exception {
		db.dropTables();
		assertEquals(-1, db.isExistTable("TB_DATA"));
		db.initDatabase(false);
		assertSeeded();
		db.initDatabase(false);
		assertSeeded();
	}

	@Test
	public void emptyTablesAreSeededAgainAndReInitStartsAfresh() throws Exception {
		db.clearTables();
		assertEquals(0, db.isExistTable("TB_MAIN") + db.isExistTable("TB_DATA"));
		db.initDatabase(false);
		assertSeeded();
		// An extra row beyond the seed. The re-init must drop it and leave only the seeded counts.
		SqlConfig.getSqlMapInstance().insert("GG.insertData", "insert into tb_data values('9', 'x', '0', '0', '0', 'x')");
		db.initDatabase(true);
		assertSeeded();
	}
}
