/*
 * Runs Gradle builds that apply the selenium plugin and checks what they start, hand on to tests
 * and download. seleniumTest writes a JUnit test into a fresh build, runs the seleniumTest task
 * with the given selenium block, and then waits for the hub and node ports to close. The test
 * inside that build writes the selenium.* system properties and the hub status response to files,
 * which the test methods read back through text. Other tests check the selenium configuration's
 * dependencies, and check initSeleniumEnv against a local HTTPS server reached through a hosts
 * file.
 */
package com.brabetro.gradle.selenium

import com.brabetro.gradle.GradleBuild
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.security.KeyStore
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.junit.Test

class SeleniumPluginTest {

    // the test inside each build records what it was handed and what the hub's status page says
    static final String HANDED_ON_TEST = '''
import org.junit.Test

class HandedOnTest {
    @Test
    void handedOn() {
        Map props = System.properties.findAll { k, v -> k.startsWith('selenium.') }
        new File('props.txt').text = props.toString()
        try {
            HttpURLConnection c = new URL(props['selenium.hub.url'] + '/status').openConnection()
            new File('status.txt').text = (c.responseCode < 400 ? c.inputStream : c.errorStream).text
        } catch (IOException e) {
            new File('status.txt').text = e.toString()
        }
    }
}
'''

    /**
     * The block text is placed after the jar and base URL inside the selenium extension, so it can
     * add to those settings or reassign them; a nonzero exit fails the test with the whole build
     * output as its message.
     */
    static GradleBuild seleniumTest(String seleniumBlock) {
        GradleBuild build = new GradleBuild().file('src/test/groovy/HandedOnTest.groovy', HANDED_ON_TEST).run("""
apply plugin: 'groovy'
apply plugin: 'com.brabetro.selenium'
repositories { mavenLocal() }
dependencies {
    testCompile localGroovy()
    testCompile 'junit:junit:4.12'
}
selenium {
    seleniumServerJar = file('${System.getProperty('seleniumServerJar')}')
    siteBaseUrl = 'http://site.test/'
${seleniumBlock}
}
task seleniumTest(type: com.brabetro.gradle.selenium.SeleniumTest) {
    testClassesDirs = sourceSets.test.output.classesDirs
    classpath = sourceSets.test.runtimeClasspath
}
""", ['seleniumTest'])
        assert build.exitValue == 0 : build.output
        // These are the hub and node ports the tests use, and each must refuse connections within
        // about five seconds (50 tries, 100 ms apart) after the build, so a server left running
        // fails the test.
        [4444, 5555, 5556].each { port ->
            boolean open = true
            for (int i = 0; i < 50 && open; i++) {
                try {
                    // A successful connect means the port is still open; only an IOException,
                    // taken as refused, ends the wait early.
                    new Socket('127.0.0.1', port).close()
                    sleep(100)
                } catch (IOException e) {
                    open = false
                }
            }
            assert !open : "a server still listens on port ${port}"
        }
        return build
    }

    /**
     * Reads a file that the inner test left in the build's folder.
     */
    static String text(GradleBuild build, String name) {
        return new File(build.dir, name).text
    }

    @Test
    void standaloneServerRunsAroundTheTests() {
        // With no hub or node block, the browser settings are expected under node0.browser0 and
        // the hub URL on localhost:4444.
        GradleBuild build = seleniumTest("browser { browserName = 'chrome'; maxInstances = 2 }")
        assert build.output.contains('Selenium Server is up and running')
        assert text(build, 'status.txt').contains('"status":0')
        String props = text(build, 'props.txt')
        ['selenium.hub.url=http://localhost:4444/wd/hub', 'selenium.hub.port=4444', 'selenium.site.baseUrl=http://site.test/',
         'selenium.node0.browser0.browserName=chrome', 'selenium.node0.browser0.maxInstances=2'].each { assert props.contains(it) }
    }

    @Test
    void gridHubAndNodesRunAroundTheTests() {
        GradleBuild build = seleniumTest('''
    hub { host = '127.0.0.1' }
    node { host = '127.0.0.1'; port = 5555; args = ['-hub', 'http://127.0.0.1:4444/grid/register'] }
    node {
        host = '127.0.0.1'; port = 5556; args = ['-hub', 'http://127.0.0.1:4444/grid/register']
        browser { browserName = 'firefox' }
    }
''')
        assert build.output.contains('Selenium Grid hub is up and running')
        // Each of the two nodes must log its registration exactly once.
        assert build.output.count('The node is registered to the hub and ready to use') == 2
        // Only the presence of a status field is checked here, not its value.
        assert text(build, 'status.txt').contains('"status"')
        String props = text(build, 'props.txt')
        // Nodes are numbered in the order they are declared, so the second node, with its firefox
        // browser, appears as node1.
        ['selenium.hub.url=http://127.0.0.1:4444/wd/hub', 'selenium.hub.host=127.0.0.1', 'selenium.node0.port=5555',
         'selenium.node1.port=5556', 'selenium.node1.browser0.browserName=firefox'].each { assert props.contains(it) }
    }

    @Test
    void remoteGridIsHandedOnWithoutAServer() {
        // No Executing: line should appear because no server is launched, and with nothing
        // listening on 4444 the inner test records a ConnectException while still being handed the
        // remote URL.
        GradleBuild build = seleniumTest("remote { webDriverUrl = 'http://127.0.0.1:4444/wd/hub' }")
        assert !build.output.contains('Executing:')
        assert text(build, 'status.txt').contains('ConnectException')
        assert text(build, 'props.txt').contains('selenium.hub.url=http://127.0.0.1:4444/wd/hub')
    }

    @Test
    void seleniumConfigurationHoldsSeleniumJava() {
        // The root project resolves the default selenium configuration, and the custom subproject
        // lists its declared dependencies unresolved, so its version is read straight from the
        // declaration.
        GradleBuild build = new GradleBuild().file('settings.gradle', "include 'custom'\n").run('''
allprojects {
    apply plugin: 'com.brabetro.selenium'
    repositories { mavenLocal() }
}
project(':custom').selenium { seleniumJavaVersion = '3.141.59' }
task deps {
    doLast {
        println 'default: ' + configurations.selenium.resolvedConfiguration.firstLevelModuleDependencies*.name
        println 'custom: ' + project(':custom').configurations.selenium.dependencies.collect { "$it.name:$it.version" }
    }
}
''', ['deps'])
        assert build.exitValue == 0 : build.output
        assert build.output.contains('default: [org.seleniumhq.selenium:selenium-java:2.53.0]')
        assert build.output.contains('custom: [selenium-java:3.141.59]')
    }

    @Test
    void initSeleniumEnvDownloadsTheServerAndUnzipsTheDriver() {
        File dir = File.createTempDir()
        File keyStore = new File(dir, 'keys.p12')
        // Creates a self-signed RSA key pair for CN=localhost in a PKCS12 store, valid for two
        // days, so the local server can speak HTTPS.
        assert ['keytool', '-genkeypair', '-keystore', keyStore.path, '-storepass', 'secret', '-storetype', 'PKCS12',
                '-keyalg', 'RSA', '-alias', 'server', '-dname', 'CN=localhost', '-validity', '2'].execute().waitFor() == 0
        KeyStore keys = KeyStore.getInstance('PKCS12')
        keyStore.withInputStream { keys.load(it, 'secret'.chars) }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.defaultAlgorithm)
        keyManagers.init(keys, 'secret'.chars)
        SSLContext ssl = SSLContext.getInstance('TLS')
        // Null trust managers and a null random source take the defaults; the server only has to
        // present its own key.
        ssl.init(keyManagers.keyManagers, null, null)

        // The content is arbitrary because the test only compares the downloaded bytes with it.
        byte[] jar = 'the server jar'.bytes
        ByteArrayOutputStream zip = new ByteArrayOutputStream()
        // A zip with a single chromedriver entry, which the init task must extract.
        new ZipOutputStream(zip).withStream { out ->
            out.putNextEntry(new ZipEntry('chromedriver'))
            out.write('the chrome driver'.bytes)
        }
        // A backlog of 0 leaves the queue length to the system default.
        HttpsServer server = HttpsServer.create(new InetSocketAddress('127.0.0.1', 443), 0)
        server.httpsConfigurator = new HttpsConfigurator(ssl)
        // Each path answers 200 with the exact byte length of its body.
        ['/2.53/selenium-server-standalone-2.53.0.jar': jar, '/2.21/chromedriver_linux64.zip': zip.toByteArray()].each { path, bytes ->
            server.createContext(path) { exchange ->
                exchange.sendResponseHeaders(200, bytes.length)
                exchange.responseBody.withStream { it.write(bytes) }
            }
        }
        server.start()
        try {
            File hosts = new File(dir, 'hosts')
            // Sends the download host names to the loopback server; GRADLE_OPTS passes this file
            // to the Gradle JVM as jdk.net.hosts.file.
            hosts.text = '127.0.0.1 localhost selenium-release.storage.googleapis.com chromedriver.storage.googleapis.com\n'
            // Both download tasks are told to accept any certificate, because the local server's
            // certificate is self-signed.
            GradleBuild build = new GradleBuild().run('''
apply plugin: 'com.brabetro.selenium'
[downloadSeleniumServerJar, downloadChromeDriverZip]*.acceptAnyCertificate(true)
''', ['initSeleniumEnv'], [GRADLE_OPTS: "-Djdk.net.hosts.file=${hosts}".toString()])
            assert build.exitValue == 0 : build.output
            // The server jar is saved without its version in the file name, and the driver is
            // unzipped beside it.
            assert new File(build.dir, 'build/selenium/selenium-server-standalone.jar').bytes == jar
            assert new File(build.dir, 'build/selenium/chromedriver').text == 'the chrome driver'
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop(0)
        }
    }
}
