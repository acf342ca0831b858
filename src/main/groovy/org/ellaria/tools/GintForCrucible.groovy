/*
 * Drives an externally installed Crucible command-line client on top of the Atlassian base helper.
 * It picks the client command, supplies the command generator and shells out a getServerInfo
 * action whose text reply is parsed into a map. The project name is kept as the base class's
 * construct name, and the project key is derived from it lazily.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

/**
 * Collection of Crucible-related utility methods.
 * This class expects that a Crucible CLI client is installed separately.
 */
class GintForCrucible extends GintForAtlassian {

    /**
     * Cached key; while null, the next getProjectKey call derives it from the project name.
     */
    protected String projectKey

    GintForCrucible(GantBinding binding, Map properties) {
        super(binding, properties)
        // Runs after the base constructor and installs a command log closure obtained for the
        // 'crucible' name.
        setCmdLogClosure(this.getCmdLogClosure('crucible'))
    }

    GintForCrucible(GantBinding binding) {
        this(binding, null)
    }

    // ==================================================
    //               GETTERS AND SETTERS
    // ==================================================
    String getProjectName() { getConstructName() }
    void setProjectName(projectName) { setConstructName(projectName) }

    String getProjectKey() {
        // Example: "My Project" becomes "MYPROJECT". The key is computed once, so a later project
        // name change leaves it as it is.
        if (projectKey == null) projectKey = getProjectName().replace(' ', '').toUpperCase()
        return projectKey
    }

    void setProjectKey(projectKey) { this.projectKey = projectKey }

    // ==================================================
    //               OTHER METHODS
    // ==================================================
    @Override
    Closure getCmdGenerator() {
        def parameters = [cli: helper.getParameterValue('cli')]
        // A preset defaultCmdGenerator wins; otherwise a 'crucible' generator is built from the
        // current cli parameter value.
        return defaultCmdGenerator ?: getGintCmdGenerator().getGenerator('crucible', parameters)
    }

    @Override
    Map getServerInfo(def inCli = null) {
        def cli = getCli(inCli)
        def info = null

        if (helper.isNotBlank(cli)) {
            def cmd = cli.trim() + ' --action getServerInfo --outputFormat 2 --dateFormat "' + helper.getJsonDateFormatString() + '"'
            def p = parallel.shell(cmd)

            def rc = p.end(false)
            def lines = p.getOutList()

            // A nonzero return code or empty output leaves info null; that output is printed only
            // when verbose.
            if ((rc == 0) && (lines.size() > 0)) {
                info = [:]
                info.cli = cli
                int index = 0

                // The lines are joined with newlines so one pattern can span the labelled
                // multi-line reply; index starts at 0, so the pre-increments read groups 1 to 7 in
                // order.
                def matcher = helper.listToSeparatedString(list: lines, separator: '\n') =~ /(?i)(?m)Version (?:\. )+: (\S*)\s+Base URL  (?:\. )+: (\S*)\s+Build date  (?:\. )+: (\S*)\s+Current time  (?:\. )+: (\S*)\s+Time zone (?:\. )+: (.*)\s+Connector version (?:\. )+: (\S*)\s+License information (?:\. )+: (.*)/

                if (matcher.find()) {
                    info.version = matcher.group(++index)
                    info.url = matcher.group(++index)
                    info.buildDate = matcher.group(++index)
                    info.time = matcher.group(++index)
                    info.timeZone = matcher.group(++index)
                    info.connectorVersion = matcher.group(++index)
                    info.license = matcher.group(++index)
                } else {
                    // The fallback reads only the first line and yields version and date but no
                    // url, so contextPath stays unset.
                    matcher = lines[0] =~ /(?i).*Crucible version: (\S*),.*date: (\S*)/
                    if (matcher.find()) {
                        info.version = matcher.group(++index)
                        info.date = matcher.group(++index)
                    } else {
                        p.printOutList()
                        message('warning', 'Could not determine server information from the data returned from the request.')
                    }
                }

                if (info.url != null) {
                    // context path is whatever follows the host part of the base url
                    def matcher2 = (info.url =~ /\S*\/\/[^\/]*(\S*)/)
                    info.contextPath = matcher2.matches() ? (matcher2.group(1) ?: '') : ''
                }
            } else
                if (getVerbose()) {
                    p.printOutList()
                    p.printErrorList()
                }
        } else
            message('warning', 'Configuration missing: cli and cliJira properties are blank or not defined.')

        if (getVerbose())
            info ? helper.logWithFormat('serverInfo', info) : helper.logWithFormat('cli', cli)

        return info
    }

    String getCli(def inCli = null) {
        // An explicit inCli takes precedence over the cli parameter before the extended lookup
        // with the crucibleCli keys.
        return helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'crucibleCli', 'atlassian crucible')
    }
}
