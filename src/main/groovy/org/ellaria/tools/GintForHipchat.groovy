/*
 * Adds HipChat behaviour to the Atlassian testing base: construction turns on no-tear-down mode
 * and installs the HipChat command logger, and command generation uses the 'hipchat' generator
 * unless a default is set. getServerInfo runs the CLI's getServerInfo action in a shell, reads
 * product, URL and license from the pretty-formatted output, and derives whether the server is
 * cloud-hosted along with the context path. The CLI comes from the argument, then the cli
 * parameter, then HipChat-specific lookups.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

/** 
 *  HipChat-specific functionality for gant integration testing (GINT).
 */
class GintForHipchat extends GintForAtlassian {
    /**
     * Declared but not read or written by any method in this class.
     */
    protected String projectKey
    
    GintForHipchat(GantBinding binding, Map params) {
        super(binding, params)
        setNoTearDown()
        // Log commands with the hipchat specific closure
        setCmdLogClosure(getCmdLogClosure('hipchat'))
    }
    
    GintForHipchat(GantBinding binding) {
        // Delegates with null params so both constructors share the same setup.
        this(binding, null)
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetches the Closure used for generating the CLI command for executing test cases
    //
    @Override
    Closure getCmdGenerator() {
        // A non-empty defaultCmdGenerator takes precedence over building a 'hipchat' generator
        // from the shared parameters.
        return defaultCmdGenerator ?: getGintCmdGenerator().getGenerator('hipchat', getCmdGeneratorParameters())
    }
    
    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // Fetches a Map with data about the HipChat server identified by the supplied CLI or the default CLI if none is supplied;
    // returns either null or a Map with at least the following entries:
    //
    // cli: the HipChat CLI used to retrieve this data
    // product: the name of the Hipchat product
    // license: the HipChat license
    // url: the base URL for HipChat
    // isCloud: whether the base URL is a hipchat.com one
    // contextPath: the context path for the HipChat based on the base URL, if any
    //
    @Override
    Map getServerInfo(final def inCli) {
        def cli = getCli(inCli)
        def info = null
        
        if (helper.isNotBlank(cli)) {
            def cmd = cli.trim() + ' --action getServerInfo --outputFormat 2 --dateFormat "' + helper.getJsonDateFormatString() + '"'
            // Execute the action in a shell and wait for a response
            def p = parallel.shell(cmd)
            // A nonzero return code or empty output leaves info null, and the output is printed
            // only in verbose mode.
            def rc = p.end(false)
            // The output is a pretty formatted list of values, for example:
            // {
            //   "product": "HipChat",
            //   "version": "2019.09.09.80506+sdca7",
            //   "build": "unknown",
            //   "protocolVersion": "6",
            //   "title": "HipChat",
            //   "timeZone": "UTC (UTC)",
            //   "license": "Community"
            // }
            def lines = p.getOutList()

            // Sanity check
            if (rc == 0 && lines.size() > 0) {
                // "Declare" the map
                info = [ : ]
                // Capture the CLI info that enabled these lookups
                info.cli = cli
                // Each labelled lookup below searches this joined text, and null results are
                // dropped by removeNullValues afterwards.
                def string = helper.listToSeparatedString(list: lines, separator: '\n')
                info.product = helper.getPrettyFormatValue(string, 'product')
                info.url = helper.getPrettyFormatValue(string, 'base url')
                info.license = helper.getPrettyFormatValue(string, 'license information')
                // Any URL containing hipchat.com gives true and any other URL gives false; with no
                // URL, safe navigation yields null and the entry is removed below.
                info.isCloud = info.url?.contains('hipchat.com')
                // The context path is whatever follows the host in the base URL
                if (info.url != null) {
                    def matcher = (info.url =~ /\S*\/\/[^\/]*(\S*)/)
                    info.contextPath = matcher.matches() ? (matcher.group(1) ?: '') : ''
                }
                helper.removeNullValues(info)
                // Info is still returned with at least cli when no product is found; the raw
                // output is printed for inspection.
                if (info.product == null) {
                    p.printOutList()
                    message('warning', "Could not determine server information from the data returned from the request.")
                }
            }
            else if (getVerbose()) { p.printOutList(); p.printErrorList() }
        }
        else { message('warning', 'Configuration missing: cli and hipchatCli properties are blank or not defined.') }
                
        if (getVerbose()) {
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
    // Fetches the CLI location from the supplied value, the cli parameter or the HipChat specific lookups
    //
    String getCli(final def inCli) {
        // An empty-string argument also falls through to the cli parameter because of the Elvis
        // operator.
        return helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'hipchatCli', 'atlassian hipchat')
    }
    String getCli() { return getCli(null) }
}
