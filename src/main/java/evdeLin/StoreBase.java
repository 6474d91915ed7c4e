/*
 * Loads a keyword-driven test project from text files under src/test/resources into in-memory
 * maps. The constructor runs prepareSetup, which reads Setup.kmdv for the page and test-case
 * folders, tag filter and thread count, and then fills the page, test-case, hook and step-group
 * maps in that order. The later stages read PageDir, TestCaseDir and tags, so setup parsing has to
 * come first. A missing setup, hooks or step-group file is created, with defaults for setup and
 * empty otherwise, so the next run finds it.
 */
package evdeLin;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeMap;

import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;

public class StoreBase {

	protected String ResourceLoc = "src/test/resources/";
	protected String SetupFileLoc = ResourceLoc + "Setup.kmdv";
	protected int parallelCount = 2;
	protected String PageDir;
	protected String TestCaseDir;
	protected List<String> tags;

	/**
	 * Raw page file text keyed by absolute path; storePage parses it into variables and locators,
	 * whose keys are "PageName.entry".
	 */
	protected TreeMap<String, String> pagesMap = new TreeMap<String, String>();
	protected TreeMap<String, String> variables = new TreeMap<String, String>();
	protected TreeMap<String, By> locators = new TreeMap<String, By>();

	/**
	 * Test steps keyed by generated test name; the keys become the TestNG data provider values.
	 */
	protected TreeMap<String, String> testCaseMap = new TreeMap<String, String>();
	protected TreeMap<String, Integer> testResultMap = new TreeMap<String, Integer>();

	protected ArrayList<String> beforeTestList = new ArrayList<String>();
	protected ArrayList<String> afterTestList = new ArrayList<String>();

	protected TreeMap<String, String> stepGroupsMap = new TreeMap<String, String>();

	public StoreBase() {
		prepareSetup(SetupFileLoc);
	}

	public String getTestCase(String testCaseName) {
		return new File(TestCaseDir + "/" + testCaseName).getAbsolutePath();
	}

	public void prepareSetup(String SetupFileLoc) {
		try {
			File SetupFile = new File(SetupFileLoc);
			// Splitting on "\n" leaves a trailing "\r" on Windows line endings, but giveBetween
			// only takes text inside "={" and "}", so that value is unaffected.
			String[] fileAsString = Files.readString(Path.of(SetupFile.getAbsolutePath())).split("\n");
			storeSetup(fileAsString);
		} catch (IOException e) {
			// On a read failure a default setup is written and read back, so the fields still get
			// values.
			try {
				FileWriter write = new FileWriter(SetupFileLoc);
				write.write("PageDir ={Pages}");
				write.write("\n");
				write.write("TestCaseDir ={TestCases}");
				write.write("\n");
				write.write("Parallel ={2}");
				write.write("\n");
				write.write("Tags ={}");
				write.close();

				File SetupFile = new File(SetupFileLoc);
				String[] fileAsString = Files.readString(Path.of(SetupFile.getAbsolutePath())).split("\n");
				storeSetup(fileAsString);
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}

		// Missing folders are created so that listFiles returns an empty array rather than
		// scanning nothing.
		File pageFolder = new File(PageDir + "/");
		if (!pageFolder.isDirectory()) {
			pageFolder.mkdir();
		}
		preparePage(pageFolder);

		File testFolder = new File(TestCaseDir + "/");
		if (!testFolder.isDirectory()) {
			testFolder.mkdir();
		}
		storeTestCases(testFolder);

		storeHooks();

		storeStepGroups();
	}

	/**
	 * Branch order matters: a line containing "page" is always taken as PageDir, even if it also
	 * mentions a tag. For "Tags ={}", splitting "" gives [""], so tags.get(0) is empty, and the
	 * other methods read that as "no tag filter". Parallel is parsed only when its braces are
	 * non-empty, so "Parallel ={}" keeps the default of 2.
	 */
	public void storeSetup(String[] fileAsString) {
		for (String line : fileAsString) {

			if (line.toLowerCase().contains("page")) {
				PageDir = ResourceLoc + giveBetween(line, "={", "}");
			} else if (line.toLowerCase().contains("testcase")) {
				TestCaseDir = ResourceLoc + giveBetween(line, "={", "}");
			} else if (line.toLowerCase().contains("tag")) {
				tags = Arrays.asList(giveBetween(line, "={", "}").split(","));
			} else if (line.toLowerCase().contains("parallel") && !giveBetween(line, "={", "}").isEmpty()) {
				parallelCount = Integer.parseInt(giveBetween(line, "={", "}"));
			}
		}

	}

	/**
	 * Walks the folder recursively and keeps .kmdv files whose path lacks "hooks" and which hold
	 * at least one "|...-->" step. storePage runs at the end of every call, nested ones included,
	 * and re-parsing the same text puts the same keys and values again.
	 */
	public void preparePage(File pageFolder) {
		File[] listOfFiles = pageFolder.listFiles();
		for (File file : listOfFiles) {
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".kmdv")
						&& !file.getAbsolutePath().toLowerCase().contains("hooks")) {
					try {
						String filePath = file.getAbsolutePath();
						String fileAsString = Files.readString(Path.of(filePath));
						if (giveBetween(fileAsString, "|", "-->") != null) {
							pagesMap.put(filePath, fileAsString);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (file.isDirectory()) {
				preparePage(file);
			}

		}
		storePage();
	}

	public void storePage() {
		for (String pageLoc : pagesMap.keySet()) {
			// The page name is the last path segment up to its first dot, so
			// ".../Pages/Login.page.kmdv" gives "Login".
			String pageName = pageLoc.replace("\\", "/").split("/")[pageLoc.replace("\\", "/")
					.split("/").length - 1].split("\\.")[0];
			String[] pageObjLines = pagesMap.get(pageLoc).split("\n");

			for (String line : pageObjLines) {
				// A locator line has the form "|Find-->${element}:{type}#{value}". It is stored
				// only when all three markers appear.
				if (line.contains("|Find-->") || line.contains("|FindAll-->")) {
					if (line.contains("${") && line.contains(":{") && line.contains("#{")) {

						variables.put(pageName + "." + giveBetween(line, ":{", "}"), giveBetween(line, "|", "-->"));

						// The type is matched without regard to case, so "XPath" selects By.xpath.
						// An unknown type is printed, and no locator is stored for it.
						switch (giveBetween(line, ":{", "}").toLowerCase()) {
						case "id":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.id(giveBetween(line, "#{", "}")));
							break;
						case "xpath":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.xpath(giveBetween(line, "#{", "}")));
							break;
						case "name":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.name(giveBetween(line, "#{", "}")));
							break;
						case "css":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.cssSelector(giveBetween(line, "#{", "}")));
							break;
						case "classname":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.className(giveBetween(line, "#{", "}")));
							break;
						case "linktext":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.linkText(giveBetween(line, "#{", "}")));
							break;
						case "partiallinktext":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.partialLinkText(giveBetween(line, "#{", "}")));
							break;
						case "tagname":
							locators.put(pageName + "." + giveBetween(line, "${", "}"),
									By.tagName(giveBetween(line, "#{", "}")));
							break;
						default:
							System.out.println(giveBetween(line, ":{", "}") + " is not Valid Locator");
							break;
						}
					}
				}
				// A variable line "|Variable-->${name}#{value}" maps "Page.name" to value.
				if (line.contains("|Variable-->")) {
					if (line.contains("${") && line.contains("#{")) {
						variables.put(pageName + "." + giveBetween(line, "${", "}"), giveBetween(line, "#{", "}"));
					}
				}
			}
		}
	}

	/**
	 * The same recursive scan and hooks filter as preparePage. Each file is handed to
	 * prepareTestCases, and a read failure is printed without stopping the scan.
	 */
	public void storeTestCases(File testFolder) {
		File[] listOfFiles = testFolder.listFiles();
		for (File file : listOfFiles) {
			if (file.isFile()) {
				if (file.getAbsolutePath().contains(".kmdv")
						&& !file.getAbsolutePath().toLowerCase().contains("hooks")) {
					try {
						String filePath = file.getAbsolutePath();
						String fileAsString = Files.readString(Path.of(filePath));
						prepareTestCases(filePath, fileAsString);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} else if (file.isDirectory()) {
				storeTestCases(file);
			}

		}
	}

	/**
	 * A file with "-TestCase::name-" ... "-TestEnd-" blocks gives one entry per block, keyed "name_"
	 * plus the test name. Names end at the next "-". Any other file becomes a single entry.
	 */
	public void prepareTestCases(String filePath, String fileAsString) {
		// Both markers must be present for the file to be split into blocks. Otherwise the whole
		// file is one test.
		if (fileAsString.contains("-TestCase::") && fileAsString.contains("-TestEnd-")) {
			for (String testName : StringUtils.substringsBetween(fileAsString, "-TestCase::", "-")) {
				// Every block whose header has this exact name is visited. With the same name
				// twice in one file, the later block overwrites the earlier one in testCaseMap.
				for (String testSteps : StringUtils.substringsBetween(fileAsString, "-TestCase::" + testName + "-", "-TestEnd-")) {
					// A block is kept only if it has a "|...-->" step. When a tag filter is set,
					// it must also carry a matching @Tags.
					if (giveBetween(testSteps, "|", "-->") != null) {
						if (!tags.get(0).isEmpty()) {
							if (hasTag(testSteps) == true) {
								testCaseMap.put(testName + "_" + modifyTestName(filePath), testSteps);
							}
						} else {
							testCaseMap.put(testName + "_" + modifyTestName(filePath), testSteps);

						}
					}
				}
			}
		} else {
			if (giveBetween(fileAsString, "|", "-->") != null) {

				if (!tags.get(0).isEmpty()) {
					if (hasTag(fileAsString) == true) {
						testCaseMap.put(modifyTestName(filePath), fileAsString);
					}
				} else {
					testCaseMap.put(modifyTestName(filePath), fileAsString);

				}
			}
		}
	}

	/**
	 * Reads ResourceLoc/Hooks.kmdv. It collects each before-test and after-test block, filtered by
	 * tags in the same way as test cases. The lists keep file order, which is the order runSteps
	 * executes them.
	 */
	public void storeHooks() {

		File file;
		try {
			file = new File(ResourceLoc + "Hooks.kmdv");
			String filePath = file.getAbsolutePath();
			String fileAsString = Files.readString(Path.of(filePath));
			if (fileAsString.contains("-Hooks::") && fileAsString.contains("TestEnd-") ) {

				// nullToEmpty turns "no such block" (a null array) into an empty loop.
				for (String hook : ArrayUtils.nullToEmpty(giveAllBetween(fileAsString, "-Hooks::BeforeTest-", "-BeforeTestEnd-"))) {
					if (!tags.get(0).isEmpty()) {
						if (hasTag(hook) == true) {
							beforeTestList.add(hook);
						}
					} else {
						beforeTestList.add(hook);
					}

				}

				for (String hook : ArrayUtils.nullToEmpty(giveAllBetween(fileAsString, "-Hooks::AfterTest-", "-AfterTestEnd-"))) {
					if (!tags.get(0).isEmpty()) {
						if (hasTag(hook) == true) {
							afterTestList.add(hook);
						}
					} else {
						afterTestList.add(hook);
					}
				}
			}
		} catch (IOException e) {
			// A missing hooks file is created empty; a later run then reads it and finds no hook
			// markers.
			try {
				FileWriter write = new FileWriter(ResourceLoc + "Hooks.kmdv");
				write.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
	}

	/**
	 * Reads ResourceLoc/GroupSteps.kmdv into stepGroupsMap, keyed by the exact group name. A
	 * repeated name keeps the last body found.
	 */
	public void storeStepGroups() {
		File file;
		try {
			file = new File(ResourceLoc + "GroupSteps.kmdv");
			String filePath = file.getAbsolutePath();
			String fileAsString = Files.readString(Path.of(filePath));
			if (fileAsString.contains("-Steps::") && fileAsString.contains("StepsEnd-") ) {
				// A group name runs to the next "-". Its body starts after that dash and ends at
				// "-StepsEnd-".
				for (String groupName : giveAllBetween(fileAsString, "-Steps::", "-")) {
					for (String groupSteps : giveAllBetween(fileAsString, "-Steps::" + groupName + "-", "-StepsEnd-")) {
						stepGroupsMap.put(groupName, groupSteps);
					}
				}
			}
		} catch (IOException e) {
			try {
				FileWriter write = new FileWriter(ResourceLoc + "GroupSteps.kmdv");
				write.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

		}
	}

	public boolean hasTag(String line) {
		if (line.contains("@Tags={")) {
			for (String tag : giveBetween(line, "@Tags={", "}").replace(" ", "").split(",")) {
				if (tags.contains(tag)) {
					return true;
				}
			}
			return false;
		}
		return false;
	}

	/**
	 * Builds a name from the path below TestCaseDir, with the extension dropped and segments
	 * reversed. ".../TestCases/web/login/Valid.kmdv" gives "web/login/Valid", then
	 * "web_login_Valid", then "Valid_login_web". Backslashes are made forward slashes first so
	 * Windows paths split the same way.
	 */
	public String modifyTestName(String filePath) {
		// split treats TestCaseDir + "/" as a regular expression, and the path must contain it for
		// splits[1] to exist.
		String[] splits = filePath.replace("\\", "/").split(TestCaseDir + "/");
		String testPath = splits[1].split("\\.")[0].replace("/", "_");
		String[] nameParts = testPath.split("_");
		String TName = nameParts[nameParts.length - 1];
		for (int i = nameParts.length - 2; i >= 0; i--) {
			TName = TName + "_" + nameParts[i];
		}
		return TName;
	}

	/**
	 * StringUtils returns null when either delimiter is absent. Callers use that null as "not a
	 * step line".
	 */
	public String giveBetween(String line, String before, String after) {
		return StringUtils.substringBetween(line, before, after);
	}

	public String[] giveAllBetween(String line, String before, String after) {
		return StringUtils.substringsBetween(line, before, after);
	}

	/**
	 * Joins the stored variable and locator as "variable:locator". A missing key shows up as the
	 * text "null" on its side.
	 */
	public String getElement(String elementName) {
		return variables.get(elementName) + ":" + locators.get(elementName);
	}

}
