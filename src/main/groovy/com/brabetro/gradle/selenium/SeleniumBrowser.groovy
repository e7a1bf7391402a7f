/*
 * Describes one browser entry for a Selenium Server launch and turns its fields into two outputs:
 * a "-browser" argument pair for the command line and a map of system properties under a
 * per-browser prefix. getCommand uses binary and args but not the properties map, while
 * getSystemProperties uses the properties map but not binary or args.
 */
package com.brabetro.gradle.selenium

/**
 * @brief Browser Configuration for Selenium Server.
 * @details Builds the value of the -browser parameter and the matching system properties.
 * *binary* is only passed on for the "chrome" and "firefox" browser names.
 */
class SeleniumBrowser {
    private int id       // This int is added onto the system property names.
    String browserName
    File binary
    Integer maxInstances
    String platform
    // Further comma-separated browser options, appended as they are.
    String args = ''
    /**
     * Extra entries that go only into the system properties, under the per-browser prefix.
     */
    Map<String,String> properties = [:]

    SeleniumBrowser(int id){
        this.id = id
    }

    String toString(){
        return String.format("SeleniumBrowser(browserName: %s, binary: %s, maxInstances: %s, platform: %s, map: %s)",
            browserName, binary, maxInstances, platform, args )
    }

    /**
     * @brief Joins the configured values and args into the -browser parameter.
     * The browser's binary path is only added for chrome and firefox.
     *
     * @return command line parts, or null if nothing is configured
     */
    def getCommand(){
        // Each part gets a leading comma only when cmd already holds text. For browserName
        // "chrome", binary /opt/chrome and maxInstances 5, the result is
        // "browserName=chrome,chrome_binary=/opt/chrome,maxInstances=5".
        def cmd=''
        if (browserName != null) {
            cmd += (cmd.length()>0?',':'') + 'browserName=' + browserName
        }
        if(binary && (browserName == 'chrome' || browserName == 'firefox')) {
            cmd += (cmd.length()>0?',':'') + browserName + '_binary=' + binary.toString()
        }
        if(maxInstances != null) {
            cmd += (cmd.length()>0?',':'') + 'maxInstances='+ maxInstances
        }
        if(platform != null) {
            cmd += (cmd.length()>0?',':'') + 'platform='+ platform
        }
        // args must not be null, because its length is read directly.
        if(args.length() > 0) {
            cmd += (cmd.length()>0?',':'') + args
        }
        if (cmd.length()>0) return ["-browser",cmd]
        return null
    }

    /**
     * @brief Builds the system properties for this browser, named below "<propBase>.browser<id>".
     * @param propBase prefix of the property names
     * @return property names mapped to their values
     */
    Map<String,String> getSystemProperties(String propBase){
        // For propBase "selenium" and id 2, the names become "selenium.browser2.browserName" and
        // so on.
        propBase += ".browser${id}"
        Map props = [:]
        if(browserName != null) {
            props.put("${propBase}.browserName", browserName)
        }
        if(maxInstances != null) {
            props.put("${propBase}.maxInstances", maxInstances)
        }
        if(platform != null) {
            props.put("${propBase}.platform", platform)
        }
        // These entries are added after the fixed keys, so an entry named browserName,
        // maxInstances or platform replaces the configured value.
        properties.each{k,v->
            props.put("${propBase}.${k}", v)
        }
        return props
    }
}
