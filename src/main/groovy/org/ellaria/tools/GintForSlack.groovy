/*
 * Queries a Slack workspace through its command line client, for scripts that drive the Slack
 * commands. The constructors turn off teardown and tag the command log with 'slack'.
 * getServerInfoWithVerify wraps getServerInfo and marks the run failed and stopping when no info
 * comes back. getServerInfo resolves the client with getCli, runs its getServerInfo action and
 * collects user, team and license values. searchForSlackId pulls an upper-case ID that follows 'id
 * ' out of any text.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

public class GintForSlack extends GintForAtlassian {

    GintForSlack(GantBinding binding,Map parameters) {
        super(binding,parameters)
        setNoTearDown()
        setCmdLogClosure(getCmdLogClosure('slack'))
    }

    GintForSlack(GantBinding binding) {
        this(binding,null)
    }

    Closure getCmdGenerator() {
        // The lookup runs on every call while defaultCmdGenerator is null; a set default always
        // wins.
        return defaultCmdGenerator ?:
                getGintCmdGenerator().getGenerator('slack',getCmdGeneratorParameters())
    }

    Map getServerInfoWithVerify(Map parameters = null) {
        def info = getServerInfo(parameters?.cli)
        if (info == null) {
            // The cli is named in the message only when the caller passed one; a resolved default
            // is not shown.
            addTestFailedMessage("Token is not valid or server is not available.${parameters?.cli != null ? (' Cli: ' + parameters.cli) : ''}")
            setStopOnFail()
        }

        return info
    }

    Map getServerInfo(inCli = null) {
        def cli = getCli(inCli)

        def info = null
        // call the cli to get the info
        if (helper.isNotBlank(cli)) {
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
                def string = helper.listToSeparatedString(list: lines,separator: '\n')
                info.product = helper.getPrettyFormatValue(string,'product')
                info.url = helper.getPrettyFormatValue(string,'base url')
                info.user = helper.getPrettyFormatValue(string,'user')
                info.userId = helper.getPrettyFormatValue(string,'user id')
                info.team = helper.getPrettyFormatValue(string,'team')
                info.teamId = helper.getPrettyFormatValue(string,'team id')
                info.license = helper.getPrettyFormatValue(string,'license information')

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
            message('warning', 'Configuration missing: cli and slackCli properties are blank or not defined.')
        }

        if (getVerbose()) {
            if (info) {
                helper.logWithFormat('serverInfo', info)
            }
            else {
                helper.logWithFormat('cli',cli)
            }
        }

        return info
    }

    String getCli(inCli = null) {
        // A non-empty inCli takes precedence over the 'cli' parameter, and either one goes through
        // the extended lookup with the 'slackCli' key.
        return helper.getWithExtendedLookup(inCli?:helper.getParameterValue('cli'),'slackCli','atlassian slack')
    }

    static String searchForSlackId(data, occurrence = 1) {
        // The capture needs an upper-case letter followed by at least one upper-case letter or
        // digit, so 'user id U1A' gives 'U1A', but 'id U' or 'id u12' does not match.
        def matcher = (data.toString() =~ /(?:id ([A-Z][A-Z0-9]+))/)
        // skip the earlier occurrences
        for (int i=1; i < occurrence; i++) {
            if (!matcher.find()) {
                break
            }
        }
        // An occurrence of 1 or less skips the loop and returns the first match, and text with no
        // match returns null.
        return matcher.find() ? matcher.group(1) : null
    }

}
