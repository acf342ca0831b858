/*
 * Queries a service desk server through its command line client and returns what it reports as a
 * map, or null. The constructors turn off teardown and tag the command log with 'servicedesk'.
 * getServerInfo resolves the client, runs its getServerInfo action in a shell and picks labelled
 * values out of the output. It then derives isCloud and contextPath, drops null entries and logs
 * the result when verbose.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

public class GintForServiceDesk extends GintForJira {

    GintForServiceDesk(GantBinding binding,Map parameters) {
        super(binding,parameters)
        setNoTearDown()
        setCmdLogClosure(getCmdLogClosure('servicedesk'))
    }

    GintForServiceDesk(GantBinding binding) {
        // A null parameter map goes to the main constructor, so the parent class handles the
        // parameter defaults.
        this(binding,null)
    }

    Map getServerInfo(inCli = null) {
        def cli = getCli(inCli)

        def info = null
        // call the cli to get the info
        if (helper.isNotBlank(cli)) {
            // The JSON date format from the helper is quoted on the command line so the build and
            // current time values come back in a format that other code can parse.
            def cmd = cli.trim() + ' --action getServerInfo --outputFormat 2 --dateFormat "' + helper.getJsonDateFormatString() + '"'

            def p = parallel.shell(cmd)

            def rc = p.end(false)
            def lines = p.getOutList()
            // A zero exit code with no output lines still leaves info null, the same as a failed
            // run.
            if (rc == 0 && lines.size() > 0) {
                info = [:]
                // first save the cli
                info.cli = cli

                // pick the values out of the pretty formatted output
                def string = helper.listToSeparatedString(list: lines,separator: '\n')
                info.product = helper.getPrettyFormatValue(string,'product')
                info.version = helper.getPrettyFormatValue(string,'version')
                info.platformVersion = helper.getPrettyFormatValue(string,'platform version')
                info.productIsLicensed = helper.getPrettyFormatValue(string,'product is licensed')
                info.url = helper.getPrettyFormatValue(string,'base url')
                info.title = helper.getPrettyFormatValue(string,'title')
                info.build = helper.getPrettyFormatValue(string,'build')
                info.buildDate = helper.getPrettyFormatValue(string,'build date')
                info.time = helper.getPrettyFormatValue(string,'current time')
                info.connectorVersion = helper.getPrettyFormatValue(string,'connector version')
                info.license = helper.getPrettyFormatValue(string,'license information')
                // A platform version with no dot, such as '1001', counts as cloud even when the
                // separated comparison against '1000' fails.
                info.isCloud = helper.compareSeparatedGreaterThanOrEqual(info.platformVersion,'1000') || !info.platformVersion?.contains('.')

                if (info.url != null) {
                    def matcher = info.url =~ /\S*\/\/[^\/]*(\S*)/
                    info.contextPath = matcher.matches() ? (matcher.group(1) ?: '') : ''
                }
                // Null values are removed before the product check; a missing product key still
                // reads as null.
                helper.removeNullValues(info)

                if (info.product == null) {
                    p.printOutList()
                    message('warning','Could not determine server information from the data returned from the request.')
                }
            }
            else if (getVerbose()) {
                p.printOutList()
                p.printErrorList()
            }
        }
        else {
            message('warning', 'Configuration missing: cli and servicedeskCli property is blank or not defined.')
        }

        if (getVerbose()) {
            if (info) {
                helper.logWithFormat('serverInfo', info)
                helper.logWithFormat('projectKey', getProjectKey())
                helper.logWithFormat('projectName', getProjectName())
            }
            else {
                helper.logWithFormat('cli',cli)
            }
        }

        return info

    }

}
