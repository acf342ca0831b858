/*
 * Drives a browser through Selenium WebDriver for Gant scripts: finds elements by id, text,
 * selector, tag, class or attribute (optionally waiting until visible, clickable or present),
 * clicks them, takes screenshots, handles alerts and switches into frames.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding
import org.openqa.selenium.Alert
import org.openqa.selenium.By
import org.openqa.selenium.OutputType
import org.openqa.selenium.WebDriver
import org.openqa.selenium.WebElement
import org.openqa.selenium.chrome.ChromeDriver
import org.openqa.selenium.chrome.ChromeOptions

/**
 * One WebDriver is created on first need and shared by every finder and navigation method until
 * quit clears it.
 */
class SeleniumHelper {
    protected GantBinding binding
    protected Helper helper
    protected Closure message
    protected Map parameters
    protected WebDriver driver
    protected int screenshotCount = 0

    SeleniumHelper(GantBinding binding = null, Map parameters = null) {
        this.binding = binding
        this.parameters = parameters ?: [:]
        def message = this.parameters.message ?: binding?.variables?.message
        // This uses the same lookup as Gint: the parameters first, then the binding, keeping only
        // a Closure or a Helper.
        this.message = message instanceof Closure ? message : Helper.getStandardMessageClosure()
        def helper = this.parameters.helper ?: binding?.variables?.helper
        this.helper = helper instanceof Helper ? helper : new Helper(binding)
    }

    void message(type, text) { message.call(type, text) }

    def getDefaultApplication() { null }

    String getUrl() { parameters.url ?: helper.getParameterValue('url', 'http://localhost:8090') }

    WebDriver getDriver() {
        if (driver == null) {
            def options = new ChromeOptions()
            def binary = parameters.browser ?: helper.getParameterValue('browser')
            // An optional browser binary comes from the parameters or the browser parameter.
            // Chrome always runs headless.
            if (binary) options.setBinary(binary.toString())
            options.addArguments('--headless=new', '--no-sandbox', '--disable-gpu', '--disable-dev-shm-usage', '--disable-background-networking', '--no-first-run')
            driver = new ChromeDriver(options)
        }
        driver
    }

    /**
     * An explicit number wins, then parameters.wait, then 10 seconds.
     */
    int getWait(seconds = null) { seconds instanceof Number ? seconds.intValue() : (parameters.wait ?: 10) }

    /**
     * The pause defaults to 200 ms after parameters.delay.
     */
    void delay(milliseconds = null) { sleep((milliseconds ?: parameters.delay ?: 200) as long) }

    void quit() { driver?.quit(); driver = null }

    String screenshot(String name = null) {
        // This never starts a browser just to take a screenshot. Unnamed files are numbered
        // screenshot-1, screenshot-2 and so on within this helper.
        if (driver == null) return null
        def directory = new File(parameters.screenshotDirectory ?: 'target/screenshots')
        directory.mkdirs()
        def file = new File(directory, (name ?: "screenshot-${++screenshotCount}") + '.png')
        file.bytes = driver.getScreenshotAs(OutputType.BYTES)
        file.path
    }

    void handleAlert(Map parameters) {
        try {
            Alert alert = getDriver().switchTo().alert()
            // The alert is accepted unless acceptAlert is exactly false. The absence of an alert
            // is silently ignored.
            parameters?.acceptAlert == false ? alert.dismiss() : alert.accept()
        } catch (org.openqa.selenium.NoAlertPresentException ignore) {
        }
    }

    protected By getBy(Map parameters) {
        // The first key present decides, in the order id, cssSelector, className, tag, text. The
        // text lookup picks the innermost elements whose normalized text starts with the given
        // text. With none of these keys, every element matches.
        if (parameters.id) return By.id(parameters.id)
        if (parameters.cssSelector) return By.cssSelector(parameters.cssSelector)
        if (parameters.className) return By.className(parameters.className)
        if (parameters.tag) return By.tagName(parameters.tag)
        if (parameters.text) return By.xpath(".//*[starts-with(normalize-space(string(.)), '${parameters.text.toString().trim()}') and not(*[starts-with(normalize-space(string(.)), '${parameters.text.toString().trim()}')])]")
        return By.xpath('.//*')
    }

    protected boolean matches(WebElement element, Map parameters) {
        // With attributeValue, exact compares for equality and otherwise a substring is enough. An
        // element without the attribute is rejected either way.
        if (parameters.attribute) {
            def value = element.getAttribute(parameters.attribute)
            if (parameters.attributeValue != null && (parameters.exact ? value != parameters.attributeValue : !value?.contains(parameters.attributeValue.toString()))) return false
            if (value == null) return false
        }
        // visible and clickable require a displayed element, and clickable also requires it to be
        // enabled.
        if ((parameters.visible || parameters.clickable) && !element.isDisplayed()) return false
        if (parameters.clickable && !element.isEnabled()) return false
        return true
    }

    // Finds all matching elements, waiting up to wait seconds for at least one
    List<WebElement> findElements(Map parameters) {
        // The search is limited to parameters.base when one is given. The search always runs at
        // least once, even with a zero wait.
        def context = parameters.base ?: getDriver()
        long end = System.currentTimeMillis() + getWait(parameters.wait) * 1000L
        List<WebElement> result = []
        while (true) {
            try {
                // A stale element during filtering counts as no result, and the search is polled
                // again every 100 ms until the deadline.
                result = context.findElements(getBy(parameters)).findAll { matches(it, parameters) }
            } catch (org.openqa.selenium.StaleElementReferenceException ignore) {
                result = []
            }
            if (result || System.currentTimeMillis() > end) break
            sleep(100)
        }
        if (parameters.screenshot == true) screenshot()
        // Returns null, not an empty list, when nothing matched. The warning can be silenced with
        // verbose: false.
        if (!result) {
            if (parameters.verbose != false) message('warning', "Element not found: ${parameters.findAll { it.key != 'base' }}")
            return null
        }
        result
    }

    WebElement findElement(Map parameters) {
        def elements = findElements(parameters)
        return elements ? elements[0] : null
    }

    WebElement findAndClickElement(Map parameters) {
        // Adding clickable waits for a displayed, enabled element without changing the caller's
        // map. When nothing is found, null is returned and no click happens.
        def element = findElement(parameters + [clickable: true])
        element?.click()
        element
    }

    void gotoPage(Map parameters) {
        // Without url, the path is /display/space/title with both parts URL-encoded, where
        // URLEncoder turns a space into '+'. Paths not starting with http are prefixed with
        // getUrl.
        def path = parameters.url ?: "/display/${URLEncoder.encode(parameters.space.toString(), 'UTF-8')}/${URLEncoder.encode(parameters.title.toString(), 'UTF-8')}"
        getDriver().get(path.toString().startsWith('http') ? path.toString() : getUrl() + path)
        delay()
    }

    // Runs the closure with the parameters, inside the named frame or macro frame when one is given
    void switchAndRunClosure(Map parameters, Closure closure) {
        try {
            if (parameters.frame != null) {
                gotoPage(parameters)
                getDriver().switchTo().frame(parameters.frame.toString())
            } else if (parameters.macro != null) {
                gotoPage(parameters)
                // When no macro frame is found, the closure is not run. The finally block still
                // restores the default content.
                if (switchToConnectMacroFrame(parameters) == null) return
            }
            closure.call(parameters)
        } finally {
            // This runs even after an exception or an early return, so later lookups start from
            // the top-level page.
            driver?.switchTo()?.defaultContent()
        }
    }

    /**
     * This returns null here, so in this class a macro switch ends without running the closure.
     */
    protected WebElement switchToConnectMacroFrame(Map map) { null }

    // The first table (or the one with the given id) as rows of cell texts
    List<List<String>> getTable(Map parameters) {
        // With tableId the element is looked up by id; otherwise the first table found is used.
        def table = findElement(tag: parameters.tableId ? null : 'table', id: parameters.tableId, present: true, wait: parameters.wait)
        // Header and data cells that are direct children of each row are included, with their text
        // trimmed. The result is null when no table is found.
        return table?.findElements(By.tagName('tr'))?.collect { row -> row.findElements(By.xpath('./th|./td')).collect { it.text.trim() } }
    }
}
