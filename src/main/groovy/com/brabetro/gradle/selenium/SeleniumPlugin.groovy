/*
 * Registers Gradle tasks that fetch Selenium browser drivers and the standalone server jar into
 * the locations held by the project's selenium extension. Each driver is fetched as a zip by a
 * Download task, then unpacked into the same directory by a Copy task that depends on it. The
 * Internet Explorer driver tasks exist only when the build runs on Windows, and the Chrome zip is
 * picked by the current OS. initSeleniumEnv depends on the final tasks, so running it runs the
 * whole chain.
 */
package com.brabetro.gradle.selenium

import de.undercouch.gradle.tasks.download.Download
import org.gradle.api.Project
import org.gradle.api.tasks.Copy
import org.gradle.internal.os.OperatingSystem

class SeleniumPlugin extends SeleniumBasePlugin {
    static final String SELENIUM_IE_DRIVER_KEY = "2.49/IEDriverServer_Win32_2.49.0.zip"
    static final String SELENIUM_CHROME_DRIVER_VERSION = "2.20"
    static final String SELENIUM_SERVER_STANDALONE_KEY = "2.49/selenium-server-standalone-2.49.0.jar"

    @Override
    void apply(Project project) {
        // The base plugin runs first because project.selenium is read on the next line and this
        // class never creates it.
        super.apply(project)
        SeleniumProjectExtension selExt = project.selenium

        addDownloadTasks(project, selExt)
    }

    void addDownloadTasks(Project project, SeleniumProjectExtension selExt) {
        // Both locations are read once, when the tasks are registered, so later changes to the
        // extension do not reach these tasks.
        def seleniumDir = selExt.seleniumDir
        def seleniumServerJar = selExt.seleniumServerJar
        if(OperatingSystem.current().isWindows()) {
            def downloadIEDriverZip = project.task('downloadIEDriverZip', type: Download, group: 'Selenium') {
                src "https://selenium-release.storage.googleapis.com/${selExt.ieDriverKey}"
                dest new File(seleniumDir, "IEDriverServer.zip")
                quiet(false)
                overwrite(true)
                // Together with overwrite, an existing file is replaced only when the remote copy
                // is newer.
                onlyIfNewer(true)
                compress(false)
                doFirst {
                    // Inside this closure src and dest resolve to the Download task's own
                    // properties at run time.
                    println "Download IE driver: " + src + " to " + dest
                }
            }

            project.task('downloadAndUnzipIEDriver', dependsOn: downloadIEDriverZip, type: Copy, group: 'Selenium') {
                // The zip tree is resolved when the copy runs, so the zip need not exist while the
                // build is being configured.
                from project.zipTree(downloadIEDriverZip.dest)
                into(seleniumDir)
                doFirst {
                    println "Unzip IE driver: " + downloadIEDriverZip.dest
                }
            }
        }

        def downloadChromeDriverZip = project.task('downloadChromeDriverZip', type: Download, group: 'Selenium') {
            // For example, macOS takes mac32 and Linux takes linux64, while Windows and any other
            // system fall through to win32.
            if (OperatingSystem.current().isMacOsX()) {
                src "https://chromedriver.storage.googleapis.com/${selExt.chromeDriverVersion}/chromedriver_mac32.zip"
            } else if (OperatingSystem.current().isLinux()) {
                src "https://chromedriver.storage.googleapis.com/${selExt.chromeDriverVersion}/chromedriver_linux64.zip"
            } else {
                src "https://chromedriver.storage.googleapis.com/${selExt.chromeDriverVersion}/chromedriver_win32.zip"
            }
            dest new File(seleniumDir, "chromedriver.zip")
            quiet(false)
            overwrite(true)
            onlyIfNewer(true)
            compress(false)
            doFirst {
                println "Download Chrome driver: " + src + " to " + dest
            }
        }

        // The dependency is looked up by task name, but it is the same task the closure below
        // reads dest from.
        project.task('downloadAndUnzipChromeDriver', dependsOn: project.tasks.downloadChromeDriverZip, type: Copy, group: 'Selenium') {
            doFirst {
                println "Unzip Chrome driver: " + downloadChromeDriverZip.dest
            }
            from project.zipTree(downloadChromeDriverZip.dest)
            into(seleniumDir)
        }

        project.task('downloadSeleniumServerJar', type: Download, group: 'Selenium') {
            src "https://selenium-release.storage.googleapis.com/${selExt.seleniumServerStandaloneKey}"
            // Unlike the driver tasks, dest here is the jar file itself rather than a file inside
            // seleniumDir.
            dest seleniumServerJar
            quiet(false)
            overwrite(true)
            onlyIfNewer(true)
            compress(false)
            doFirst {
                println "Download Selenium Server Standalone: " + src + " to " + dest
            }
        }

        // The dependency lists must match the tasks actually registered, because naming
        // downloadAndUnzipIEDriver off Windows would refer to a task that does not exist.
        if(OperatingSystem.current().isWindows()) {
            project.task('initSeleniumEnv', dependsOn: ['downloadSeleniumServerJar', 'downloadAndUnzipChromeDriver', 'downloadAndUnzipIEDriver'], group: 'Selenium')
        } else {
            project.task('initSeleniumEnv', dependsOn: ['downloadSeleniumServerJar', 'downloadAndUnzipChromeDriver'], group: 'Selenium')
        }
    }
}
