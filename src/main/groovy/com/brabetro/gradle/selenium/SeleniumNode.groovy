/*
 * Holds one Selenium grid node's settings and turns them into a java command line that starts the
 * server jar in node role, plus a map of system properties under a per-node prefix. The jar and
 * driver paths come from the shared project extension. When nodeJson is set, the command carries
 * only the config file path, and the properties skip the host, port, timeout and session entries.
 * Browsers added through browser() contribute their own command fragments and properties, in the
 * order they were declared.
 */
package com.brabetro.gradle.selenium

class SeleniumNode implements Commandable {

    private SeleniumProjectExtension selExt
    private int id

    // Either indicates starting locally or remote
    Boolean isLocal = Boolean.TRUE

    // run with node config json
    File nodeJson = null

    // optional host for the node
    String host
    // optional port for the node
    Integer port
    // optional -timeout for the node
    Integer timeout
    // optional -browserTimeout for the node
    String browserTimeout
    // optional -maxSession for the node
    Integer maxSession
    // any extra args
    List<String> args

    // browsers to create
    List<SeleniumBrowser> browsers = []

    // extra entries added to the node's system properties
    Map<String,String> properties = [:]

    SeleniumNode(SeleniumProjectExtension selExt, int id) {
        this.selExt = selExt
        this.id = id
    }

    /**
     * Each call numbers the new browser by the current list size, so the first gets 0 and the
     * second 1. DELEGATE_FIRST resolves the closure's unqualified names on that browser first, and
     * the closure's result is returned.
     */
    def browser(Closure closure) {
        closure.resolveStrategy = Closure.DELEGATE_FIRST
        SeleniumBrowser cfg = new SeleniumBrowser(browsers.size())
        closure.delegate = cfg
        browsers << cfg
        return closure()
    }

    void afterEvaluate() {
        // nothing need to be done here
    }

    List<String> getCommand() {
        List<String> cmd = [
                'java',
                '-jar', selExt.seleniumServerJar,
                '-role', 'node',
                "-Dwebdriver.chrome.driver=${selExt.seleniumChromeDriverExe}",
                "-Dwebdriver.ie.driver=${selExt.seleniumIEDriverExe}"
        ]

        // A config file replaces every individual option, the extra args and all browser
        // fragments. None of them are appended when nodeJson is set.
        if (nodeJson != null) {
            cmd = cmd + ['-nodeConfig', nodeJson.toString()]
        } else {
            if (host != null) {
                cmd = cmd + ['-host', host]
            }
            if (port != null) {
                // Groovy's list + builds a new list each time, which is why cmd is reassigned
                // after every option.
                cmd = cmd + ['-port', port]
            }
            if (timeout != null) {
                cmd = cmd + ['-timeout', timeout]
            }
            if (browserTimeout != null) {
                cmd = cmd + ['-browserTimeout', browserTimeout]
            }
            if (maxSession != null) {
                cmd = cmd + ['-maxSession', maxSession]
            }
            if (args != null) {
                cmd = cmd + args
            }
            browsers.each { b ->
                def b_cmd = b.getCommand()
                if (b_cmd != null) {
                    cmd = cmd + b_cmd
                }
            }
        }
        return cmd
    }

    String getReady() {
        return 'The node is registered to the hub and ready to use'
    }

    Map<String, String> getSystemProperties(String propBase) {
        // With base "selenium" and id 2 the prefix is "selenium.node2", so the host key becomes
        // "selenium.node2.host".
        propBase = propBase + ".node${id}"

        Map props = [:]

        if (nodeJson != null) {
            props.put("${propBase}.nodeConfig", nodeJson.toString())
        } else {
            if (host != null) {
                props.put("${propBase}.host", host)
            }

            if (port != null) {
                props.put("${propBase}.port", port)
            }

            if (timeout != null) {
                props.put("${propBase}.timeout", timeout)
            }

            if (browserTimeout != null) {
                props.put("${propBase}.browserTimeout", browserTimeout)
            }

            if (maxSession != null) {
                props.put("${propBase}.maxSession", maxSession)
            }
        }

        // Unlike getCommand, browser properties are merged even when nodeJson is set. The map +
        // operation lets later keys overwrite earlier ones.
        browsers.each { b ->
            def b_props = b.getSystemProperties(propBase)
            if (b_props != null) {
                props = props + b_props
            }
        }

        // Entries from properties are put last, so a key such as "host" overwrites the value taken
        // from the host field.
        properties.each { k, v ->
            props.put("${propBase}.${k}", v)
        }

        return props
    }

    @Override
    String toString() {
        return String.format('SeleniumNode(%s)', getCommand())
    }
}
