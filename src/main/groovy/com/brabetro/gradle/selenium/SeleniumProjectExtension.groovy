/*
 * Holds the Selenium grid settings from a Gradle build script. Its DSL methods send each nested
 * closure to the shared hub, to a new numbered node or to a pre-made default node, while file
 * paths under the build directory are fixed when the object is built. Once the script is
 * evaluated, afterEvaluate adds the default node if no node block ran. getCommands and
 * getSystemProperties then read the hub and the node list to produce what the test tasks launch
 * and receive.
 */
package com.brabetro.gradle.selenium

import org.gradle.api.Project
import org.gradle.api.logging.Logger
import org.gradle.api.logging.Logging

/**
 * Extension for the SeleniumGradlePlugin.  Just acts as a container for other
 * extensions.  The order of the extension dsl should be hub -> [node]+ -> node.browser.  Nodes
 * will be numbered beginning at zero in the order they are specified.
 */
class SeleniumProjectExtension {
    Logger slf4jLogger = Logging.getLogger(SeleniumProjectExtension)

    private Project project
    private SeleniumNode defaultNode

    //controls how the SeleniumGradlePlugin integrates with the test tasks.
    Boolean useRemote = false   //if true the test task will run tests against a single remote host.
        //set to true automatically when a "remote" script block is included inside of "selenium".

    File seleniumDir
    File seleniumServerJar
    File seleniumIEDriverExe
    File seleniumChromeDriverExe

    SeleniumHub hub
    //only used when useRemote == false.
    List<SeleniumNode> nodes = []

    String siteBaseUrl
    String propertyBase = "selenium"

    String ieDriverKey = "2.53/IEDriverServer_Win32_2.53.0.zip"
    String chromeDriverVersion = "2.21"
    //download key as above.  Should match the seleniumJavaVersion.
    String seleniumServerStandaloneKey = "2.53/selenium-server-standalone-2.53.0.jar"
    //maven dependency key:  groupId:artifactId:seleniumJavaVersion
    String seleniumJavaVersion = "2.53.0"

    SeleniumProjectExtension(Project project) {
        this.project = project
        //initialize values that are based on the project.
        seleniumDir = new File(project.buildDir, "selenium")
        seleniumServerJar = new File(seleniumDir, "selenium-server-standalone.jar")
        seleniumIEDriverExe = new File(seleniumDir, "IEDriverServer.exe")
        seleniumChromeDriverExe = new File(seleniumDir, "chromedriver.exe")
        hub = new SeleniumHub(this)
        // Created up front at index 0 so that top-level browser blocks have a target before any
        // node block exists.
        defaultNode = new SeleniumNode(this, 0)
    }


    def selenium(Closure closure) {
        closure.delegate = this
        closure()
    }

    /**
     * Configuration for a single host local set up selenium grid.
     * @param closure specified settings for the hub.
     *
     * Messages sent to these closures will first go to the specified delegate, but
     * will go to the owner if they fail on the delegate.
     */
    def hub(Closure closure) {
        // hub and remote configure the same hub object, so whichever of the two blocks runs last
        // decides useRemote.
        useRemote = false
        //methods not implemented on the delegate fall back to the owner.
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        closure.delegate = hub
        closure()
    }

    /**
     * Configuration for running tests against external selenium grid.
     * Since this is external, no local selenium server commands are created.
     */
    def remote(Closure closure) {
        useRemote = true
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        closure.delegate = hub
        closure()
    }

    def node(Closure closure) {
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        // The index is the list size before appending, so the first node gets 0, the second 1, and
        // so on.
        SeleniumNode node = new SeleniumNode(this, nodes.size())
        closure.delegate = node
        nodes << node
        closure()
    }

    //redirect to a pre-made node to be used when no other nodes are specified.
    def browser(Closure closure) {
        // The default node joins the node list only when no node block was given, so these
        // settings apply only in that case.
        defaultNode.browser(closure)
    }
    /**
     * Set up some information if the user didn't already.
     */
    void afterEvaluate() {
        // Guarantees at least one node before getCommands hands the node list to the hub.
        if(nodes.size() == 0) {
            nodes << defaultNode
        }
    }

    List<Commandable> getCommands() {
        if(useRemote) {
            return []
        } else if(nodes.size() > 1) {
            return [hub] + nodes
        } else {
            //single host, single node means join it all together locally
            return [hub.getLocalCommand(nodes)]
        }
    }

    Map<String, String> getSystemProperties() {
        Map props = [:]
        // The .@ operator reads the field directly, bypassing any property getter.
        String propBase = this.@propertyBase
        if (siteBaseUrl != null) {
            props.put("${propBase}.site.baseUrl", siteBaseUrl)
        }
        // Map plus builds a new map in which right-hand entries replace equal keys, so a later
        // node's property overrides an earlier one's.
        props += hub.getSystemProperties(propBase)
        nodes.each { node ->
            props += node.getSystemProperties(propBase)
        }
        props
    }
}
