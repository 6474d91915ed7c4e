/*
 * Runs steps in a real headless Chrome through Runner, a TestBase subclass that records the
 * browsers it opens, the lines passed to stepProcess and the custom steps it receives. Each test
 * gets a fresh Runner, and every browser it recorded is quit afterwards, even when the test fails.
 * The tests cover runSteps, whole cases with their hooks, how failures surface, and the result
 * counters under concurrent use.
 */
package evdeLin;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertNull;
import static org.testng.Assert.assertThrows;
import static org.testng.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.remote.RemoteWebDriver;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.Test;

public class TestBaseTest {

	/**
	 * Each .{...} becomes a separate Chrome argument, and Login.home is a page variable holding
	 * the start address.
	 */
	static final String OPEN = "|Open--> #{Login.home} .{--headless=new} .{--no-sandbox}";

	/** A project's own subclass: adds custom steps, and records the browsers it opens. */
	static class Runner extends TestBase {
		List<WebDriver> opened = new ArrayList<WebDriver>();
		List<String> steps = new ArrayList<String>();
		List<String> custom = new ArrayList<String>();

		@Override
		public WebDriver stepOpen(String line) {
			// Recorded so that quitBrowsers can quit it even if the test fails before a Close
			// step.
			WebDriver driver = super.stepOpen(line);
			opened.add(driver);
			return driver;
		}

		@Override
		public void stepProcess(String line) {
			// Recorded before delegating, so a line appears even when its step throws.
			steps.add(line);
			super.stepProcess(line);
		}

		@Override
		public void customMethod(String method, String... args) {
			// Replaces the printed "not Valid Step" message. The expected "remember[a, b]" shows
			// the step name arriving in lower case and the .{...} values arriving as args.
			custom.add(method + Arrays.toString(args));
		}
	}

	private Runner runner;

	@BeforeMethod
	public void newRunner() {
		runner = new Runner();
	}

	@AfterMethod(alwaysRun = true)
	public void quitBrowsers() {
		for (WebDriver driver : runner.opened) {
			driver.quit();
		}
	}

	private boolean isQuit(WebDriver driver) {
		// RemoteWebDriver clears its session id on quit, so a null id means the browser was
		// closed.
		return ((RemoteWebDriver) driver).getSessionId() == null;
	}

	@Test
	public void runsStepsInChromium() {
		// A null driver is allowed because the Open step supplies one, and "|FillLogin-->" runs
		// the step group of that name.
		WebDriver driver = runner.runSteps(null, new String[] { OPEN, "|FillLogin-->",
				"|Type--> ${Login.user} #{bob}", "|Click--> ${Login.go}", "|Remember--> .{a} .{b}", "|Ping-->" });
		assertEquals(driver.getTitle(), "alicebob");
		assertEquals(driver.findElement(By.name("pass")).getDomProperty("value"), "secret");
		assertEquals(runner.custom, List.of("remember[a, b]", "ping[]"));

		long start = System.currentTimeMillis();
		// Sleep waits the #{...} value in milliseconds, so at least 300 ms must pass.
		runner.runSteps(driver, new String[] { "|Sleep--> #{300}" });
		assertTrue(System.currentTimeMillis() - start >= 300);

		assertEquals(runner.runSteps(driver, new String[] { "|Close-->" }), driver);
		assertTrue(isQuit(driver));
	}

	@Test
	public void theStartRunsHooksAndTheCase() {
		runner.runTest("TypeAndClick_Login");
		// Only the case's second through fifth lines reach stepProcess, so the hooks' Open and
		// Close lines take another path.
		assertEquals(runner.steps, Arrays.asList(runner.testCaseMap.get("TypeAndClick_Login").split("\n")).subList(1, 5));
		assertEquals(runner.opened.size(), 1);
		assertTrue(isQuit(runner.opened.get(0)));
	}

	@Test
	public void afterHooksCloseTheBrowserACaseOpens() throws Exception {
		String ownBrowser = OPEN + "\n|Click--> ${Login.go}\n";
		runner.testCaseMap.put("Own", ownBrowser);
		runner.readTestCases("Own");
		// One browser comes from the BeforeTest hook and one from the case, and the AfterTest hook
		// is expected to quit the newer one.
		assertEquals(runner.opened.size(), 2);
		assertTrue(isQuit(runner.opened.get(1)));

		Path dir = Files.createTempDirectory("cases");
		Files.writeString(dir.resolve("own.kmdv"), ownBrowser);
		runner.TestCaseDir = dir.toString();
		// runTestCase reads the case from a file under TestCaseDir and opens two more browsers,
		// for four in all.
		runner.runTestCase("own.kmdv");
		assertEquals(runner.opened.size(), 4);
		assertTrue(isQuit(runner.opened.get(3)));
	}

	@Test
	public void aFailingStepFailsTheCase() {
		runner.testCaseMap.put("Broken", "|Click--> ${Nowhere.button}");
		// Failures propagate instead of being swallowed: an unknown locator key and a missing case
		// file each throw.
		assertThrows(IllegalArgumentException.class, () -> runner.readTestCases("Broken"));
		assertThrows(UncheckedIOException.class, () -> runner.runTestCase("missing.kmdv"));
	}

	@Test
	public void afterSuitePrintsTheCounts() throws Exception {
		// Cases end on several threads at once, as under the parallel data provider.
		ExecutorService threads = Executors.newFixedThreadPool(4);
		for (int each = 1; each <= 4; each++) {
			int thread = each;
			// Threads 1 and 2 record SUCCESS and FAILURE, threads 3 and 4 SKIP.
			ITestResult result = (ITestResult) Proxy.newProxyInstance(getClass().getClassLoader(),
					new Class<?>[] { ITestResult.class }, (proxy, method, args) -> Math.min(thread, 3));
			threads.execute(() -> {
				for (int i = 0; i < 10000; i++) {
					// Each call names a different case, so no two threads share an entry.
					runner.BeforeMethod(new Object[] { "case" + i + "." + thread });
					runner.AfterMethod(result);
				}
			});
		}
		threads.shutdown();
		assertTrue(threads.awaitTermination(1, TimeUnit.MINUTES));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture the summary and is restored in the finally block for
		// later tests.
		System.setOut(new PrintStream(printed));
		try {
			runner.AfterSuite();
		} finally {
			System.setOut(out);
		}
		// The exact lines, spacing included, must match, and the totals show that none of the
		// 40000 concurrent updates was lost.
		assertEquals(printed.toString().split("\\R"), new String[] { "SUCCESS = 10000", "FAILURE  = 10000", "SKIP  = 20000" });
	}

}
