/*
 * Extends the Atlassian testing base with Bitbucket behaviour: construction turns on no-tear-down
 * mode and installs the Bitbucket command logger, and command generation uses the 'bitbucket'
 * generator unless a default generator is already set. The project key is derived lazily from the
 * project name and cached, so the create and delete project test cases build on the same key plus
 * any postfix. Server data comes from running the CLI's getServerInfo action in a shell and
 * reading named values out of its pretty-formatted output. The CLI path comes from the argument,
 * then the cli parameter, then Bitbucket-specific lookups.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

/** 
 *  Bitbucket-specific functionality for gant integration testing (GINT).
 */
class GintForBitbucket extends GintForAtlassian {
    /**
     * Stays null until first read or explicitly set; once getProjectKey caches a value, later
     * changes to the project name no longer affect it.
     */
    protected String projectKey
    
    GintForBitbucket(GantBinding binding, Map params) {
        super(binding, params)
        setNoTearDown()
        // Log commands with the bitbucket specific closure
        setCmdLogClosure(getCmdLogClosure('bitbucket'))
    }
    
    GintForBitbucket(GantBinding binding) {
        // Delegates with null params, so every instance goes through the two-argument
        // constructor's setup.
        this(binding, null)
    }
    
    // Convenience and readability method for returning the Bitbucket project name
    String getProjectName() { return getConstructName() }
    
    // Convenience and readability method for setting the Bitbucket project name
    void setProjectName(final def name) { setConstructName(name) }

    // Returns the project name with all spaces removed and all characters in uppercase; used as a project key
    String getProjectKey() {
        if (projectKey == null) {
            // Only spaces are stripped before uppercasing, for example "My Test Project" gives
            // "MYTESTPROJECT", while other characters such as hyphens are kept.
            projectKey = getProjectName().replace(' ', '').toUpperCase()
        }
        return projectKey
    }
    
    // Allows the project key to be set
    void setProjectKey(final def key) { projectKey = key }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetches the Closure used for generating the CLI command for executing test cases
    //
    @Override
    Closure getCmdGenerator() {
        // A non-empty defaultCmdGenerator takes precedence; otherwise a generator for 'bitbucket'
        // is built from the shared generator parameters.
        return defaultCmdGenerator ?: getGintCmdGenerator().getGenerator('bitbucket', getCmdGeneratorParameters())
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetches a Map defining a test case that creates a Bitbucket project 
    //
    protected Map<String,Object> getCreateProjectTestcase(final String postFix) {
        // The postfix goes onto both key and name so one test run can create several projects, for
        // example key "MYPROJ" with postfix '2' gives project "MYPROJ2" and tear-down
        // 'deleteProject2', which is the delete action plus the same ext that
        // getDeleteProjectTestcase uses; stopOnFail halts the run when creation fails.
        return [
            // Action
            action:     'createProject', 
            ext:        postFix,
            project:    getProjectKey() + postFix,
            parameters: [ name: getProjectName() + postFix, description: "GINT test: ${getTestName()}" ],
            stopOnFail: true,
            tearDown:   'deleteProject' + postFix,
        ]
    }
    /**
     * With an empty postfix, the bare key and name are used.
     */
    protected Map<String,Object> getCreateProjectTestcase() { return getCreateProjectTestcase('') }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetches a Map defining a test case that deletes a Bitbucket project 
    //
    protected Map<String,Object> getDeleteProjectTestcase(final String postFix) {
        // Uses the same cached key and postfix as the create case, so it targets the project that
        // case made.
        return [
            // Action
            action:      'deleteProject',  
            ext:         postFix,
            parameters:  helper.jsapParameter('project', getProjectKey() + postFix)
        ]
    }
    protected Map<String,Object> getDeleteProjectTestcase() { return getDeleteProjectTestcase('') }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetches a Map with data about the Bitbucket server identified by the supplied CLI or the default CLI if none is supplied;
    // returns either null or a Map with at least the following entries:
    //
    // cli: the Bitbucket CLI used to retrieve this data
    // product: the name of the Bitbucket product
    // version: the version of Bitbucket
    // url: the base URL for Bitbucket
    // contextPath: the context path for Bitbucket based on the base URL, if any
    //
    @Override
    Map getServerInfo(final def inCli) {
        // An explicit argument wins over the cli parameter and the Bitbucket lookups.
        def cli = getCli(inCli)
        def info = null
        
        if (helper.isNotBlank(cli)) {
            // Output format 2 requests the pretty-formatted text parsed below, and the date format
            // is quoted so any spaces in it survive the shell.
            def cmd = cli.trim() + ' --action getServerInfo --outputFormat 2 --dateFormat "' + helper.getJsonDateFormatString() + '"'
            // Execute the action in a shell and wait for a response
            def p = parallel.shell(cmd)
            // Waits for the command to finish; a nonzero return code or empty output skips
            // parsing, and info stays null.
            def rc = p.end(false)
            // The output is a pretty formatted list of values, for example:
            // {
            //    "product" : "Bitbucket",
            //    "version" : "4.7.0",
            //    "build" : "4002",
            //    "buildDate" : "1464223927999",
            //    "title" : "Bitbucket",
            //    "productIsLicensed" : "ProductIsLicensed{productName=Bitbucket, isLicensed=false}",
            //    "currentTime" : "2016-11-17 11:10:43 EET",
            //    "timeZone" : "Eastern European Standard Time",
            //    "connectorVersion" : "1.2.0"
            // }
            def lines = p.getOutList()

            // Sanity check
            if (rc == 0 && lines.size() > 0) {
                // "Declare" the map
                info = [ : ]
                // Capture the CLI info that enabled these lookups
                info.cli = cli
                // Each lookup below searches this joined text by label, and any entry that comes
                // back null is dropped by removeNullValues afterwards.
                def string = helper.listToSeparatedString(list: lines, separator: '\n')
                info.product = helper.getPrettyFormatValue(string, 'product')
                info.version = helper.getPrettyFormatValue(string, 'version')
                info.productIsLicensed = helper.getPrettyFormatValue(string, 'product is licensed')
                info.url = helper.getPrettyFormatValue(string, 'base url')
                info.title = helper.getPrettyFormatValue(string, 'title')
                info.build = helper.getPrettyFormatValue(string, 'build')
                info.buildDate = helper.getPrettyFormatValue(string, 'build date')
                info.time = helper.getPrettyFormatValue(string, 'current time')
                info.timeZone = helper.getPrettyFormatValue(string, 'time zone')
                info.connectorVersion = helper.getPrettyFormatValue(string, 'connector version')
                info.license = helper.getPrettyFormatValue(string, 'license information')
                // The context path is whatever follows the host in the base URL
                if (info.url != null) {
                    def matcher = (info.url =~ /\S*\/\/[^\/]*(\S*)/)
                    info.contextPath = matcher.matches() ? (matcher.group(1) ?: '') : ''
                }
                helper.removeNullValues(info)
                // The map, holding at least cli, is still returned when the product is missing;
                // the raw output is printed so the unrecognised response can be inspected.
                if (info.product == null) {
                    p.printOutList()
                    message('warning', "Could not determine server information from the data returned from the request.")
                }
            }
            else if (getVerbose()) { p.printOutList(); p.printErrorList() }
        }
        else { message('warning', 'Configuration missing: cli and bitbucketCli properties are blank or not defined.') }
                
        if (getVerbose()) {
            // A non-null info always holds cli, so it is logged whenever it exists; the cli
            // fallback runs only when info is null.
            if (info) { helper.logWithFormat('serverInfo', info) }
            // If no server info found, then at least note the CLI(s) used
            else { helper.logWithFormat('cli', cli) }
        }
        // Null when the CLI is blank, the command fails, or it prints nothing.
        return info
    }
    @Override
    Map getServerInfo() { return getServerInfo(null) }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetches the CLI location from the supplied value, the cli parameter or the Bitbucket specific lookups
    //
    String getCli(final def inCli) {
        // The Elvis operator also sends an empty-string argument on to the cli parameter.
        return helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'bitbucketCli', 'atlassian bitbucket')
    }
    String getCli() { return getCli(null) }
}
