/*
 * Extends the Atlassian test base with Confluence behaviour: a space name and derived key,
 * command-generator settings for macro rendering, and canned testcase maps for adding and removing
 * spaces, granting permissions and checking add-ons. Macro and render testcases get their output
 * either from a rendered attachment file or, for Connect testcases, from the page read through a
 * SeleniumHelper. Browser reads are serialized on one lock object. Server and page details come
 * from running a CLI command and parsing its label/value output with helper methods. getAddClosure
 * links render testcases to the testcases they reference through depends, and the space teardown
 * names match the names that closure derives.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

import java.util.regex.Pattern

/**
 *  Class for scripting testcases for confluence using gint.
 **/
class GintForConfluence extends GintForAtlassian  {
  /**
   * A null parent makes getParent fall back to PARENT.
   */
  protected String parent = null // @home default
  /**
   * Filled lazily by getSpaceKey and then cached, so a later setSpaceName does not change it
   * unless setSpaceKey is also called.
   */
  protected String spaceKey // spaceName with spaces removed
  /**
   * Element id looked up inside the Connect macro frame by getConnectRenderedData.
   */
  protected String connectContentId = 'webcontent-all'
  protected SeleniumHelper seleniumHelper

  protected final def PARENT = '@home'
  protected final def GINT_ATTACHMENT = 'gint.html'
  /**
   * One regex that matches a div whose class begins with "error" or contains "aui-message-error".
   * getCmdGeneratorParameters uses it when no indicator parameter is supplied.
   */
  protected final def DEFAULT_MACRO_ERROR_INDICATOR = [ ~ """(?:(?:<div class="error)|(?:<div class="[^"]*? aui-message-error))""" ]
  /**
   * Monitor for getConnectRenderedData, so that within this instance only one thread drives the
   * browser at a time.
   */
  private final lock = new Object[0] // for shared locking

  /**
   * Constructor.
   **/
  GintForConfluence(GantBinding binding, Map map = null) {
    super(binding, map)
    setShowFailDetail(false)
    setNoTearDown()
    // The command log closure is obtained for the 'confluence' product.
    setCmdLogClosure(getCmdLogClosure('confluence'))
  }

  /**
   * Return the test space name.
   **/
  String getSpaceName() {
    return getConstructName()
  }

  /**
   * Set the test space name.
   * @param name - test space name
   **/
  void setSpaceName(def name) {
    setConstructName(name)
  }

  /**
   * Return the test spaceKey.
   **/
  String getSpaceKey() {
    if (spaceKey == null) {
      // Example: space name "My Test" gives key "MyTest".
      spaceKey = getSpaceName().replace(' ', '')
    }
    return spaceKey
  }

  /**
   * Set the test space key.
   * @param key - test spaceKey
   **/
  void setSpaceKey(def key) {
    // Setting null makes the next getSpaceKey derive the key from the space name again.
    spaceKey = key
  }

  /**
   * Set SeleniumHelper.
   * @param seleniumHelper - SeleniumHelper
   **/
  void setSeleniumHelper(SeleniumHelper seleniumHelper) {
    this.seleniumHelper = seleniumHelper
  }

  /**
   * Return the testcase SeleniumHelper if it has one, else the default SeleniumHelper.
   **/
  protected SeleniumHelper getSeleniumHelper(def testcase = null) {
    // A testcase containing the seleniumHelper key wins even when its value is null. A null
    // testcase falls back to the instance helper.
    return testcase?.containsKey('seleniumHelper') ? testcase.seleniumHelper : seleniumHelper
  }

  /**
   * Return true if Connect testcase.
   **/
  protected boolean isConnectTestcase(def testcase) {
    // instanceof is false for null, so a testcase counts as Connect only when a helper actually
    // resolves.
    return getSeleniumHelper(testcase) instanceof SeleniumHelper
  }

  /**
   * Get connectContentId.
   **/
  protected String getConnectContentId() {
    return connectContentId
  }

  /**
   * Set connectContentId.
   **/
  protected void setConnectContentId(String id) {
    connectContentId = id
  }

  /**
   * Set parent.
   */
  void setParent(def parent) {
    // Stored as the argument's toString value.
    this.parent = parent.toString()
  }

  /**
   * Get parent.
   */
  String getParent() {
    // A null or empty parent yields '@home'.
    return parent ?: PARENT
  }

  /**
   * Get the cmd generator.
   **/
  Closure getCmdGenerator() {
    // A defaultCmdGenerator set on the base class wins. Otherwise a 'confluenceMacro' generator is
    // built from the current parameters on each call.
    return defaultCmdGenerator ?: getGintCmdGenerator().getGenerator('confluenceMacro', getCmdGeneratorParameters())
  }

  /**
   * Return default cmd generator parameters.
   **/
  def getCmdGeneratorParameters() {
    def errorIndicator = helper.getParameterValue('macroErrorIndicator')
    // Precedence: a macroErrorIndicatorRegex parameter, compiled to a Pattern, beats
    // macroErrorIndicator. The default is used only when both are null.
    def regex = helper.getParameterValue('macroErrorIndicatorRegex')
    if (regex != null) {
      errorIndicator = Pattern.compile(regex)  // compile regex's specified on command line
    }
    else if (errorIndicator == null) { // don't override default if specified null
      errorIndicator = DEFAULT_MACRO_ERROR_INDICATOR
    }

    // A non-blank indicator is wrapped in a list; a blank one leaves macroErrorIndicator null.
    // Page begin/end wrappers default to empty strings and wiki defaults to false.
    return [
      macroPageBegin: helper.getParameterValue('macroPageBegin', ''),
      macroPageEnd: helper.getParameterValue('macroPageEnd', ''),
      macroStoragePageBegin: helper.getParameterValue('macroStoragePageBegin', ''),
      macroStoragePageEnd: helper.getParameterValue('macroStoragePageEnd', ''),
      macroErrorIndicator: helper.isNotBlank(errorIndicator) ? [ errorIndicator ] : null,
      wiki: helper.getBooleanParameterValue('wiki', false),
      cli: helper.getParameterValue('cli')
    ]
  }

  /**
   * Get the closure used for the add() method.
   **/
  Closure getAddClosure() {
    return { testcase ->
      if (!helper.isNotBlank(testcase.name)) {
        // Name precedence is action, then macro, then render, with ext appended. For example,
        // render 'pageA' with ext '-2' gives 'pageA-2'.
        testcase.name = (testcase.action ?: testcase.macro ?: testcase.render ?: '') + (testcase.ext ?: '')
      }
      if (testcase.render != null) {
        // render names another testcase. When one is found, its name is appended to this
        // testcase's depends so the referenced testcase runs first; otherwise depends is left
        // unchanged.
        def referencedTestcase = findTestcase(testcase.render, '', false)
        if (referencedTestcase != null) {
          // The referenced page is rendered from the referenced testcase's space unless one is given.
          testcase.space = testcase.space ?: referencedTestcase.space
          return testcase.depends = helper.getAsCollection(testcase.depends) + [ referencedTestcase.name ]
        }
        return null
      }
      return null
    } // return closure
  } // getAddClosure

  /**
    * Set the output data of a testcase.
    * @param testcase - testcase as Map
    **/
  protected void setOutData(def testcase) {
    // Plain testcases go to the base class. Connect testcases that are not teardowns read from the
    // browser. Others read the rendered attachment file when one is named, so a Connect teardown
    // can still use that file.
    if (testcase.macro == null && testcase.render == null) {
      super.setOutData(testcase) // not an render macro testcase, super processing
    }
    else if (isConnectTestcase(testcase) && !testcase.isTearDown) {
      getConnectRenderedData(testcase) // retrieve rendered data using selenium
    }
    else if (testcase.renderedMacroFile != null) {
      // Reset first, so the empty list stays if reading fails.
      testcase.outData = []
      try {
        def file = new File(testcase.renderedMacroFile) // read created attachment html file
        if (file.exists()) {
          testcase.outData = readFileToList(file, testcase) // read attachment file html
        }
       else {
          // A named but missing file falls back to base processing.
          super.setOutData(testcase)
        }
      }
      catch (IOException exception) {
        if (getVerbose()) {
         exception.printStackTrace()
        }
        if (helper.isDebug()) {
          helper.logWithFormat('testcase', testcase)
        }
        // Any IOException is turned into a generic Exception after an optional stack trace
        // (verbose) and a testcase dump (debug).
        throw new Exception('Unable to read attachment file. ' + exception.toString())
      }
    }
  } // setOutData

 /**
   * Get extra Connect rendered data using selenium webdriver.
   * @param testcase - test
   **/
  protected void getConnectRenderedData(def testcase) {
    // single thread since using browser
    synchronized (lock) {
      // Resolved inside the lock, so each testcase may use its own helper.
      def seleniumHelper = getSeleniumHelper(testcase)
      testcase.outData = []
      if (testcase.connectHtmlFile == null) {
        // Defaults to an output file named after the testcase with the suffix '-connect.html'.
        testcase.connectHtmlFile = getOutputFile(testcase.name, '-connect.html')
      }
      // The rendered attachment file is removed quietly before the browser read.
      binding.ant.delete(file:testcase.renderedMacroFile, quiet:true)
      try {
        // The page is visited only when the testcase command returned 0; otherwise outData stays
        // empty.
        if (testcase.result == 0) {
          seleniumHelper.gotoPage([space:testcase.space, title:testcase.name])
          def element = null
          def findVerbose = false
          // Confluence Connect
          element = seleniumHelper.switchToConnectMacroFrame(testcase) // switch to connect frame
          testcase.frame = element // save for debugging
          // When no Connect frame is found, nothing is read and outData stays empty without a
          // message.
          if (element != null) {
            // A screenshot is requested by default unless the testcase sets screenshot itself.
            element = seleniumHelper.findElement([id:getConnectContentId(),
                                                                wait:testcase.wait, delay:testcase.delay, visible:true,
                                                                screenshot:testcase.screenshot != null ? testcase.screenshot : true, verbose:findVerbose])
            if (element == null) {
              message('error', 'Not found element: ' + getConnectContentId() + '. Add-on data missing standard div. No rendered data available.')
            }
            else { // save connect rendered data
              // The outerHTML of the content element becomes the single compared value and is also
              // written to connectHtmlFile.
              testcase.outData = [ element.getAttribute('outerHTML') ] // substitute rendered contents for data compare
              (new File(testcase.connectHtmlFile)).write(testcase.outData)
            }
            // Returns the driver to the top-level document so later navigation is not scoped to
            // the frame.
            seleniumHelper.getDriver().switchTo().defaultContent()
          }
        }
      }
      catch (Error error) {
        // Only Error throwables are caught here. The failure is recorded first and the Error is
        // then passed to handleError.
        addTestFailedMessage("Error getting connect rendered data for testcase ${testcase.name}. Error: " + error.toString(), false)
        handleError(testcase, error)
      }
    }
  } // getConnectRenderedData

  /**
    * Write output for testcase after end() method invoked.
    **/
  protected void logOutputAfterEnd(Map testcase, boolean ignoreFailure = false) {
    // print if verbose or if test failed and failure is not ignored
    if ((getVerbose() || (!testcase.success && !ignoreFailure)) && testcase.parallel) {
      // suppress large rendered output unless debug
      if (!(true == testcase.action?.toLowerCase()?.startsWith('render') && !helper.isDebug())
          || testcase.parallel.getOutList().size() < 50) {
          // Output is printed unless the action starts with 'render' (any case), debug is off and
          // there are 50 or more lines. For example, a render test with 120 lines and no debug
          // gets the info note instead.
          testcase.parallel.printOutList() // write messages
      }
      else {
        message('info', 'GINT: Render output data suppressed due to size. Use debug to list.') // inform
      }
      // Errors are printed whenever the outer condition holds, whatever the output size.
      testcase.parallel.printErrorList() // write errors
    }
  } // logOutputAfterEnd

  /**
   * Create a teardown/setup testcase for creating a space.
   * @param postFix - string to appended to space key name (optional)
   * @param retry    - number of retries to make before failing (optional, default = 5)
   **/
  protected Map<String, Object> getAddSpaceTestcase(String postFix = '', int retry = 5) {
    // Wraps the positional arguments into the map form.
    return getAddSpaceTestcase([postFix:postFix, retry:retry])
  }

  protected Map<String, Object> getAddSpaceTestcase(Map map) {
    // Both postFix and postfix spellings are accepted.
    def postFix = map?.postFix ?: map.postfix ?: ''
    // Elvis treats 0 as false, so retry 0 becomes 5.
    def retry = map?.retry ?: 5
      // Example: key 'GINT' with postFix '2' gives space 'GINT2'. The default teardown
      // 'removeSpace2' matches the name getAddClosure derives for the remove testcase with ext
      // '2'. Caller parameters override name and description, and cmdGenerator is added only when
      // truthy.
      return [  action:'addSpace', ext:postFix, level:map.level, depends:map?.depends,
              space:getSpaceKey() + postFix, parameters:[name:getSpaceName() + postFix, description:"GINT test: ${getTestName()}"] + (map?.parameters ?: [:]),
              stopOnFail:true, tearDown:(map?.tearDown ?: 'removeSpace' + postFix), retry:retry
              ] + (map.cmdGenerator ? [cmdGenerator : map.cmdGenerator] : [:])
  }

  /**
   * Create a teardown/setup testcase for removing a space.
   * @param postFix - string to appended to space key name (optional)
   **/
  protected Map<String, Object> getRemoveSpaceTestcase(String postFix = '') {
    return getRemoveSpaceTestcase([postFix:postFix])
  }

  protected Map<String, Object> getRemoveSpaceTestcase(Map map) {
    def postFix = map?.postFix ?: map.postfix ?: ''
    // Defaults to 3 retries; as above, 0 also becomes 3.
    def retry = map?.retry ?: 3
    // With no explicit name, getAddClosure names this testcase 'removeSpace' plus postFix,
    // matching the teardown set by getAddSpaceTestcase.
    return [  action:'removeSpace', ext: postFix, level:map.level, depends:map?.depends,
              parameters:[space:getSpaceKey() + postFix] + (map?.parameters ?: [:]),
              retry:retry, retryData:'LazyInitializationException'
              ] + (map.cmdGenerator ? [cmdGenerator : map.cmdGenerator] : [:])
  }

  /**
   * Create teardown for adding permissions to the space.
   * @param parameters - map containing:
   *               postFix - string to appended to space key name (optional)
   **/
  protected Map<String, Object> getAddSpacePermissionsTestcase(Map parameters) {
    def postFix = parameters?.postFix ?: ''
    // 'confluence-administrators' is chosen only when info is present and neither info.isCloud nor
    // parameters.isCloud is true. Otherwise the group is 'administrators', for example when no
    // info is passed.
    def group = parameters?.info != null && parameters?.info?.isCloud != true && parameters?.isCloud != true ? 'confluence-administrators' : 'administrators'

    // Depends on 'addSpace' plus postFix, the name derived for the add-space testcase with the
    // same postFix.
    return [ action:'addPermissions', name:'addSpacePermissions' + postFix, description:'So administrators have access for sure',
             depends:['addSpace' + postFix],
             space:getSpaceKey() + postFix,
             parameters:[permissions:'@all', group:group]
            ]
  }

  /**
   * @deprecated Creates a testcase map for checking a add-on for pass/fail.
   * @param parameters - map containing:
   *               key (required) - package key
   *               name - name of testcase (optional, default = checkAddon_ followed by key)
   *               stopOnError (optional) - true or false
   *               ignoreFailure (optional) - true or false
   **/
  @Deprecated
  protected Map<String, Object> getCheckPluginTestcase(Map parameters) {
    // Kept for callers of the old name and forwards unchanged.
    return getCheckAddonTestcase(parameters)
  }

  /**
   * Creates a testcase map for checking a add-on for pass/fail.
   * @param parameters - map containing:
   *               key (required) - package key
   *               name - name of testcase (optional, default = checkAddon_ followed by key)
   *               stopOnError (optional) - true or false
   *               ignoreFailure (optional) - true or false
   **/
  protected Map<String, Object> getCheckAddonTestcase(Map parameters) {
    // A missing key fails the assertion before any map is built.
    assert parameters?.key != null
    return [ action:'getAddon',
            name: parameters.name ?: "checkAddon_${parameters.key}",
            parameters:[addon:parameters.key],
            ignoreFailure:parameters.ignoreFailure,
            stopOnFail:parameters.stopOnError,
            data:[ "Enabled . . . . . . . . . . . : Yes" ]
    ]
  }

  /**
   * Return value indicating whether the server is available.
   * @return true if available, else false
   **/
  boolean isServerAvailable(Map parameters = null) {
    // A non-null info means the server answered. The info is also stored back into the caller's
    // map so it can be reused, for example by getAddSpacePermissionsTestcase.
    def cli = getCli(parameters?.cli)
    def info = getServerInfo(cli)
    boolean result = info != null
    parameters?.info = info
    return result
  }

  /**
   * Return map containing confluence server information.
   * @param inCli - cli string (optional, default = cli or config.confluenceCli environment var)
   * @return map containing server info
   **/
  Map getServerInfo(def inCli = null) {
    def cli = getCli(inCli)
    def info = null

    if (helper.isNotBlank(cli)) {
      // Requests output format 3 with the helper's JSON date format. Values are then pulled out by
      // label from the joined output.
      def cmd = cli.trim() + ' --action getServerInfo --outputFormat 3 --dateFormat "' + helper.getJsonDateFormatString() + '"' // info only

      def p = parallel.shell(cmd)
      def rc = p.end(false)
      def lines = p.getOutList()
      // Info is built only when the command succeeded and printed at least one line.
      if (rc == 0 && lines.size() > 0) {
        info = [:]
        info.cli = cli
        def string = helper.listToSeparatedString(list:lines, separator:'\n')
        info.product = helper.getPrettyFormatValue(string, 'product') // confluence
        info.version = helper.getPrettyFormatValue(string, 'version')
        info.productIsLicensed = helper.getPrettyFormatValue(string, 'product is licensed')
        info.url = helper.getPrettyFormatValue(string, 'base url')
        info.title = helper.getPrettyFormatValue(string, 'title')
        info.build = helper.getPrettyFormatValue(string, 'build')
        info.buildDate = helper.getPrettyFormatValue(string, 'build date')
        info.time = helper.getPrettyFormatValue(string, 'current time')
        info.timeZone = helper.getPrettyFormatValue(string, 'time zone')
        info.readOnly = helper.getPrettyFormatValue(string, 'read only')
        info.connectorVersion = helper.getPrettyFormatValue(string, 'connector version')
        info.license = helper.getPrettyFormatValue(string, 'license information')

        info.isReadOnly = helper.getPrettyFormatValue(string, 'read only') == 'Yes'
        // Compared as separated version parts: '7.19.0' gives false and '1000.0.0' gives true.
        info.isCloud = helper.compareSeparatedGreaterThanOrEqual(info.version, '1000')

        if (info.url != null) {
          // Captures everything after the scheme and host. A base URL with path /confluence yields
          // '/confluence', and one with no path yields ''.
          def matcher = (info.url =~ /\S*\/\/[^\/]*(\S*)/) // extract contextPath
          info.contextPath = matcher.matches() ? (matcher.group(1) ?: '') : ''
        }

        // Nulls are removed before the product check, so a missing product reads as null.
        helper.removeNullValues(info) // get rid of empty values
        if (info.product == null) {
          p.printOutList()
          message('warning', "Could not determine server information from the data returned from the request.")
        }
      }
      else if (getVerbose()) {
        p.printOutList()
        p.printErrorList()
      }
    }
    else {
      // Reached when getCli resolves to a blank value, and info stays null.
      message('warning', "Configuration missing: cli and confluenceCli properties are blank or not defined.")
    }
    if (getVerbose()) {
      // An empty or null info logs only the cli used.
      if (info) {
        helper.logWithFormat('serverInfo', info)
        helper.logWithFormat('spaceKey', getSpaceKey())
        helper.logWithFormat('spaceName', getSpaceName())
      }
      else {
        helper.logWithFormat('cli', cli)
      }
    }
    return info
  } // getServerInfo

  /**
   * Determine cli string.
   * @param inCli - cli string (optional, default = cli or config.confluenceCli environment var)
   * @return cli string
   **/
  String getCli(def inCli = null) {
    // An explicit argument wins, then the 'cli' parameter. The result is passed to the helper's
    // extended lookup along with the fallback names 'confluenceCli' and 'atlassian confluence'.
    return helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'confluenceCli', 'atlassian confluence')
  }

  /**
   * @deprecated Determine the page url based on the page title.
   * @param parameters - map containing cli parameters
   * @return string containing the url
   **/
  @Deprecated
  String getPageUrl(Map parameters) {
    return getPageInfo(parameters).url
  }

  /**
   * Determine the page info based on the page title.
   * @param parameters - map containing cli parameters
   * @return map containing the page info
   **/
  Map<String, String> getPageInfo(Map parameters) {
    assert parameters != null
    def info = [:]
    // The action is forced to getPage, overriding any action the caller passed.
    def map = parameters + [action:'getPage']
    def cmdGenerator = parameters?.cmdGenerator ?: getCmdGenerator()
    def cmd = cmdGenerator.call(map) // create command string

    def p = helper.runCmd([cmd:cmd, returnParallel:true, verbose:(parameters.verbose == true)])
    // A non-zero return code leaves an empty map.
    if (p.getReturnCode() == 0) {
      def data = helper.listToSeparatedString(list:p.getOutList(), separator:'\n')
      info.id = helper.getPrettyFormatValue(data, 'Page id')
      info.title = helper.getPrettyFormatValue(data, 'Title')
      info.space = helper.getPrettyFormatValue(data, 'Space key')
      info.spaceName = helper.getPrettyFormatValue(data, 'Space name')
      info.spaceHomePage = helper.getPrettyFormatValue(data, 'Space home page title')
      info.version = helper.getPrettyFormatValue(data, 'Version')
      info.url = helper.getPrettyFormatValue(data, 'URL')
      info.creator = helper.getPrettyFormatValue(data, 'Creator')
      info.created = helper.getPrettyFormatValue(data, 'Created')
      info.modifier = helper.getPrettyFormatValue(data, 'Modifier')
      info.modified = helper.getPrettyFormatValue(data, 'Modified')
      info.isHome = helper.getPrettyFormatValue(data, 'Is home page')
      // Falls back to an alternative label when 'Is home page' is absent.
      if (info.isHome == null) {
        info.isHome = helper.getPrettyFormatValue(data, 'Home page')
      }
      info.home = info.isHome
      // Matches "Status" followed by optional dot leaders and " : ", and captures the first
      // non-space token after it.
      info.status = helper.getSingleFind(data, ~'Status {0,1}(?: .)* : (\\S*)')

      helper.removeNullValues(info) // get rid of empty values

      // The base URL is the text before '/display', or before '/pages' when '/display' is absent.
      // When neither is found, or the match is at index 0, baseUrl is ''.
      def index = info.url?.indexOf('/display')
      if (index < 0) {
        index = info.url?.indexOf('/pages') // cloud
      }
      info.baseUrl = index > 0 ? info.url.substring(0, index) : ''
      // Built from the page id, so the link does not depend on the title.
      info.urlViewByIdRelative = "/pages/viewpage.action?pageId=${info.id}"
      info.urlViewById = info.baseUrl + info.urlViewByIdRelative
    }
    if (verbose || parameters.verbose == true) {
      helper.logWithFormat('info', info)
    }
    return info
  } // getPageInfo

  /**
   * Converts the given wiki markup to storage format.
   * @param parameters - map of cli parameters
   * @return data as string
   **/
  String convertToStorageFormat(Map parameters) {
    assert parameters != null
    def result = null
    // verbose and cmdGenerator are removed from the copy so they are not passed to the generator
    // as command parameters.
    def map = [action:'convertToStorageFormat', parameters:([:] + parameters)] // copy so the caller's settings are still readable
    map.parameters.remove('verbose')
    map.parameters.remove('cmdGenerator')
    def cmdGenerator = parameters?.cmdGenerator ?: getCmdGenerator()
    def cmd = cmdGenerator.call(map) // create command string

    // The result is the joined output lines on success, and null otherwise.
    def p = helper.runCmd([cmd:cmd, returnParallel:true, verbose:(parameters.verbose == true)])
    if (p.getReturnCode() == 0) {
      result = helper.listToSeparatedString(list:p.getOutList(), separator:'\n')
    }
    if (verbose || parameters.verbose == true) {
      helper.logWithFormat('storage format', result)
    }
    return result
  } // convertToStorageFormat

} // class GintForConfluence
