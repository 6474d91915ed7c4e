/*
 * Runs every stored test case as one TestNG data-provider invocation, in parallel with the
 * configured thread count. Each invocation runs the before hooks, the test's steps and the after
 * hooks in order, passing one WebDriver through all three. runSteps interprets each "|action-->"
 * line: open, close, a named step group run recursively, or a keyword handed to stepProcess. A
 * ThreadLocal name links each invocation to its result, and the suite end prints counts per
 * status.
 */
package evdeLin;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.TreeSet;

import org.openqa.selenium.WebDriver;
import org.testng.ITest;
import org.testng.ITestContext;
import org.testng.ITestResult;
import org.testng.annotations.AfterMethod;
import org.testng.annotations.AfterSuite;
import org.testng.annotations.BeforeMethod;
import org.testng.annotations.BeforeSuite;
import org.testng.annotations.DataProvider;
import org.testng.annotations.Test;

public class TestBase extends StepBase implements ITest {

	// STEP PROCESS

	public void stepProcess(String line) {
		// Callers must pass a line containing "|" and "-->"; otherwise giveBetween returns null
		// here. Matching ignores case.
		switch (giveBetween(line, "|", "-->").toLowerCase()) {
		case "click":
			stepClick(line);
			return;
		case "type":
			stepType(line);
			return;
		case "sleep":
			stepSleep(line);
			return;
		}

		// Arguments are every ".{...}" segment in order. A line without any calls customMethod
		// with the action alone.
		if (giveAllBetween(line, ".{", "}") != null) {
			customMethod(giveBetween(line, "|", "-->").toLowerCase(), giveAllBetween(line, ".{", "}"));
		} else {
			customMethod(giveBetween(line, "|", "-->").toLowerCase());
		}
	}

	// TESTNG LOGIC
	@BeforeSuite
	public void setupSuite(ITestContext context) {
		context.getCurrentXmlTest().getSuite().setDataProviderThreadCount(parallelCount);
		context.getCurrentXmlTest().getSuite().setPreserveOrder(false);
	}

	@DataProvider(name = "path", parallel = true)
	public Object[] pathLocations() {
		// Each testCaseMap key becomes one runTest call, and TestNG passes it as testData to
		// BeforeMethod.
		return testCaseMap.keySet().toArray();
	}

	@Test(dataProvider = "path")
	public void runTest(String path) {
		readTestCases(path);
	}

	/**
	 * Per thread, because invocations run in parallel and each must read back its own test name.
	 */
	private ThreadLocal<String> testName = new ThreadLocal<String>();

	@BeforeMethod(alwaysRun = true)
	public void BeforeMethod(Object[] testData) {
		if (testData.length > 0) {
			testName.set(testData[0].toString());
		}
	}

	@AfterMethod(alwaysRun = true)
	public synchronized void AfterMethod(ITestResult result) {
		if (getTestName() != null) {
			testResultMap.put(getTestName(), result.getStatus());
		}
	}

	@AfterSuite(alwaysRun = true)
	public void AfterSuite() {

		Collection<Integer> values = testResultMap.values();
		// The TreeSet gives each distinct status once. frequency then counts it: statuses
		// [SUCCESS, SUCCESS, FAILURE] print SUCCESS = 2 and FAILURE = 1. Other statuses are not
		// printed.
		TreeSet<Integer> copy = new TreeSet<>();
		copy.addAll(values);

		for (int status : copy) {
			switch (status) {
			case ITestResult.SUCCESS:
				System.out.println("SUCCESS = " + Collections.frequency(values, status));
				break;
			case ITestResult.FAILURE:
				System.out.println("FAILURE  = " + Collections.frequency(values, status));
				break;
			case ITestResult.SKIP:
				System.out.println("SKIP  = " + Collections.frequency(values, status));
				break;
			}
		}
	}

	public String getTestName() {
		return testName.get();
	}

	public WebDriver runSteps(WebDriver wdmdriver, String[] testObjLines) {

		for (String line : testObjLines) {
			if (giveBetween(line, "|", "-->") != null) {
				if (giveBetween(line, "|", "-->").equalsIgnoreCase("open")) {
					wdmdriver = stepOpen(line);
				} else if (giveBetween(line, "|", "-->").equalsIgnoreCase("close")) {
					// After quit the variable keeps the closed driver, and that driver is what
					// gets passed on.
					wdmdriver.quit();
					System.out.println("Closing Browser Instance - # " + getTestName() + " #");
				} else if (containsStep(giveBetween(line, "|", "-->"))) {
					// A group body is run with the same driver, and the driver it returns replaces
					// this one, so an open inside a group carries on afterwards.
					wdmdriver = runSteps(wdmdriver, stepGroupsMap.get(giveBetween(line, "|", "-->")).split("\n"));
				} else {
					stepProcess(line);
				}
			}
		}

		return wdmdriver;
	}

	public WebDriver beforeHooks() {

		// The driver starts as null, so a browser exists only once some hook or step runs "open".
		WebDriver wdmdriver = null;

		for (String hook : beforeTestList) {
			wdmdriver = runSteps(wdmdriver, hook.split("\n"));
		}
		return wdmdriver;
	}

	public WebDriver afterHooks(WebDriver wdmdriver) {

		for (String hook : afterTestList) {
			wdmdriver = runSteps(wdmdriver, hook.split("\n"));
		}
		return wdmdriver;
	}

	public void readTestCases(String path) {

		String[] testObjLines = testCaseMap.get(path).split("\n");
		WebDriver wdmdriver = beforeHooks();
		wdmdriver = runSteps(wdmdriver, testObjLines);
		// After hooks get the driver left by the test steps, so they can close that same browser.
		afterHooks(wdmdriver);
	}

	public void runTestCase(String testCaseName) {
		WebDriver wdmdriver = beforeHooks();

		try {
			// Reads the file directly from TestCaseDir rather than from testCaseMap, so tag
			// filtering and block splitting are skipped. A read failure is rethrown unchecked, and
			// the after hooks then do not run.
			File testCaseFile = new File(TestCaseDir + "/" + testCaseName);
			String filePath = testCaseFile.getAbsolutePath();
			String fileAsString = Files.readString(Path.of(filePath));
			String[] testObjLines = fileAsString.split("\n");

			wdmdriver = runSteps(wdmdriver, testObjLines);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		afterHooks(wdmdriver);
	}

	public boolean containsStep(String key) {
		return stepGroupsMap.containsKey(key);
	}

}
