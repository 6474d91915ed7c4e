/*
 * Tests for how StoreBase loads a project: building one loads the example project's pages,
 * locators, variables, test cases, hooks and step groups, and the other tests feed single parts
 * through storeSetup, storePage, prepareTestCases, storeHooks and storeStepGroups. Each test
 * builds its own StoreBase and clears the collections it checks, because the constructor has
 * already filled them from the example project. The hook and step-group tests write temporary
 * files and point ResourceLoc at that folder, so the project files are left alone.
 */
package evdeLin;

import static org.testng.Assert.assertEquals;
import static org.testng.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.openqa.selenium.By;
import org.testng.annotations.Test;

public class StoreBaseTest {

	@Test
	public void loadsTheExampleProject() {
		StoreBase store = new StoreBase();

		assertEquals(store.pagesMap.size(), 1);
		assertTrue(store.pagesMap.firstKey().replace("\\", "/").endsWith("/Pages/Login.kmdv"));
		assertEquals(store.locators, Map.of("Login.user", By.id("user"), "Login.pass", By.name("pass"),
				"Login.go", By.xpath("//button[text()='Go']")));
		assertEquals(store.variables.get("Login.username"), "alice");
		assertTrue(store.variables.get("Login.home").startsWith("data:text/html,"));
		assertEquals(store.testCaseMap.keySet(), Set.of("GroupAndClick_Login", "TypeAndClick_Login", "single"));
		assertEquals(store.beforeTestList.size(), 1);
		assertTrue(store.beforeTestList.get(0).contains("|Open--> #{Login.home}"));
		assertEquals(store.afterTestList.size(), 1);
		assertTrue(store.afterTestList.get(0).contains("|Close-->"));
		assertEquals(store.stepGroupsMap.keySet(), Set.of("FillLogin"));
	}

	@Test
	public void setupValues() {
		StoreBase store = new StoreBase();
		// An empty Parallel value is expected to leave parallelCount at 2.
		store.storeSetup(new String[] { "Parallel ={}" });
		assertEquals(store.parallelCount, 2);

		// Directory values are expected to gain the "src/test/resources/" prefix, and Tags to
		// split on commas into a list.
		store.storeSetup(new String[] { "PageDir ={P}", "TestCaseDir ={T}", "Parallel ={5}", "Tags ={smoke,reg}" });
		assertEquals(store.PageDir, "src/test/resources/P");
		assertEquals(store.TestCaseDir, "src/test/resources/T");
		assertEquals(store.parallelCount, 5);
		assertEquals(store.tags, List.of("smoke", "reg"));
	}

	@Test
	public void pageLocatorsAndVariables() {
		StoreBase store = new StoreBase();
		// Cleared so that only the Shop page's entries are compared below.
		store.locators.clear();
		store.pagesMap.clear();
		// The key is a path, but the expected locator keys use only the file name without ".kmdv"
		// ("Shop"), joined to the ${...} name by a dot.
		store.pagesMap.put("/x/y/Shop.kmdv", String.join("\n", "|Find--> ${a} :{id} #{i}",
				"|Find--> ${b} :{XPath} #{//p}", "|Find--> ${c} :{name} #{n}", "|Find--> ${d} :{css} #{.c}",
				"|FindAll--> ${e} :{classname} #{k}", "|Find--> ${f} :{linktext} #{L}",
				"|Find--> ${g} :{partiallinktext} #{P}", "|Find--> ${h} :{tagname} #{p}",
				"|Find--> ${x} :{bogus} #{q}", "|Find--> ${y} :{id}", "|Variable--> ${v} #{val}"));
		store.storePage();

		// The lines ${x}, with an unknown strategy, and ${y}, with no #{...}, are expected to
		// produce no locator, and strategy names match without regard to case ("XPath", "css").
		assertEquals(store.locators,
				Map.of("Shop.a", By.id("i"), "Shop.b", By.xpath("//p"), "Shop.c", By.name("n"), "Shop.d",
						By.cssSelector(".c"), "Shop.e", By.className("k"), "Shop.f", By.linkText("L"), "Shop.g",
						By.partialLinkText("P"), "Shop.h", By.tagName("p")));
		assertEquals(store.variables.get("Shop.v"), "val");
		assertEquals(store.variables.get("Shop.classname"), "FindAll");
		// getElement is expected to give "variable:locator", with a missing half shown as "null".
		assertEquals(store.getElement("Shop.a"), "null:" + By.id("i"));
		assertEquals(store.getElement("Shop.v"), "val:null");
	}

	@Test
	public void testCaseKeysAndTags() throws Exception {
		StoreBase store = new StoreBase();
		store.testCaseMap.clear();
		String file = new File(store.TestCaseDir + "/f.kmdv").getAbsolutePath();
		String blocks = "-TestCase::Tagged-\n@Tags={other, smoke}\n|Sleep--> #{1}\n-TestEnd-\n"
				+ "-TestCase::Plain-\n|Sleep--> #{1}\n-TestEnd-\n";
		// Blocks are keyed "Name_file", so "-TestCase::Tagged-" in f.kmdv gives "Tagged_f". A file
		// with no blocks at a/b.kmdv gives "b_a", the file name followed by its folder.
		store.prepareTestCases(file, blocks);
		store.prepareTestCases(new File(store.TestCaseDir + "/a/b.kmdv").getAbsolutePath(), "|Sleep--> #{1}");
		assertEquals(store.testCaseMap.keySet(), Set.of("Tagged_f", "Plain_f", "b_a"));

		store.testCaseMap.clear();
		// With tags set, only cases whose @Tags share a tag are kept, so Plain_f and g, which have
		// no tags, are dropped. A blockless top-level file keeps just its file name, "h".
		store.tags = Arrays.asList("smoke");
		store.prepareTestCases(file, blocks);
		store.prepareTestCases(new File(store.TestCaseDir + "/g.kmdv").getAbsolutePath(), "|Sleep--> #{1}");
		store.prepareTestCases(new File(store.TestCaseDir + "/h.kmdv").getAbsolutePath(),
				"@Tags={smoke}\n|Sleep--> #{1}");
		assertEquals(store.testCaseMap.keySet(), Set.of("Tagged_f", "h"));

		Path dir = Files.createTempDirectory("hooks");
		Files.writeString(dir.resolve("Hooks.kmdv"),
				"-Hooks::BeforeTest-\n@Tags={smoke}\n|Sleep--> #{1}\n-BeforeTestEnd-\n"
						+ "-Hooks::BeforeTest-\n|Sleep--> #{2}\n-BeforeTestEnd-\n"
						+ "-Hooks::AfterTest-\n|Close-->\n-AfterTestEnd-\n");
		// storeHooks reads Hooks.kmdv from ResourceLoc, given here as the folder plus a trailing
		// slash.
		store.ResourceLoc = dir + "/";
		store.beforeTestList.clear();
		store.afterTestList.clear();
		store.storeHooks();
		// Only the smoke-tagged BeforeTest hook survives the tag filter, and the untagged
		// AfterTest hook is dropped as well.
		assertEquals(store.beforeTestList.size(), 1);
		assertTrue(store.beforeTestList.get(0).contains("#{1}"));
		assertEquals(store.afterTestList.size(), 0);

		Files.writeString(dir.resolve("Hooks.kmdv"), "-Hooks::AfterTest-\n@Tags={smoke}\n|Close-->\n-AfterTestEnd-\n");
		store.storeHooks();
		assertEquals(store.afterTestList.size(), 1);
	}

	@Test
	public void stepGroupsWhoseNamesShareAPrefix() throws Exception {
		StoreBase store = new StoreBase();
		Path dir = Files.createTempDirectory("groups");
		// "Fill" is a prefix of "FillLogin", and each name must still map to its own body.
		Files.writeString(dir.resolve("GroupSteps.kmdv"),
				"-Steps::Fill-\n|Sleep--> #{1}\n-StepsEnd-\n-Steps::FillLogin-\n|Sleep--> #{2}\n-StepsEnd-\n");
		store.ResourceLoc = dir + "/";
		store.storeStepGroups();
		assertTrue(store.stepGroupsMap.get("Fill").contains("#{1}"));
		assertTrue(store.stepGroupsMap.get("FillLogin").contains("#{2}"));
	}

}
