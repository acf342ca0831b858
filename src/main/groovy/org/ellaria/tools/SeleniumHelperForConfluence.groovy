/*
 * Drives Confluence through Selenium: opening pages and the page editor, using the editor's insert
 * menu and macro browser, cancelling edits, and reading rendered macro output such as Atlassian
 * Connect iframes and tables. Each action is built from inherited finders (findElement,
 * findElements, findAndClickElement) followed by delay and sometimes screenshot calls, so the page
 * can settle before the next step. Steps depend on order: gotoMacro runs gotoPageEdit, then
 * gotoMacroBrowser, then gotoMacroBrowserMacro, and each step expects the editor or browser state
 * left by the one before. Macro and category element ids are derived from display names by
 * getMacroBrowserCategoryId, and isLegacyEditor chooses between element locators by comparing the
 * server version with 6.0.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding
import org.openqa.selenium.WebElement

/**
 * Selenium Helper for Confluence
 */
class SeleniumHelperForConfluence extends SeleniumHelperForAtlassian {

    SeleniumHelperForConfluence(GantBinding binding = null, Map parameters = null) {
        // Both arguments default to null and are passed to the superclass unchanged.
        super(binding, parameters)
        // Note:  The constructors are not inherited, so they must be explicitly defined to call the superclass version
    }

    /**
     * Get the default application for this helper.
     *
     * @return The default application for this helper.
     */
    @Override
    def getDefaultApplication() {
        return 'confluence'
    }

    /**
     * Goto a page in Confluence.
     *
     * @param Map parameters - (required) Parameters:
     *          space - (required) The space name, for example: Selenium Testing
     *          title - (required) The page title, like: Selenium Test Page 1
     */
    @Override
    void gotoPage(Map parameters) {
        // Adds no behaviour of its own; the space and title are passed straight to the superclass
        // navigation.
        super.gotoPage(parameters)
    }

    /**
     * Goto the macro browser from cursor position in editor
     *
     * @param parameters not used
     * @return
     */
    void gotoMacroBrowser(Map parameters = null) {
        // Open the insert menu in the editor
        def element = findElement(id: "rte-button-insert", clickable: true)
        // The retrying click is used because the insert button can be found before it accepts
        // clicks; if no element was found, nothing is clicked.
        clickWithRetry(element)
        delay()
        // The search is scoped to the insert button element, and the trailing space in the text is
        // part of the match.
        element = findElement(base: element, text: 'Other ', visible: true)
        assert(element) // find the open macros element for the macro browser - text starts with Other
        element.click()
        delay()
    }

    /**
     * Goto the Rich Text Editor (RTE) insert menu item.
     *
     * @param parameters RTE insert menu item:
     *          text   - [required] the text of the menu item (like: Table)
     * @return
     */
    void rteInsertMenuItem(Map parameters = null) {
        // Open the insert menu in the editor
        def element = findAndClickElement(id: "rte-button-insert", visible: true)
        delay()
        // The caller must pass a non-null map with text, because parameters.text is read directly
        // and is not checked first.
        element = findAndClickElement(
                base: element
                , text: parameters.text
                , visible: true)
        delay()
    }

    /**
     * Goto the insert macro from the macro browser list and click it.
     *
     * @param parameters Macro to goto (including category if there is a conflict with other macros from different categories):
     *          category - [optional] the category for the macro
     *          macro    - [required] the name of the macro that goes in the rendered macro tags
     * @return
     */
    void gotoMacroBrowserMacro(Map parameters) {
        def element = findMacroBrowserMacro(parameters)
        assert(element) // macro found?
        element.click()
        delay()
    }

    /**
     * Find the insert macro in the macro browser list.
     *
     * @param Map parameters Macro to goto (including category if there is a conflict with other macros from different categories):
     *          category - [optional] the category for the macro
     *          macro    - [required] the name of the macro that goes in the rendered macro tags
     * @return
     */
    WebElement findMacroBrowserMacro(Map parameters) {
        assert(parameters?.macro) // macro is a required parameter
        // Only a category that is set is translated; for example, 'Administration' becomes
        // 'admin', which gives the prefix 'admin-'.
        def categoryId = parameters.category ? getMacroBrowserCategoryId(parameters.category) : ''
        def categoryPrefix = (categoryId == '') ? '' : categoryId + '-'
        // For example, category 'Administration' with macro 'toc' looks up id 'admin-macro-toc',
        // while no category looks up just 'macro-toc'.
        def element = findElement(id: categoryPrefix + 'macro-' + parameters.macro, visible: true)
        return element
    }

    /**
     * Goto the editor for a page in Confluence.
     *
     * @param parameters Parameters:
     *          space                   - [required] the space with the page to edit
     *          title                   - [required] the page to edit from init()
     * @return
     */
    void gotoPageEdit(Map parameters) {
        // Goto the page
        gotoPage(parameters)
        // If an edit lock alert pops up then accept the alert and ignore the page lock
        handleAlert(acceptAlert: true)
        // Goto the edit page in the html page
        def element = findElement(id: "editPageLink", clickable: true)
        // This assert stops the run when the page has no edit link, for example when editing is
        // not permitted.
        assert(element) // found edit page link
        element.click()
        delay()
    }

    /**
     * Goto the Macro in Macro Browser for a page in Confluence.
     *
     * @param parameters Macro to goto:
     *          space                   - [optional] the space with the page to edit
     *          title                   - [optional] the page to edit from init()
     *          macro                   - [required] the name of the macro that goes in the rendered macro tags
     * @return
     */
    void gotoMacro(Map parameters) {
        // Go to the page
        gotoPageEdit(space: parameters.space, title: parameters.title)
        // Goto the macro browser within the editor
        gotoMacroBrowser()
        // Select macro from the macro browser
        gotoMacroBrowserMacro(macro: parameters.macro)
    }

    /**
     * Search for macro in macro browser gradually. Types the text given
     * into the macro browser search box one character at a time. The text
     * parameter can be a partial macro name
     *
     * @param Map parameters Parameters for search
     *          text - (required) the text to search for, could be a partial macro name
     * @return
     */
    void progresiveSearchInMacroBrowser(Map parameters) {
        // A null or empty text fails here, before the search box is looked up.
        assert (parameters?.text) // text to search for, could be a partial macro name for instance
        // Search bar
        def element = findElement(id: "macro-browser-search", visible: true)
        assert(element) // found search box
        // Type sendkeys
        parameters.text.each() { character ->
            element.sendKeys(character)
            // Groovy's String.each passes one single-character String at a time, so the screenshot
            // after each keystroke records how the list narrows as the text is typed.
            screenshot()
            delay()
        }
    }

    /**
     * Goto the macro browser category and click it.
     *
     * @param parameters Category to goto:
     *          category - [required] the category for the macro
     * @return
     */
    void gotoMacroBrowserCategory(Map parameters) {
        assert(parameters?.category) // category is a required parameter
        // For example, 'Administration' gives id 'category-button-admin', and 'External Content'
        // gives 'category-button-external-content'.
        def element = findElement(id: "category-button-" + getMacroBrowserCategoryId(parameters.category), visible: true)
        assert(element) // found category
        element.click()
        screenshot()
        delay()
    }

    /**
     * Get the Macro Browser Category Id for a category name.
     *
     * @param category - (required) category name
     * @return the id
     */
    String getMacroBrowserCategoryId(def category) {
        // Holds only the normalized names whose ids differ from the name itself; any other name is
        // used as its own id.
        def categoryMap = [
                all: ""
                , administration: "admin"
                , hidden: "hidden-macros"
                , 'visuals-&-images': "visuals"
        ]
        // The category must be a non-null String. It is normalized before the lookup, so '  Hidden
        // ' becomes 'hidden', which maps to 'hidden-macros'.
        category = category.trim().toLowerCase().replace(' ', '-')
        def id = categoryMap[category]
        // If the name is not in the map, the normalized name is returned as the id, for example
        // 'external-content'.
        if (!id) {
            id = category
        }
        return id
    }

    /**
     * Cancel the macro edit.
     *
     * @return none
     */
    void cancelMacroEdit() {
        def element
        // Click the cancel button
        if (isLegacyEditor()) {
            // In the legacy editor, the macro edit is cancelled with the editor's own cancel
            // button.
            element= findElement(id: 'rte-button-cancel', clickable: true) }
        else {
            // In newer editors, cancel is the link in the button panel of the macro details
            // dialog.
            element = findElement(cssSelector: '#macro-details-page > div.dialog-button-panel > a.button-panel-link.button-panel-cancel-link', clickable: true)
        }
        // clickWithRetry does nothing when neither locator found the element, so this method can
        // end without cancelling anything.
        clickWithRetry(element)
    }

    /**
     * Cancel the edit of a page.  If the discard changes button is found for the newer editor then
     * it will be pressed.
     *
     * @return none
     */
    void cancelEdit() {
        def element = findElement(id: 'rte-button-cancel', clickable: true)
        // The same cancel button id is used in every editor version; only the follow-up step
        // differs.
        clickWithRetry(element)

        // If the unsaved page page is found, then cancel it
        if (!isLegacyEditor()) {
            // Newer editors may ask whether to discard unsaved changes. The lookup asks only for a
            // visible element, and nothing is clicked when the prompt does not appear.
            element = findElement(id: 'qed-discard-button', visible: true)
            if (element) {
                element.click()
            }
        }
    }

    /**
     * Protected helper method to retry the click a few times, waiting 100 ms between tries
     *
     * @param element Element to click
     * @return
     */
    protected void clickWithRetry(def element) {
        if (element) {
            // The loop makes up to 11 attempts (i from 0 to 10) with a 100 ms sleep after each
            // failure, so it waits at most about 1.1 seconds.
            for (int i = 0; i <= 10; i++) {
                if (element != null) {
                    try {
                        element.click()
                        // Returns after the first click that does not throw, which ends all
                        // further attempts.
                        return
                    } catch (Exception e) {
                        if (i == 5) {
                            // Logs once, on the sixth failure, so slow elements are visible in the
                            // log without flooding it.
                            message("info", "Waiting ... " + element)
                        }
                        sleep(100) // ms
                        if (i == 10) {
                            // After the last failure, the exception is only logged as a warning
                            // and never rethrown, so callers continue as if the click had
                            // happened.
                            message("warning", e)
                        }
                    }
                }
            }
        }
    }

    /**
     * Test if the legacy editor is being used
     *
     * @return
     */
    boolean isLegacyEditor() {
        // The server info is logged on every call, and this method is called each time an
        // editor-dependent locator is chosen.
        helper.logWithFormat('info', getServerInfo())
        // Without server info the editor is treated as non-legacy; with it, the editor is legacy
        // only when the helper does not report the version as at least 6.0.
        return getServerInfo() != null &&
                !helper.compareSeparatedGreaterThanOrEqual(getServerInfo()?.version, '6.0')
    }

    /**
     * Internal function to switch/wait for iframe for atlassian connect macro rendering
     *
     * @param map
     *              macroNumber  - optional number, default first (1). If multiple macros with same name on a page they can be referenced by their order (1, 2, etc.)
     *              macro        - used macro name
     *              wait         - seconds to wait for elements
     *              screenshot   - screenshot setting used when finding elements
     *              verbose      - verbose setting used when finding elements
     * @return The iframe element if found, null otherwise
     */
    protected WebElement switchToConnectMacroFrame(Map map) {
        assert (map?.macro != null) // requires

        // The index is 1-based, and Groovy truth makes a null or 0 macroNumber fall back to 1.
        def number = map.macroNumber ? map.macroNumber : 1
        def verbose = map.verbose == true
        // Rendered macros are only searched inside main-content, so a page without it returns null
        // at once.
        def element = findElement(id: 'main-content', present: true, wait: getWait(map.wait), verbose: verbose)
        // Screenshots default to on and are turned off only by an explicit false.
        def screenshot = map.screenshot != null ? map.screenshot : true
        if (element == null) {
            message("error", 'Not found element: main-content. No rendered data available.')
        } else {
            // Matches conf-macro elements whose data-macro-name equals the macro name exactly, so
            // macros whose names only contain the same text are not picked.
            element = findElements(base: element, className: 'conf-macro', attribute: 'data-macro-name', attributeValue: map?.macro, exact: true, present: true, wait: map.wait, screenshot: screenshot, verbose: verbose)
            if (element instanceof List) {
                // Picks the requested occurrence; for example, macroNumber 2 takes index 1, the
                // second matching macro on the page. Fewer matches than that gives null.
                element = element.size() >= number ? element.get(number - 1) : null
            }
            if (element == null) {
                message("error", "Not found element: data-macro-name. Macro " + map?.macro + " not found. No rendered data available.")
            } else {
                // The iframe is looked for inside the chosen macro element, not across the whole
                // page.
                element = findElement(base: element, tag: 'iframe', present: true, wait: map.wait, screenshot: screenshot, verbose: verbose)
                if (element == null) {
                    message("error", 'Not found element: iframe. Add-on frame not found. No rendered data available.')
                } else {
                    // The driver stays switched into the iframe after this returns, so later
                    // lookups by the caller run inside the add-on frame.
                    getDriver().switchTo().frame(element)
                    delay()
                }
            }
        }
        // Returns null when any of the three lookups fails, after its error message has been
        // logged.
        return element
    }

    /**
     * Goto a page and get the table at the top of the page.
     *
     * @param parameters - A Map containing the following arguments:
     *      <li>space - [required] the space that the atlassian connect macro is rendered from</li>
     *      <li>title - [required] the title of the page to goto</li>
     *
     *      <li>frame - optional macro frame name in cases that multiple frames are used on a single page.  Use either macro or frame, not both.</li>
     *      <li>macro - optional macro name of the frame to use</li>
     *
     *      <li>wait - number indicating the number of seconds to wait for page loaded.</li>
     *
     *      <li>verbose - should the full html of the frame be printed? (for testing purposes)</li>
     *      <li>screenshot - should a screen shot of the page with highlights around the search target be taken? (for testing purposes)</li>
     *
     * @return list of lists of strings (table) if found, otherwise null
     */
    List<List<String>> getTableOnPage(Map parameters) {
        assert (parameters != null) // parameters must be provided
        def table = null
        // The closure writes to the outer table variable, which is how its result leaves
        // switchAndRunClosure.
        switchAndRunClosure(parameters) { p ->
            if (p.frame != null) {
                // When a frame is named, the table is read with the closure's own parameters and
                // no navigation is done first.
                table = getTable(p)
            } else {
                // Without a frame, the page is opened from space and title before the table is
                // read from the caller's original map.
                gotoPage(space: parameters.space, title: parameters.title)
                table = getTable(parameters)
            }
        }
        // Stays null if the closure never ran or getTable found no table.
        return table
    }
}
