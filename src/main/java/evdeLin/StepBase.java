package evdeLin;

import org.openqa.selenium.WebDriver;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

/**
 * The built-in steps. The browser is kept per thread, because parallel data-provider invocations
 * run on different threads: stepOpen sets it and the other steps use it.
 */
public class StepBase extends StoreBase {

	private ThreadLocal<WebDriver> driver = new ThreadLocal<WebDriver>();

	/**
	 * "|Open--> #{Login.home} .{--headless=new}" starts Chrome with each .{...} value as an argument
	 * and goes to the #{...} address.
	 */
	public WebDriver stepOpen(String line) {
		ChromeOptions options = new ChromeOptions();
		if (giveAllBetween(line, ".{", "}") != null) {
			options.addArguments(giveAllBetween(line, ".{", "}"));
		}
		driver.set(new ChromeDriver(options));
		driver.get().get(giveValue(line));
		return driver.get();
	}

	// "|Click--> ${Login.go}" clicks the locator stored as "Login.go".
	public void stepClick(String line) {
		driver.get().findElement(locators.get(giveBetween(line, "${", "}"))).click();
	}

	public void stepType(String line) {
		driver.get().findElement(locators.get(giveBetween(line, "${", "}"))).sendKeys(giveValue(line));
	}

	public void stepSleep(String line) {
		try {
			Thread.sleep(Long.parseLong(giveBetween(line, "#{", "}")));
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Steps that are not built in come here. A subclass of TestBase overrides it with its own steps.
	 */
	public void customMethod(String method, String... args) {
		System.out.println(method + " is not Valid Step");
	}

	// A #{...} value that names a page variable, such as "Login.user", stands for its value.
	private String giveValue(String line) {
		String value = giveBetween(line, "#{", "}");
		return variables.getOrDefault(value, value);
	}

}
