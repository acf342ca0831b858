/*
 * Jira flavour of the product base: a project named by the construct name, with a key derived
 * from it, and the jiraCli lookup.
 */
package org.ellaria.tools

import org.codehaus.gant.GantBinding

class GintForJira extends GintForAtlassian {
    protected String projectKey

    GintForJira(GantBinding binding, Map parameters = null) {
        super(binding, parameters)
        setCmdLogClosure(getCmdLogClosure('jira'))
    }

    String getProjectName() { getConstructName() }

    String getProjectKey() {
        if (projectKey == null) projectKey = getProjectName().replace(' ', '').toUpperCase()
        return projectKey
    }

    String getCli(def inCli = null) {
        return helper.getWithExtendedLookup(inCli ?: helper.getParameterValue('cli'), 'jiraCli', 'atlassian jira')
    }
}
