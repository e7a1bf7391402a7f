/*
 * Builds the java command line for a Selenium server, either as a standalone server carrying
 * driver paths and per-browser arguments, or as a grid hub. Calling getLocalCommand switches the
 * instance to standalone mode for good and stores the nodes that getCommand reads. It also derives
 * the WebDriver URL and system properties pointing at the hub.
 */
package com.brabetro.gradle.selenium

class SeleniumHub implements Commandable {
		
	private SeleniumProjectExtension selExt
	private boolean isLocal = false
	private List<SeleniumNode> nodes
	File hubJson
	Integer port = 4444
	String host
	private String webDriverUrl
	List<String> args = []
	
	SeleniumHub(SeleniumProjectExtension selExt) {
		this.selExt = selExt
	}
	
	@Override
	List<String> getCommand() {
		if (isLocal) {
			def cmd = ['java', '-jar', selExt.seleniumServerJar,
				"-Dwebdriver.chrome.driver=${selExt.seleniumChromeDriverExe}",
				"-Dwebdriver.ie.driver=${selExt.seleniumIEDriverExe}"]
			for (SeleniumNode node in nodes) {
				for (SeleniumBrowser b in node.browsers) {
					def b_cmd = b.getCommand()
					// Browsers whose command is null add nothing.
					if (b_cmd != null) {
						cmd = cmd + b_cmd
					}				
				}
			}
			return cmd
		} else {
			def cmd = ['java', '-jar', selExt.seleniumServerJar, '-role', 'hub']
			if (hubJson) {
				// A hub config file replaces host and port; args are appended only in hub mode.
				cmd = cmd + ['-hubConfig', hubJson]
			} else {
				if (host != null)
					cmd = cmd + ['-host', host]
				if (port != null)
					cmd = cmd + ['-port', port]
			}
			return cmd + args
		}
	}
	
	SeleniumHub getLocalCommand(List<SeleniumNode> nodes) {
		isLocal = true
		this.nodes = nodes
		return this
	}

	@Override
	String getReady() {
		return isLocal ? 'Selenium Server is up and running' : 'Selenium Grid hub is up and running'
	}

	@Override
	String toString() {
		return String.format('SeleniumHub(%s)', getCommand())
	}
	
	String getWebDriverUrl() {
		if (webDriverUrl != null) {
			return webDriverUrl
		} else if (host != null) {
			return "http://${host}:${port}/wd/hub"
		} else {
			return "http://localhost:${port}/wd/hub"
		}
	}

	void setWebDriverUrl(String webDriverUrl) {
		this.webDriverUrl = webDriverUrl
	}
	
	Map<String, String> getSystemProperties(String propBase) {
		// With propBase "selenium", keys become selenium.hub.host, selenium.hub.port and
		// selenium.hub.url.
		propBase += '.hub'
		return [
			"${propBase}.host": host,
			"${propBase}.port": port,
			"${propBase}.url": getWebDriverUrl(),
		]
	}

}
